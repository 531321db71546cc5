/*
 * Shows a swipeable gallery of photos stored as app assets and lets the user share a photo or set
 * it as wallpaper. Three parallel string-array resources (file names, titles, captions) feed
 * PhotoPagerAdapter, which builds one PhotoViewerFragment per page and keeps weak references to
 * live pages so the activity can change their caption visibility. Caption visibility is one
 * activity-wide flag: the options menu toggles it, page changes push it to fragments, and it
 * survives recreation through the saved-instance bundle. Setting a wallpaper first checks the
 * storage-write permission, then either streams the asset straight to WallpaperManager or exports
 * a copy to the public Pictures folder and offers a "set as" chooser. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy shows a success toast after a direct set.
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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

public class Gallery221664 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance of this activity; here it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    int selectedPosition = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Gates reading the index_position extra in onCreate; while this is false the pager always
     * opens on its first page.
     */
    private boolean hasIndexExtra = false;
    /**
     * Evaluated once per instance at construction. It gates the wallpaper menu item, the wallpaper
     * context item and every path in applyWallpaper.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
    /**
     * Gates the share menu item, the share context item and both share builders, which return null
     * while this is false.
     */
    private boolean shareSupported = false;
    /**
     * Decides whether the captions toggle stays in the options menu, and gives the caption state
     * on a fresh start with no saved bundle.
     */
    private boolean captionsDefault = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream and cleared on failure or when the
     * receiver fires. This limits the success toast to wallpaper changes this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * Only a starting value; onCreate and onRestoreInstanceState overwrite it from the saved
     * bundle when there is one.
     */
    private boolean captionsShown = captionsDefault;
    /**
     * Obtained in onCreate and handed to each new PhotoViewerFragment, so getItem must not run
     * before onCreate has set it.
     */
    private CaptionHelper captionManager = null;
    /**
     * Holds the request code for the storage permission dialog; onRequestPermissionsResult matches
     * the same value, 2, to resume setting the wallpaper.
     */
    private int permissionRequestCode;

    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED arrives for any wallpaper change. The flag check makes the
            // toast appear at most once for each direct set started here.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * A state-saving pager adapter that records the fragment at each position, so the activity can
     * reach live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. Entries are cleared but never removed, so a key may hold a
         * reference whose get() returns null; readers must check for that.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
            fragmentRefs = new HashMap<>();
        }

        @Override
        public final Fragment getItem(final int i) {
            Resources resources = getResources();
            if (resources != null) {
                // All three arrays are read again on every call and indexed by the same i, so
                // titles and captions need at least as many entries as files, whose length
                // getCount returns.
                String[] photoFiles = resources.getStringArray(R.array.Gallery221664_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery221664_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery221664_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The asset path is a fixed folder plus the file name; for example a file
                    // entry "a.jpg" opens "Gallery221664/gallery_1048587_904855_221664/a.jpg". The
                    // caption flag is captured when the fragment is built, so later toggles must
                    // reach it through fragmentRefs.
                    return PhotoViewerFragment.newInstance("Gallery221664/gallery_1048587_904855_221664/" + photoFiles[i], photoTitles[i], photoCaptions[i], captionsShown, captionManager);
                }
            }
            return null;
        }

        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery221664_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached at this position, or builds one
            // through getItem. The cast below expects every page to be a PhotoViewerFragment.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> fragRef = fragmentRefs.get(position);
                // The old reference is cleared before it is replaced, so the map always points at
                // the latest fragment for this position.
                if (fragRef != null) {
                    fragRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            super.destroyItem(container, position, object);
            // Only the reference is cleared and the key stays in the map; the caption loop and
            // other readers then see null and skip this page.
            WeakReference<Fragment> frag = fragmentRefs.get(position);
            if(frag != null) {
                frag.clear();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Items for disabled features are removed after inflating, so the XML menu can list every
        // action unconditionally.
        if (menu != null) {
            // The captions toggle is removed while captionsDefault is false, so captions can be
            // switched only when they start out shown.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareSupported) {
            // The share item is not in the XML menu; it is added here as an always-visible toolbar
            // action with its own icon.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Permission flow for the wallpaper action. With write permission granted, the current page is
     * applied at once. Otherwise the permission is requested, either directly or after a rationale
     * dialog, and onRequestPermissionsResult calls applyWallpaper for the page shown at that time.
     */
    private void setAsWallpaper() {
        permissionRequestCode = 2;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(hasPermission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String body = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // The same listener serves both buttons, but only the positive one
                            // asks for the permission.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Gallery221664.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                        }
                    }
                };

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(body);
                dialogBuilder.setPositiveButton(android.R.string.ok, onOK);
                dialogBuilder.setNegativeButton(android.R.string.cancel, onOK);
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
            else {
                // The literal 2 matches permissionRequestCode set above and the case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else {
            // The wallpaper always comes from the page now on screen, not from any stored
            // selection.
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // This local shadows the field of the same name; the position always comes from the pager.
        int selectedPosition = pager.getCurrentItem();
        if (selectedPosition != -1) {
            // The group ids match those given in onCreateContextMenu: 1 for wallpaper and 3 for
            // share. Group 2 is consumed without an action.
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (wallpaperSupported) {
                        setAsWallpaper();
                    }
                    return true;
                }
                case 2: {
                    return true;
                }
                case 3: {
                    if (shareSupported) {
                        Intent intent = createShareChooser(selectedPosition);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.share: {
                // The share item exists only when shareSupported is true; createShareChooser still
                // returns null when the copy fails.
                Intent shareChooser = this.createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                this.setAsWallpaper();
                return true;
            }
            case R.id.captions: {
                // The current page is refreshed with animation. Other live pages are switched
                // without it, and pages built later get the new value from getItem.
                this.captionsShown = !this.captionsShown;
                final int currentItem = this.pager.getCurrentItem();
                this.refreshPhotoFragment(currentItem, this.captionsShown, true);
                // Walks every position but updates only those whose weak reference still holds a
                // fragment.
                for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragRef = this.pagerAdapter.fragmentRefs.get(i);
                    if (fragRef != null) {
                        fragment = fragRef.get();
                    }
                    final PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
                    // The current page is skipped because it was already refreshed above with
                    // animation.
                    if (i != currentItem) {
                        if (pvf != null) {
                            pvf.setCaptionsVisible(this.captionsShown, false);
                        }
                    }
                }
                return true;
            }
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperSupported) {
            // Items are told apart by group id (1 for wallpaper, 3 for share), and every item id
            // is 0; onContextItemSelected dispatches on the group.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareSupported) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Gallery221664_activity_title);
        // A fresh start uses captionsDefault. A recreated activity uses the saved value, which
        // falls back to true if the key is missing.
        this.captionsShown = ((bundle == null) ? this.captionsDefault : bundle.getBoolean("CaptionState", true));
        this.captionManager = CaptionHelper.getInstance(this);
        // This registration must be paired with the unregisterReceiver call in onDestroy.
        this.registerReceiver(this.wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = this.findViewById(R.id.pager);
        // A 16dp gap between pages. For example, at density 2.0 this is 32 px, truncated to int.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        // The activity itself receives page-scroll and page-selection callbacks to keep caption
        // state in step.
        this.pager.setOnPageChangeListener(this);
        if (this.hasIndexExtra) {
            final Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // -1 stands for "no index given", which leaves the pager on its first page.
                int index = extras.getInt("index_position", -1);
                if (index != -1) {
                    // false jumps straight to the page without a scroll animation.
                    this.pager.setCurrentItem(index, false);
                }
            }
        }

        LinearLayout l = findViewById(R.id.contentAdLayout);
        // The content ad is loaded here once, and again each time onDelayedAdLoad is called, into
        // the same container.
        AdLoader.loadAd(this, l, AdPlacement.CONTENT);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout l = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, l, AdPlacement.CONTENT);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels) {
        // Refreshes the page at this position and the one after it. A position + 1 past the end
        // is ignored by the bounds check in refreshPhotoFragment.
        this.refreshPhotoFragment(position, this.captionsShown, false);
        this.refreshPhotoFragment(position + 1, this.captionsShown, false);
    }

    /**
     * Pushes the caption state to one page. Positions outside 0..getCount()-1, such as -1 or
     * getCount(), do nothing.
     */
    private void refreshPhotoFragment(final int position, final boolean useCaption, final boolean useAnimation) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            // Returns the fragment for this position and also refreshes its entry in fragmentRefs.
            final PhotoViewerFragment pvf = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (pvf != null) {
                pvf.setCaptionsVisible(useCaption, useAnimation);
            }
        }
    }

    @Override
    public void onPageSelected(final int selectedPosition) {
        // On every selection the pager's activeView is cleared and the new page gets the current
        // caption state without animation.
        this.pager.activeView = null;
        this.refreshPhotoFragment(selectedPosition, this.captionsShown, false);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * Returns the full asset path for a position, or "" when the position is out of range or its
     * file entry is empty. Callers treat "" as "no photo".
     */
    private String getPhotoPath(int position) {
        String assetFilePath = "";
        String[] files = getResources().getStringArray(R.array.Gallery221664_photo_files);
        if (position >= 0 && position < files.length && !files[position].equals("")) {
            assetFilePath = "Gallery221664/gallery_1048587_904855_221664/" + files[position];
        }
        return assetFilePath;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. An IOException is logged and rethrown, so
     * exportToPictures skips the media-scan broadcast.
     */
    private static void copyAssetToFile(AssetFileDescriptor aFD, File target) throws IOException {
        OutputStream output = null;
        InputStream input = null;
        try {
            final byte[] buffer = new byte[8192];
            input = new BufferedInputStream(aFD.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(target));
            // Read bytes from asset file and write to target file.
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            // Close streams.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    private Uri exportToPictures(int photoPosition, boolean pictures) {
        String assetFilePath = getPhotoPath(photoPosition);
        Uri destUri = null;
        File dest = null;

        if (assetFilePath != "") {
            Uri sourceUri = Uri.parse(assetFilePath);

            if (sourceUri != null) {
                String baseName = null;
                String ext = null;
                // For example, an asset path ending in "a.jpg" gives filename "a.jpg", and the
                // text from its last dot gives ext ".jpg".
                String filename = sourceUri.getLastPathSegment();
                int dotIndex = filename.lastIndexOf(".");
                ext = filename.substring(dotIndex);

                // When pictures is true the copy is named "wallpaper" plus the original extension,
                // so repeated exports become wallpaper.jpg, wallpaper1.jpg and so on.
                // applyWallpaper passes wallpaperSupported, which is true on that path, so this
                // branch is the one taken there.
                if (pictures) {
                    if (filename == null || "".equals(filename)) {
                        baseName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        dotIndex = filename.lastIndexOf(".");
                        ext = filename.substring(dotIndex);
                        baseName = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        baseName = "image";
                        ext = ".jpg";
                    } else {
                        baseName = filename;
                    }
                }

                File picturesDir;
                // From API level 8 the platform's public Pictures directory is used; older
                // versions build the same location by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
                }
                if (!picturesDir.exists()) {
                    // Creates the subfolder and any missing parents on the first export.
                    picturesDir.mkdirs();
                }
                String uri = null;
                String dir = picturesDir.getAbsolutePath();
                if (dir != null) {
                    uri = uniqueFileUri(dir, baseName, ext);
                }
                if (uri != null) {
                    destUri = Uri.parse(uri);
                    if (destUri != null) {
                        dest = new File(destUri.getPath());
                    }
                }
                if (dest != null) {
                    try {
                        AssetFileDescriptor aFD = getResources().getAssets().openFd(assetFilePath);
                        copyAssetToFile(aFD, dest);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return destUri;
    }

    private static String uniqueFileUri(String dir, String filename, String extension) {
        String fileName = filename.concat(extension);
        File file = new File(dir, fileName);
        int i = 0;

        while (file.exists()) {
            fileName = filename + ++i + extension;
            file = new File(dir, fileName);
        }

        return "file://" + dir + File.separator + fileName;
    }

    /**
     * Copies the asset into the app's internal files directory, exposes it through
     * FileProviderWrapper and wraps the resulting Uri in an ACTION_SEND intent with read
     * permission granted. Any exception during the copy or Uri lookup makes it return null.
     */
    private Intent buildShareIntent(int selectedPosition) {
        if (shareSupported) {
            String assetFilePath = getPhotoPath(selectedPosition);

            if (assetFilePath != "") {
                int end = assetFilePath.lastIndexOf(".");
                String ext = assetFilePath.substring(end);

                File sharedDirectory = getFilesDir();
                // The name is the current time in milliseconds plus the asset's extension, for
                // example "<millis>.jpg", which keeps repeated shares from overwriting one
                // another.
                String tempFilename = System.currentTimeMillis() + ext;
                File file = new File(sharedDirectory, tempFilename);

                try {
                    InputStream is = getAssets().open(assetFilePath);
                    byte[] buffer = new byte[1024];
                    int size = 0;

                    FileOutputStream fos = new FileOutputStream(file);

                    // The loop ends when read returns -1 at the end of the asset, because only
                    // counts above zero are written.
                    while ((size = is.read(buffer, 0, 1024)) > 0) {
                        fos.write(buffer, 0, size);
                    }

                    fos.close();
                    is.close();

                    // The authority is the application's package name with ".provider" appended.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                    Intent result = new Intent(Intent.ACTION_SEND);
                    result.setType("image/*");
                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    result.putExtra(Intent.EXTRA_STREAM, uri);

                    return result;

                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; returns null when sharing is
     * off or the intent could not be built.
     */
    private Intent createShareChooser(int selectedPosition) {
        if (shareSupported) {
            Intent intent = buildShareIntent(selectedPosition);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Two routes. The direct route streams the asset into WallpaperManager. The chooser route
     * exports a copy, finds or creates its MediaStore row and offers ACTION_ATTACH_DATA, which
     * lets the user pick a "set as" handler.
     */
    private void applyWallpaper(int selectedPosition) {
        // The first block is entered either when the feature is off, where it returns at once, or
        // below API level 9 when WallpaperHelper reports no chooser support, which takes the
        // direct route.
        if (!wallpaperSupported || (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser())) {
            if (!wallpaperSupported) {
                return;
            }

            // Set the wallpaper directly from the asset
            String assetFilePath = getPhotoPath(selectedPosition);
            if (assetFilePath != "") {
                InputStream is = null;
                try {
                    // Set before setStream so the wallpaper-changed broadcast it causes produces
                    // the success toast; the catch block resets it.
                    wallpaperPending = true;
                    is = getResources().getAssets().open(assetFilePath);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(is);
                    } finally {
                        is.close();
                    }
                    // Called only for its side effect; the returned title is not used.
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }

                return;
            }
            return;
        }

        if (wallpaperSupported) {
            String assetFilePath = getPhotoPath(selectedPosition);
            if (assetFilePath != "") {
                Uri wallpaperUri = exportToPictures(selectedPosition, wallpaperSupported);

                File file = new File(wallpaperUri.getPath());
                String filePath = file.getAbsolutePath();
                Uri contentUri = null;

                // Looks for an existing MediaStore image row whose DATA column equals the exported
                // file's absolute path.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{ MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{ filePath }, null );

                if (cursor != null && cursor.moveToFirst() ) {
                    // A matching row with _ID 42, for example, gives the content Uri
                    // EXTERNAL_CONTENT_URI/42.
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id) );
                } else if (file.exists()) {
                    // With no matching row but the file on disk, a new row holding only its path
                    // is inserted and its Uri used. If the file is missing too, contentUri stays
                    // null and nothing is launched.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The receiving app gets read and write access to the content Uri. NEW_TASK is
                    // added to the chooser below.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // When no activity can take the chooser, a fallback offered by
                        // WallpaperHelper is preferred; only without one is the asset streamed in
                        // directly.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                            return;
                        }

                        // No "set as" handler available, set the wallpaper directly
                        try {
                            if (assetFilePath != "") {
                                InputStream is = null;
                                try {
                                    wallpaperPending = true;
                                    is = getResources().getAssets().open(assetFilePath);
                                    WallpaperManager manager = WallpaperManager.getInstance(this);
                                    try {
                                        manager.setStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }

                                return;
                            }
                            return;
                        } catch (NullPointerException npe) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Swaps each of the two unpinned detail styles for its pinned counterpart; any other style
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return resId;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, as when the request is interrupted, or a denial leaves
                // the wallpaper unset with no message.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Read back under the same key in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the caption flag with the same default of true that onCreate uses.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; doing this without a matching
        // registration would throw IllegalArgumentException.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing "material".
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221664_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must provide R.id.pager and R.id.contentAdLayout, which onCreate looks up.
        setContentView(R.layout.photo_main);
    }

}
