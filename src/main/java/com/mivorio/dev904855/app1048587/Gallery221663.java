/*
 * Shows a swipeable pager of photos bundled as app assets, whose file names, titles and captions
 * come from three parallel string arrays indexed by page position. The pager adapter builds one
 * viewer fragment per page and keeps weak references to live ones, so the caption toggle and the
 * scroll callbacks can reach them. Menu actions lead to sharing, which copies the asset into
 * private storage and shares it through a content provider URI, and to setting the wallpaper,
 * which first asks for storage-write permission, then saves the asset into public Pictures storage
 * and offers a system "set as" chooser, with a direct WallpaperManager write as fallback. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy shows a success toast
 * when a wallpaper change follows a direct write made here.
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
import android.support.v7.app.AlertDialog;
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

public class Gallery221663 extends MivorioActivity
		implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; it is used only for the
	 * parent-reachability check.
	 */
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
	PhotoViewPager pager = null;
	PhotoPagerAdapter adapter = null;
	int selectedIndex = -1;
	/**
	 * While this is false, onCreate ignores any starting index passed in the launching intent.
	 */
	private boolean useIntentIndex = false;
	/**
	 * Computed once per instance; it gates the menu item, the context item and setWallpaper
	 * itself.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	/**
	 * When false, the share action is never added to the options or context menu, and
	 * createShareChooser and createShareIntent both return null.
	 */
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true just before a direct WallpaperManager write and cleared on an IOException or by
	 * the receiver after it toasts. As a result, only a change that follows such a write produces
	 * the success message.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * The caption state applied to every page. It is handed to each new fragment in getItem and
	 * saved under "CaptionState" across recreation.
	 */
	private boolean captionsVisible = captionsEnabled;
	private CaptionHelper fragmentHelper = null;
	/**
	 * Stored in a field so the rationale dialog's listener requests permission with the same code
	 * that onRequestPermissionsResult handles.
	 */
	private int permissionRequestCode;

	@Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each of the two unpinned detail styles for its pinned counterpart; any other style
		// from the superclass is returned unchanged.
		int defaultStyle = super.getDetailOverridesResId();
		int stylePinned;
		if (defaultStyle == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			stylePinned = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (defaultStyle == R.style.DetailOverrides_UnpinnedNoImage) {
			stylePinned = R.style.DetailOverrides_PinnedNoImage;
		}
		else {
			stylePinned = defaultStyle;
		}
		return stylePinned;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad into the same layout that onCreate fills.
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdPlacement.CONTENT);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221663_activity_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		// Items for disabled features are removed from the inflated menu, so they never appear.
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// The share item is added in code rather than inflated, and is always shown as a toolbar
		// action with the share icon.
		if (shareEnabled) {
			MenuItem mi;
			mi = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
				break;

			case R.id.captions:
				// Flips the caption state. The visible page animates the change, while the other
				// live pages switch instantly.
				captionsVisible = !captionsVisible;
				int currentIndex = pager.getCurrentItem();
				updateFragmentCaptions(currentIndex, captionsVisible, true);
				// Walks every position of the weak map. Entries for destroyed or collected
				// fragments yield null and are skipped; those pages pick up captionsVisible when
				// getItem recreates them.
				for (int i = 0; i < adapter.getCount(); i++) {
					Fragment existing = null;
					WeakReference<Fragment> fragRef = adapter.fragments.get(i);
					if (fragRef != null) {
						existing = fragRef.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) existing;
					if (i != currentIndex && fragment != null) {
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				break;

			case R.id.share:
				// A null chooser, returned when sharing is off or the copy fails, means nothing is
				// started.
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are told apart by group id (1 for wallpaper, 3 for share); every item id is 0.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean ret = false;
		int currentIndex = pager.getCurrentItem();
		if (currentIndex != -1) {
			ret = true;
			// The group ids match those set in onCreateContextMenu. Group 2 is consumed without
			// any action.
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						checkPermissionAndSetWallpaper();
					}
					break;
				case 2:
					break;
				case 3:
					if (shareEnabled) {

						Intent shareIntent = createShareChooser(currentIndex);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				default:
					ret = super.onContextItemSelected(item);
			}
		}
		else {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery221663_activity_title);
		// After recreation the saved "CaptionState" wins, defaulting to true if the key is absent;
		// a fresh launch starts from captionsEnabled.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		fragmentHelper = CaptionHelper.getInstance(this);
		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This registration must be paired with the unregisterReceiver call in onDestroy.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16dp to pixels by multiplying by the display density and truncating; at density
		// 2.0 this gives a 32 px gap between pages.
		final int pageMargin = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		if (useIntentIndex) {
			final Bundle extras = getIntent().getExtras();
			int positionInt = -1;
			if (extras != null) {
				// A missing extra or -1 leaves the pager on page 0. Otherwise it jumps to that
				// page without animation.
				positionInt = extras.getInt("index_position", -1);
			}
			if (positionInt != -1) {
				pager.setCurrentItem(positionInt, false);
			}
		}

		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdPlacement.CONTENT);
	}

	private void checkPermissionAndSetWallpaper() {
		permissionRequestCode = 2;
		// Without write permission, the request either follows an explanatory dialog (when the
		// system says a rationale should be shown) or is sent directly. With permission already
		// granted, the wallpaper is set for the current page at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message;
				message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery221663.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, l)
						.setNegativeButton(android.R.string.cancel, l)
						.create().show();
			}

			else {
				// The literal 2 equals permissionRequestCode, so the result reaches the same case
				// below.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}

		else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// An empty result array (an interrupted request) or a denial does nothing. On a
				// grant, the page shown when the result arrives is used, not the page shown when
				// the request was made.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void updateFragmentCaptions(int fragmentIndex, boolean captionsVisible, boolean animate) {
		// Out-of-range indexes are skipped silently; the scroll callback passes position + 1, which
		// equals getCount() on the last page.
		if (fragmentIndex >= 0 && fragmentIndex < adapter.getCount()) {
			// instantiateItem returns the fragment the adapter already holds for this position, or
			// one newly made by getItem. It also records the fragment in the weak map through the
			// override below.
			PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, fragmentIndex);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionsVisible, animate);
			}
		}
	}

	/**
	 * Supplies one PhotoViewerFragment per asset and tracks the live ones in a position-keyed map
	 * of weak references.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Weak references keep this map from holding on to fragments that the FragmentManager has
		 * dropped. Values are replaced on each instantiate and cleared on destroy, but keys are
		 * never removed.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			final Resources resources = getResources();
			if (resources != null) {
				// The three arrays are parallel and must each have at least getCount() entries,
				// since one position indexes all of them. The file name gets the gallery's
				// asset-folder prefix.
				final String[] strings = resources
						.getStringArray(R.array.Gallery221663_photo_files);
				final String[] strings2 = resources
						.getStringArray(R.array.Gallery221663_photo_titles);
				final String[] strings3 = resources
						.getStringArray(R.array.Gallery221663_photo_captions);
				return (strings != null && strings2 != null && strings3 != null) ?
					PhotoViewerFragment
					.newInstance("Gallery221663/gallery_1048587_904855_221663/"
							+ strings[position], strings2[position],
							strings3[position], captionsVisible, fragmentHelper)
					: null;
			}

			return null;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
				// The previous reference for this position is cleared before a new one replaces
				// it.
				final WeakReference<Fragment> fragRef = fragments.get(position);
				if (fragRef != null) {
					fragRef.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}

			return obj;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			super.destroyItem(container, position, object);
			// The reference is cleared but the key stays, so later lookups get a reference whose
			// get() returns null.
			final WeakReference<Fragment> fragRef = fragments.get(position);
			if (fragRef != null) {
				fragRef.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count is the length of the file-name array, which is re-read on every call.
			return getResources().getStringArray(
					R.array.Gallery221663_photo_files).length;
		}

	};

	/**
	 * Returns an empty string for an out-of-range index or a blank entry; with three files, index
	 * 3 gives "". Callers test for the empty result before opening anything.
	 */
	private String getPhotoAssetPath(int index) {
		final Resources resources = getResources();
		final String[] files = resources.getStringArray(
				R.array.Gallery221663_photo_files);
		String fileName = "";
		if (index >= 0 && index < files.length) {
			if (!files[index].equals("")) {
				fileName = "Gallery221663/gallery_1048587_904855_221663/" + files[index];
			}
		}
		return fileName;
	}

	private Intent createShareChooser(int index) {
		Intent retvIntent = null;
		if (shareEnabled) {
			Intent shareIntent = createShareIntent(index);
			if (shareIntent != null) {
				retvIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return retvIntent;
	}

	/**
	 * Copies the asset into the app's internal files directory under a name made of the current
	 * time in milliseconds plus the asset's extension. That copy is then exposed through a
	 * provider URI for an ACTION_SEND intent.
	 */
	private Intent createShareIntent(int index) {
		Intent retvIntent = null;
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String assetPath = getPhotoAssetPath(index);
			if (assetPath != "") {
				// lastIndexOf runs over the whole path, so the extension keeps its dot; for
				// example "a/b/photo.png" gives ".png".
				String extension = assetPath.substring(assetPath.lastIndexOf("."));
				String fileName = System.currentTimeMillis() + extension;
				File imagePath = new File(getFilesDir(), fileName);
				try {
					InputStream in = getAssets().open(assetPath);
					byte[] buffer = new byte[1024];
					FileOutputStream fos = new FileOutputStream(imagePath);
					int length;
					// Copies in 1 KB chunks until read returns 0 or -1.
					while ((length = in.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, length);
					}
					fos.close();
					in.close();

					// The authority is the package name plus ".provider". The read-grant flag lets
					// the receiving app open the URI.
					final Uri contentUri = FileProviderWrapper.getUriForFile(
							getApplicationContext(),
							getPackageName() + ".provider",
							imagePath);

					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
					retvIntent = shareIntent;
				}
				catch (Exception e) {
					retvIntent = null;
				}
			}
		}
		return retvIntent;
	}

	private Uri saveToPictures(final int index, final boolean isWallPaper) {
		Uri retValUri = null;
		File destinationFile = null;
		String filePath = getPhotoAssetPath(index);
		if (filePath != "") {
			Uri assetUri = Uri.parse(filePath);
			if (assetUri != null) {
				String destinationBaseFileName = "";
				String destinationExt = "";
				// The last path segment is the bare file name, so ".../sunset.jpg" gives
				// "sunset.jpg" and the extension ".jpg".
				String assetFileName = assetUri.getLastPathSegment();
				String assetTypeExt = assetFileName.substring(assetFileName.lastIndexOf("."));
				if (isWallPaper) {
					// A wallpaper copy is named "wallpaper" plus the asset's extension, for
					// example "wallpaper.jpg".
					destinationBaseFileName = "wallpaper";
					if (assetFileName == null || "".equals(assetFileName)) {
						destinationExt = ".jpg";
					}
					else {
						destinationExt = assetFileName.substring(assetFileName.lastIndexOf("."));
					}
				}
				else {
					if (assetFileName == null || "".equals(assetFileName)) {
						destinationBaseFileName = "image";
						destinationExt = ".jpg";
					}
					else {
						destinationBaseFileName = assetFileName;
						destinationExt = assetTypeExt;
					}
				}
				final File appSaveDir;
				// From Froyo on, the public Pictures directory comes from the platform API.
				// Earlier releases build the path under the external storage root instead.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					appSaveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				}
				else {
					appSaveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
				}

				if (!appSaveDir.exists()) {
					// mkdirs also creates missing parent folders. Its result is not checked.
					appSaveDir.mkdirs();
				}

				final String appSaveDirStr = appSaveDir.getAbsolutePath();
				final String uniqueDestPath = (appSaveDirStr != null ? uniqueFilePath(appSaveDirStr, destinationBaseFileName, destinationExt) : null);
				if (uniqueDestPath != null) {
					retValUri = Uri.parse(uniqueDestPath);
					if (retValUri != null) {
						final String retValFilepath = retValUri.getPath();
						destinationFile = new File(retValFilepath);
					}
				}

				if (destinationFile != null) {
					try {
						final AssetFileDescriptor afDescr = getResources().getAssets().openFd(filePath);
						copyAssetToFile(afDescr, destinationFile);
						// The scan broadcast lets the media store index the copy, which
						// setWallpaper then looks up by file path.
						final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, retValUri);
						sendBroadcast(mediaScanIntent);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return retValUri;
	}

	// Appends a counter (1, 2, ...) to the base name until no file with that name exists.
	private static String uniqueFilePath(String directory, String baseName, String extension) {
		String newFileName = baseName + extension;
		File newFile = new File(directory, newFileName);
		for (int count = 1; newFile.exists(); ++count) {
			newFileName = baseName + count + extension;
			newFile = new File(directory, newFileName);
		}
		return "file://" + directory + File.separator + newFileName;
	}

	/**
	 * Streams the asset's bytes into the destination file, overwriting it, in buffered 8 KB chunks
	 * until read returns -1. Read and write errors are printed and rethrown, and the finally block
	 * closes whichever streams were opened.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afDescr, File destinationFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;

		try {
			byte[] data = new byte[8192];
			int read = 0;
			is = new BufferedInputStream(afDescr.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destinationFile));
			while ((read = is.read(data)) != -1) {
				os.write(data, 0, read);
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
			catch (IOException ioe1) {
				ioe1.printStackTrace();
				throw ioe1;
			}
		}
	}

	private void setWallpaper(int index) {
		if (wallpaperEnabled) {

			boolean pre_ICS = false;

			// The direct write is used only below Gingerbread when WallpaperHelper reports no
			// chooser support. Every other case takes the "set as" chooser route.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
				pre_ICS = true;
			}

			if (pre_ICS) {
				String filePath = getPhotoAssetPath(index);
				if (filePath != "") {
					try {
						// The pending flag is raised before the write so the receiver can toast
						// when the change broadcast arrives.
						wallpaperSetPending = true;
						final InputStream inputStream = getResources().getAssets().open(filePath);
						try {
							WallpaperManager.getInstance(this).setStream(inputStream);
						} finally {
							// The asset stream is closed even if setStream throws.
							inputStream.close();
						}
						getActivityTitleForAnalytics();
					}
					catch (final IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				if (wallpaperEnabled) {
					boolean showWallpaperPicker = false;
					final String filename = getPhotoAssetPath(index);
					if (filename != "") {
						// Saves a "wallpaper" copy to public Pictures, then looks up its media
						// store row by the file-path column. If the file is not indexed yet but
						// exists, a row is inserted so a content URI can still be obtained.
						Uri localFileUri = saveToPictures(index, wallpaperEnabled);
						final File selectedFile = new File(localFileUri.getPath());
						final String selectedFilePath = selectedFile.getAbsolutePath();
						Uri imageUri = null;
						String where = MediaStore.Images.Media.DATA + "=? ";
						String[] params = new String[]{selectedFilePath};
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.ImageColumns._ID}, where, params, null);
						if (cursor != null && cursor.moveToFirst()) {
							int image_id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(image_id));
						}
						else if (selectedFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, selectedFilePath);
							imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						if (imageUri != null) {
							// ACTION_ATTACH_DATA with the image URI and read/write grants lets the
							// user pick an app to apply the image. The chooser needs NEW_TASK to
							// be started.
							Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							setAsIntent.setDataAndType(imageUri, "image/*");
							setAsIntent.putExtra("mimeType", "image/*");
							setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							final Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
							}
							catch (ActivityNotFoundException e) {
								// With no app to handle the chooser, WallpaperHelper's fallback is
								// shown if it has one; otherwise the asset is written directly
								// below.
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.showFallback(Gallery221663.this);
								}
								else {
									showWallpaperPicker = true;
								}
							}
						}
					}
					if (showWallpaperPicker) {
						try {
							String filePath = getPhotoAssetPath(index);
							if (filePath != "") {
								try {
									// Same direct-write path as the early-release branch,
									// including the pending flag and the failure toast.
									wallpaperSetPending = true;
									final InputStream inputStream = getResources().getAssets().open(filePath);
									try {
										WallpaperManager.getInstance(this).setStream(inputStream);
									} finally {
										inputStream.close();
									}
									getActivityTitleForAnalytics();
								}
								catch (final IOException e) {
									wallpaperSetPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						catch (final NullPointerException e1) {
							;
						}
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Uses the same key and default of true as onCreate.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Written after super so the caption state travels with the rest of the saved state.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Updates the page at this position and the one after it, without animation.
		updateFragmentCaptions(position, captionsVisible, false);
		updateFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int index) {
		pager.activeView = null;
		// The newly selected page gets the current caption state without animation.
		updateFragmentCaptions(index, captionsVisible, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * Reacts to wallpaper-change broadcasts but toasts only while a direct write from this screen
	 * is pending. It then clears the flag, so changes made elsewhere show nothing.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent arg1) {
			if (wallpaperSetPending) {
				Toast.makeText(context,
						R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
						.show();
				wallpaperSetPending = false;
			}
		}

	}
}
