package com.mivorio.dev904855.app1048587;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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

public class Gallery221686 extends MivorioActivity implements ViewPager.OnPageChangeListener {
  int selectedIndex;
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  private boolean useIndexExtra = false;
  private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
  private boolean shareEnabled = false;
  private boolean defaultCaptionState = false;

  public Gallery221686() {
    selectedIndex = -1;
    captionsVisible = defaultCaptionState;
    captionController = null;
  }

  /**
   * Copies the asset at index i into the public Pictures/Fantasy Wallpapers folder and returns its
   * file URI. When flag is true the file is named "wallpaper" plus the asset's extension, e.g.
   * "wallpaper.png" or "wallpaper1.png". If the copy throws, the URI is still returned, so callers
   * must check that the file exists.
   */
  private Uri exportPhoto(int i, boolean flag) {
    String s = "";
    String s2 = getPhotoAssetPath(i);
    if (s2 != s) {
      Uri uri = Uri.parse(s2);
      if (uri != null) {
        String s3 = uri.getLastPathSegment();
        s = s3.substring(s3.lastIndexOf("."));
        String s4;
        String s5;
        if (flag) {
          if (s3 != null && !"".equals(s3)) {
            s5 = s3.substring(s3.lastIndexOf("."));
            s4 = "wallpaper";
          } else {
            s4 = "wallpaper";
            s5 = ".jpg";
          }
        } else if (s3 != null && !"".equals(s3)) {
          s4 = s3;
          s5 = s;
        } else {
          s4 = "image";
          s5 = ".jpg";
        }
        Object obj;
        // getExternalStoragePublicDirectory exists only from API 8, so older builds assemble the
        // same Pictures path by hand.
        if (android.os.Build.VERSION.SDK_INT >= 8) {
          obj = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
        } else {
          obj = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
        }
        if (!((File) (obj)).exists()) {
          ((File) (obj)).mkdirs();
        }
        String s6 = ((File) (obj)).getAbsolutePath();
        if (s6 != null) {
          s6 = uniqueFileUri(s6, s4, s5);
        }
        Uri uri1 = null;
        if (s6 != null) {
          uri1 = Uri.parse(s6);
          if (uri1 != null) {
            obj = new File(uri1.getPath());
          } else {
            obj = null;
          }
        } else {
          obj = null;
        }
        if (obj != null) {
          try {
            copyAssetToFile(getResources().getAssets().openFd(s2), ((File) (obj)));
            // Asks the media scanner to index the new file. setAsWallpaper later looks the file up
            // in MediaStore by its _data path.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri1));
          } catch (IOException ioexception) {
            ioexception.printStackTrace();
          }
        }
        return uri1;
      }
    }
    return null;
  }

  private static String uniqueFileUri(String s, String s1, String s2) {
    String s3 = s1 + s2;
    File file = new File(s, s3);
    int i = 0;
    while (file.exists()) {
      s3 = s1 + ++i + s2;
      file = new File(s, s3);
    }
    return "file://" + s + File.separator + s3;
  }

  private void checkPermissionAndSetWallpaper() {
    // Code 2 must match the case in onRequestPermissionsResult, which resumes the wallpaper flow
    // once access is granted.
    permissionRequestCode = 2;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String s = getString(R.string.file_save_permission_request);
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialoginterface, int i) {
            // The same listener serves both dialog buttons, and -1 is BUTTON_POSITIVE, so only the
            // positive button requests the permission.
            if (i == -1) {
              ActivityCompat.requestPermissions(Gallery221686.this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
              }, permissionRequestCode);
            }
          }
        };
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).create().show();
        // Returns without setting the wallpaper. It is set later from onRequestPermissionsResult
        // if access is granted.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {
        "android.permission.WRITE_EXTERNAL_STORAGE"
      }, 2);
      return;
    }
    setAsWallpaper(pager.getCurrentItem());
  }

  /**
   * Positions outside the adapter are ignored, so callers may pass i + 1 on the last page.
   * instantiateItem returns the live fragment for a position or creates one.
   */
  private void applyFragmentState(int i, boolean flag, boolean flag1) {
    if (i < 0 || i >= pagerAdapter.getCount()) {
      return;
    }
    PhotoViewerFragment photoviewerfragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, i);
    if (photoviewerfragment != null) {
      photoviewerfragment.setCaptionsVisible(flag, flag1);
    }
  }

  private static void copyAssetToFile(AssetFileDescriptor assetfiledescriptor, File file) throws IOException {
    InputStream inputstream = null;
    OutputStream outputstream = null;
    try {
      byte abyte0[] = new byte[8192];
      inputstream = new BufferedInputStream(assetfiledescriptor.createInputStream());
      outputstream = new BufferedOutputStream(new FileOutputStream(file));
      int i;
      while ((i = inputstream.read(abyte0)) != -1) {
        outputstream.write(abyte0, 0, i);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (inputstream != null) {
          inputstream.close();
        }
        if (outputstream != null) {
          outputstream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Copies the asset into internal storage as "<currentTimeMillis><ext>" and shares it through the
   * FileProvider authority "<package>.provider". Flag 1 grants the receiver read access. Any
   * failure yields null instead of a partial intent.
   */
  private Intent createShareIntent(int i) {
    if (!shareEnabled) {
      return null;
    }
    Intent intent  = new Intent("android.intent.action.SEND");
    intent.setType("image/*");
    String s = getPhotoAssetPath(i);
    if (s != "") {
      File file;
      String s1 = s.substring(s.lastIndexOf("."));
      String s2 = System.currentTimeMillis() + s1;
      file = new File(getFilesDir(), s2);
      try {
      AssetManager assetmanager = getAssets();
      InputStream inputstream = assetmanager.open(s);
      byte buffer[] = new byte[1024];
      FileOutputStream fileoutput = new FileOutputStream(file);
      do {
        int i1 = inputstream.read(buffer, 0, 1024);
        if (i1 <= 0)
          break;
        fileoutput.write(buffer, 0, i1);
      } while(true);
      fileoutput.close();
      inputstream.close();
      Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
      intent.addFlags(1);
      intent.putExtra("android.intent.extra.STREAM", uri);
      return intent;
      } catch(Exception e) {
        return null;
      }
    }
    return null;
  }

  private Intent createShareChooser(int i) {
    if (!shareEnabled) {
      return null;
    }
    Intent intent = createShareIntent(i);
    if (intent != null) {
      String s = getString(R.string.share_using);
      return Intent.createChooser(intent, s);
    } else {
      return null;
    }
  }

  /**
   * Returns "" for an index outside the files array. Callers treat that result as "no photo".
   */
  private String getPhotoAssetPath(int i) {
    String s = "";
    String as[] = getResources().getStringArray(R.array.Gallery221686_photo_files);
    if (i >= 0 && i < as.length && !as[i].equals(s)) {
      s = "Gallery221686/gallery_1048587_904855_221686/" + as[i];
    }
    return s;
  }

  /**
   * Two paths. On API levels below 9 without chooser support, the asset is streamed straight into
   * WallpaperManager. Otherwise the photo is exported and offered to other apps through an
   * ATTACH_DATA chooser. Before a direct set, wallpaperPending is raised so the receiver can
   * confirm success.
   */
  private void setAsWallpaper(int i) {
    String s ="";

    if (!wallpaperEnabled) {return;}

    if (android.os.Build.VERSION.SDK_INT < 9 && !WallpaperHelper.supportsChooser()) {
      String s2 = getPhotoAssetPath(i);

      if (s2 != s) {
        try {
          wallpaperPending = true;
          AssetManager assetmanager = getResources().getAssets();
          InputStream inputstream = assetmanager.open(s2);
          WallpaperManager wallpapermanager = WallpaperManager.getInstance(this);
          try {
            wallpapermanager.setStream(inputstream);
          } finally {
            inputstream.close();
          }
          getActivityTitleForAnalytics();
        } catch (IOException ex) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
        }
      }
      return;
    }
    if (!wallpaperEnabled) return;

    String s1 = getPhotoAssetPath(i);
    if (s1 != s) {
      Uri uri = exportPhoto(i, wallpaperEnabled);
      Uri uri1;
      File file = new File(uri.getPath());
      String s3 = file.getAbsolutePath();
      ContentResolver contentresolver = getContentResolver();
      Uri uri2 = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      Cursor cursor = contentresolver.query(uri2, new String[] {
        "_id"
      }, "_data=? ", new String[] {
        s3
      }, null);
      // Reuses the MediaStore row if the scanner has already indexed this path. Otherwise it
      // inserts a row, but only for a file that was actually written, because the chooser needs a
      // content URI.
      if (cursor != null && cursor.moveToFirst()) {
        int j = cursor.getInt(cursor.getColumnIndex("_id"));
        uri1 = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        uri1 = Uri.withAppendedPath(uri1, String.valueOf(j));
      } else if (file.exists()) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("_data", s3);
        uri1 = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentvalues);
      } else {
        uri1 = null;
      }
      if (cursor != null) {
        cursor.close();
      }

      if (uri1 == null) {return;}

      Intent intent = new Intent("android.intent.action.ATTACH_DATA");
      intent.setDataAndType(uri1, "image/*");
      intent.putExtra("mimeType", "image/*");
      // 3 combines the read and write URI grant flags. 0x10000000 on the chooser is
      // FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(3);
      String s4 = getString(R.string.set_as_chooser_title);
      Intent intent1 = Intent.createChooser(intent, s4);
      intent1.addFlags(0x10000000);
      getActivityTitleForAnalytics();
      try {
        startActivity(intent1);
      } catch (ActivityNotFoundException ex) {
        // No app handles ATTACH_DATA: use the helper's fallback if it has one, else set the
        // wallpaper directly from the asset.
        if (WallpaperHelper.hasFallback())
          WallpaperHelper.showFallback(this);
        else
          try {
            if (s1 != s) {
              try {
                wallpaperPending = true;
                AssetManager assetmanager = getResources().getAssets();
                InputStream inputstream = assetmanager.open(s1);
                WallpaperManager wallpapermanager = WallpaperManager.getInstance(this);
                try {
                  wallpapermanager.setStream(inputstream);
                } finally {
                  inputstream.close();
                }
                getActivityTitleForAnalytics();
              } catch (IOException ex_) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
              }
            }
          } catch (NullPointerException ex1) {}
      }
    }
  }

  @Override
  public final void onPageScrollStateChanged(int i) {
  }

  @Override
  public final void onPageScrolled(int i, float f, int positionOffsetPixels) {
    // While scrolling, both this page and the next can be on screen, so both get the current
    // caption state.
    applyFragmentState(i, captionsVisible, false);
    applyFragmentState(1 + i, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int i) {
    pager.activeView = null;
    applyFragmentState(i, captionsVisible, false);
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery221686_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Detail screens always use the pinned variant of the two unpinned styles. Any other style
   * passes through unchanged.
   */
  protected int getDetailOverridesResId() {
    int i = super.getDetailOverridesResId();
    if (i == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      i = R.style.DetailOverrides_PinnedWithBackgroundImage;
    else if (i == R.style.DetailOverrides_UnpinnedNoImage)
      i = R.style.DetailOverrides_PinnedNoImage;
    return i;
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
   * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
   * consumed without action.
   */
  public boolean onContextItemSelected(MenuItem menuitem) {
    int i = pager.getCurrentItem();
    if (i == -1)
      return super.onContextItemSelected(menuitem);
    switch (menuitem.getGroupId()) {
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
          Intent intent = createShareChooser(i);
          if (intent != null)
            startActivity(intent);
        }
        break;
      }
      default:
        return super.onContextItemSelected(menuitem);
    }
    return true;
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Gallery221686_activity_title);
    if (bundle != null) {
       // A saved bundle without the key shows captions, the same default used in
       // onRestoreInstanceState.
       captionsVisible = bundle.getBoolean("CaptionState", true);
    } else {
      captionsVisible = defaultCaptionState;
    }
    captionController = CaptionHelper.getInstance(this);
    IntentFilter intentfilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
    // Registered here and unregistered in onDestroy. The two calls must stay paired, or the
    // receiver leaks or unregistering throws.
    registerReceiver(wallpaperReceiver, intentfilter);
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager)findViewById(R.id.pager);
    // Unit 1 is COMPLEX_UNIT_DIP, so the margin is 16 dp, e.g. 32 px at density 2.0.
    pager.setPageMargin((int)TypedValue.applyDimension(1, 16F, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);
    if (useIndexExtra) {
      Bundle bundle1 = getIntent().getExtras();
      int i;
      if (bundle1 != null)
        i = bundle1.getInt("index_position", -1);
      else
        i = -1;
      // -1 means no starting page was passed, so the pager stays on its first item.
      if (i != -1)
        pager.setCurrentItem(i, false);
    }
    LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, linearlayout, AdPlacement.CONTENT);
  }

  public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
    super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
    contextmenu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled)
      contextmenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    if (shareEnabled)
      contextmenu.add(3, 0, 0, R.string.photo_context_menu_share);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuinflater = getMenuInflater();
    menuinflater.inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      // The captions toggle is offered only when captions start visible by default.
      if (!defaultCaptionState)
        menu.removeItem(R.id.captions);
      if (!wallpaperEnabled)
        menu.removeItem(R.id.set_as_wallpaper);
    }
    if (shareEnabled) {
      MenuItem menuitem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (menuitem != null) {
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        menuitem.setShowAsAction(2);
        if (menuitem != null) {
          menuitem.setShowAsAction(2);
          menuitem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, linearlayout, AdPlacement.CONTENT);
  }

  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }

  public boolean onOptionsItemSelected(MenuItem menuitem) {
    switch (menuitem.getItemId()) {
    case R.id.share:
      Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
      if (shareChooser != null) {
        startActivity(shareChooser);
      }
      return true;
    case R.id.captions:
      // The current page is updated with true as the second argument. Other pages are reached only
      // through live weak references. Pages without a live fragment pick up captionsVisible when
      // getItem creates them.
      captionsVisible ^= true;
      int currentitem = pager.getCurrentItem();
      applyFragmentState(currentitem, captionsVisible, true);
      for (int i = 0; i < pagerAdapter.getCount(); i++) {
        Fragment fragment = null;
        WeakReference<Fragment> weakreference = pagerAdapter.fragmentRefs.get(i);
        if (weakreference != null)
          fragment = weakreference.get();
        PhotoViewerFragment photoviewerfragment = (PhotoViewerFragment)fragment;
        if (i != currentitem && photoviewerfragment != null)
          photoviewerfragment.setCaptionsVisible(captionsVisible, false);
      }
      return true;
    case R.id.set_as_wallpaper:
      checkPermissionAndSetWallpaper();
      return true;
    }
    return super.onOptionsItemSelected(menuitem);
  }

  protected void onPause() {
    super.onPause();
  }

  public void onRequestPermissionsResult(int i, String as[], int ai[]) {
    switch (i) {
    default:
      super.onRequestPermissionsResult(i, as, ai);
      return;
    case 2:
      // 0 is PERMISSION_GRANTED. An empty result array means the request was cancelled.
      if (ai.length > 0 && ai[0] == 0)
      setAsWallpaper(pager.getCurrentItem());
      return;
    }
  }

  protected void onRestoreInstanceState(Bundle bundle) {
    if (bundle != null)
      captionsVisible = bundle.getBoolean("CaptionState", true);
    super.onRestoreInstanceState(bundle);
  }

  protected void onResume() {
    super.onResume();
  }

  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (bundle != null)
      bundle.putBoolean("CaptionState", captionsVisible);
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

  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
  private boolean wallpaperPending = false;
  private boolean captionsVisible;
  private CaptionHelper captionController;
  private int permissionRequestCode;
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Shows a toast only for a change this activity started, then clears the flag so later wallpaper
   * changes stay silent.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    public final void onReceive(android.content.Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, 1).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * Tracks fragments by position through weak references, so the map never keeps a destroyed page
   * alive. Entries are cleared on destroy and replaced on re-instantiation.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    Map<Integer, WeakReference<Fragment>> fragmentRefs;

    public final void destroyItem(ViewGroup viewgroup, int i, Object obj) {
      super.destroyItem(viewgroup, i, obj);
      WeakReference<Fragment> weakreference = fragmentRefs.get(Integer.valueOf(i));
      if (weakreference != null)
       weakreference.clear();
    }

    /**
     * The titles and captions arrays are indexed by the same positions, so they must be at least
     * as long as the files array.
     */
    public final int getCount() {
      return getResources().getStringArray(R.array.Gallery221686_photo_files).length;
    }

    public final Fragment getItem(int i) {
      Resources resources = getResources();
      if (resources != null) {
        String as[] = resources.getStringArray(R.array.Gallery221686_photo_files);
        String as1[] = resources.getStringArray(R.array.Gallery221686_photo_titles);
        String as2[] = resources.getStringArray(R.array.Gallery221686_photo_captions);
        if (as != null && as1 != null && as2 != null) {
          // This prefix must match the one in getPhotoAssetPath, or the shared or exported file
          // would differ from the displayed one.
          String s = "Gallery221686/gallery_1048587_904855_221686/" + as[i];
          String s1 = as1[i];
          String s2 = as2[i];
          boolean flag = captionsVisible;
          CaptionHelper captionhelper = captionController;
          return PhotoViewerFragment.newInstance(s, s1, s2, flag, captionhelper);
        }
      }
      return null;
    }

    public final Object instantiateItem(ViewGroup viewgroup, int i) {
      Object obj = super.instantiateItem(viewgroup, i);
      if (obj != null) {
        PhotoViewerFragment photoviewerfragment = (PhotoViewerFragment)obj;
        WeakReference<Fragment> weakreference = fragmentRefs.get(Integer.valueOf(i));
        if (weakreference != null)
          weakreference.clear();
        fragmentRefs.put(Integer.valueOf(i), new WeakReference<Fragment>(photoviewerfragment));
      }
      return obj;
    }

    public PhotoPagerAdapter(FragmentManager fragmentmanager) {
      super(fragmentmanager);
      fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    }
  }
}
