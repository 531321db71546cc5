/*
 * Shows a swipeable full-screen gallery of photos bundled as app assets, and lets the user toggle
 * captions, share the current photo or set it as wallpaper. The pager adapter builds one viewer
 * fragment per entry of the photo-files string array and records each instantiated fragment by
 * position through weak references, so caption changes can reach pages already built. Caption
 * visibility lives in captionsVisible, is saved and restored under the "CaptionState" key, and is
 * pushed to fragments on scroll, on selection and on toggle. Setting a wallpaper first passes a
 * storage-permission check, then copies the asset into the public Pictures folder, resolves a
 * media-store URI and offers an attach-data chooser, or writes the asset through WallpaperManager
 * when no chooser can be used. A registered broadcast receiver then confirms that write with a
 * toast.
 */
package com.mivorio.dev904855.app1048587;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

import com.mivorio.dev904855.app1048587.ads.AdPlacement;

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

/**
 * Detail activity for one gallery; it also takes pager callbacks so caption visibility follows the
 * pages as they come into view.
 */
public class Gallery221691 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    PhotoPagerAdapter pagerAdapter;

    int selectedIndex = -1;

    PhotoViewPager viewPager;

    /**
     * Request code used by the rationale dialog's permission request; checkStoragePermission sets
     * it to 2, the code onRequestPermissionsResult checks.
     */
    private int permissionRequestCode;

    /**
     * Only when true does onCreate read the "index_position" extra to open on a given page; it
     * starts false and no method here changes it.
     */
    private boolean hasStartIndex = false;

    /**
     * Wallpaper actions are offered unless WallpaperSupport reports them disabled; this also decides
     * whether the menu items exist.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

    /**
     * Gates the share menu entries; while false, createShareIntent and createShareChooser return
     * null.
     */
    private boolean shareEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the captions toggle from the menu.
     */
    private boolean captionsEnabled = false;

    /**
     * One receiver per activity, registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Set just before WallpaperManager.setStream so the next wallpaper-changed broadcast shows a
     * success toast; cleared on an IOException or after the toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts from captionsEnabled, then onCreate overwrites it from saved state (default true) or
     * from captionsEnabled again.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Assigned in onCreate before the adapter is attached, so fragments created by getItem receive
     * it.
     */
    private CaptionHelper captionManager = null;

    /**
     * Static and shared by all instances of this activity; used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    private Uri exportImage(int position, boolean asWallpaper) {
        String assetPath = getAssetPath(position);
        File target = null;
        if (assetPath != "") {
            Uri parse = Uri.parse(assetPath);
            if (parse != null) {
                String name = parse.getLastPathSegment();
                // For a last segment such as "a.png" this takes ".png", dot included.
                String extension = name.substring(name.lastIndexOf("."));
                if (asWallpaper) {
                    if (name == null || "".equals(name)) {
                        extension = ".jpg";
                        name = "wallpaper";
                    } else {
                        extension = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    }
                } else if (name == null || "".equals(name)) {
                    extension = ".jpg";
                    name = "image";
                }
                File file;
                // FROYO and later use the platform's public Pictures directory; older versions
                // build the same path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    file = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES) + File.separator + "Fantasy Wallpapers");
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "Fantasy Wallpapers");
                }
                // Creates the folder and any missing parents before a unique name is chosen inside
                // it.
                if (!file.exists()) {
                    file.mkdirs();
                }
                String absolutePath = file.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileUri(absolutePath, name, extension);
                }
                Uri uri;
                if (absolutePath != null) {
                    uri = Uri.parse(absolutePath);
                    if (uri != null) {
                        target = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                if (target != null) {
                    try {
                        copyAsset(getResources().getAssets().openFd(assetPath), target);
                        // Asks the media scanner to index the new file so it appears in the media
                        // store.
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        return uri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return uri;
                    }
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * instantiateItem returns the fragment already held for the position or builds one, and
     * records it in the adapter's fragments map. Out-of-range positions are ignored, such as
     * position + 1 from onPageScrolled on the last page.
     */
    private void updateCaption(final int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * On GINGERBREAD and later, or when WallpaperHelper reports chooser support, it exports the
     * image, finds or inserts its media-store row, and offers an ACTION_ATTACH_DATA chooser so
     * another app applies the wallpaper. Otherwise it streams the asset straight into
     * WallpaperManager and sets wallpaperPending so the receiver can confirm.
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsChooser()) {
                if (wallpaperEnabled) {
                    String assetPath = getAssetPath(position);
                    if (assetPath != "") {
                        Uri fileUri = exportImage(position, wallpaperEnabled);
                        File file = new File(fileUri.getPath());
                        String absolutePath = file.getAbsolutePath();
                        // Looks up a media-store row whose DATA column equals the exported path; a
                        // hit yields a content URI built from its _ID, a miss inserts a new row,
                        // but only if the file exists.
                        Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[]{ absolutePath }, null);
                        Uri uri = null;
                        if (query == null || !query.moveToFirst()) {
                            if (file.exists()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(MediaStore.Images.Media.DATA, absolutePath);
                                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            }
                        } else {
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(query.getColumnIndex(MediaStore.Images.Media._ID))));
                        }
                        // Closed after the ID has been read, whichever branch ran.
                        if (query != null) {
                            query.close();
                        }
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The read and write grants let the chosen app open the image.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent createChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(createChooser);
                                return;
                            } catch (ActivityNotFoundException notFound) {
                                // When no app handles ACTION_ATTACH_DATA, WallpaperHelper's
                                // fallback is shown if it has one; otherwise the asset is written
                                // directly, as in the branch for devices without a chooser.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                // Set before setStream so that the broadcast the
                                                // write triggers finds it true; an IOException
                                                // resets it so no success toast appears.
                                                wallpaperPending = true;
                                                InputStream assetStream = getResources().getAssets().open(assetPath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(assetStream);
                                                } finally {
                                                    assetStream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioError) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // No chooser can be used here, so the asset stream itself becomes the wallpaper,
                // with no exported file and no media-store entry.
                String assetPath = getAssetPath(position);
                if (assetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream assetStream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(assetStream);
                        } finally {
                            assetStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ioError) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Copies the descriptor's bytes to file in 8 KB chunks until read returns -1; the return
     * inside the loop still runs finally, which closes both streams. IO errors, including those
     * from close, are printed and rethrown to the caller.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        BufferedInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read != -1) {
                    outputStream.write(buffer, 0, read);
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
                throw closeError;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a timestamp name, then gets a
     * content URI for it from FileProviderWrapper with authority package name + ".provider" and
     * adds a read grant, so the receiving app can open a file it cannot reach by path. Returns
     * null when sharing is off, when the page has no asset, or when any step throws.
     */
    private Intent createShareIntent(int position) {
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String assetPath = getAssetPath(position);
            if (assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                // A millisecond count N and an asset ending ".jpg" give "N.jpg", so repeated
                // shares do not overwrite one another.
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                try {
                    InputStream inputStream = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        // A count of 0 or -1 ends the copy; both streams are closed before the URI
                        // is built.
                        int count = inputStream.read(buffer, 0, 1024);
                        if (count > 0) {
                            fileOutputStream.write(buffer, 0, count);
                        } else {
                            fileOutputStream.close();
                            inputStream.close();
                            Uri fromFile = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fromFile);
                            result = shareIntent;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Wraps the share intent in a titled chooser; a null from createShareIntent passes through, so
     * callers skip startActivity.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a page position to its path under the gallery's asset folder, e.g. entry "p1.jpg" at
     * position 0 gives "Gallery221691/gallery_1048587_904855_221691/p1.jpg". Out-of-range
     * positions and blank entries give an empty string.
     */
    private String getAssetPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery221691_photo_files);
        if (position >= 0 && position < files.length && !files[position].equals("")) {
            return "Gallery221691/gallery_1048587_904855_221691/" + files[position];
        }
        return "";
    }

    // Returns a file:// URI in the directory whose name does not clash with an existing file.
    private static String uniqueFileUri(String directory, String name, String extension) {
        int counter = 0;
        String fileName = name + extension;
        File file = new File(directory, fileName);
        while (file.exists()) {
            int next = counter + 1;
            String candidate = name + next + extension;
            file = new File(directory, candidate);
            fileName = candidate;
            counter = next;
        }
        return "file://" + directory + File.separator + fileName;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a drag, both the page leaving and the page entering get the current caption state
        // without animation.
        updateCaption(position, captionsVisible, false);
        updateCaption(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        updateCaption(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the base class's unpinned detail styles for their pinned counterparts, with and
     * without a background image; any other style passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int baseStyleId = super.getDetailOverridesResId();
        if (baseStyleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else {
            if (baseStyleId == R.style.DetailOverrides_UnpinnedNoImage) {
                return R.style.DetailOverrides_PinnedNoImage;
            } else {
                return baseStyleId;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the item's group ID, which onCreateContextMenu sets to 1 for wallpaper and 3
     * for share; group 2 is consumed with no action, and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = viewPager.getCurrentItem();
        if (i != -1) {
            int itemId = item.getGroupId();
            switch (itemId) {
                case 1:
                    if (wallpaperEnabled) {
                        // Goes through the permission check, which calls applyWallpaper at once if
                        // write access is already granted.
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent chooser = createShareChooser(i);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery221691_activity_title);
        // A saved state without the key defaults to showing captions; a fresh start uses
        // captionsEnabled.
        captionsVisible = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true) :
                captionsEnabled;
        captionManager = CaptionHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver reacts only while wallpaperPending is set.
        registerReceiver(wallpaperReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // Converts a 16 dp page gap to pixels for this screen, e.g. 32 px at density 2.0.
        viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        // Page callbacks push caption state into pages as they move into view.
        viewPager.setOnPageChangeListener(this);

        if (hasStartIndex) {
            Intent startIntent = getIntent();
            Bundle bundle = startIntent.getExtras();
            int startIndex = -1;
            if (bundle != null) {
                startIndex = bundle.getInt("index_position", -1);
            }
            if (startIndex != -1) {
                viewPager.setCurrentItem(startIndex, false);
            }
        }
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the same content placement into this layout again.
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // These group IDs are what onContextItemSelected switches on; every item ID here is 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // Items for disabled features are removed from the inflated menu, not just hidden.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Added at runtime with R.id.share so onOptionsItemSelected can match it.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.captions) {
            // Toggles the state, animates the change on the visible page, then applies it without
            // animation to each other fragment still held in the weak map. Pages not yet built
            // pick up captionsVisible when getItem creates them.
            captionsVisible = !captionsVisible;
            int currentItem = viewPager.getCurrentItem();
            updateCaption(currentItem, captionsVisible, true);
            for (int index = 0; index < pagerAdapter.getCount(); index++) {
                PhotoPagerAdapter adapter = pagerAdapter;
                // A missing or cleared weak reference yields null, and that page is skipped.
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)(adapter.fragments.get(index) != null?adapter.fragments.get(index).get():null);
                if (index != currentItem && photoViewerFragment != null) {
                    photoViewerFragment.setCaptionsVisible(captionsVisible, false);
                }
            }
            return true;
        } else if (id == R.id.set_as_wallpaper) {
            checkStoragePermission();
            return true;
        } else if (id == R.id.share) {
            Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
            if (shareChooser != null) {
                startActivity(shareChooser);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the storage request from checkStoragePermission; a first grant result of 0 is
        // PERMISSION_GRANTED, after which the current page is set as wallpaper.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                applyWallpaper(viewPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs after onCreate and sets the value again from the same key, defaulting to true.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Ensures write access to external storage before applyWallpaper writes into the public
     * Pictures folder. If access is granted it proceeds at once; if a rationale is due it shows a
     * dialog whose OK button requests the permission; otherwise it requests directly. Either
     * request comes back to onRequestPermissionsResult with code 2.
     */
    private void checkStoragePermission() {

        final int storagePermissionRequest = 2;
        permissionRequestCode = storagePermissionRequest;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery221691.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, handler)
                        .setNegativeButton(android.R.string.cancel, handler)
                        .create()
                        .show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionRequest);
            }
        } else {
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Shows the success toast only for a wallpaper write this activity started, then clears the
     * flag so later changes made elsewhere stay silent.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a position to a weak reference to the fragment last instantiated there, so the map
         * does not keep alive fragments the state adapter drops.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference for a destroyed page so caption toggles skip it; the map entry
            // itself stays.
            WeakReference<Fragment> weakReference = fragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo-files array, read again on each call.
            return getResources().getStringArray(R.array.Gallery221691_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery221691_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery221691_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery221691_photo_captions);
                // files, titles and captions are indexed in parallel, so the three arrays need the
                // same length.
                if (files != null && titles != null && captions != null) {
                    return PhotoViewerFragment.newInstance("Gallery221691/gallery_1048587_904855_221691/" + files[position], titles[position], captions[position], captionsVisible, captionManager);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns a fragment it already holds or calls getItem; either way the
            // result is recorded for the position, replacing any older reference.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> weakReference = fragments.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                fragments.put(position, new WeakReference(fragment));
            }
            return object;
        }
    }
}
