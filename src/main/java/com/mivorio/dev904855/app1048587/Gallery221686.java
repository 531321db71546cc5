/*
 * Shows a fixed set of bundled asset images in a swipeable pager, one fragment per entry of a
 * string-array resource, and lets the user toggle captions, share an image or set it as wallpaper.
 * Page-change callbacks and the captions menu item push the activity-wide captionsVisible flag
 * into fragments, reached through instantiateItem or the adapter's weak-reference map. Wallpaper
 * requests pass a storage-permission check whose grant re-enters setAsWallpaper, which either
 * streams the asset straight to WallpaperManager or exports it to public Pictures, registers it
 * with MediaStore and offers a "Set as" chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only while wallpaperPending is set.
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
 * Registered as the pager's page-change listener in onCreate, so scrolling and selection keep the
 * captions of visible pages in step with captionsVisible.
 */
public class Gallery221686 extends MivorioActivity implements ViewPager.OnPageChangeListener {
  int selectedIndex;
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  /**
   * When true, onCreate opens the pager at the "index_position" extra; while false the pager
   * starts at page 0.
   */
  private boolean useIndexExtra = false;
  /**
   * Computed once per instance; gates the wallpaper menu item, the context-menu entry and
   * setAsWallpaper itself.
   */
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  /**
   * While false, no share menu entries are added and both share builders return null.
   */
  private boolean shareEnabled = false;
  /**
   * Caption visibility used when there is no saved state; while it is false, onCreateOptionsMenu
   * also removes the captions item.
   */
  private boolean defaultCaptionState = false;

  /**
   * Field initializers run before this body regardless of where they are declared, so
   * defaultCaptionState already holds its value here; onCreate replaces both captionsVisible and
   * captionController.
   */
  public Gallery221686() {
    selectedIndex = -1;
    captionsVisible = defaultCaptionState;
    captionController = null;
  }

  /**
   * Copies the asset at this position into the public Pictures/Fantasy Wallpapers folder and returns
   * its file URI. For a wallpaper the file is named "wallpaper" plus the asset's extension, e.g.
   * "wallpaper.png" or "wallpaper1.png". If the copy throws, the URI is still returned, so callers
   * must check that the file exists.
   */
  private Uri exportPhoto(int position, boolean wallpaper) {
    String assetPath = getPhotoAssetPath(position);
    if (assetPath != "") {
      Uri assetUri = Uri.parse(assetPath);
      if (assetUri != null) {
        String assetName = assetUri.getLastPathSegment();
        // The extension keeps its leading dot, e.g. "bird.png" gives ".png".
        String assetExtension = assetName.substring(assetName.lastIndexOf("."));
        String baseName;
        String extension;
        if (wallpaper) {
          if (assetName != null && !"".equals(assetName)) {
            extension = assetName.substring(assetName.lastIndexOf("."));
            baseName = "wallpaper";
          } else {
            baseName = "wallpaper";
            extension = ".jpg";
          }
        } else if (assetName != null && !"".equals(assetName)) {
          baseName = assetName;
          extension = assetExtension;
        } else {
          baseName = "image";
          extension = ".jpg";
        }
        File file;
        // getExternalStoragePublicDirectory exists only from API 8, so older releases build the
        // same Pictures path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
        } else {
          file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
        }
        // The folder must exist before uniqueFileUri probes names in it and the copy opens a file
        // there.
        if (!file.exists()) {
          file.mkdirs();
        }
        String fileUrl = file.getAbsolutePath();
        if (fileUrl != null) {
          fileUrl = uniqueFileUri(fileUrl, baseName, extension);
        }
        Uri fileUri = null;
        if (fileUrl != null) {
          fileUri = Uri.parse(fileUrl);
          if (fileUri != null) {
            file = new File(fileUri.getPath());
          } else {
            file = null;
          }
        } else {
          file = null;
        }
        if (file != null) {
          try {
            // openFd only works for assets stored uncompressed in the package; otherwise it
            // throws, the catch below logs it and no file is written.
            copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
            // Asks the media scanner to index the new file; the scan runs asynchronously, which is
            // why setAsWallpaper falls back to inserting a MediaStore row itself.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        return fileUri;
      }
    }
    return null;
  }

  private static String uniqueFileUri(String dir, String baseName, String extension) {
    String name = baseName + extension;
    File file = new File(dir, name);
    int i = 0;
    while (file.exists()) {
      name = baseName + ++i + extension;
      file = new File(dir, name);
    }
    return "file://" + dir + File.separator + name;
  }


  private void checkPermissionAndSetWallpaper() {
    // Code 2 is the value onRequestPermissionsResult matches before calling setAsWallpaper.
    permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String rationale = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            // The same listener serves both dialog buttons, so only the positive button requests
            // the permission.
            if (which == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Gallery221686.this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
              }, permissionRequestCode);
            }
          }
        };
        (new AlertDialog.Builder(this)).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
        // Nothing is requested until the user taps OK in the rationale dialog.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, permissionRequestCode);
      // The grant arrives asynchronously in onRequestPermissionsResult, which then sets the
      // wallpaper.
      return;
    }
    // Permission is already held, so the current page is handled at once.
    setAsWallpaper(pager.getCurrentItem());
  }

  /**
   * Positions outside the adapter are ignored, so callers may pass position + 1 on the last page.
   * instantiateItem returns the live fragment for a position or creates one.
   */
  private void applyFragmentState(int position, boolean visible, boolean animate) {
    if (position < 0 || position >= pagerAdapter.getCount()) {
      return;
    }
    // Going through the adapter's instantiateItem also refreshes its weak reference for this
    // position.
    PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
    if (fragment != null) {
      fragment.setCaptionsVisible(visible, animate);
    }
  }

  /**
   * Streams the asset in 8 KB chunks and closes input then output in finally; errors are logged
   * and rethrown so exportPhoto's catch sees them.
   */
  private static void copyAssetToFile(AssetFileDescriptor source, File file) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] buffer = new byte[8192];
      in = new BufferedInputStream(source.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(file));
      int length;
      while ((length = in.read(buffer)) != -1) {
        out.write(buffer, 0, length);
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
   * Copies the asset into internal storage as "<currentTimeMillis><ext>" and shares it through the
   * FileProvider authority "<package>.provider", with read access granted to the receiver. Any
   * failure yields null instead of a partial intent.
   */
  private Intent createShareIntent(int position) {
    if (!shareEnabled) {
      return null;
    }
    Intent intent  = new Intent(Intent.ACTION_SEND);
    intent.setType("image/*");
    String assetPath = getPhotoAssetPath(position);
    if (assetPath != "") {
      File file;
      String extension = assetPath.substring(assetPath.lastIndexOf("."));
      // A millisecond timestamp gives a fresh name per call, so a previous share's copy is not
      // overwritten.
      String filename = System.currentTimeMillis() + extension;
      file = new File(getFilesDir(), filename);
      try {
      // Uses AssetManager.open rather than openFd, so compressed assets can be shared too.
      InputStream in = getAssets().open(assetPath);
      byte[] buffer = new byte[1024];
      FileOutputStream out = new FileOutputStream(file);
      int read;
      while ((read = in.read(buffer, 0, 1024)) > 0) {
        out.write(buffer, 0, read);
      }
      out.close();
      in.close();
      Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
      // The read grant lets the receiving app open the content URI without needing storage
      // permission.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      return intent;
      } catch(Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Wraps the share intent in a chooser titled by share_using; a null intent passes through so
   * callers skip startActivity.
   */
  private Intent createShareChooser(int position) {
    if (!shareEnabled) {
      return null;
    }
    Intent intent = createShareIntent(position);
    if (intent != null) {
      return Intent.createChooser(intent, getString(R.string.share_using));
    } else {
      return null;
    }
  }

  /**
   * Returns "" for a position outside the files array. Callers treat that result as "no photo".
   */
  private String getPhotoAssetPath(int position) {
    String path = "";
    String[] files = getResources().getStringArray(R.array.Gallery221686_photo_files);
    // Empty entries in the array also yield "", so a blank slot is treated as having no photo.
    if (position >= 0 && position < files.length && !files[position].equals("")) {
      // The same folder prefix is built in PhotoPagerAdapter.getItem, so both must change
      // together.
      path = "Gallery221686/gallery_1048587_904855_221686/" + files[position];
    }
    return path;
  }


  /**
   * Picks one of two paths: on releases before Gingerbread without a chooser, the asset is
   * streamed straight into WallpaperManager; otherwise it is exported to public storage and
   * offered to other apps through an ATTACH_DATA chooser.
   */
  private void setAsWallpaper(int position) {
    if (!wallpaperEnabled) {return;}

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
      String assetPath = getPhotoAssetPath(position);

      if (assetPath != "") {
        try {
          // Set before setStream so the wallpaper-changed broadcast that follows shows the success
          // toast; cleared on failure so a later unrelated change does not.
          wallpaperPending = true;
          InputStream in = getResources().getAssets().open(assetPath);
          try {
            WallpaperManager.getInstance(this).setStream(in);
          } finally {
            in.close();
          }
          getActivityTitleForAnalytics();
        } catch (IOException e) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
      return;
    }
    if (!wallpaperEnabled) return;

    String assetPath = getPhotoAssetPath(position);
    if (assetPath != "") {
      // wallpaperEnabled is true at this point, so the export is named "wallpaper" plus the
      // asset's extension.
      Uri exportUri = exportPhoto(position, wallpaperEnabled);
      Uri imageUri;
      File file = new File(exportUri.getPath());
      String imagePath = file.getAbsolutePath();
      // Looks up an existing MediaStore row by file path so its id can be reused, e.g. id 42 gives
      // EXTERNAL_CONTENT_URI with "/42" appended.
      Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
        MediaStore.Images.Media._ID
      }, MediaStore.Images.Media.DATA + "=? ", new String[] {
        imagePath
      }, null);
      if (cursor != null && cursor.moveToFirst()) {
        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
      } else if (file.exists()) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, imagePath);
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      } else {
        imageUri = null;
      }
      if (cursor != null) {
        cursor.close();
      }

      // Without a content URI there is nothing to hand to other apps.
      if (imageUri == null) {return;}

      // ATTACH_DATA lists "Set as" targets; the grant flags let the chosen app open the MediaStore
      // URI.
      Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
      intent.setDataAndType(imageUri, "image/*");
      intent.putExtra("mimeType", "image/*");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivityTitleForAnalytics();
      try {
        startActivity(chooser);
      } catch (ActivityNotFoundException ex) {
        // With no activity to take the chooser, WallpaperHelper's fallback is used when it has
        // one; otherwise the asset is streamed into WallpaperManager as in the old-release path.
        if (WallpaperHelper.hasFallback())
          WallpaperHelper.showFallback(this);
        else
          try {
            if (assetPath != "") {
              try {
                wallpaperPending = true;
                InputStream in = getResources().getAssets().open(assetPath);
                try {
                  WallpaperManager.getInstance(this).setStream(in);
                } finally {
                  in.close();
                }
                getActivityTitleForAnalytics();
              } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              }
            }
          } catch (NullPointerException e) {}
      }
    }
  }

  @Override
  public final void onPageScrollStateChanged(int state) {
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // While scrolling, the current and the next page are both on screen; position + 1 past the
    // last page is ignored by applyFragmentState.
    applyFragmentState(position, captionsVisible, false);
    applyFragmentState(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int position) {
    // Clears the pager's activeView before the newly selected page is updated.
    pager.activeView = null;
    applyFragmentState(position, captionsVisible, false);
  }


  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery221686_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Swaps each unpinned detail style for its pinned counterpart; any other style id is returned
   * unchanged.
   */
  protected int getDetailOverridesResId() {
    int resId = super.getDetailOverridesResId();
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
      resId = R.style.DetailOverrides_PinnedNoImage;
    return resId;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return true;
  }

  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches on the group ids used in onCreateContextMenu: 1 sets the wallpaper, 3 shares, group
   * 2 is consumed without action and any other group goes to the superclass.
   */
  public boolean onContextItemSelected(MenuItem item) {
    int position = pager.getCurrentItem();
    if (position == -1)
      return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      case 1: {
        if (wallpaperEnabled)
          checkPermissionAndSetWallpaper();
        break;
      }
      case 2: {
        break;
      }
      case 3: {
        if (shareEnabled) {
          Intent intent = createShareChooser(position);
          if (intent != null)
            startActivity(intent);
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Caption state is restored before the adapter is built because getItem reads captionsVisible
   * when creating fragments. A saved bundle without the key defaults to visible, while a fresh
   * start uses defaultCaptionState.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery221686_activity_title);
    if (savedInstanceState != null) {
       captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsVisible = defaultCaptionState;
    }
    captionController = CaptionHelper.getInstance(this);
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, filter);
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = findViewById(R.id.pager);
    // The margin is 16 dp, e.g. 32 px at density 2.0.
    pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);
    // A missing extras bundle or key both give -1, which leaves the pager on its first page.
    if (useIndexExtra) {
      Bundle extras = getIntent().getExtras();
      int index;
      if (extras != null)
        index = extras.getInt("index_position", -1);
      else
        index = -1;
      if (index != -1)
        pager.setCurrentItem(index, false);
    }
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }

  /**
   * Group ids 1 and 3 are the values onContextItemSelected switches on.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled)
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    if (shareEnabled)
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
  }

  /**
   * Removes the items for disabled features from the inflated menu and, when sharing is enabled,
   * adds a share item with the id onOptionsItemSelected handles.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      if (!defaultCaptionState)
        menu.removeItem(R.id.captions);
      if (!wallpaperEnabled)
        menu.removeItem(R.id.set_as_wallpaper);
    }
    if (shareEnabled) {
      MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (shareItem != null) {
        // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Loads the content ad into the same container onCreate uses.
   */
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }

  public void onDestroy() {
    super.onDestroy();
    // Pairs with registerReceiver in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  /**
   * Toggling captions animates the current page and updates every other live fragment without
   * animation; fragments not yet created pick up the new flag in getItem.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.share:
      Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
      if (shareChooser != null) {
        startActivity(shareChooser);
      }
      return true;
    case R.id.captions:
      captionsVisible = !captionsVisible;
      int position = pager.getCurrentItem();
      applyFragmentState(position, captionsVisible, true);
      for (int i = 0; i < pagerAdapter.getCount(); i++) {
        Fragment fragment = null;
        // Fragments already destroyed or collected have an empty or missing reference and are
        // skipped.
        WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
        if (ref != null)
          fragment = ref.get();
        PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
        if (i != position && photoFragment != null)
          photoFragment.setCaptionsVisible(captionsVisible, false);
      }
      return true;
    case R.id.set_as_wallpaper:
      checkPermissionAndSetWallpaper();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onPause() {
    super.onPause();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    // Only a granted result proceeds; a denial does nothing.
    case 2:
      // An empty result array means the request was cancelled.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      setAsWallpaper(pager.getCurrentItem());
      return;
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Uses the same key and the same true default as onCreate.
    if (savedInstanceState != null)
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores captionsVisible under "CaptionState", which onCreate and onRestoreInstanceState read
   * back.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null)
      outState.putBoolean("CaptionState", captionsVisible);
  }

  protected void onStart() {
    super.onStart();
  }

  protected void onStop() {
    super.onStop();
  }

  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  /**
   * An inner instance, so its callback writes this activity's wallpaperPending flag.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
  /**
   * Set only by the direct WallpaperManager path, so the chooser path shows no success toast.
   */
  private boolean wallpaperPending = false;
  private boolean captionsVisible;
  private CaptionHelper captionController;
  private int permissionRequestCode;
  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Shows the success toast only when a direct wallpaper set is pending, then clears the flag so
   * later broadcasts stay silent.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * FragmentStatePagerAdapter destroys off-screen fragments and saves their state; fragmentRefs
   * keeps weak references to live fragments by position so the captions toggle can reach them
   * without keeping them alive.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    Map<Integer, WeakReference<Fragment>> fragmentRefs;

    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // The entry stays in the map with a cleared reference, so the captions loop skips the
      // destroyed fragment.
      WeakReference<Fragment> ref = fragmentRefs.get(position);
      if (ref != null)
       ref.clear();
    }

    public final int getCount() {
      // The page count is reread from the resource on each call, so it always equals the files
      // array length.
      return getResources().getStringArray(R.array.Gallery221686_photo_files).length;
    }

    public final Fragment getItem(int position) {
      Resources resources = getResources();
      if (resources != null) {
        // Files, titles and captions are parallel arrays read at the same position, so titles and
        // captions need at least as many entries as files.
        String[] files = resources.getStringArray(R.array.Gallery221686_photo_files);
        String[] titles = resources.getStringArray(R.array.Gallery221686_photo_titles);
        String[] captions = resources.getStringArray(R.array.Gallery221686_photo_captions);
        if (files != null && titles != null && captions != null) {
          return PhotoViewerFragment.newInstance("Gallery221686/gallery_1048587_904855_221686/" + files[position],
              titles[position], captions[position], captionsVisible, captionController);
        }
      }
      return null;
    }

    public final Object instantiateItem(ViewGroup container, int position) {
      // The superclass returns the fragment already attached at this position or builds one
      // through getItem.
      Object obj = super.instantiateItem(container, position);
      if (obj != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null)
          ref.clear();
        // Replaces any older reference so each position maps to its current fragment.
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return obj;
    }

    public PhotoPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);

      fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    }
  }
}
