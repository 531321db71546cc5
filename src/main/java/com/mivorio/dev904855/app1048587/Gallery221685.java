/*
 * Shows a swipeable pager of photos bundled as app assets, listed in parallel string-array
 * resources of files, titles and captions, and lets the user toggle captions, share a photo or set
 * it as wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment per position and keeps weak
 * references to them so caption visibility can be pushed to pages that are alive. The wallpaper
 * flow runs from the options or context menu through checkStoragePermission, and possibly
 * onRequestPermissionsResult, into setWallpaper. setWallpaper either streams the asset into
 * WallpaperManager or exports it to public storage and opens a "set as" chooser. The
 * wallpaperPending flag is shared with a receiver registered in onCreate and unregistered in
 * onDestroy, which shows a success toast after a wallpaper-change broadcast.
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
import android.support.v4.content.ContextCompat;

public class Gallery221685 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static helper shared by every instance; used here only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int lastPosition = -1;
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra instead of the
	 * first page.
	 */
	private boolean useIndexExtra = false;
	/**
	 * Evaluated once per instance; it gates the wallpaper menu items, the context menu entry and
	 * setWallpaper itself.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared by the receiver or on
	 * IOException; it decides whether a WALLPAPER_CHANGED broadcast produces the success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Current caption visibility, saved under "CaptionState" and handed to each newly built
	 * fragment.
	 */
	private boolean captionsShown = false;
	private boolean captionsEnabled = false;
	private CaptionHelper photoHelper = null;
	/**
	 * Set to 2 in checkStoragePermission; onRequestPermissionsResult matches on the literal 2.
	 */
	private int permissionRequestCode;
	
	private Uri exportPhoto(int NewPosition, boolean saveToLocalStorage) {
		String exportPath = "";
		
		exportPath = getPhotoPath(NewPosition);
		if (exportPath == "") return null;
		Uri assetFileUri = Uri.parse(exportPath);
		String fileNameWithExtension = null;
		String fileNameWithoutExtension = null, fileNameExtension = null;
		if (assetFileUri != null) {
			fileNameWithExtension = assetFileUri.getLastPathSegment();
			// The extension runs from the last dot onward, so "dir/sea.jpg" gives ".jpg".
			fileNameExtension = fileNameWithExtension.substring(fileNameWithExtension.lastIndexOf("."));
			// With saveToLocalStorage the base name is "wallpaper". Otherwise the whole last
			// segment is the base: for "sea.jpg" the base is "sea.jpg" and the extension is
			// ".jpg".
			if (saveToLocalStorage == true) {
				if (fileNameWithExtension == null || "".equals(fileNameWithExtension)) {
					fileNameWithoutExtension = "wallpaper";
					fileNameExtension = ".jpg";
				} else {
					fileNameExtension = fileNameWithExtension.substring(fileNameWithExtension.lastIndexOf("."));
					fileNameWithoutExtension = "wallpaper";
				}
			} else {
				if (fileNameWithExtension == null || "".equals(fileNameWithExtension)) {
					fileNameWithoutExtension = "image";
					fileNameExtension = ".jpg";
				} else {
					fileNameExtension = fileNameWithExtension.substring(fileNameWithExtension.lastIndexOf("."));
					fileNameWithoutExtension = fileNameWithExtension;
				}
			}
		} else {
			return null;
		}
		String saveFileUri;
		File exportFile, exportFolder;
		Uri exportFileUri = null;
		// From API 8 the platform's public Pictures directory is used; older builds assemble the
		// same location by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			exportFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
		} else {
			exportFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"+ File.separator + "Fantasy Wallpapers");
		}
		if (exportFolder.exists() == false)
			exportFolder.mkdirs();
		saveFileUri = exportFolder.getAbsolutePath();
		if (saveFileUri != null)
			saveFileUri = uniqueFileUri(saveFileUri, fileNameWithoutExtension, fileNameExtension);
		if (saveFileUri != null) {
			exportFileUri = Uri.parse(saveFileUri);
			if (exportFileUri != null)
				exportFile = new File(exportFileUri.getPath());
			else
				exportFile = null;
		} else
			exportFile = null;
		if (exportFile != null) {
			try {
				// AssetManager.openFd only works for assets stored uncompressed in the APK;
				// otherwise it throws an IOException, which is caught below.
				copyAsset(getResources().getAssets().openFd(exportPath), exportFile);
				// The scan makes the new file visible to gallery apps and to the MediaStore lookup
				// in setWallpaper.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportFileUri));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return exportFileUri;
	}
	
	private static String uniqueFileUri(String path, String file, String extension) {
		String fileNameExtension = file + extension;
		int num = 0;
		File f = new File(path, fileNameExtension);
		while (f.exists()) {
			num++;
			fileNameExtension = file + num + extension;
			f = new File(path, fileNameExtension);
		}
		String uri = "file://" + path + File.separator + fileNameExtension;
		return uri;
	}
	
	/**
	 * If the permission is already granted, it sets the wallpaper for the current page at once.
	 * Otherwise it either shows a rationale dialog whose OK button requests the permission, or
	 * requests it directly. The result arrives in onRequestPermissionsResult under code 2.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			setWallpaper(pager.getCurrentItem());
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button)
						{
						    // Only the positive button requests the permission.
						    case DialogInterface.BUTTON_POSITIVE:
						    	ActivityCompat.requestPermissions(Gallery221685.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						    	break;
						}
					}};
				// Cancel shares the listener, but the switch ignores it, so cancelling just closes
				// the dialog.
				new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.create()
					.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
	}
	
	@Override
	public final void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * While dragging, it applies the caption state without animation to both the page being left
	 * and the next page, so a page sliding into view already matches. For the last page, position
	 * + 1 is filtered out by updateFragment.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updateFragment(position, captionsShown, false);
		updateFragment(position + 1, captionsShown, false);
	}
	
	/**
	 * Runs when a page becomes selected. It drops the pager's activeView reference and applies
	 * captionsShown to the selected fragment.
	 */
	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		updateFragment(position, captionsShown, false);
	}
	
	/**
	 * Out-of-range positions are ignored. instantiateItem returns the existing fragment or creates
	 * one through getItem, and it also records it in fragmentRefs.
	 */
	private void updateFragment(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (frag != null)
				frag.setCaptionsVisible(visible, animate);
		}
	}
	
	/**
	 * Copies the asset in 8 KB chunks through buffered streams. Errors are printed and rethrown to
	 * exportPhoto, and both streams are closed in the finally block.
	 */
	private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File destination) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			
			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destination));
			
			// Transfer bytes from in to out
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ex1) {
				ex1.printStackTrace();
				throw ex1;
			}
		}
	}
	
	/**
	 * Returns null when sharing is off, the position has no photo, or any copy or Uri step throws.
	 * The asset is copied into the app's private files directory under a millisecond-timestamp
	 * name plus the original extension, for example "12345.jpg". It is then exposed through
	 * FileProviderWrapper with the authority "<package>.provider".
	 */
	private Intent createShareIntent(int position) {
		if (!shareEnabled)
			return null;
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		String sourceAssetFileUri = getPhotoPath(position);
		if (sourceAssetFileUri == "") return null;
		String fileNameExtension = sourceAssetFileUri.substring(sourceAssetFileUri.lastIndexOf("."));
		String destFileName = "" + System.currentTimeMillis() + fileNameExtension;
		File imageFileToShare = new File(getFilesDir(), destFileName);
		Uri uri;
		try {
			AssetManager assetManager = getAssets();
			InputStream in = assetManager.open(sourceAssetFileUri);
			int size = 0;
			byte[] buffer = new byte[1024];
			FileOutputStream fos = new FileOutputStream(imageFileToShare);
			// The loop stops when read returns 0 or -1.
			while ((size = in.read(buffer, 0, 1024)) > 0) {
				fos.write(buffer, 0, size);
			}
			fos.close();
			in.close();
			uri = FileProviderWrapper.getUriForFile(
					getApplicationContext(),
					getPackageName() + ".provider",
					imageFileToShare);
		} catch (Exception e) {
			return null;
		}
		// The read grant lets the receiving app open the provider Uri without storage permission.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		return shareIntent;
	}
	
	/**
	 * Wraps the share intent in a system chooser titled share_using; it returns null whenever
	 * createShareIntent does.
	 */
	private Intent createShareChooser(int position) {
		if (!shareEnabled)
			return null;
		
		Intent intent = createShareIntent(position);
		if (intent != null)
			return Intent.createChooser(intent, getString(R.string.share_using));
		return null;
	}
	
	/**
	 * Prefixes a fixed asset folder to the photo_files entry. It returns "" for out-of-range
	 * positions or empty entries, and callers test for that value before using the path.
	 */
	private String getPhotoPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery221685_photo_files);
		if (position >= 0 && position < photoFiles.length && !photoFiles[position].equals(""))
			return "Gallery221685/gallery_1048587_904855_221685/" + photoFiles[position];
		return "";
	}
	
	/**
	 * Has two routes: stream the asset straight into WallpaperManager, or export it and let
	 * another app set it through a "set as" chooser. It does nothing when wallpaper support is
	 * disabled.
	 */
	private void setWallpaper(int position) {
		if (wallpaperEnabled == false)
			return;
		// Older platforms set the wallpaper directly from the asset
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
			String sourceAssetFileUri = getPhotoPath(position);
			if (sourceAssetFileUri == "") return;
			try {
				wallpaperPending = true;
				InputStream in = getResources().getAssets().open(sourceAssetFileUri);
				try {
					WallpaperManager.getInstance(this).setStream(in);
				} finally {
					in.close();
				}
				getActivityTitleForAnalytics();
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(this,
						R.string.failed_to_set_wallpaper,
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		// The chooser route exports the file as "wallpaper<n><ext>", since wallpaperEnabled is
		// true here. It then finds or creates a MediaStore row for it and fires ATTACH_DATA.
		// wallpaperPending is not set on this route unless the direct fallback below runs.
		if (wallpaperEnabled) {
			String sourceAssetFileUri = getPhotoPath(position);
			if (sourceAssetFileUri == "") return;
			Uri exportFileUri = exportPhoto(position, wallpaperEnabled);
			String exportFileAbsolutePath = new File(exportFileUri.getPath()).getAbsolutePath();
			Uri mediaStoreFileUri = null;
			// Looks up an existing MediaStore entry whose DATA column equals the exported file's
			// absolute path.
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA+"=? ", new String[]{exportFileAbsolutePath}, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				mediaStoreFileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if ((new File(exportFileAbsolutePath)).exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, exportFileAbsolutePath);
				mediaStoreFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				mediaStoreFileUri = null;
			}
			if (cursor != null) {
				cursor.close();
			}
			if (mediaStoreFileUri != null) {
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(mediaStoreFileUri, "image/*");
				intent.putExtra("mimeType", "image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				// NEW_TASK is added so the chooser's target can start in its own task.
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityTitleForAnalytics();
				try {
					startActivity(chooserIntent);
				} catch (ActivityNotFoundException e) {
					if (WallpaperHelper.hasFallback()) {
						WallpaperHelper.showFallback(this);
					} else {
						try {
							wallpaperPending = true;
							InputStream in = getResources().getAssets().open(sourceAssetFileUri);
							try {
								WallpaperManager.getInstance(this).setStream(in);
							} finally {
								in.close();
							}
							getActivityTitleForAnalytics();
						} catch (NullPointerException ex) {
						} catch (IOException e1) {
							wallpaperPending = false;
							Toast.makeText(this,
									R.string.failed_to_set_wallpaper,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221685_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	/**
	 * Swaps the two unpinned detail styles for their pinned counterparts and passes any other
	 * style through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		final int def = super.getDetailOverridesResId();
		switch (def)
		{
			case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
				return R.style.DetailOverrides_PinnedWithBackgroundImage;
			case R.style.DetailOverrides_UnpinnedNoImage:
				return R.style.DetailOverrides_PinnedNoImage;
		}

		return def;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Group ids match those added in onCreateContextMenu: 1 starts the wallpaper permission flow,
	 * 2 is consumed with no action, and 3 shares the current page.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentItem = pager.getCurrentItem();
		if (currentItem == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled)
					checkStoragePermission();
				return true;
			case 2:
				return true;
			case 3:
				if (shareEnabled) {
					Intent intent = createShareChooser(currentItem);
					if (intent != null)
						startActivity(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Order: restore captionsShown (defaulting to true when the bundle lacks the key, or to
	 * captionsEnabled on a fresh start), register the receiver, build the pager, optionally jump
	 * to the start index, then load the content ad.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery221685_activity_title);
		if (savedInstanceState != null) {
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsShown = captionsEnabled;
		}
		photoHelper = CaptionHelper.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts a 16 dp page gap to pixels; on a density of 2.0 this gives 32 px.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics());
		pager.setPageMargin(pixels);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if (useIndexExtra) {
			int index = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}
	
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdPlacement.CONTENT);
	}
	
	/**
	 * The group ids used here must stay in step with the switch in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}
	
	/**
	 * Removes the captions and wallpaper items when those features are off, and adds a share item
	 * that always shows as a toolbar icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Loads the content ad again into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdPlacement.CONTENT);
	}
	
	/**
	 * Pairs with the registerReceiver call in onCreate; without it the activity would leak its
	 * registered receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * The captions toggle animates the current page. Other pages are updated through the weak
	 * references without animation, and pages already released pick up captionsShown from getItem
	 * when rebuilt.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			captionsShown = !captionsShown;
			int index = pager.getCurrentItem();
			updateFragment(index, captionsShown, true);
			for (int i = 0; i < pagerAdapter.getCount(); ++i) {
				if (i == index)
					continue;
				Fragment fragment = null;
				// The entry may be missing, or cleared by destroyItem, in which case that page is
				// skipped.
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
				if (ref != null)
					fragment = ref.get();
				PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
				if (frag != null)
					frag.setCaptionsVisible(captionsShown, false);
			}
			return true;
		case R.id.set_as_wallpaper:
			checkStoragePermission();
			return true;
		case R.id.share:
			Intent shareChooser = createShareChooser(pager.getCurrentItem());
			if (shareChooser != null) {
				startActivity(shareChooser);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Code 2 comes from checkStoragePermission. On grant, it sets the wallpaper for the page
	 * current at result time; on denial nothing happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setWallpaper(pager.getCurrentItem());
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Re-reads the caption state from the bundle before the superclass restores the rest of the
	 * saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The "CaptionState" key is read back by onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", captionsShown);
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
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
	
	/**
	 * An inner class so it can read and clear the activity's wallpaperPending; one pending request
	 * yields at most one success toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
		
	}
	
	/**
	 * The page count is the length of photo_files. fragmentRefs maps each position to its fragment
	 * weakly, so the activity can reach live pages without keeping them from being collected.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Clears the weak reference for the position but keeps its map key; instantiateItem
		 * replaces it later.
		 */
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
				ref.clear();
		}
		
		@Override
		public final int getCount() {
			String[] photoFiles = getResources().getStringArray(R.array.Gallery221685_photo_files);
			return photoFiles.length;
		}
		
		/**
		 * Titles and captions are indexed by the same position as files, so both arrays must be at
		 * least as long as photo_files. It returns null if resources are unavailable.
		 */
		@Override
		public final Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery221685_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery221685_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery221685_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					return PhotoViewerFragment.newInstance(
						"Gallery221685/gallery_1048587_904855_221685/" + photoFiles[position],
						photoTitles[position],
						photoCaptions[position],
						captionsShown,
						photoHelper);
				}
			}
			return null;
		}
		
		/**
		 * Records the returned fragment for its position, clearing any older reference first. The
		 * cast requires every page to be a PhotoViewerFragment.
		 */
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object ret = super.instantiateItem(container, position);
			if (ret != null) {
				PhotoViewerFragment frag = (PhotoViewerFragment)ret;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null)
					ref.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(frag));
			}
			return ret;
		}
	}
}
