/*
 * Shows a swipeable gallery of photos stored as assets, with a title and caption for each photo,
 * and lets the user set the current photo as wallpaper or share it. A FragmentStatePagerAdapter
 * builds one PhotoViewerFragment per entry of three parallel string-array resources and keeps weak
 * references to live fragments, so caption visibility can be pushed to the visible pages when the
 * user toggles it or swipes. Setting a wallpaper first passes a WRITE_EXTERNAL_STORAGE permission
 * check. On old platforms it then streams the asset straight into WallpaperManager; otherwise it
 * copies the asset into the public Pictures folder, registers it with the MediaStore and offers an
 * ACTION_ATTACH_DATA chooser. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy reports success once a pending wallpaper change is broadcast, and sharing copies the
 * asset into private storage and sends it through a FileProvider content Uri.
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import android.support.v4.content.ContextCompat;
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

/**
 * Caption visibility in captionsOn is the main shared state. It is saved under CaptionState, read
 * back in onCreate and onRestoreInstanceState, and applied to fragments through updateFragment.
 */
public class Gallery221690 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * When requested, this adapter returns a PhotoViewerFragment, representing an object in
     * the collection.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps pager positions to weak references. instantiateItem fills it and destroyItem clears
         * it, so the activity can reach fragments that are still alive without keeping destroyed
         * pages in memory. An entry may exist whose referent is already gone, so readers must
         * null-check get().
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the length of the file array. getItem indexes the title and
            // caption arrays with the same position, so those arrays must be at least this long.
            return getResources().getStringArray(R.array.Gallery221690_photo_files).length;
        }

        @Override
        public Fragment getItem(int i) {
            Resources res = getResources();
            if (res != null) {
                String[] imageFiles = res.getStringArray(R.array.Gallery221690_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery221690_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery221690_photo_captions);
                if ((imageFiles != null) && (titles != null) && (captions != null)) {
                    // The asset path prefix here must match the one in getPhotoPath, because
                    // wallpaper and share look the photo up by position through that method and
                    // not through the fragment. Each new fragment receives the current captionsOn,
                    // so a fresh page starts in the active caption state.
                    return PhotoViewerFragment.newInstance("Gallery221690/gallery_1048587_904855_221690/" + imageFiles[i], titles[i], captions[i], captionsOn, captionHelper);
                }
            }
            // Reached only when the resources or one of the arrays are unavailable, and then the
            // pager gets no fragment for this page.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays but its referent is cleared, so later lookups for this position
            // see null until instantiateItem stores a fresh reference.
            WeakReference<Fragment> photoViewerFragmentWeakReference = fragmentRefs.get(position);
            if (photoViewerFragmentWeakReference != null) {
                photoViewerFragmentWeakReference.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The parent returns the fragment it already holds for this position and calls getItem
            // only when there is none, so updateFragment can call this repeatedly without creating
            // duplicates.
            Object ret = super.instantiateItem(container, position);

            if (ret != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) ret;
                WeakReference<Fragment> photoViewerFragmentWeakReference = fragmentRefs.get(position);
                // Any older reference for this position is cleared before it is replaced, so the
                // map points at the fragment the pager currently uses.
                if (photoViewerFragmentWeakReference != null)
                    photoViewerFragmentWeakReference.clear();
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return ret;
        }
    }

    /**
     * Runs on every ACTION_WALLPAPER_CHANGED broadcast, including changes made by other apps, but
     * shows the success toast only while applyWallpaper has wallpaperPending set. It then resets
     * the flag, so one change gives one toast.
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

    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult; requests with any
     * other code go to the parent activity.
     */
    private static final int APPLY_WALLPAPER_PERMISSION_REQUEST_CODE = 2;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedIndex = -1;
    private boolean restoreIndex = false;
    /**
     * False when WallpaperSupport reports that setting wallpaper is disabled. It hides the
     * wallpaper menu items and makes applyWallpaper do nothing.
     */
    private boolean canSetWallpaper =  !WallpaperSupport.isDisabled();
    /**
     * canShare and captionsEnabled start false; the share and captions menu entries, and the share
     * paths, only take effect while they are true.
     */
    private boolean canShare = false;
    private boolean captionsEnabled = false;
    // we unregister this in onDestroy
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a wallpaper is applied directly, and cleared on failure or when the change
     * broadcast arrives.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility for all pages; onCreate overwrites this start value from saved
     * state or from captionsEnabled.
     */
    private boolean captionsOn = captionsEnabled;
    private CaptionHelper captionHelper = null;
    /**
     * Kept in a field so the anonymous dialog listener in setWallpaperWithPermission can pass the
     * request code to requestPermissions.
     */
    private int permissionRequestCode;

    private Uri saveWallpaperFile(int position, boolean canSetWallpaper) {
        Uri ret = null;
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri assetUri = Uri.parse(photoPath);
            if (assetUri != null) {
                String assetFilename = assetUri.getLastPathSegment();
                // The extension keeps its dot, so sunset.png yields .png.
                String extension = assetFilename.substring(assetFilename.lastIndexOf("."));
                String baseName;
                if (canSetWallpaper) {
                    baseName = "wallpaper";
                    if ((assetFilename == null) || ("".equals(assetFilename))) {
                        extension = ".jpg";
                    } else {
                        extension = assetFilename.substring(assetFilename.lastIndexOf("."));
                    }
                } else {
                    baseName = assetFilename;
                    if ((assetFilename == null) || ("".equals(assetFilename))) {
                        baseName = "image";
                        extension = ".jpg";
                    }
                }
                File wallpaperLocation = null;
                //  Environment.getExternalStoragePublicDirectory() requires API level 8.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Both branches resolve to a Fantasy Wallpapers folder under Pictures; the
                    // older branch builds the path from the storage root by hand.
                    wallpaperLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
                } else {
                    wallpaperLocation = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
                }
                if (! wallpaperLocation.exists()) {
                    // Creates the folder and any missing parent folders before a unique name is
                    // chosen inside it.
                    wallpaperLocation.mkdirs();
                }
                String fileLocation = wallpaperLocation.getAbsolutePath();
                if (fileLocation != null) {
                    fileLocation = uniqueFileUrl(fileLocation, baseName, extension);
                }
                File targetFile;
                if (fileLocation != null) {
                    ret = Uri.parse(fileLocation);
                } else {
                    ret = null;
                }
                if (ret != null) {
                    targetFile = new File(ret.getPath());
                } else {
                    targetFile = null;
                }
                if (targetFile != null) {
                    try {
                        // openFd reads the asset through a file descriptor, which works only for
                        // assets stored uncompressed in the package.
                        AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(photoPath);
                        copyAsset(descriptor, targetFile);
                        // The media scanner broadcast makes the new file visible to gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ret));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery221690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }

    @Override
    protected int getDetailOverridesResId () {
        int ret = super.getDetailOverridesResId();
        // Maps each unpinned detail style to its pinned counterpart, so this screen uses the
        // pinned variant. Any other style id passes through unchanged.
        if (ret == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            ret = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (ret == R.style.DetailOverrides_UnpinnedNoImage) {
            ret = R.style.DetailOverrides_PinnedNoImage;
        }
        return ret;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        //noinspection ConstantConditions
        return (false);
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Defaults to true when the key is missing, unlike the captionsEnabled default used in
            // onCreate for a first launch.
            captionsOn = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies the photo at position as wallpaper and does nothing when canSetWallpaper is false.
     * Before Gingerbread, when WallpaperHelper offers no chooser, the asset is streamed into
     * WallpaperManager directly. Otherwise the photo is saved to public storage, found in or added
     * to the MediaStore, and offered through an ACTION_ATTACH_DATA chooser. If no app handles
     * that, it falls back to WallpaperHelper or to a direct set.
     */
    private void applyWallpaper(int position) {
        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.supportsChooser()) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Set before setStream so the resulting ACTION_WALLPAPER_CHANGED broadcast
                        // is reported as success. It is reset on IOException so a later unrelated
                        // change is not reported.
                        wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(in);
                        } finally {
                            // Closed in finally so the asset stream is released even when
                            // setStream throws.
                            in.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (canSetWallpaper) {
                    String photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        // canSetWallpaper is true on this path, so the copy is named wallpaper
                        // plus the asset's extension.
                        Uri imageFileUri = saveWallpaperFile(position, canSetWallpaper);

                        File imageFile = new File(imageFileUri.getPath());
                        String imageFilePath = imageFile.getAbsolutePath();

                        Uri contentUri = null;

                        // Have we already added the file to the media store?
                        Cursor c = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{imageFilePath}, null);

                        // The query matches on the DATA column, which holds the absolute file
                        // path, so a file already registered under this path reuses its existing
                        // row and _ID.
                        if (c != null && c.moveToFirst()) {
                            // Already there, get the content uri
                            int id = c.getInt(c
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            contentUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (imageFile.exists()) {
                            // A new row needs only the DATA path. If the file does not exist,
                            // contentUri stays null and no chooser is shown.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, imageFilePath);

                            // If we don't already have it, add it now
                            contentUri = getContentResolver()
                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            values);
                        }
                        // The cursor is closed after either branch, including after an insert when
                        // one was needed.
                        if (c != null) {
                            c.close();
                        }

                        if (contentUri != null) {
                            String mimeType = "image/*";

                            // ACTION_ATTACH_DATA lets the user pick an app to use the image. The
                            // read and write grants let the chosen app open the MediaStore Uri.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, mimeType);
                            intent.putExtra("mimeType", mimeType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser in its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                                // wallpaperPending is not set on this path, because the chosen app
                                // applies the wallpaper.
                                return;
                            } catch(ActivityNotFoundException e) {
                                // When no app handles the chooser, WallpaperHelper's fallback is
                                // used if there is one; otherwise the asset is set directly, as on
                                // old platforms.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                wallpaperPending = true;
                                                InputStream in = getResources().getAssets().open(photoPath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(in);
                                                } finally {
                                                    in.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException x) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException z) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copy data from an asset to destFile.
     */
    private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
        // Copies through an 8 KB buffer until read returns -1. An IOException is logged and
        // rethrown, so saveWallpaperFile skips the media scan for that file.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed in finally. A failure while closing is also logged and
            // rethrown, which replaces any exception already being thrown.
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
     * Builds an ACTION_SEND image intent for the photo at position. It returns null when sharing
     * is off, when the position has no photo, or when any step of the copy throws. The asset is
     * copied into the private files directory under the current time in milliseconds plus the
     * asset's extension, for example 12345.jpg, and exposed through the FileProvider authority
     * made of the package name plus .provider. A read grant lets the receiving app open it.
     */
    private Intent createShareIntent(int position) {
        Intent ret = null;
        if (canShare) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                String resourceName = photoPath;
                String fileExtension = resourceName.substring(resourceName.lastIndexOf("."));
                //  Copy the asset to the app-only accessible files directory, then create a
                //  shareable content Uri that gets sent with the intent.
                String shareName = System.currentTimeMillis() + fileExtension;
                File dst = new File(getFilesDir(), shareName);
                try {
                    InputStream in = getAssets().open(photoPath);
                    byte[] buf = new byte[1024];
                    int len;
                    OutputStream out = new FileOutputStream(dst);
                    // Reads up to 1024 bytes at a time and stops once read returns 0 or -1.
                    while ((len = in.read(buf, 0, 1024)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                    Uri imageUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", dst);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    ret = intent;
                } catch(Exception e) {
                    // silently fail
                }
            }
        }
        return (ret);
    }

    /**
     * Wraps the share intent in a chooser titled share_using. The result stays null when
     * createShareIntent returns null, so callers check it before startActivity.
     */
    private Intent createShareChooser(int position) {
        Intent ret = null;
        if (canShare) {
            ret = createShareIntent(position);
            if (ret != null) {
                ret = Intent.createChooser(ret, this.getString(R.string.share_using));
            }
        }
        return (ret);
    }

    /**
     * Maps a pager position to its asset path and returns the empty string for an out-of-range
     * position or an empty array entry. For example, position 0 with entry a.jpg gives
     * Gallery221690/gallery_1048587_904855_221690/a.jpg. Callers test for this empty result before
     * opening the asset.
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        String[] resources = getResources().getStringArray(R.array.Gallery221690_photo_files);
        if ((position >= 0) && (position < resources.length)) {
            if (!resources[position].equals("")) {
                photoPath = ("Gallery221690/gallery_1048587_904855_221690/" + resources[position]);
            }
        }
        return photoPath;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean ret = true;
        // Each action works on the pager's current page, not on the view the menu was opened from.
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3
            // shares. Group 2 is consumed with no action, and any other group goes to the parent.
            switch(item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        // Goes through the permission check, which then applies the page that is
                        // current at that time.
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent chooser = createShareChooser(position);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    break;
                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        } else {
            ret = super.onContextItemSelected(item);
        }
        return (ret);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery221690_activity_title);
        if (savedInstanceState != null) {
            // Saved caption state takes precedence over the default; a saved bundle without the
            // key turns captions on.
            captionsOn = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsOn = captionsEnabled;
        }
        // Obtained before the adapter is created, because getItem hands it to every new fragment.
        captionHelper = CaptionHelper.getInstance(this);
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the success toast can still arrive
        // while the activity is in the background.
        this.registerReceiver(wallpaperReceiver, wallpaperFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        //  add some spacing between pages in the ViewPager so the actual "borders" of a photo
        //  will show up
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16 dp converted to pixels for this screen's density, for example 32 px at density 2.0,
        // leaves a visible gap between pages.
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        // Page-change callbacks keep caption visibility in sync as pages come into view.
        viewPager.setOnPageChangeListener(this);
        // When restoreIndex is set, the start intent's index_position extra picks the first page
        // shown, without animation. A value of -1 or a missing extra leaves the pager on the first
        // page.
        if (restoreIndex) {
            int pos = -1;
            Intent startIntent = getIntent();
            if (startIntent != null) {
                Bundle bundle = startIntent.getExtras();
                if (bundle != null) {
                    pos = bundle.getInt("index_position", -1);
                }
            }
            if (pos != -1) {
                viewPager.setCurrentItem(pos, false);
            }
        }
        //  load the ad for this screen...
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Group ids 1 and 3 are what onContextItemSelected dispatches on, and each entry is added
        // only while its feature is enabled.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The inflated menu contains the captions and wallpaper items, which are removed here
            // when their features are off.
            if (! captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (! canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

        }
        if (canShare) {
            // Added with the R.id.share id so that onOptionsItemSelected routes it to the share
            // chooser.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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

        //  try to load the ad for this screen again...
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.captions: {
                // The current page's captions animate. Other live pages, reached through the
                // adapter's weak references, switch without animation. Pages with no live fragment
                // pick up captionsOn when they are next created or updated.
                captionsOn = ! captionsOn;
                int currentPage = viewPager.getCurrentItem();
                updateFragment(currentPage, captionsOn, true);
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    PhotoViewerFragment fragment;
                    // Entries may be missing or already cleared, so both the reference and its
                    // referent are checked.
                    WeakReference<Fragment> f = pagerAdapter.fragmentRefs.get(i);
                    if (f != null) {
                        fragment = (PhotoViewerFragment) f.get();
                    } else {
                        fragment = null;
                    }
                    if ((i != currentPage) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsOn, false);
                    }
                }
                ret = true;
                break;
            }
            case R.id.share: {
                int currentPage = viewPager.getCurrentItem();
                Intent shareChooser = createShareChooser(currentPage);
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                ret = true;
                break;
            }
            case R.id.set_as_wallpaper:
                // No canSetWallpaper check is needed here, because the item is removed from the
                // menu when it is false and applyWallpaper checks the flag again.
                setWallpaperWithPermission();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return (ret);
    }

    // page scroll state changed
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // page scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, the page at position and the next page can both be on screen, so both
        // get the current caption state. updateFragment ignores position + 1 when it is past the
        // last page.
        updateFragment(position, captionsOn, false);
        updateFragment(position + 1, captionsOn, false);
    }

    // page selected
    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page's captions are synced.
        viewPager.activeView = null;
        updateFragment(position, captionsOn, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the parent. For this code the current page is applied as
        // wallpaper only if the first result is a grant; a denial or an empty result does nothing.
        if (requestCode != APPLY_WALLPAPER_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under CaptionState, the key that onCreate and onRestoreInstanceState read
            // back.
            outState.putBoolean("CaptionState", captionsOn);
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
        // photo_main must contain the pager and contentAdLayout views that onCreate looks up.
        this.setContentView(R.layout.photo_main);
    }
    
    /**
     * Applies the current page as wallpaper at once when WRITE_EXTERNAL_STORAGE is already
     * granted. Otherwise it requests the permission, first showing an explanation dialog when the
     * platform says a rationale is due. The result arrives in onRequestPermissionsResult, which
     * applies the page that is current at that later moment.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = APPLY_WALLPAPER_PERMISSION_REQUEST_CODE;

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the OK button requests the permission; Cancel closes the
                                // dialog and nothing is applied.
                                if (which != DialogInterface.BUTTON_POSITIVE) {
                                    return;
                                } else {
                                    ActivityCompat.requestPermissions(Gallery221690.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        };
                AlertDialog.Builder aDlgBldr = new AlertDialog.Builder(this);
                aDlgBldr.setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        APPLY_WALLPAPER_PERMISSION_REQUEST_CODE);
            }
        } else {
            applyWallpaper(viewPager.getCurrentItem());
        }
    }
    
    /**
     * Sets caption visibility on the fragment at position and ignores positions outside 0 to
     * getCount() - 1. instantiateItem returns the fragment the adapter already holds or creates
     * one, and it records the fragment in fragmentRefs, so this call also keeps the weak-reference
     * map current.
     */
    private void updateFragment(int position, boolean showCaptions, boolean animateCaptions) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animateCaptions);
            }
        }
    }

    private static String uniqueFileUrl(String destinationPath, String fileName, String fileExtension) {
        String fileNameCopy = fileName + fileExtension;
        File f = new File(destinationPath, fileNameCopy);
        for (int idx = 1; f.exists(); ++idx) {
            fileNameCopy = fileName + idx + fileExtension;
            f = new File(destinationPath, fileNameCopy);
        }
        String fileUrl = "file://" + destinationPath + File.separator + fileNameCopy;
        return (fileUrl);
    }
}
