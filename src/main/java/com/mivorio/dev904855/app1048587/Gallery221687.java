/*
 * An activity that pages through a fixed set of bundled asset photos, each shown by a
 * PhotoViewerFragment built from three parallel string arrays of file names, titles and captions.
 * An inner FragmentStatePagerAdapter creates the pages and keeps weak references to the ones it
 * has instantiated, keyed by position, so the caption toggle can reach neighbouring pages without
 * the adapter holding them alive. The wallpaper and share actions, from the options or context
 * menu, turn the current page into an asset path. They then copy the asset to a file on external
 * storage or in app files and hand it to the system through a chooser intent or WallpaperManager.
 * Setting a wallpaper first checks the external storage write permission, using request code 2
 * both when asking and when handling the result. A receiver registered in onCreate and removed in
 * onDestroy shows a success toast for wallpaper changes started here, keyed on a shared pending
 * flag.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
 * Implements OnPageChangeListener so the activity itself can push the current caption state to the
 * pages that become visible while swiping.
 */
public class Gallery221687 extends MivorioActivity implements
        ViewPager.OnPageChangeListener
{

//region Local Variables
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    int selectedPosition = -1;

    /**
     * When true, onCreate reads the "index_position" extra and opens the pager on that page
     * instead of page 0.
     */
    private boolean startAtIndex = false;
    /**
     * Evaluated once when the activity object is constructed. It decides whether the wallpaper
     * menu entries exist and whether setAsWallpaper does anything.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
    /**
     * Gates the share menu entries as well as createShareChooser and createShareIntent, which
     * return null while it is false.
     */
    private boolean shareSupported = false;
    /**
     * Besides seeding captionsVisible, this also decides whether the captions toggle stays in the
     * options menu.
     */
    private boolean captionsDefault = false;

    /**
     * Final so that the same instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set true just before this activity calls setStream and cleared on failure or once the toast
     * is shown, so wallpaper changes made elsewhere produce no toast.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Overwritten in onCreate, either from saved state or from captionsDefault. getItem reads it,
     * so pages created later start with the current toggle state.
     */
    private boolean captionsVisible = captionsDefault;

    /**
     * Assigned in onCreate before the adapter is created, so every page built by getItem receives
     * the value returned by CaptionHelper.getInstance.
     */
    private CaptionHelper photoHelper = null;

    /**
     * Set to 2 on each call to setWallpaperWithPermission. The rationale dialog's request uses it,
     * and onRequestPermissionsResult matches the same value as a literal.
     */
    private int permissionRequestCode;

//endregion

//region Static Methods

    private static void copyAssetToFile(AssetFileDescriptor af, File dstFile)
                                                                throws IOException {
        // Both streams are declared outside the try so the finally block can close whichever of
        // them was actually opened.
        InputStream in = null;
        OutputStream out = null;

        try {
            // The loop copies in 8 KB chunks until read reports end of stream with -1.
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(af.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        catch (IOException e) {
            // The exception is logged and rethrown, so the caller still learns that the copy
            // failed.
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }

                // Closing the BufferedOutputStream flushes the last buffered bytes into the file,
                // so the copy is only complete after this close.
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static String uniqueFileUri(String directory, String fileNameFormat,
                                        String fileNameExtension) {
        String fileNameSection = fileNameFormat + fileNameExtension;
        int suffix = 0;
        File saveFile = new File(directory, fileNameSection);

        while (saveFile.exists()) {
            suffix++;
            fileNameSection = fileNameFormat + suffix + fileNameExtension;
            saveFile = new File(directory, fileNameSection);
        }

        return "file://" + directory + File.separator + fileNameSection;
    }

//endregion

//region Subclass Definitions

    public final class PhotoPagerAdapter extends android
                                .support.v4.app.FragmentStatePagerAdapter {

        /**
         * Maps a page position to a weak reference to the fragment last instantiated there.
         * Entries are cleared but never removed, so a lookup can return a reference whose get() is
         * null.
         */
        Map<Integer, WeakReference<android.support.v4.app.Fragment>> pageFragments =
                        new HashMap<>();

        public PhotoPagerAdapter(android.support.v4.app.FragmentManager
                                     activityFragmentManager) {
            super(activityFragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position,
                                      Object object) {
            // After the superclass has destroyed the page and saved its state, the weak reference
            // is cleared so the caption loop in onOptionsItemSelected skips this position.
            super.destroyItem(container, position, object);

            WeakReference<android.support.v4.app.Fragment>
                                                    ref = pageFragments.get(position);

            if (ref != null) {

                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // Read from resources on each call. The titles and captions arrays must be at least
            // this long, because getItem indexes all three arrays with the same position.
            return getResources().getStringArray(
                         R.array.Gallery221687_photo_files).length;
        }

        @Override
        public final android.support.v4.app.Fragment getItem(int index) {
            Resources r = getResources();

            // Returns null when resources or any of the arrays are unavailable. Otherwise it
            // builds the asset path with the same folder prefix that getPhotoPath uses, so the two
            // prefixes must stay identical.
            if (r != null) {
                String[] photoFiles = r.getStringArray(
		                R.array.Gallery221687_photo_files);

                String[] photoTitles = r.getStringArray(
                                R.array.Gallery221687_photo_titles);

                String[] photoCaptions = r.getStringArray(
                                R.array.Gallery221687_photo_captions);

                if (photoFiles != null && photoTitles != null
                                && photoCaptions != null) {
                    // captionsVisible is passed in at creation time, so a page built after the
                    // user toggles captions starts in the toggled state.
                    return PhotoViewerFragment.newInstance("Gallery221687/gallery_1048587_904855_221687/" + photoFiles[index],
                                            photoTitles[index],
                                            photoCaptions[index],
                                            captionsVisible,
                                            photoHelper);

                } 
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached for this position or creates
            // one through getItem. The cast below relies on getItem only producing
            // PhotoViewerFragment instances.
            Object ret = super.instantiateItem(container, position);

            if (ret != null) {

                PhotoViewerFragment frag = (PhotoViewerFragment) ret;

                WeakReference<android.support
                            .v4.app.Fragment> ref = pageFragments.get(position);

                // Any reference for this position is cleared before being replaced, so the map
                // holds exactly one current reference per position.
                if (ref != null) {
                    ref.clear();
                }

                pageFragments.put(position,
                                  new WeakReference<android
                                          .support.v4.app.Fragment>(frag));
            }

            return ret;
        }
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }
        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, so the toast appears only
            // when this activity has marked a set as pending.
            if (wallpaperSetPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                wallpaperSetPending = false;
            }
        }
    }

//endregion

//region Private Methods

    private void setAsWallpaper(int position) {

        // Does nothing at all while wallpaper support is disabled, whichever menu triggered the
        // call.
        if (wallpaperSupported == false) {
            return;
        }

        // The direct setStream path is taken only below GINGERBREAD and only when
        // WallpaperHelper.supportsChooser() is false. Every other case saves a copy and offers the
        // system "attach data" chooser.
        boolean goodVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;

        if (goodVersion) {

            if (WallpaperHelper.supportsChooser()) {

                goodVersion = false;
            }
        }

        if (goodVersion) {

            // The direct path streams the asset straight into WallpaperManager without writing any
            // copy to storage.
            String imagePath = getPhotoPath(position);

            if (imagePath != "") {

                try {

                    // Set before setStream so the flag is already true when the resulting
                    // broadcast reaches the receiver.
                    wallpaperSetPending = true;

                    android.content.res.AssetManager am =
                                        getResources().getAssets();

                    InputStream imageStream = am.open(imagePath);

                    try {
                        WallpaperManager.getInstance(this).setStream(imageStream);
                    } finally {
                        // The asset stream is closed in finally even when setStream throws.
                        imageStream.close();
                    }

                    this.getActivityTitleForAnalytics();
                }
                catch (IOException e) {

                    // Clearing the flag on failure stops a later, unrelated wallpaper change from
                    // showing the success toast.
                    wallpaperSetPending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG).show();
                }
            }
        } 
        else if (wallpaperSupported) {

            String imagePath = getPhotoPath(position);

            if (imagePath != "") {

                // Copies the asset into the public Pictures subfolder under a unique "wallpaper"
                // name and returns its file URI.
                Uri saveUri = saveWallpaperImage(position,
                                        wallpaperSupported);

                Uri wallpaperUri = null;

                File saveFile = new File(saveUri.getPath());

                // The absolute path is the value matched against the MediaStore DATA column.
                String fileUri = saveFile.getAbsolutePath();

                // Try to get the media file URI
                String[] projection = {MediaStore.Images.Media._ID};

                // Looks up an existing MediaStore row for the saved file. If one is found, its _ID
                // is appended to the external images URI, so ID 42 gives EXTERNAL_CONTENT_URI/42.
                String selection = MediaStore.Images.Media.DATA + "=? ";

                String[] selectionArgs = new String[] {fileUri};

                Cursor cursor = getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                selectionArgs,
                                null);

                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(
                            MediaStore.Images.Media._ID);

                    int photoID = cursor.getInt(columnIndex);

                    Uri baseUri = MediaStore.Images.Media
                            .EXTERNAL_CONTENT_URI;

                    wallpaperUri = Uri.withAppendedPath(baseUri,
                            String.valueOf(photoID));
                }
                else if (saveFile.exists()) {

                    // The media scan requested by saveWallpaperImage runs asynchronously, so the
                    // row may not exist yet. In that case a row is inserted directly with the file
                    // path, so the chooser still receives a content URI.
                    ContentValues values = new ContentValues();

                    values.put(MediaStore.Images.Media.DATA, fileUri);

                    wallpaperUri = getContentResolver()
                            .insert(MediaStore.Images.Media
                                            .EXTERNAL_CONTENT_URI, values);
                }
                // The cursor is closed whichever branch produced the URI.
                if (cursor != null) {
                    cursor.close();
                }

                // If neither the query nor the insert produced a URI, the method ends silently
                // without a toast.
                if (wallpaperUri != null) {

                    // ACTION_ATTACH_DATA asks the user which app should use the image. The
                    // "mimeType" extra repeats the type for receivers that read it from extras.
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                    intent.setDataAndType(wallpaperUri, "image/*");

                    intent.putExtra("mimeType", "image/*");

                    // The grant flags let the chosen app open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooserIntent = Intent.createChooser(
                            intent, getString(R.string.set_as_chooser_title));

                    // NEW_TASK starts the chooser in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    this.getActivityTitleForAnalytics();

                    try {

                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException ex) {

                        // When no activity can handle the chooser, WallpaperHelper's fallback is
                        // shown if it has one. Otherwise the asset is streamed into
                        // WallpaperManager exactly as on the direct path, with the same pending
                        // flag handling.
                        if (WallpaperHelper.hasFallback()) {

                            WallpaperHelper.showFallback(this);
                        }
                        else {
                            try {
                                if (imagePath != "") {

                                    wallpaperSetPending = true;

                                    android.content.res.AssetManager am =
                                            getResources().getAssets();

                                    InputStream imageStream = am.open(imagePath);

                                    try {
                                        WallpaperManager.getInstance(this).setStream(imageStream);
                                    } finally {
                                        imageStream.close();
                                    }

                                    this.getActivityTitleForAnalytics();
                                }

                            }
                            catch (IOException e) {

                                wallpaperSetPending = false;

                                Toast.makeText(this, R.string
                                                .failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG).show();
                            }

                            catch (NullPointerException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the asset for a position into a public Pictures subfolder under a unique name and
     * returns that file's URI. It returns null when the position has no photo. The caller here
     * passes true for forWallpaper, which selects the "wallpaper" base name.
     */
    private Uri saveWallpaperImage(int position, boolean forWallpaper) {

        String imagePath = getPhotoPath(position);

        Uri saveUri = null;
        File saveFile = null;

        if (imagePath != "") {

            // The asset path is parsed only to take its last segment. For example, ".../beach.png"
            // gives "beach.png" and the extension ".png", dot included.
            saveUri = Uri.parse(imagePath);

            if (saveUri != null) {

                String fileNameFormat;
                String fileNameExtension;
                String fileNameSection = saveUri.getLastPathSegment();

                // Get the file extension
                int separatorPos = fileNameSection.lastIndexOf(".");
                fileNameExtension = fileNameSection.substring(separatorPos);

                if (forWallpaper == false) {

                    // Use the original filename.
                    fileNameFormat = fileNameSection;

                    if (fileNameSection == null || "".equals
                                                    (fileNameSection)) {
                        fileNameFormat = "image";
                        fileNameExtension = ".jpg";
                    }
                }

                else {

                    // With the fixed base name, successive saves come out as wallpaper.png,
                    // wallpaper1.png, wallpaper2.png and so on.
                    fileNameFormat = "wallpaper";

                    if (fileNameSection == null || "".equals
                                                    (fileNameSection)) {
                        fileNameExtension = ".jpg";
                    }

                    else {
                        separatorPos = fileNameSection.lastIndexOf(".");
                        fileNameExtension = fileNameSection
                                                .substring(separatorPos);
                    }
                }

                File saveDir;

                // API 8 and later use the public Pictures directory. Older builds build the same
                // Pictures path from the external storage root, and both end in the same
                // subfolder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {

                    saveDir = new File(Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Fantasy Wallpapers");
                }

                else {

                    saveDir = new File(Environment.getExternalStorageDirectory()
                                    + File.separator + "Pictures"
                                        + File.separator + "Fantasy Wallpapers");
                }

                if (saveDir.exists() == false) {

                    // Creates the whole folder tree when it is missing, before uniqueFileUri tests
                    // names inside it.
                    saveDir.mkdirs();
                }

                String directory = saveDir.getAbsolutePath();

                String savePath = directory;

                if (directory != null) {

                    savePath = Gallery221687.uniqueFileUri(directory,
                            fileNameFormat,
                            fileNameExtension);
                }

                if (savePath != null) {

                    saveUri = Uri.parse(savePath);
                }
                else {

                    saveUri = null;
                }

                if (saveUri != null) {

                    saveFile = new File(saveUri.getPath());
                }

                if (saveFile != null) {

                    try {

                        // openFd only works for assets stored uncompressed. Otherwise it throws an
                        // IOException subclass, which is logged below, and the URI is still
                        // returned even though no file was written.
                        AssetFileDescriptor af = getResources().getAssets()
                                .openFd(imagePath);

                        Gallery221687.copyAssetToFile(af, saveFile);

                        // Asks the media scanner to index the new file so it shows up in
                        // MediaStore and gallery apps.
                        sendBroadcast(new Intent(Intent
                                        .ACTION_MEDIA_SCANNER_SCAN_FILE,
                                saveUri));
                    }
                    catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
        }

        return saveUri;
    }

    private void refreshFragment(int position,
                                 boolean captionsVisible,
                                 boolean animate) {

        // Positions outside 0..count-1 are ignored, which lets callers pass position + 1 on the
        // last page.
        if (position >= 0 && position < pagerAdapter.getCount()) {

            // instantiateItem returns the live fragment for the position when there is one, and
            // otherwise creates it through getItem.
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter
                                                       .instantiateItem(pager,
                                                                        position);

            if (frag != null) {

                // Only the user's toggle passes animate as true. Paging refreshes without
                // animation.
                frag.setCaptionsVisible(captionsVisible,
                                        animate);
            }
        }
    }

    private Intent createShareChooser(int position) {

        // Returns null when sharing is off or when createShareIntent failed, and callers then
        // start nothing.
        if (shareSupported) {

            Intent ret = createShareIntent(position);

            if (ret != null) {

                ret = Intent.createChooser(ret, getString(R.string
                                .share_using));
            }

            return ret;
        }

        return null;
    }

    private Intent createShareIntent(int position) {

        if (shareSupported) {

            Intent ret = new Intent(Intent.ACTION_SEND);
            ret.setType("image/*");

            String imagePath = getPhotoPath(position);

            if (imagePath != "") {

                InputStream is = null;
                int bytesRead;

                // The temporary file is named by the current time in milliseconds plus the asset's
                // extension, so a time value of 5000 with ".png" gives "5000.png" in the app's
                // files directory.
                int pos = imagePath.lastIndexOf(".");
                String suffix = imagePath.substring(pos);
                String fileName =  String.valueOf(System.currentTimeMillis()) + suffix;
                File fileForUri = new File(getFilesDir(), fileName);

                // open an input stream to the source file
                try {

                    is = getAssets().open(imagePath);

                    byte buf[] = new byte[1024];

                    // open a stream to the destination file
                    OutputStream os = new FileOutputStream(fileForUri);

                    // copy files
                    do {
                        // read returns -1 at end of stream, and any count of zero or less ends the
                        // copy.
                        bytesRead = is.read(buf, 0, buf.length);

                        if (bytesRead <= 0) {
                            break;
                        }

                        os.write(buf, 0, bytesRead);
                    } while (true);

                    os.close();
                    is.close();

                    // The content URI comes from FileProviderWrapper with an authority built as
                    // the package name plus ".provider".
                    String authority = getPackageName() + ".provider";
                    Uri uriForFile = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, fileForUri);

                    // The read grant lets the receiving app open the content URI.
                    ret.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ret.putExtra(Intent.EXTRA_STREAM, uriForFile);

                } catch (Exception e) {

                    // Any failure in copying, closing or building the URI turns the result into
                    // null.
                    ret = null;
                }

                return ret;
            }
        }

        return null;
    }

    /**
     * Returns an empty string for an out-of-range position or an empty file entry. Otherwise it
     * returns the asset path under the same folder prefix that getItem uses.
     */
    private String getPhotoPath(int position) {

        String[] photoFiles = getResources()
                .getStringArray(R.array.Gallery221687_photo_files);

        String ret = "";

        if (position >= 0 && position < photoFiles.length) {

            if (!photoFiles[position].equals("")) {

                ret = "Gallery221687/gallery_1048587_904855_221687/" + photoFiles[position];
            }
        }

        return ret;
    }

    private void setWallpaperWithPermission() {

        // The code is stored in a field because the rationale dialog's click listener reads it
        // later.
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system reports that a rationale should be shown, an explanation dialog
            // comes first. Only its OK button actually requests the permission, and Cancel does
            // nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))

            {

                String message = getString(R.string
                        .file_save_permission_request);

                DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    ActivityCompat.requestPermissions(Gallery221687.this,
                                            new String[]{Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        };

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setNegativeButton(android.R.string.cancel, onClick)
                        .create()
                        .show();
            }

            else
            {
            // The literal 2 matches both permissionRequestCode and the case handled in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE},
                    2);
            }
        }

        else
            {
            // We already have permission to write to the external storage.
            setAsWallpaper(pager.getCurrentItem());
            }
    }
//endregion

//region MivorioActivity Methods
    @Override
    protected int getDetailOverridesResId() {

        // Swaps the unpinned detail styles for their pinned counterparts and passes any other
        // style through unchanged.
        int ret = super.getDetailOverridesResId();

        if (ret == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {

            ret = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (ret == R.style.DetailOverrides_UnpinnedNoImage) {

            ret = R.style.DetailOverrides_PinnedNoImage;
        }

        return ret;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Gallery221687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Photo";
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

        // The "material" argument is passed to the helper as is.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }
//endregion

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

//region Lifecycle Methods
    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev904855.app1048587.R.string.Gallery221687_activity_title);

        if (savedInstanceState != null) {

            // Saved state takes priority, and a missing "CaptionState" key falls back to true
            // rather than captionsDefault.
            captionsVisible = savedInstanceState.getBoolean("CaptionState",
                                true);
        }
        else {

            captionsVisible = captionsDefault;
        }

        // Must run before the adapter is created, because getItem passes photoHelper into each new
        // page.
        photoHelper = CaptionHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new Gallery221687.PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages. At a display density of 2.0 this
        // gives 32 px.
        int dimension = (int) TypedValue.applyDimension(TypedValue.
                             COMPLEX_UNIT_DIP, 16.0f,
                             getResources().getDisplayMetrics());

        pager.setPageMargin(dimension);

        pager.setAdapter(pagerAdapter);

        // Set after the adapter, so page callbacks always find pagerAdapter assigned.
        pager.setOnPageChangeListener(this);

        if (startAtIndex) {

            int startPos = -1;

            Bundle bundle = this.getIntent().getExtras();

            if (bundle != null) {

                startPos = bundle.getInt("index_position", -1);
            }

            // -1 means the extra was absent. setCurrentItem with false jumps to the page without a
            // scroll animation.
            if (startPos != -1) {

                pager.setCurrentItem(startPos, false);
            }
        }

        // Loads the content ad into the layout's ad container once the content view exists.
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    @Override
    protected void onResume() {

        super.onResume();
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

            // Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            // Runs after onCreate and reads the same key with the same default, so captionsVisible
            // ends up the same value onCreate already set.
            captionsVisible = savedInstanceState.getBoolean("CaptionState",
                                            true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Removes the receiver registered in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }
//endregion

//region Activity Override Methods
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group IDs 1 and 3 are what onContextItemSelected switches on. Every item uses ID 0,
        // so the group is the only distinguishing value.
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

        if (menu != null) {

            // The captions toggle is removed when captions are off by default, and the wallpaper
            // entry is removed when wallpaper support is disabled.
            if (captionsDefault == false) {
                menu.removeItem(R.id.captions);
            }

            if (wallpaperSupported == false) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareSupported) {

            // The share item is added at runtime with R.id.share, which onOptionsItemSelected
            // handles.
            MenuItem mi = menu.add(0, R.id.share, 0,
                    R.string.options_menu_share);

            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean ret = false;

        final int position = pager.getCurrentItem();

        if (position != -1) {

            // Group 1 starts the permission-checked wallpaper flow and group 3 shares the current
            // page. Group 2 is consumed with no action, and anything else goes to the superclass.
            switch (item.getGroupId()) {

                case 1:
                    if (wallpaperSupported) {

                        setWallpaperWithPermission();
                    }

                    ret = true;
                    break;

                case 2:
                    ret = true;
                    break;

                case 3:
                    if (shareSupported) {

                        Intent chooser = createShareChooser(position);

                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }

                    ret = true;
                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        switch (item.getItemId()) {

            case R.id.set_as_wallpaper:

                setWallpaperWithPermission();

                ret = true;

                break;

            case R.id.share:

                int position = pager.getCurrentItem();

                Intent sharingIntent =
                        createShareChooser(position);

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }

                ret = true;

                break;

            case R.id.captions:

                // Flips the caption state before any page is touched. Pages that do not exist yet
                // will pick up the new value from getItem.
                captionsVisible = (captionsVisible == false);

                int selPos = pager.getCurrentItem();

                refreshFragment(selPos, captionsVisible, true);

                // The current page was already refreshed with animation. Every other page that
                // still has a live weak reference is updated here without animation.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {

                    Fragment fragment = null;

                    WeakReference<Fragment> ref = pagerAdapter.pageFragments.get(i);

                    if (ref != null) {
                        fragment = ref.get();
                    }

                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;

                    if (i != selPos) {

                        if (frag != null) {

                            frag.setCaptionsVisible(captionsVisible,
                                    false);
                        }
                    }
                }

                ret = true;

                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsWallpaper(pager.getCurrentItem());

                }

                break;
            default:

                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);

                break;
        }
    }
//endregion

//region ViewPager Methods
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // During a swipe, the pages at position and position + 1 can both be on screen, so both
        // get the current caption state. refreshFragment ignores position + 1 past the last page.
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // The newly selected page is refreshed without animation so it matches the current toggle.
        refreshFragment(position, captionsVisible, false);
    }
//endregion

//region Ad Loading Methods
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // After the superclass's delayed handling, the content ad is loaded into the same
        // container used in onCreate.
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }
//endregion
}
