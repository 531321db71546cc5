/*
 * Shows a swipeable pager of photos bundled as app assets and lets the user set the current one as
 * wallpaper or share it. The asset names come from a string array resource, and each page is a
 * PhotoViewerFragment built with its matching title and caption. Caption visibility is one
 * activity-wide flag, kept in instance state under "CaptionState" and pushed to fragments as pages
 * scroll, get selected or the captions item is toggled. Setting a wallpaper first checks storage
 * permission, then either streams the asset to WallpaperManager or copies it to the public
 * Pictures folder, finds or inserts its MediaStore row and opens an attach-data chooser. A
 * receiver registered in onCreate and unregistered in onDestroy shows a toast when a direct
 * wallpaper write started here completes.
 */
package com.mivorio.dev904855.app1048587;

import android.Manifest;
import android.app.Dialog;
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
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

public class Gallery221674 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Created in onCreate; updatePageFragment and the captions toggle read it, so they cannot run
     * before onCreate.
     */
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int currentIndex = -1;
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra; as initialised
     * here it is false.
     */
    private boolean useIndexExtra = false;
    /**
     * Evaluated once when the activity object is built; it gates both wallpaper menu entries and
     * setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Gates the share menu entries, and both share builders return null while it is false.
     */
    private boolean shareEnabled = false;
    /**
     * Serves both as the caption state on a fresh start and as the condition for keeping the
     * captions item in the options menu.
     */
    private boolean captionsEnabledByDefault = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so only changes started here get the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * This initial value is replaced in onCreate, from the saved bundle when one exists.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Stays null until onCreate and is handed to every fragment the adapter creates.
     */
    private CaptionHelper preferences = null;

    private Uri saveImageToPictures(int position, boolean isWallpaper) {
        File imageFile = null;
        Uri imageFileUri = null;
        String imagePath = getPhotoPath(position);
        if (imagePath != "") {
            Uri imagePathUri = Uri.parse(imagePath);
            if (imagePathUri != null) {
                // Get the filename
                String fileName = imagePathUri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. "sunset.png" gives ".png".
                String fileType = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileType = fileName.substring(fileName.lastIndexOf("."));
                        // Wallpaper copies always use the base name "wallpaper" with the asset's
                        // extension, so repeated sets produce wallpaper.png, wallpaper1.png and so
                        // on via uniqueFileUri.
                        fileName = "wallpaper";
                    }
                    else {
                        fileName = "wallpaper";
                        fileType = ".jpg";
                    }
                }
                else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileType = ".jpg";
                    }
                }

                File photoFolder;
                // Froyo and later have the public Pictures directory API; older builds assemble
                // the same path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    photoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
                }
                else {
                    String extStoragePicturesPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers";
                    photoFolder = new File(extStoragePicturesPath);
                }
                if (!photoFolder.exists()) {
                    // Creates the folder and any missing parents on first use.
                    photoFolder.mkdirs();
                }

                String savePath = photoFolder.getAbsolutePath();
                if (savePath != null) {
                    savePath = uniqueFileUri(savePath, fileName, fileType);
                }
                if (savePath != null) {
                    imageFileUri = Uri.parse(savePath);
                    if (imageFileUri != null) {
                        imageFile = new File(imageFileUri.getPath());
                    }

                }

                if (imageFile != null) {
                    try
                    {
                        // copy the asset file to the new location
                        Resources res = getResources();
                        // openFd throws an IOException if the asset is stored compressed in the
                        // package; that exception is caught below.
                        copyAssetToFile(res.getAssets().openFd(imagePath), imageFile);
                        // Asks the scanner to index the new file so gallery apps see it. The scan
                        // runs asynchronously, which is why setAsWallpaper may still have to
                        // insert the MediaStore row itself.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri));
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return imageFileUri;
    }
    private static String uniqueFileUri(String directory, String baseName, String ext) {
        String fileUriString;
        String fileName = baseName + ext;
        File file = new File(directory, fileName);
        int num = 0;
        while (file.exists()) {
            num++;
            fileName = baseName + num + ext;
            file = new File(directory, fileName);
        }
        fileUriString = "file://" + directory + File.separator + fileName;
        return fileUriString;
    }
    /**
     * If storage write permission is already granted, it sets the wallpaper for the current page
     * at once. Otherwise it requests the permission, showing a rationale dialog first when the
     * system asks for one. The outcome arrives in onRequestPermissionsResult.
     */
    private void checkWallpaperPermission() {
        // Stored in the field so the dialog listener requests with the same code that case 2 in
        // onRequestPermissionsResult matches.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Both dialog buttons share this listener; only the positive button starts
                        // the request, and cancel just closes the dialog.
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery221674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                        }
                    }
                };

                AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(android.R.string.cancel, positiveButtonListener);
                Dialog dialog = b.create();
                dialog.show();
            }
            else {
                // The literal 2 is the same code as permissionRequestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }
    private int permissionRequestCode;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, the wallpaper request, is handled here. A denial or an empty result
        // (cancelled request) does nothing, and a grant sets the page that is current when the
        // result arrives.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * instantiateItem returns the fragment already added for the position, or creates it, so this
     * also works for pages not yet shown. Out-of-range positions are ignored, e.g. position+1 past
     * the last page from onPageScrolled.
     */
    private void updatePageFragment(int position, boolean updateVisibility, boolean notifyActivity) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment f = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
            if (f != null) {
                f.setCaptionsVisible(updateVisibility, notifyActivity);
            }
        }
    }
    /**
     * Copies through an 8 KB buffer. Both streams are closed in finally, and errors are printed
     * and rethrown so saveImageToPictures sees them.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dst) throws IOException {
        InputStream assetStream = null;
        OutputStream outStream = null;
        try
        {
            byte[] buffer = new byte[8 * 1024];

            assetStream = new BufferedInputStream(afd.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(dst));

            int read;
            while ((read = assetStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            try
            {
                if (assetStream != null) {
                    assetStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Copies the asset into the app's files directory under the current time in milliseconds plus
     * the asset's extension, e.g. 123456.jpg. It exposes the copy through FileProviderWrapper with
     * authority packageName + ".provider". Any exception yields null, so callers simply start
     * nothing.
     */
    private Intent createShareIntent(int pos) {
        Intent result = null;

        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String imagePath = getPhotoPath(pos);
            if (imagePath != "") {
                String fileType = imagePath.substring(imagePath.lastIndexOf("."));
                String tempFileName = System.currentTimeMillis() + fileType;
                File tempFile = new File(getFilesDir(), tempFileName);
                try {
                    InputStream inputStream = getAssets().open(imagePath);
                    byte[] buf = new byte[1024];
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    int len;
                    while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                        fos.write(buf, 0, len);
                    }
                    fos.close();
                    inputStream.close();

                    String authority = getPackageName() + ".provider";
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, tempFile);
                    // Without the read grant the receiving app could not open the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    result = shareIntent;
                } catch (Exception ex) {
                    result = null;
                }
            }
        }

        return result;
    }
    /**
     * Wraps the share intent in a chooser titled by share_using; it returns null when sharing is
     * off or the copy failed.
     */
    private Intent createShareChooser(int pos) {
        Intent result = null;

        if (shareEnabled) {
            Intent shareIntent = createShareIntent(pos);
            if (shareIntent != null) {
                result = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return result;
    }
    /**
     * While registered it hears every wallpaper change, including ones from other apps, and toasts
     * only when wallpaperPending was set here.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    /**
     * Joins two fixed folder names with the array entry, e.g. entry "p1.jpg" gives
     * "<folder>/<subfolder>/p1.jpg". It returns "" for out-of-range positions or blank entries,
     * and every caller checks for "" before use.
     */
    private String getPhotoPath(int position) {
        final String[] photos = getResources().getStringArray(R.array.Gallery221674_photo_files);
        String photoPath = "";
        if (position >= 0 && position < photos.length && !photos[position].equals("")) {
            photoPath = "Gallery221674" + "/" + "gallery_1048587_904855_221674" + "/" + photos[position];
        }
        return photoPath;
    }
    /**
     * Takes one of two routes. Before Gingerbread without chooser support, it streams the asset
     * straight into WallpaperManager. Otherwise it copies the photo to Pictures, gets a MediaStore
     * content URI and launches an ACTION_ATTACH_DATA chooser. If no activity handles the chooser,
     * it uses WallpaperHelper's fallback or the direct write.
     */
    private void setAsWallpaper(int position) {
        boolean isWallpaper = wallpaperEnabled;
        if (isWallpaper) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
                // old-style wallpaper
                String imagePath = getPhotoPath(position);
                if (imagePath != "") {
                    try {
                        // Set before the write, because the change broadcast that triggers the
                        // receiver's toast can arrive as soon as setStream applies the image.
                        wallpaperPending = true;
                        Resources res = getResources();
                        InputStream imageStream = res.getAssets().open(imagePath);
                        WallpaperManager wpMgr = WallpaperManager.getInstance(this);
                        try {
                            wpMgr.setStream(imageStream);
                        } finally {
                            imageStream.close();
                        }

                        getActivityTitleForAnalytics();
                    }
                    catch (IOException exc) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Add image to MediaStore and launch set wallpaper intent
                isWallpaper = wallpaperEnabled;
                if (isWallpaper) {
                    String imagePath = getPhotoPath(position);
                    if (imagePath != "") {
                        // Copy the image to the pictures folder
                        Uri imageFileUri = saveImageToPictures(position, isWallpaper);
                        File imageFile = new File(imageFileUri.getPath());

                        String imageFilePath = imageFile.getAbsolutePath();
                        String[] projection = { MediaStore.Images.Media._ID };
                        // Match on the file path
                        String selection = MediaStore.Images.Media.DATA + "=? ";
                        String[] selectionArgs = new String[] { imageFilePath };
                        Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, selection, selectionArgs, null);
                        Uri imageContentUri = null;
                        if (query != null && query.moveToFirst()) {
                            // Appending the row id to EXTERNAL_CONTENT_URI gives the image's
                            // content URI, e.g. id 42 gives .../images/media/42.
                            int id = query.getInt(query.getColumnIndex(MediaStore.MediaColumns._ID));
                            // Get the image's content URI
                            imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else if (imageFile.exists()) {
                            // Add the image to MediaStore
                            ContentValues values = new ContentValues();
                            // The scan started in saveImageToPictures may not have finished, so a
                            // row holding only the path is inserted to get a content URI right
                            // away.
                            values.put(MediaStore.Images.Media.DATA, imageFilePath);
                            imageContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (query != null) {
                            query.close();
                        }

                        if (imageContentUri != null) {
                            // Start the wallpaper intent chooser
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageContentUri, "image/*");
                            // The type is also passed as a "mimeType" extra alongside
                            // setDataAndType.
                            intent.putExtra("mimeType", "image/*");
                            // The chosen app needs these grants to read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            String title = getString(R.string.set_as_chooser_title);
                            Intent chooser = Intent.createChooser(intent, title);
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            }
                            catch (ActivityNotFoundException e) {
                                // The chooser could not be started, so the helper's fallback is
                                // used if there is one; otherwise the asset is written directly as
                                // on older devices.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                }
                                else {
                                    try {
                                        // old-style wallpaper
                                        String imagePath1 = getPhotoPath(position);
                                        if (imagePath1 != "") {
                                            try {
                                                wallpaperPending = true;
                                                Resources res = getResources();
                                                InputStream imageStream = res.getAssets().open(imagePath1);
                                                WallpaperManager wpMgr = WallpaperManager.getInstance(this);
                                                try {
                                                    wpMgr.setStream(imageStream);
                                                } finally {
                                                    imageStream.close();
                                                }

                                                getActivityTitleForAnalytics();
                                            }
                                            catch (IOException exc) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException localNPE) {}
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ViewPager.OnPageChangeListener implementation
    @Override
    public final void onPageScrollStateChanged(int position) {
    }
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a scroll both the left page and the one to its right are visible, so both get the
        // current caption state; position+1 past the end is ignored.
        updatePageFragment(position, captionsVisible, false);
        updatePageFragment(position + 1, captionsVisible, false);
    }
    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // Reapplies the caption state to the newly selected page, in case its fragment was created
        // before the flag last changed.
        updatePageFragment(position, captionsVisible, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    // MivorioActivity overrides
    /**
     * Returns an array of class names used to determine the parent menu hierarchy.
     * @return An array containing class names of the relevant menu hierarchy.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    // Parent navigation depends on the material theme
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    // Return true to indicate that this activity is a detail page
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    // Returns the page title for the activity.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221674_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts, e.g. UnpinnedNoImage
     * becomes PinnedNoImage; any other style passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
            resId = R.style.DetailOverrides_PinnedNoImage;
        return resId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

//fragment adapter for the photo viewer
public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    // A map from position number to a weak reference to the corresponding Fragment.
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    /**
     * The state adapter saves and drops fragments for far-off pages. fragmentRefs tracks the live
     * ones by position, so the captions toggle can reach them without creating new ones.
     */
    public PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final int getCount() {
        // Read from the resource array on every call. getItem indexes the titles and captions
        // arrays by the same position, so they need at least this many entries.
        final Resources res = getResources();
        final String[] photos = res.getStringArray(R.array.Gallery221674_photo_files);
        return photos.length;
    }

    @Override
    public final Fragment getItem(int position) {
        Fragment f = null;
        final Resources res = getResources();
        if (res != null) {
            final String[] photos = res.getStringArray(R.array.Gallery221674_photo_files);
            final String[] titles = res.getStringArray(R.array.Gallery221674_photo_titles);
            final String[] captions = res.getStringArray(R.array.Gallery221674_photo_captions);
            if (photos != null && titles != null && captions != null) {
                // Builds the same asset path as getPhotoPath, but without its blank-entry check.
                String imagePath = "Gallery221674" + "/" + "gallery_1048587_904855_221674" + "/" + photos[position];
                // The fragment takes the caption flag as it is when the fragment is created, so
                // pages rebuilt after a toggle start in the new state.
                f = PhotoViewerFragment.newInstance(imagePath, titles[position], captions[position], captionsVisible, preferences);
            }
        }

        return f;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns the existing fragment if the page is already added. The old
        // reference is cleared and replaced so the map always points at the latest fragment for
        // each position.
        PhotoViewerFragment f = (PhotoViewerFragment)super.instantiateItem(container, position);
        if (f != null) {
            WeakReference<Fragment> weakRef = this.fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }

            this.fragmentRefs.put(position, new WeakReference<Fragment>((Fragment)f));
        }

        return f;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // The key stays in the map after its reference is cleared; the captions loop then gets
        // null from get() and skips that position.
        WeakReference<Fragment> weakRef = this.fragmentRefs.get(position);
        if (weakRef != null) {
            weakRef.clear();
        }
    }
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Gallery221674_activity_title);

        // With a saved bundle a missing key means true; a fresh start uses
        // captionsEnabledByDefault.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
        preferences = CaptionHelper.getInstance(this);

        // Register for wallpaper changed to show a confirmation message
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        this.registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Set up the pager
        adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages, e.g. 32 px at density 2.0.
        int gap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        pager.setPageMargin(gap);
        pager.setAdapter(adapter);
        // Routes scroll and selection events to the OnPageChangeListener methods above, which keep
        // captions in step.
        pager.setOnPageChangeListener(this);

        // Select the correct image if required
        if(useIndexExtra) {
            int selectedIndex = -1;
            Bundle args = this.getIntent().getExtras();
            if (args != null) {
                selectedIndex = args.getInt("index_position", -1);
            }
            if (selectedIndex != -1) {
                // Jumps without animation; -1, the default when the extra is missing, leaves the
                // pager on page 0.
                pager.setCurrentItem(selectedIndex, false);
            }
        }

        // Show the ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the same placement into the same layout again later.
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }

    // Callback methods
    @Override
    protected void onStart() {
        super.onStart();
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
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Reads the same key with the same default as onCreate, so both agree on the restored
            // value.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            // Written under the key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(wallpaperReceiver);
    }

    // Photo viewer-specific code
    // Creates the context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        // Items are told apart by group id (1 wallpaper, 3 share); every item id is 0.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if(shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    // Responds to a context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The page shown when the menu item is chosen is the one acted on.
        int pos = pager.getCurrentItem();
        if (pos != -1) {
            switch(item.getGroupId()) {
            case 1: // Set as wallpaper
                if (wallpaperEnabled) {
                    checkWallpaperPermission();
                }
                break;
            // Group 2 is consumed without doing anything.
            case 2:
                break;
            case 3: // Share
                if(shareEnabled) {
                    Intent intent = createShareChooser(pos);
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //Creates the action and options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Remove any unnecessary menu options
            if (!captionsEnabledByDefault) {
                // Without captions on by default the toggle is removed, so captions stay in their
                // initial state.
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(shareEnabled) {
            // Added with the fixed id R.id.share so onOptionsItemSelected matches it like the
            // inflated items.
            MenuItem item01 = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(item01 != null) {
                item01.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item01 != null) {
                    item01.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item01.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    // Responds to an options/action bar menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        //Responds to a options menu selection
        case R.id.captions:
            // The current page is updated with notifyActivity true. Other live fragments are
            // reached through the weak references with false, and pages created later read the
            // flag in getItem.
            captionsVisible = !captionsVisible;
            int pos = pager.getCurrentItem();
            updatePageFragment(pos, captionsVisible, true);
            for(int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = null;
                WeakReference<Fragment> weakRef = adapter.fragmentRefs.get(i);
                if (weakRef != null) {
                    fragment = weakRef.get();
                }
                PhotoViewerFragment f = (PhotoViewerFragment)fragment;
                if(i != pos && f != null) {
                    f.setCaptionsVisible(captionsVisible, false);
                }
            }
            return true;
        case R.id.set_as_wallpaper:
            // Takes the same permission-checked path as the context menu entry.
            checkWallpaperPermission();
            return true;
        case R.id.share:
            // Null when sharing is off or the temp copy failed; the item is still reported as
            // handled.
            Intent shareChooser = createShareChooser(pager.getCurrentItem());
            if (shareChooser != null) {
                startActivity(shareChooser);
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout as onCreate.
        super.onDelayedAdLoad();

        // Show the ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }
}
