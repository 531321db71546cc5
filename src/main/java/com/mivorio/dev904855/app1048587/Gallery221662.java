/*
 * Pages through a fixed set of photos bundled as app assets, whose file names, titles and captions
 * come from three parallel string arrays, with one PhotoViewerFragment per page. A caption toggle
 * is kept in captionsVisible, saved across recreation, and pushed to live fragments through weak
 * references that the adapter keeps by position. Setting a wallpaper first asks for storage
 * permission, then copies the asset into a public Pictures subfolder, registers it with MediaStore
 * and offers a system "set as" chooser. If no app handles the chooser, the code uses a helper
 * fallback or WallpaperManager directly. Sharing copies the asset into private storage and exposes
 * it through a FileProvider wrapper. A wallpaper-changed receiver lives from onCreate to onDestroy
 * and shows a toast after a direct set.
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

/**
 * Listens to its own pager's page changes so each page it shows or drags into view gets the
 * current caption state.
 */
public class Gallery221662 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance shares it; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

    /**
     * Both are assigned in onCreate, and the menu, permission and page callbacks dereference them,
     * so none of those may run earlier.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    int lastIndex = -1;

    /**
     * Gates reading the "index_position" extra in onCreate; with this initial value the starting
     * page is always 0.
     */
    private boolean useIndexExtra = false;
    /**
     * Computed once per instance at construction; gates the wallpaper menu items, the context menu
     * entry and setWallpaper itself.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Final, so the same instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    /**
     * Set true just before a direct WallpaperManager set and cleared either on IOException or once
     * the receiver has shown its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Reads captionsEnabled, which is declared above, so it starts with that value; onCreate and
     * onRestoreInstanceState then overwrite it.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Obtained in onCreate and handed to every fragment getItem creates; still null before
     * onCreate.
     */
    private CaptionHelper adHelper = null;

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * the map below is the only way to reach whichever fragments are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references let destroyed fragments be collected; entries are cleared but never
         * removed, so a lookup may give a reference whose get() returns null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference for this position so a caption toggle no longer reaches a
            // fragment the pager has dropped.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // Reads the array on each call; getItem indexes the titles and captions arrays by the
            // same position, so they must be at least as long as this one.
            return getResources().getStringArray(R.array.Gallery221662_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery221662_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery221662_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery221662_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    // Uses the same asset prefix as getPhotoPath; passing the current
                    // captionsVisible means pages created after a toggle start in the toggled
                    // state.
                    return PhotoViewerFragment.newInstance("Gallery221662/gallery_1048587_904855_221662/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, adHelper);
                }
            }
            // Reached only when the resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Super returns the fragment already attached for this position or builds one through
            // getItem; the cast assumes every page is a PhotoViewerFragment.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                // Replaces any earlier reference for this position, so the map tracks the fragment
                // most recently handed out.
                fragmentRefs.put(position, new WeakReference(fragment));
            }
            return obj;
        }
    }

    private Uri exportPhoto(int index, boolean export) {
        String photoPath = getPhotoPath(index);
        if (photoPath != "") {
            Uri u = Uri.parse(photoPath);
            if (u != null) {
                String uriString = u.getLastPathSegment();
                String fileName, fileExt;
                // Holds the index of the last dot, so the extension keeps its dot, e.g. ".png".
                int slashPos = uriString.lastIndexOf(".");
                fileExt = uriString.substring(slashPos);
                if (export) {
                    if ((uriString == null) || ("".equals(uriString))) {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileExt = uriString.substring(slashPos);
                        fileName = "wallpaper";
                    }
                } else {
                    if ((uriString == null) || ("".equals(uriString))) {
                        fileName = "image";
                        fileExt = ".jpg";
                    } else {
                        fileName = uriString;
                    }
                }

                // check for and create the proper directory
                File outputDir;
                // getExternalStoragePublicDirectory exists only from Froyo on; the older branch
                // builds the same Pictures subfolder path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
                } else {
                    outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
                }
                if (!outputDir.exists()) {
                    // mkdirs also creates any missing parent directories.
                    outputDir.mkdirs();
                }
                String outputName = outputDir.getAbsolutePath();
                if (outputName != null) {
                    outputName = uniqueFileUri(outputName, fileName, fileExt);
                }
                Uri outputUri = null;
                File fOutput = null;
                if (outputName != null) {
                    outputUri = Uri.parse(outputName);
                    if (outputUri != null) {
                        fOutput = new File(outputUri.getPath());
                    }
                }
                if (fOutput != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK; otherwise
                        // it throws an IOException, which the catch below handles.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                        copyAsset(afd, fOutput);
                        // The scan makes the new file visible to galleries and lets the MediaStore
                        // lookup in setWallpaper find it.
                        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
                        sendBroadcast(scan);
                        return outputUri;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // The planned Uri is returned even when the copy fails; setWallpaper then
                        // goes on only if a MediaStore row matches or the file exists.
                        return outputUri;
                    }
                }
                return outputUri;
            }
        }
        return null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221662_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    private static String uniqueFileUri(String path, String name, String suffix) {
        String fullName = name + suffix;
        File f = new File(path, fullName);
        int copyNum = 0;
        boolean exists = f.exists();
        while (exists) {
            copyNum++;
            fullName = name + copyNum + suffix;
            f = new File(path, fullName);
            exists = f.exists();
        }
        return "file://" + path + File.separator + fullName;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts so this viewer always
        // uses a pinned layout; any other style passes through unchanged.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int permissionRequestCode;

    /**
     * Entry point for both the options menu and the context menu. When the permission is already
     * granted it sets the wallpaper for the current page at once. Otherwise it shows a rationale
     * dialog first or asks directly, and onRequestPermissionsResult finishes the job under request
     * code 2.
     */
    private void requestStoragePermission() {
        // Set before the dialog is built because the click listener reads this field later; its
        // value matches the literal in the direct request below and the case in
        // onRequestPermissionsResult.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                return;
                            // Only the positive button goes on to ask for the permission.
                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                        }
                        ActivityCompat.requestPermissions(Gallery221662.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, l)
                        .setNegativeButton(android.R.string.cancel, l)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Always uses the page showing now, not a position captured when the menu opened.
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults can be empty when the request is interrupted; a denial just returns
                // with no message.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int index = viewPager.getCurrentItem();
                    setWallpaper(index);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = viewPager.getCurrentItem();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares,
        // while 2 is consumed without doing anything.
        switch (item.getGroupId()) {
            case 1: {
                if (wallpaperEnabled) {
                    requestStoragePermission();
                }
                return true;
            }
            case 2: {
                return true;
            }
            case 3: {
                if (shareEnabled) {
                    Intent i = createShareChooser(index);
                    if (i != null) {
                        startActivity(i);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery221662_activity_title);
        // A fresh start follows captionsEnabled; after recreation the saved flag is used,
        // defaulting to true if the key is missing.
        captionsVisible = (savedInstanceState == null) ? captionsEnabled : savedInstanceState.getBoolean("CaptionState", true);
        adHelper = CaptionHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the life of the activity; onDestroy unregisters it.
        registerReceiver(wallpaperReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // Converts 16dp to pixels; at a density of 2.0 this gives a 32 px gap between pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(margin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            int position = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                // false jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(position, false);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView, then applies the current caption state to the page at
        // position.
        viewPager.activeView = null;
        updateFragment(position, captionsVisible, false);
    }


    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a drag both the page on the left and the one being revealed get the caption
        // state; position + 1 past the last page is ignored by the bounds check in updateFragment.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each entry is told apart by its group id, which onContextItemSelected switches on; item
        // ids are all 0.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items for disabled features are removed from the inflated menu, while share is added in
        // code as an always-visible action.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate; leaving it out would leak the receiver when
        // the activity is destroyed.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.captions: {
                // The current page is updated with execute true and every other live fragment with
                // false; pages not yet created pick up the new state in getItem.
                captionsVisible = !captionsVisible;
                int currentIndex = viewPager.getCurrentItem();
                updateFragment(currentIndex, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // A missing or cleared reference means that page has no live fragment, so it
                    // is skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment fragment = ref == null ? null : (PhotoViewerFragment) ref.get();
                    if ((i != currentIndex) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                requestStoragePermission();
                return true;
            }
            case R.id.share: {
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate, so both restore paths agree.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reacts to any wallpaper-changed broadcast, but toasts only while a direct set from this
     * activity is pending, and then clears the flag so each set gives at most one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Returns "" for an index outside the array or for a blank entry; callers test for "" before
     * going on. For example, with three files index 3 gives "".
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery221662_photo_files);
        String photoPath = "";
        if ((index >= 0) && (index < photoFiles.length) && (!photoFiles[index].equals(""))) {
            photoPath = "Gallery221662/gallery_1048587_904855_221662/" + photoFiles[index];
        }
        return photoPath;
    }

    /**
     * Copies the descriptor's stream to outFile through an 8 KB buffer until read returns -1,
     * closes both streams in finally, and prints then rethrows any IOException.
     */
    private static void copyAsset(AssetFileDescriptor afd, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8 * 1024];
            int read;

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the original extension, e.g. "<millis>.png". It then exposes the
     * copy through FileProviderWrapper with authority package name + ".provider" and grants the
     * receiver read access. It returns null when sharing is off, the index has no photo, or any
     * exception occurs.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                File file;
                String fileExtension = photoPath.substring(photoPath.lastIndexOf("."));
                String fileNameWithExt = System.currentTimeMillis() + fileExtension;
                file = new File(getFilesDir(), fileNameWithExt);
                try {
                    InputStream inputStream = getAssets().open(photoPath);
                    int size;
                    byte[] buffer = new byte[1024];
                    FileOutputStream fos = new FileOutputStream(file);
                    // Stops when read returns -1 at end of stream, or 0.
                    while ((size = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, size);
                    }
                    fos.close();
                    inputStream.close();
                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    return sendIntent;
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled by share_using; null passes through unchanged.
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            Intent i = createShareIntent(index);
            if (i != null) {
                i = Intent.createChooser(i, getString(R.string.share_using));
                return i;
            }
        }
        return null;
    }

    /**
     * From Gingerbread on, or when WallpaperHelper.supportsChooser is true, this exports the
     * photo, finds or creates its MediaStore row and opens a "set as" chooser. If nothing handles
     * that, it uses the helper fallback or sets the asset directly. Older devices always set the
     * asset directly through WallpaperManager.
     */
    private void setWallpaper(int index) {
        if (wallpaperEnabled) {
            String photoPath;
            // From Gingerbread on, or when forced, hand the image to the system "set as" chooser
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
                    || WallpaperHelper.supportsChooser()) {
                if (wallpaperEnabled) {
                    photoPath = getPhotoPath(index);
                    if (photoPath != "") {
                        // wallpaperEnabled is true here, so the exported file is named
                        // wallpaper<n> with the asset's extension.
                        Uri originalUri = exportPhoto(index, wallpaperEnabled);
                        String finalPath;
                        File captionFile = new File(originalUri.getPath());
                        finalPath = captionFile.getAbsolutePath();
                        Uri fileUri;
                        ContentResolver contentResolver = getContentResolver();
                        // Looks up the exported file by its absolute path in the DATA column. An
                        // existing row's id is reused; otherwise a new row is inserted only if the
                        // file exists, and with neither the method does nothing.
                        Cursor c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=? ", new String[]{finalPath}, null);
                        if ((c != null) && (c.moveToFirst())) {
                            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                            // Gives a content Uri ending in the row id, which other apps can open
                            // through the granted permissions.
                            fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (captionFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, finalPath);
                            fileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            fileUri = null;
                        }
                        if (c != null) {
                            c.close();
                        }

                        if (fileUri != null) {
                            Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                            // The MIME type is given both as the intent's type and as a "mimeType"
                            // extra.
                            setAs.setDataAndType(fileUri, "image/*");
                            setAs.putExtra("mimeType", "image/*");
                            setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent i = Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException exc) {
                                // If the helper offers a fallback it takes over and the direct set
                                // below is skipped.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(Gallery221662.this);
                                    return;
                                }
                                try {
                                    if (photoPath != "") {
                                        try {
                                            // Set before setStream so the wallpaper-changed
                                            // broadcast that follows finds it true and shows the
                                            // success toast.
                                            wallpaperPending = true;
                                            InputStream is = getResources().getAssets().open(photoPath);
                                            WallpaperManager wm = WallpaperManager.getInstance(Gallery221662.this);
                                            try {
                                                // The stream is closed in finally even if setStream
                                                // throws; that IOException is caught below and
                                                // resets the flag.
                                                wm.setStream(is);
                                            } finally {
                                                is.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e2) {
                                            wallpaperPending = false;
                                            Toast.makeText(Gallery221662.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e2) {
                                    return;
                                }
                            }
                        }
                    }
                }
            } else {
                // Devices that take this branch get the asset set directly, with the same
                // pending-flag and toast handling as the fallback above.
                photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(photoPath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e2) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery221662.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Applies a caption state to the page at index, ignoring any index outside 0 to count − 1,
     * e.g. position + 1 on the last page. instantiateItem returns the existing fragment or makes
     * one through getItem, and either way records it in the adapter's weak-reference map.
     */
    private void updateFragment(int index, boolean captionsVisible, boolean execute) {
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, execute);
            }
        }
    }

}
