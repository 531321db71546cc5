/*
 * Displays a swipeable gallery of bundled asset photos, with one PhotoViewerFragment for each
 * entry of the Gallery221684_photo_files array, and offers caption toggling, set-as-wallpaper and
 * sharing. Caption visibility is held in captionsVisible, survives recreation under the
 * "CaptionState" bundle key, and is pushed into fragments that are reached through the adapter's
 * weak-reference map or through instantiateItem. Setting a wallpaper runs ensureStoragePermission,
 * then applyWallpaper. applyWallpaper copies the asset into a public Pictures subfolder through
 * saveToPictures, resolves or inserts a MediaStore row for the copy, and hands that row to an
 * ACTION_ATTACH_DATA chooser, falling back to WallpaperManager. The wallpaperPending flag links
 * that fallback to the broadcast receiver, which reports success when the system announces a
 * wallpaper change.
 */
package com.mivorio.dev904855.app1048587;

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

public class Gallery221684 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares it; only isParentReachable uses it.
     */
    private static ActivityHelper navigationHelper = new ActivityHelper();
    int selectedIndex = -1;
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * ensureStoragePermission sets this to 2 before the rationale dialog reads it, so the later
     * onRequestPermissionsResult lands in its case 2.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra; with its initial
     * false the pager opens on the first page.
     */
    private boolean startAtIndex = false;
    /**
     * Evaluated once when the activity object is constructed; it gates the options item, the
     * context entry and applyWallpaper itself.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    /**
     * Gates the share options item, the share context entry and both share builders, which return
     * null while this is false.
     */
    private boolean shareEnabled = false;
    private boolean captionsEnabledByDefault = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and either its IOException or the
     * receiver's success toast, so wallpaper changes made elsewhere produce no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Replaced in onCreate, either from saved state or from the default.
     */
    private boolean captionsVisible = captionsEnabledByDefault;

    /**
     * Obtained in onCreate and passed to every fragment that getItem creates.
     */
    private CaptionHelper adController = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each of the two unpinned detail styles for its pinned counterpart, for example
        // UnpinnedNoImage becomes PinnedNoImage; any other style passes through unchanged.
        int style = super.getDetailOverridesResId();
        if (style == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (style == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return style;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // Removes inflated items whose feature is off, so that a hidden feature cannot be selected
        // from the options menu.
        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // The share item is added in code rather than inflated, so it exists only when sharing is
        // enabled; it is always shown as a toolbar action with the share icon.
        if (shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221684_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery221684_activity_title);

        // A bundle without the key yields true, while a fresh start uses captionsEnabledByDefault.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabledByDefault;
        }

        adController = CaptionHelper.getInstance(this);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        this.viewPager = findViewById(R.id.pager);
        // Converts 16dp to pixels using the screen density, for example 32px at density 2.0, to
        // set the gap between pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        this.viewPager.setPageMargin(margin);
        this.viewPager.setAdapter(pagerAdapter);
        // The activity listens for page changes so that each page shown receives the current
        // caption state.
        this.viewPager.setOnPageChangeListener(this);
        // An index of -1, whether absent or explicit, leaves the pager on its default page;
        // setCurrentItem with false jumps without animation.
        if (startAtIndex) {
            Bundle bundle = getIntent().getExtras();
            int index = -1;
            if (bundle != null) {
                index = bundle.getInt("index_position", -1);
            }
            if (index != -1) {
                this.viewPager.setCurrentItem(index, false);
            }
        }

        // onDelayedAdLoad repeats this same call.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle save) {
        if (save != null) {
            // Uses the same key and the same true default as onCreate.
            captionsVisible = save.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(save);
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        if (save != null) {
            // Read back by onCreate and onRestoreInstanceState after recreation.
            save.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page animates its change, while other cached pages switch without
                // animation. Pages with no live fragment pick up captionsVisible later, through
                // getItem or the page-change callbacks.
                captionsVisible = !captionsVisible;
                int currentPosition = viewPager.getCurrentItem();
                setFragmentCaptions(currentPosition, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    if (i != currentPosition) {
                        Fragment cached = null;
                        // fragmentRefs is keyed by pager position; a missing or cleared reference
                        // yields a null fragment, which is skipped.
                        WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                        if (ref != null) {
                            cached = ref.get();
                        }
                        PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                        if (fragment != null) {
                            fragment.setCaptionsVisible(captionsVisible, false);
                        }
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // applyWallpaper runs immediately if storage permission is already granted;
                // otherwise it runs after the permission callback.
                ensureStoragePermission();
                return true;
            case R.id.share:
                // Null when sharing is disabled or the copy fails, in which case nothing is
                // started.
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the code used by ensureStoragePermission. An empty result, as from a
            // cancelled request, or a denial does nothing.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares,
        // while 2 is consumed without action.
        int position = this.viewPager.getCurrentItem();
        if (position != -1) {
            
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
            return super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Items use Menu.NONE as their id, so onContextItemSelected dispatches on the group id
        // instead.
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyWallpaper(int position) {
        // On API 9 and above, or when WallpaperHelper supports a chooser, the photo is exported
        // and offered to a Set-as app; otherwise the asset is streamed straight into
        // WallpaperManager.
        if (!wallpaperEnabled) {
            return;
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.supportsChooser()) {
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(position);
                // getPhotoPath returns this empty literal for an out-of-range position or a blank
                // array entry.
                if (photoPath == "") {
                    return;
                }
                // With uniqueName true, the copy is named "wallpaper" plus the original extension,
                // with a number added if that name is taken.
                Uri fileUri = saveToPictures(position, wallpaperEnabled);
                File imageFile = new File(fileUri.getPath());
                String filePath = imageFile.getAbsolutePath();
                ContentResolver cr = getContentResolver();
                // Looks up an existing MediaStore row whose DATA column equals the exported file's
                // path and reuses its _ID. Otherwise, if the file exists on disk, a row is
                // inserted for it. If both fail, curUri stays null and no chooser is shown.
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                Uri curUri = null;
                if (cur != null && cur.moveToFirst()) {
                    int idIndex = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    int id = cur.getInt(idIndex);
                    curUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    curUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cur != null) {
                    cur.close();
                }

                if (curUri != null) {
                    // ACTION_ATTACH_DATA with an image MIME type offers the content URI to apps
                    // that accept an image, such as wallpaper setters; the grant flags give the
                    // chosen app access to that URI.
                    Intent action = new Intent(Intent.ACTION_ATTACH_DATA);
                    action.setDataAndType(curUri, "image/*");
                    action.putExtra("mimeType", "image/*");
                    action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(action, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                            return;
                        }
                        try {
                            String photoPath2 = getPhotoPath(position);
                            if (photoPath2 != "") {
                                try {
                                    // Set before setStream so that the WALLPAPER_CHANGED broadcast
                                    // that follows is recognised by the receiver as this
                                    // activity's own change.
                                    wallpaperPending = true;
                                    AssetManager assets = getResources().getAssets();
                                    InputStream inputStream = assets.open(photoPath2);
                                    WallpaperManager manager = WallpaperManager.getInstance(this);
                                    try {
                                        manager.setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e2) {
                                    wallpaperPending = false;
                                    Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        } catch (NullPointerException e3) {
                        }
                    }
                }
            }
        } else {
            // The direct route for devices where the chooser route does not apply; it takes the
            // same steps as the fallback inside the chooser route.
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    wallpaperPending = true;
                    AssetManager assets = getResources().getAssets();
                    InputStream inputStream = assets.open(photoPath);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(inputStream);
                    } finally {
                        // Closed in finally so that the asset stream is released even when
                        // setStream throws.
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    private Uri saveToPictures(int position, boolean uniqueName) {
        String photoPath = getPhotoPath(position);
        if (photoPath == "") {
            return null;
        }
        Uri uri = Uri.parse(photoPath);
        if (uri == null) {
            return null;
        }
        // Uri.parse accepts the relative asset path, so the last segment is the bare file name.
        String filename = uri.getLastPathSegment();
        // The extension keeps its dot, for example ".png".
        String extension = filename.substring(filename.lastIndexOf("."));
        if (uniqueName) {
            if (filename == null || "".equals(filename)) {
                filename = "wallpaper";
                extension = ".jpg";
            } else {
                extension = filename.substring(filename.lastIndexOf("."));
                filename = "wallpaper";
            }
        } else {
            if (filename == null || "".equals(filename)) {
                filename = "image";
                extension = ".jpg";
            }
        }
        File imagesFolder;
        // API 8 and above use the public Pictures directory API; older builds the same location by
        // hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            imagesFolder = new File(picturesFolder, File.separator + "Fantasy Wallpapers");
        } else {
            imagesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
        }
        // Creates the folder and any missing parents on first use.
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        String path = imagesFolder.getAbsolutePath();

        String filePathUri = null;
        if (path != null) {
            // Picks a name that does not yet exist, so earlier copies are not overwritten.
            filePathUri = buildUniqueFileUri(path, filename, extension);
        }
        Uri fileUri = null;
        File newFile = null;
        if (filePathUri != null) {
            fileUri = Uri.parse(filePathUri);
            if (fileUri != null) {
                newFile = new File(fileUri.getPath());
            }
        }
        if (newFile != null) {
            try {
                AssetManager assets = getResources().getAssets();
                // AssetManager.openFd works only on assets stored uncompressed; any IOException
                // during the copy is only logged, and fileUri is still returned.
                AssetFileDescriptor descriptor = assets.openFd(photoPath);
                Gallery221684.copyAssetToFile(descriptor, newFile);
                // Asks the media scanner to index the new file so that it appears in MediaStore
                // and gallery apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return fileUri;
    }

    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(viewPager.getCurrentItem());
        } else {
            final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // True after an earlier denial. The dialog's OK button then requests the permission
            // with permissionRequestCode, and Cancel does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery221684.this, new String[]{permission}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).create().show();
            } else {
                // Uses the same literal code 2 that onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
    }


    private static String buildUniqueFileUri(String path, String filename, String ext) {
        String fn = filename + ext;
        File f = new File(path, fn);
        int fnIndex = 0;
        while (f.exists()) {
            fnIndex++;
            fn = filename + fnIndex + ext;
            f = new File(path, fn);
        }
        String uriString = "file://" + path + File.separator + fn;
        return uriString;
    }

    /**
     * Copies the descriptor's bytes into dest through 8KB buffered streams, closing both streams
     * in finally. Each IOException is printed and then rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor inFd, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buffer = new byte[8192];
            int read;
            is = new BufferedInputStream(inFd.createInputStream());

            os = new BufferedOutputStream(new FileOutputStream(dest));
            // read returns -1 at end of stream, and only the bytes actually read are written.
            while (-1 != (read = is.read(buffer))) {
                os.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; returns null whenever
     * createShareIntent does.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent intent = createShareIntent(position);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the asset's extension. It then exposes the copy as a content URI
     * under the authority package name + ".provider" with read permission granted. Any exception
     * during the copy or the URI lookup returns null.
     */
    private Intent createShareIntent(int position) {
        if (!shareEnabled) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            String extension = photoPath.substring(photoPath.lastIndexOf("."));
            long time = System.currentTimeMillis();
            String filename = time + extension;

            File newFile = new File(getFilesDir(), filename);
            try {
                InputStream in = getAssets().open(photoPath);
                byte[] buffer = new byte[1024];
                int read;
                FileOutputStream out = new FileOutputStream(newFile);
                // The loop stops once read returns zero or less, that is, at end of stream.
                while ((read = in.read(buffer, 0, 1024)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", newFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                return intent;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps a pager position to its asset path by prefixing the gallery folder, the same prefix
     * getItem uses. A position outside the array, or a blank entry, yields "".
     */
    private String getPhotoPath(int position) {
        String[] filenames = getResources().getStringArray(R.array.Gallery221684_photo_files);
        if (position >= 0 && position < filenames.length) {
            String file = filenames[position];
            if (!file.equals("")) {
                return "Gallery221684/gallery_1048587_904855_221684/" + file;
            }
        }
        return "";
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int i, float v, int positionOffsetPixels) {
        // While the user drags, the two visible pages are i and i+1; both get the current state
        // without animation, and an i+1 past the last page is ignored by the bounds check.
        setFragmentCaptions(i, captionsVisible, false);
        setFragmentCaptions(i + 1, captionsVisible, false);
    }

    /**
     * instantiateItem returns the existing fragment for the position or creates one, and it also
     * refreshes fragmentRefs.
     */
    private void setFragmentCaptions(int position, boolean visible, boolean animate) {
        // Call this both for setting initially, and for animating
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    @Override
    public void onPageSelected(int i) {
        viewPager.activeView = null;
        setFragmentCaptions(i, captionsVisible, false);
    }

    /**
     * Shows the success toast only for wallpaper changes this activity started, then clears the
     * flag so that each set produces one toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state.
     * fragmentRefs tracks the live fragments weakly by position, so the activity can reach them
     * without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read from resources on every call, so the page count always follows the filenames
            // array.
            return getResources().getStringArray(R.array.Gallery221684_photo_files).length;
        }

        /**
         * Reads the filenames, titles and captions arrays at the same index, so titles and
         * captions need at least as many entries as filenames. The current captionsVisible is
         * passed so that new pages match the toggle.
         */
        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] filenames = resources.getStringArray(R.array.Gallery221684_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery221684_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery221684_photo_captions);
                if ((filenames != null) && (titles != null) && (captions != null)) {
                    return PhotoViewerFragment.newInstance("Gallery221684/gallery_1048587_904855_221684/" + filenames[position], titles[position], captions[position], captionsVisible, adController);
                }
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the reference but keeps the map entry, so later lookups at this position get
            // a null fragment.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Replaces any older reference for this position with the fragment now in use.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }


    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again with the same placement that onCreate uses.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }
}
