/*
 * Shows a swipeable photo gallery whose images are asset files listed in a string-array resource,
 * one viewer fragment per entry. A pager adapter creates those fragments and keeps weak references
 * to them, so a caption toggle can reach every live page and not only the visible one. The options
 * and context menus start two actions: sharing, which copies the asset into internal storage and
 * hands it out through a file provider, and setting wallpaper, which checks storage permission,
 * exports the image to public Pictures, finds or creates a MediaStore row and offers an
 * attach-data chooser, with a direct WallpaperManager write as fallback. Shared state is
 * captionsVisible, saved across recreation under "CaptionState", and wallpaperPending, which a
 * broadcast receiver registered in onCreate and unregistered in onDestroy clears once the system
 * reports a wallpaper change.
 */
package com.mivorio.dev904855.app1048587;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import android.support.v7.app.AlertDialog;
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

public class Gallery221689 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper serves every instance of this screen; here it is only used to decide
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * While false, onCreate ignores the "index_position" extra and the pager opens on page 0.
     */
    private boolean useIndexExtra = false;

    /**
     * Computed once when the activity is constructed; it gates the wallpaper menu items and the
     * whole of setWallpaperForPosition.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
    /**
     * While false, the share menu entries are not added and buildShareIntent and
     * createShareChooser return null at once.
     */
    private boolean shareSupported = false;
    /**
     * Decides the caption state on a fresh start and whether the captions toggle stays in the
     * options menu.
     */
    private boolean captionsEnabledByDefault = false;
    /**
     * Set to 2 before each request; onRequestPermissionsResult recognises the result only by
     * matching case 2.
     */
    private int storagePermissionRequestCode;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so the success toast appears only for changes this screen started.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initialisers run in declaration order, so this copies the default declared above;
     * onCreate assigns it again in any case.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Filled in onCreate and passed to every page fragment that getItem creates.
     */
    private CaptionHelper imageLoader = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221689_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Use the pinned variant of an unpinned detail overrides style
        int id = super.getDetailOverridesResId();
        // Maps each unpinned style to its pinned counterpart, for example UnpinnedNoImage becomes
        // PinnedNoImage; any other id, including an already pinned one, is returned unchanged.
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (id == R.style.DetailOverrides_UnpinnedNoImage)
            id = R.style.DetailOverrides_PinnedNoImage;

        return id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery221689_activity_title);

        // On recreation the saved flag is read, defaulting to true if the key is absent; on a
        // fresh start captions follow captionsEnabledByDefault.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;

        // Fetched before the adapter is created, because getItem hands this instance to each new
        // fragment.
        imageLoader = CaptionHelper.getInstance(this);

        // listen for changes to the system wallpaper
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);

        // set margins between pages in photo viewer
        float dips = 16;
        // Converts 16 dp to pixels for the current display, for example 32 px at density 2.0; the
        // cast drops any fraction.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dips, getResources().getDisplayMetrics());

        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        // The activity itself receives page callbacks so it can push the caption state to pages as
        // they come into view.
        pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int index;
            if (extras != null) {
                // -1 stands for "no position given"; setCurrentItem with false jumps to the page
                // without animation.
                index = extras.getInt("index_position", -1);
            } else {
                index = -1;
            }

            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The same ad slot is filled again in onDelayedAdLoad.
        AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group id, not the item id, identifies the action: onContextItemSelected routes group
        // 1 to wallpaper and group 3 to sharing.
        if (wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareSupported) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // if there aren't any captions build the menu accordingly
        if (menu != null) {
            // The captions toggle is offered only when captions are on by default; otherwise the
            // item is removed from the inflated menu.
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareSupported) {
            // The share item reuses the R.id.share id, so onOptionsItemSelected routes it to
            // createShareChooser.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT);
    }

    /**
     * Applies a caption state to the page at idx, ignoring indexes outside 0..count-1.
     * instantiateItem returns the fragment the adapter already holds for that position, or creates
     * one, and records it in fragmentRefs.
     */
    private void refreshPageFragment(int idx, boolean useCaptions, boolean smooth) {
        if (idx >= 0 && idx < pagerAdapter.getCount()) {
            PhotoViewerFragment pageFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, idx);
            if (pageFragment != null)
                pageFragment.setCaptionsVisible(useCaptions, smooth);
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While swiping, both pages that can be on screen, position and position + 1, get the
        // current caption state without animation; on the last page position + 1 equals the count
        // and is rejected by the bounds check.
        refreshPageFragment(position, captionsVisible, false);
        refreshPageFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page is refreshed.
        pager.activeView = null;
        refreshPageFragment(position, captionsVisible, false);
    }

    /**
     * Copies an asset to a file in 8 KB chunks through buffered streams. An IOException is logged
     * and rethrown to the caller. Closing the output stream also flushes its buffer, so the close
     * in finally is what makes the last partial chunk reach the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File outputFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[8 * 1024];

            inputStream = new BufferedInputStream(asset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            int count;
            // read returns -1 at end of stream; count can be less than the buffer size on the last
            // pass, so only count bytes are written.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

    }

    /**
     * Returns a send intent for the photo at pos, or null when sharing is off, the index has no
     * photo, or copying fails. The asset is copied into the app's internal files directory under a
     * timestamp name, and a content URI from the file provider is attached.
     */
    private Intent buildShareIntent(int pos) {
        if (!shareSupported)
            return null;

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        final String photoPath = getPhotoPath(pos);

        if (photoPath != "") {
            // The extension keeps its dot, so at time 12345 the asset "x/p1.jpg" is copied as
            // "12345.jpg".
            String ext = photoPath.substring(photoPath.lastIndexOf("."));
            String filename = String.valueOf(System.currentTimeMillis()) + ext;
            try {
                File file = new File(getFilesDir(), filename);

                AssetManager am = getAssets();
                InputStream inputStream = am.open(photoPath);

                int size;
                byte[] buffer = new byte[1024];

                FileOutputStream fileOutputStream = new FileOutputStream(file);

                // The loop stops as soon as read returns 0 or -1.
                while ((size = inputStream.read(buffer, 0, 1024)) > 0) {
                    fileOutputStream.write(buffer, 0, size);
                }

                fileOutputStream.close();
                inputStream.close();

                // The authority is the package name plus ".provider" and must match the provider
                // the app declares; the read-grant flag lets the receiving app open the URI.
                Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                return shareIntent;
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled share_using; a null from buildShareIntent
     * is passed through unchanged.
     */
    private Intent createShareChooser(int pos) {
        if (!shareSupported)
            return null;

        Intent shareIntent = buildShareIntent(pos);
        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Maps a page index to its asset-relative path by prefixing the array entry with two fixed
     * folder names. An index out of range or an empty entry gives "", which callers treat as "no
     * photo".
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery221689_photo_files);
        String photoPath = "";

        if (index >= 0 && index < photoFiles.length && !photoFiles[index].equals("")) {
            photoPath = "Gallery221689" + "/" + "gallery_1048587_904855_221689" + "/" + photoFiles[index];
        }

        return photoPath;
    }

    private Uri exportPhotoToPictures(int index, boolean useForWallpaper) {

        final String photoPath = getPhotoPath(index);

        Uri outUri = null;
        File outFile = null;
        if (photoPath != "") {

            outUri = Uri.parse(photoPath);
            if (outUri != null) {
                String name = outUri.getLastPathSegment();
                // lastIndexOf keeps the dot, so "p1.png" gives ".png".
                String extension = name.substring(name.lastIndexOf("."));

                if (!useForWallpaper) {
                    if (name == null || "".equals(name)) {
                        name = "image";
                        extension = ".jpg";
                    }
                } else {
                    if (name == null || "".equals(name)) {
                        name = "wallpaper";
                        extension = ".jpg";
                    } else {
                        // For wallpaper exports the base name becomes "wallpaper" and the original
                        // extension is kept, so "p1.png" is saved as "wallpaper.png", or
                        // "wallpaper1.png" if that already exists.
                        extension = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    }
                }

                File pictureDirectory;
                // From API 8 the platform supplies the public Pictures directory; older builds
                // assemble the same path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
                else
                    pictureDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");

                // mkdirs also creates any missing parent directories.
                if (!pictureDirectory.exists())
                    pictureDirectory.mkdirs();

                String directoryPath = pictureDirectory.getAbsolutePath();

                // create a unique file name to prevent overwriting of existing files
                String uniqueFileUri = null;
                if (directoryPath != null)
                    uniqueFileUri = uniqueFileUri(directoryPath, name, extension);

                if (uniqueFileUri != null) {
                    outUri = Uri.parse(uniqueFileUri);

                    // the actual exported file name may differ from the requested file name
                    // if the requested file name already exists (in that case a number is appended to the
                    // file name to make it unique)
                    if (outUri != null)
                        outFile = new File(outUri.getPath());
                } else {
                    outUri = null;
                }

                // A failed copy is only logged and the URI is still returned, so a caller cannot
                // assume the file exists; setWallpaperForPosition checks imageFile.exists() before
                // inserting a row.
                if (outFile != null) {
                    try {
                        AssetManager assetManager = getResources().getAssets();

                        AssetFileDescriptor assetFileDescriptor = assetManager.openFd(photoPath);
                        copyAssetToFile(assetFileDescriptor, outFile);
                        // The scan gives the new file a MediaStore entry, which
                        // setWallpaperForPosition then looks up by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return outUri;
    }

    private static String uniqueFileUri(String directoryUri, String fileNameOnly, String ext) {
        int aNumber = 0;
        String splitFilename = fileNameOnly + ext;

        File file = new File(directoryUri, splitFilename);
        while (file.exists()) {
            ++aNumber;
            splitFilename = fileNameOnly + aNumber + ext;
            file = new File(directoryUri, splitFilename);
        }

        return "file://" + directoryUri + File.separator + splitFilename;
    }

    /**
     * Sets the current page as wallpaper once write permission is available. If already granted it
     * proceeds at once; otherwise it requests permission, first showing a rationale dialog when
     * the platform suggests one. The request's result arrives in onRequestPermissionsResult, which
     * continues only on a grant.
     */
    private void requestStoragePermissionAndSet() {
        this.storagePermissionRequestCode = 2;

        int writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and Cancel share this listener; only the positive button starts the
                        // permission request, and Cancel does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            ActivityCompat.requestPermissions(Gallery221689.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                    }
                };

                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                // Uses the literal 2, the same value as storagePermissionRequestCode, so both
                // paths reach the same case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setWallpaperForPosition(pager.getCurrentItem());
        }
    }

    /**
     * Has two routes. Below API 9, when no chooser is supported, it streams the asset straight
     * into WallpaperManager. Otherwise it exports the file, resolves a MediaStore content URI for
     * it and offers an attach-data chooser, falling back when no app can handle that intent.
     */
    private void setWallpaperForPosition(int pos) {

        if (!wallpaperSupported)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
            final String photoPath = getPhotoPath(pos);
            if (photoPath != "") {
                try {
                    // Set before writing so the receiver's success toast fires when the system
                    // announces the change; the catch clears it again.
                    wallpaperPending = true;

                    AssetManager am = getResources().getAssets();
                    InputStream inputStream = am.open(photoPath);
                    try {
                        // finally closes the asset stream whether or not setStream succeeds.
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();

                } catch (IOException ex) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        // put the unpacked asset in an accessible location
        if (wallpaperSupported) {
            final String photoPath = getPhotoPath(pos);
            if (photoPath != "") {

                // Exported under a "wallpaper" name, because wallpaperSupported is true on this
                // path.
                Uri outUri = exportPhotoToPictures(pos, wallpaperSupported);

                // get image file associated with export
                File imageFile = new File(outUri.getPath());

                // we need to find a media uri, we can infer the file
                // path by its associated file uri
                String imageFilePath = imageFile.getAbsolutePath();

                ContentResolver contentResolver = getContentResolver();

                String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
                // Matches the row whose DATA column equals the absolute path; the path is bound
                // through ?, so it needs no quoting.
                String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
                String[] selectionArgs = new String[]{imageFilePath};
                Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Cursor cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
                Uri imageUri = null;

                // if a media content uri exists use it, otherwise
                // explicitly create an entry in the content resolver
                if (cursor != null && cursor.moveToFirst()) {
                    // uri exists
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    imageUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                } else if (imageFile.exists()) {
                    // create uri
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, imageFilePath);
                    imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // The cursor is closed on both branches, once the id has been read.
                if (cursor != null) {
                    cursor.close();
                }

                if (imageUri != null) {
                    // ACTION_ATTACH_DATA asks other apps to use the image, for example as
                    // wallpaper; the extra "mimeType" and the URI grants let the chosen app read
                    // it.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent openInChooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chooser start as its own task.
                    openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getActivityTitleForAnalytics();
                        startActivity(openInChooser);
                    } catch (ActivityNotFoundException ex) {
                        // Reached only when no app can handle the chooser: the helper's fallback
                        // is shown if one exists, otherwise the asset is written with
                        // WallpaperManager as on the older-platform route.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                        } else {
                            // if all else fails set the image as wallpaper
                            // using the wallpaper manager
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;

                                        AssetManager am = getResources().getAssets();
                                        InputStream inputStream = am.open(photoPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();

                                    } catch (IOException ex2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (java.lang.NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share and wallpaper are routed to the same helpers as the context menu; the captions
        // case flips the shared flag and pushes it to the pages.
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.set_as_wallpaper:
                requestStoragePermissionAndSet();
                return true;
            case R.id.captions:

                captionsVisible = !captionsVisible;

                // update the caption state of the current captioned image fragment
                // we are immediately displaying the fragment
                int idx = pager.getCurrentItem();
                // The visible page is updated with animation; the loop below skips this index so
                // it is not updated twice.
                refreshPageFragment(idx, captionsVisible, true);

                // update the caption state of all the other instantiated page fragments
                // for these fragments we don't need to show captions immediately
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Keys are page positions; a position never instantiated gives null, and a
                    // destroyed or collected fragment gives a reference whose get returns null;
                    // both are skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment pageFragment = (PhotoViewerFragment) fragment;
                    if (i != idx && pageFragment != null) {
                        pageFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = pager.getCurrentItem();
        if (pos != -1) {
            // Routing is by group id as set in onCreateContextMenu: 1 sets wallpaper, 2 does
            // nothing and 3 shares; any other group goes to the base class.
            switch (item.getGroupId()) {
                case 1:
                    // set image as wallpaper
                    if (wallpaperSupported) {
                        requestStoragePermissionAndSet();
                    }
                    return true;
                case 2:
                    // save image
                    return true;
                case 3:
                    // share image
                    if (shareSupported) {
                        Intent shareIntent = createShareChooser(pos);
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key with default true, assigning it before the base class restores
            // its state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * Supplies one viewer fragment per entry of the photo file array and keeps a weak reference to
     * each live fragment by position. The references do not keep destroyed fragments in memory,
     * yet let the activity update captions on every page still alive. getItem indexes the title
     * and caption arrays by the same position, so both must have at least as many entries as the
     * file array.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            Resources res = getResources();
            // The count is re-read from resources on each call and always equals the length of the
            // photo file array.
            String[] photoFiles = res.getStringArray(R.array.Gallery221689_photo_files);
            return photoFiles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery221689_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery221689_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery221689_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Builds the path the same way getPhotoPath does, but without the empty-entry
                    // check.
                    String photoName = "Gallery221689" + "/" + "gallery_1048587_904855_221689" + "/" + photoFiles[position];
                    // The new fragment starts with the caption state current at creation; later
                    // toggles reach it through fragmentRefs.
                    return PhotoViewerFragment.newInstance(photoName, photoTitles[position], photoCaptions[position], captionsVisible, imageLoader);
                } else {
                    return null;
                }
            }

            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays, but its reference is cleared, so lookups for this position then
            // give null.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                // Any earlier reference for this position is cleared and replaced, so each
                // position maps to the fragment returned most recently.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return obj;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 2:
                // One permission was requested, so only the first result is checked; on a grant
                // the current page is set as wallpaper, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperForPosition(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Receives the system's wallpaper-changed broadcast on the main thread and shows a success
     * toast only while wallpaperPending is set, then clears it; changes made from elsewhere are
     * ignored.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
