/*
 * Shows a swipeable gallery of bundled asset photos, one PhotoViewerFragment per page, with each
 * page's file, title and caption taken from the same index of three parallel string arrays.
 * PhotoPagerAdapter builds the pages and keeps weak references to them, so the captions toggle in
 * the options menu can reach every live page, while page-change callbacks re-apply the current
 * caption state as pages come into view. The context menu and options menu lead to the wallpaper
 * and share actions. Wallpaper first asks for external-storage write permission, then copies the
 * asset into the public pictures folder and offers a "set as" chooser, falling back to
 * WallpaperManager. Caption visibility survives recreation through the saved-instance bundle, and
 * the wallpaper-changed receiver registered in onCreate is unregistered in onDestroy.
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

public class Gallery221679 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; it is only consulted in
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Feeds pages to the ViewPager; as a FragmentStatePagerAdapter it may destroy off-screen
     * fragments and recreate them later through getItem.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position-to-fragment map filled in instantiateItem. Weak references keep the map from
         * holding destroyed fragments alive, so readers must expect get() to return null.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the file-name array alone; getItem indexes the title and
            // caption arrays with the same position, so each of those must have at least as many
            // entries.
            Resources r = getResources();
            String[] fileNames = null;
            fileNames = r.getStringArray(R.array.Gallery221679_photo_files);
            return fileNames.length;
        }

        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment newFragment = null;

            Resources r = getResources();
            if (r != null) {
                String[] fileNames = null;
                String[] titles = null;
                String[] captions = null;
                fileNames = r.getStringArray(R.array.Gallery221679_photo_files);
                titles = r.getStringArray(R.array.Gallery221679_photo_titles);
                captions = r.getStringArray(R.array.Gallery221679_photo_captions);

                if (fileNames != null && titles != null && captions != null) {
                    // Passing the current captionsVisible here means a page recreated after being
                    // destroyed starts in whatever caption state the user last chose.
                    newFragment = PhotoViewerFragment.newInstance("Gallery221679/gallery_1048587_904855_221679/" + fileNames[position], titles[position], captions[position], captionsVisible, viewerHelper);
                }

            }
            return newFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment castedFragment = (PhotoViewerFragment)fragment;
                WeakReference<Fragment> weakrefToDestroy = fragments.get(position);
                if (weakrefToDestroy != null) {
                    weakrefToDestroy.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(castedFragment));
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry is cleared but not removed, so the captions loop later reads null for
            // this position and skips it.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakrefToDestroy = fragments.get(position);
            if (weakrefToDestroy != null) {
                weakrefToDestroy.clear();
            }
        }
    }

    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager viewPager;

    /**
     * Starts at -1, meaning no page has been recorded here.
     */
    int selectedIndex = -1;

    /**
     * When true, onCreate jumps to the "index_position" intent extra; it starts false and is not
     * changed in this class.
     */
    private boolean restoreIndexFromIntent = false;
    /**
     * Computed once when the activity object is constructed; it gates the menu items and both
     * wallpaper routes.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = false;
    private boolean captionsAllowed = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver ();
    /**
     * Set true just before a direct WallpaperManager call and reset on failure, so the receiver
     * shows its success toast only for a change this screen started, and only once.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initialiser only; onCreate and onRestoreInstanceState overwrite it before pages read
     * it.
     */
    private boolean captionsVisible = captionsAllowed;
    private CaptionHelper viewerHelper = null;
    /**
     * Kept in a field so the rationale dialog's listener can use it later; the value 2 matches the
     * case handled in onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * Out-of-range positions, such as position + 1 on the last page, are ignored. instantiateItem
     * returns the existing fragment for a live page, and as a side effect it refreshes the
     * adapter's weak-reference map.
     */
    private void updateFragment(int position, boolean newState, boolean isUserInitiated) {
        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }

        PhotoViewerFragment viewer = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
        if (viewer != null) {
            viewer.setCaptionsVisible(newState, isUserInitiated);
        }
    }

    @Override
    protected int getDetailOverridesResId() {
        int styleId = super.getDetailOverridesResId();
        if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return styleId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Drops the pager's activeView before the newly selected page gets the caption state.
        viewPager.activeView = null;
        updateFragment(position, captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221679_activity_title);
    }
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1. Errors are printed and rethrown to
     * the caller, and both streams are closed in finally whether or not the copy succeeded.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {

        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buf = new byte[8192];

            input = new BufferedInputStream(afd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(targetFile));

            int read;

            while ((read = input.read(buf)) != -1) {
                output.write(buf, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns "" for an index outside the array or an empty file name. Callers check for "" before
     * opening the asset, so "" stands for no photo at this index.
     */
    private String getPhotoPath(int index) {

        String photoPath = "";
        Resources r = getResources();
        String[] fileNames;
        fileNames = r.getStringArray(R.array.Gallery221679_photo_files);
        if (index >= 0 && index < fileNames.length && !fileNames[index].equals("")) {
             photoPath = "Gallery221679/gallery_1048587_904855_221679/" + fileNames[index];
        }
        return photoPath;
    }

    /**
     * Sharing needs a file another app can read. The asset is copied into the private files
     * directory under a millisecond-timestamp name that keeps the extension, e.g. "p.jpg" at time
     * 1234 becomes "1234.jpg". That file is then exposed through the FileProvider authority
     * packageName + ".provider" with a read grant. Any exception during copy or Uri creation
     * yields null.
     */
    private Intent buildShareIntent(int index) {
        if (shareEnabled) {
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String photoPath = getPhotoPath(index);
            String uniqueName;
            if (photoPath != "") {
                // lastIndexOf keeps the dot, so "…/p.jpg" yields ".jpg".
                String fileExt = photoPath.substring(photoPath.lastIndexOf("."));
                uniqueName = System.currentTimeMillis() + fileExt;
            } else {
                return null;
            }

            File file = new File(getFilesDir(), uniqueName);

            try {
                InputStream inputStream = getAssets().open(photoPath);
                byte[] buffer = new byte[1024];

                FileOutputStream fout = new FileOutputStream(file);
                int count;
                // Reads up to 1024 bytes at a time; the loop stops when read returns 0 or -1.
                while ((count = inputStream.read(buffer, 0, 1024)) > 0) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                inputStream.close();

                Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

                return shareIntent;

            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled with R.string.share_using; returns null
     * whenever sharing is off or the intent could not be built.
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(index);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bHandled = false;
        int group = item.getGroupId();
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (group) {
                case 2:
                    bHandled = true;
                    break;

                case 1:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    bHandled = true;
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    bHandled = true;
                    break;

                default:
                    break;

            }
        }
        if (!bHandled) {
            bHandled = super.onContextItemSelected(item);
        }
        return bHandled;
    }

    /**
     * If permission is missing, this either explains why in a dialog, where only OK triggers the
     * request, or requests it directly, and then returns. The wallpaper continues in
     * onRequestPermissionsResult under code 2. With permission already granted, it applies the
     * current page at once.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        int modeCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (modeCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery221679.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(requestMessage)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
            return;
        }
        int position = viewPager.getCurrentItem();
        applyWallpaper(position);
    }


    private static String buildUniqueFileUri(String path, String baseName, String ext) {


        String uniqueFileName = baseName + ext;
        File f = new File(path, uniqueFileName);
        int suffix = 0;
        while (f.exists()) {
            ++suffix;
            uniqueFileName = baseName + suffix + ext;
            f = new File(path, uniqueFileName);
        }
        return "file://" + path + File.separator + uniqueFileName;
    }

    // Copies the asset into the public pictures folder and asks the media scanner to index it.
    private Uri saveImage(int index, boolean isWallpaper) {
        Uri uri = null;
        String normalizedUri;
        String photoPath = getPhotoPath(index);
        if (photoPath != "") {
            Uri sourceUri = Uri.parse(photoPath);
            if (sourceUri != null) {
                File dstFile = null;
                // The last segment of the asset path is the bare file name, e.g. "p.jpg";
                // defImageName is its extension including the dot, ".jpg".
                String relWallPath = sourceUri.getLastPathSegment();
                String defImageName = relWallPath.substring(relWallPath.lastIndexOf("."));
                String extension = "";
                String baseName = "";
                // Wallpaper copies are named "wallpaper" plus the asset's extension. Other copies
                // use the whole file name, extension included, as the base, and then append the
                // extension again.
                if (isWallpaper) {
                    if (relWallPath != null && ! "".equals(relWallPath)){
                        extension = relWallPath.substring(relWallPath.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        extension = ".jpg";
                        baseName = "wallpaper";
                    }
                } else {
                    if (relWallPath != null && ! "".equals(relWallPath)){
                        extension = defImageName;
                        baseName = relWallPath;
                    } else {
                        extension = ".jpg";
                        baseName = "image";
                    }
                }

                File baseSaveDirFile;
                // FROYO and later ask the platform for the public pictures directory; older builds
                // assemble the equivalent path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    baseSaveDirFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
                } else {
                    baseSaveDirFile = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
                }
                if (!baseSaveDirFile.exists()) {
                    baseSaveDirFile.mkdirs();
                }
                String absolutePath = baseSaveDirFile.getAbsolutePath();
                if (absolutePath != null) {
                    normalizedUri = buildUniqueFileUri(absolutePath, baseName, extension);
                } else {
                    normalizedUri = null;
                }
                if (normalizedUri != null) {
                    uri = Uri.parse(normalizedUri);
                    if (uri != null) {
                        dstFile = new File(uri.getPath());
                    }
                }
                if (dstFile != null) {
                    try {
                        // openFd works on the asset directly. After the copy, the media-scan
                        // broadcast lets MediaStore index the new file, which applyWallpaper then
                        // looks up by path. On an IOException, the Uri is still returned even
                        // though the file may be missing or partial.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), dstFile);
                        Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(refreshIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return uri;
                    }
                }
            }
        }
        return uri;
    }


    /**
     * Fires on every wallpaper change on the device; only the pending flag ties a change to a
     * request made here.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }


    /**
     * Takes one of two routes. Old devices with no chooser support set the wallpaper directly from
     * the asset stream. Everything else saves a copy, resolves it to a MediaStore content Uri, and
     * lets the user pick a "set as" handler.
     */
    private void applyWallpaper(int index) {


        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
                // Older devices without a "set as" chooser get the wallpaper set directly.
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // The flag is raised before setStream so the resulting wallpaper-changed
                        // broadcast finds it set; it is cleared again if the asset cannot be
                        // opened or set.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        final WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        // The returned title is not used here.
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    // wallpaperEnabled is true in this branch, so the copy is saved under the
                    // "wallpaper" base name.
                    Uri uri = saveImage(index, wallpaperEnabled);
                    File fileForMedia = new File(uri.getPath());
                    String filePath = fileForMedia.getAbsolutePath();
                    Uri contentUri;
                    ContentResolver cr = getContentResolver();
                    // Looks up an existing MediaStore row whose DATA column equals the saved file
                    // path. A hit gives a Uri such as ".../images/media/42" for id 42. Otherwise,
                    // if the file exists, a new row is inserted. If neither holds, contentUri
                    // stays null and no chooser is shown.
                    Cursor mediaCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                    if (mediaCursor != null && mediaCursor.moveToFirst()) {
                        int id = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (fileForMedia.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        contentUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        contentUri = null;
                    }
                    if (mediaCursor != null) {
                        mediaCursor.close();
                    }
                    if (contentUri != null) {
                        // ACTION_ATTACH_DATA with an image type lists "set as" targets such as
                        // wallpaper or contact photo. The grant flags let the chosen app open the
                        // content Uri, and NEW_TASK is added to the chooser intent itself.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // When no activity handles the chooser, WallpaperHelper's fallback is
                            // preferred. Without one, the asset is set directly through
                            // WallpaperManager, exactly as on old devices.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.showFallback(this);
                                return;
                            }
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(photoPath);
                                        final WallpaperManager wm = WallpaperManager.getInstance(this);
                                        try {
                                            wm.setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if(!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if(!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {

            MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                //noinspection ResourceType
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    //noinspection ResourceType
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentPosition = viewPager.getCurrentItem();
                updateFragment(currentPosition, captionsVisible, true);
                // Positions with no entry or a cleared reference give null and are skipped, as is
                // the current page, which was already updated above.
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
                    if (i != currentPosition && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return themeChecker.isParentReachable(this, "material");
    }

    /**
     * Code 2 is the one used by setWallpaperWithPermission. Only the first result is checked
     * because a single permission was requested; a denial or an empty result does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = viewPager.getCurrentItem();
                    applyWallpaper(position);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }

    protected void onPause()
    {
        super.onPause();

    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }






    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery221679_activity_title);

        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

        } else {
            captionsVisible = captionsAllowed;
        }
        viewerHelper = CaptionHelper.getInstance(this);

        final IntentFilter wallpaperfilter =
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperfilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);

        // Converts 16 dp to pixels for the current display, e.g. 32 px at density 2.0; the cast
        // truncates any fraction.
        final float pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());


        viewPager.setPageMargin((int)pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        int position;
        // A missing extras bundle or a missing key both give -1, which leaves the pager on its
        // first page. A valid index jumps there without animation.
        if (restoreIndexFromIntent) {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                position = bundle.getInt("index_position", -1);
            } else {
                position = -1;
            }
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }

        // The content ad goes into contentAdLayout once at creation; onDelayedAdLoad loads into
        // the same layout again.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);

    }


   @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate, so the receiver is unregistered only after
        // super.onDestroy has run.
        unregisterReceiver(wallpaperReceiver);
   }

    @Override
    public void onDelayedAdLoad()
    {
        // Repeats the creation-time ad load for the same placement when the base class signals a
        // delayed load.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }
}
