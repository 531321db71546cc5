/*
 * Shows a swipeable gallery of photos bundled as app assets, with optional captions, sharing, and
 * setting a photo as the wallpaper. PhotoPagerAdapter feeds the ViewPager from three parallel
 * string arrays (file names, titles, captions) that share one index. It also keeps weak references
 * to live pages so that caption visibility can be pushed to them as pages scroll or the toggle
 * changes. Menu and context-menu actions lead either to the share builders or to a permission
 * check. Once storage write access is granted, that check exports the asset to the Pictures
 * directory and passes it to a "set as" chooser or to WallpaperManager. The wallpaperPending flag
 * ties a direct wallpaper write to the broadcast receiver, which confirms success with a toast.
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

public class Gallery221668 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Shared by every instance of this activity and used only to decide whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedPosition = -1;
	/**
	 * Gates reading the start page from the launching intent in onCreate.
	 */
	private boolean hasIndexExtra = false;
	/**
	 * Evaluated once per instance; when false, it removes the wallpaper menu and context items and
	 * makes setWallpaperFromPhoto return at once.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
	/**
	 * When false, the share menu and context items are never added, and both share builders return
	 * null.
	 */
	private boolean shareSupported = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
	 * so the success toast appears only for writes started here.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Set to 2 before any request so the rationale dialog's request uses the same code that
	 * onRequestPermissionsResult handles.
	 */
	private int permissionRequestCode;
	/**
	 * Controls whether the captions menu item exists; captionsVisible is the current on/off state
	 * of that toggle.
	 */
	private boolean captionsEnabled = false;
	private boolean captionsVisible = captionsEnabled;
	private CaptionHelper captionHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery221668_activity_title);

		// After a recreation the saved toggle wins, defaulting to true if the key is absent; on a
		// fresh start it falls back to captionsEnabled.
		captionsVisible = savedInstanceState != null?
				savedInstanceState.getBoolean("CaptionState", true):
				captionsEnabled;

		this.captionHelper = CaptionHelper.getInstance(this);

		// Listening for wallpaper-changed broadcasts lets a direct wallpaper write be confirmed
		// asynchronously by WallpaperChangedReceiver.
		IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperChangedFilter);

		// Create an adapter for the ViewPager
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Find the ViewPager widget
		pager = findViewById(R.id.pager);
		// 16 dp converted to pixels for the screen density, for example 32 px at a density of 2.0,
		// used as the gap between neighbouring pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		// The activity itself receives page events so it can apply the caption state to pages as
		// they come into view.
		pager.setOnPageChangeListener(this);

		if (hasIndexExtra) {
			Bundle extras = getIntent().getExtras();
			// A missing extras bundle or a missing key both yield -1, which leaves the pager on
			// its first page.
			int selectedIndex = extras != null? extras.getInt("index_position", -1): -1;
			if (selectedIndex != -1) {
				pager.setCurrentItem(selectedIndex, false);
			}
		}

		// Loads the content ad into the banner container; onDelayedAdLoad repeats the same call.
		LinearLayout contentAdBanner = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdBanner, AdPlacement.CONTENT);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Maps each of the two unpinned detail styles to its pinned counterpart and passes any other
	 * style through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int detailOverridesResId = super.getDetailOverridesResId();
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else {
			return detailOverridesResId;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Groups identify the action in onContextItemSelected: group 1 is wallpaper and group 3 is
		// share. Every item id is 0, so only the group distinguishes them.
		if (wallpaperSupported) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareSupported) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221668_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.captions:
				// Flips the toggle, animates the change on the current page, then updates the
				// other tracked pages without animation.
				captionsVisible = !captionsVisible;
				int selectedItem = pager.getCurrentItem();
				updateFragmentState(selectedItem, captionsVisible, true);
				for (int i=0;i<pagerAdapter.getCount();i++) {
					// A key may hold a cleared or collected reference, so get() can return null;
					// such positions are skipped.
					PhotoViewerFragment fragment = pagerAdapter.pageFragments.get(i) != null?
							(PhotoViewerFragment) pagerAdapter.pageFragments.get(i).get():
							null;
					if (i != selectedItem && fragment != null) {
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			case R.id.share:
				// The chooser is null when sharing is off or copying the asset fails, in which
				// case nothing is started.
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;
			case R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentItem = pager.getCurrentItem();
		// A current position of -1 passes the item to the superclass unhandled.
		if (currentItem == -1) {
			return super.onContextItemSelected(item);
		}

		// Dispatches on the group set in onCreateContextMenu; group 2 is accepted and consumed
		// without doing anything.
		switch (item.getGroupId()) {
			case 1:
				if (wallpaperSupported) {
					checkPermissionAndSetWallpaper();
				}
				break;
			case 2:
				// NOP
				break;
			case 3:
				if (shareSupported) {
					Intent shareChooser = createShareChooser(currentItem);
					if (shareChooser != null) {
						startActivity(shareChooser);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// Items for disabled features are removed from the inflated menu. The share item is
			// added in code only when sharing is on, and it is pinned to the toolbar with its
			// icon.
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareSupported) {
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

		// Reloads the content ad into the same banner container that onCreate uses.
		LinearLayout contentAdBanner = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdBanner, AdPlacement.CONTENT);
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
	public void onDestroy() {
        super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Stores the caption toggle under the key that both onCreate and
			// onRestoreInstanceState read back.
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Uses the same key and default as onCreate, so both restore paths give the same
			// value.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public final void onPageScrollStateChanged(int i) {}

	@Override
	public final void onPageScrolled(int i, float v, int positionOffsetPixels) {
		// While dragging, both the page being left and its right neighbour get the current caption
		// state; for example, scrolling from page 3 toward page 4 updates both. The index past the
		// last page is ignored by updateFragmentState.
		updateFragmentState(i, captionsVisible, false);
		updateFragmentState(i + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int i) {
		// pager.activeView is cleared before captions are applied to page i.
		pager.activeView = null;
		updateFragmentState(i, captionsVisible, false);
	}

    /**
     * Creates one PhotoViewerFragment per entry in the photo file array and records the live
     * fragment for each position in pageFragments, so the activity can reach pages without holding
     * them strongly.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Weak references keep this map from holding a destroyed page alive; a key that is present
		 * may still hold a cleared reference.
		 */
		Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<>();

	    public PhotoPagerAdapter(FragmentManager fm) {
		    super(fm);
	    }

		@Override
		public Fragment getItem(int position) {
			Resources resources = getResources();
			String photoPath = null;
			String photoCaption = null;
			String photoTitle = null;
			if (resources != null) {
				// The three arrays are read in parallel by position, so they must be at least as
				// long as the file array that getCount uses.
				String[] photoPaths = getResources().getStringArray(R.array.Gallery221668_photo_files);
				String[] photoTitles = getResources().getStringArray(R.array.Gallery221668_photo_titles);
				String[] photoCaptions = getResources().getStringArray(R.array.Gallery221668_photo_captions);
				if (photoPaths != null && photoTitles != null && photoCaptions != null) {
					// For position 2, this takes the third file name, title and caption, and
					// prefixes the file name with the gallery's asset folder.
					photoPath = "Gallery221668/gallery_1048587_904855_221668/" + photoPaths[position];
					photoCaption = photoCaptions[position];
					photoTitle = photoTitles[position];
				} else {
					return null;
				}
			} else {
				return null;
			}
			// Each new page receives the caption toggle as it stands when the page is created.
			return PhotoViewerFragment.newInstance(photoPath, photoTitle, photoCaption, captionsVisible, captionHelper);
		}

		@Override
		public int getCount() {
			// Re-reads the array on each call, so the page count always equals the number of file
			// names.
			String [] photoPaths = getResources().getStringArray(R.array.Gallery221668_photo_files);
			return photoPaths.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Whether the superclass returns an existing fragment or creates one, the previous
			// reference for this position is cleared and replaced, so the map points at the latest
			// instance.
			Object fragment = super.instantiateItem(container, position);
			if (fragment != null) {
				// The cast relies on getItem producing only PhotoViewerFragment pages.
				PhotoViewerFragment viewFragment = (PhotoViewerFragment)fragment;
				WeakReference<Fragment> weakReferenceFragment = this.pageFragments.get(position);
				if (weakReferenceFragment != null) {
					weakReferenceFragment.clear();
				}
				pageFragments.put(position, new WeakReference<Fragment>(viewFragment));
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clears the referent but keeps the key, so later lookups get a reference whose get()
			// returns null.
			WeakReference<Fragment> fragmentRef = pageFragments.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}
    }

	private void updateFragmentState(int position, boolean visible, boolean animate) {
		// Positions outside 0 to count minus 1, such as -1 or count itself, are ignored.
		// instantiateItem reuses the page the adapter already holds, or creates one through
		// getItem, and refreshes pageFragments either way.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(visible, animate);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 2 is used by both permission request paths. Only a first result of
			// PERMISSION_GRANTED continues, using whatever page is current when the result
			// arrives; a denial or an empty result does nothing.
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaperFromPhoto(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Streams the asset's bytes into the target file in 8 KB chunks, overwriting any existing
	 * content. Errors from reading, writing or closing are printed and rethrown to the caller, and
	 * closing is attempted in the finally block.
	 */
	private static void copyAssetToFile(AssetFileDescriptor fdAsset, File targetFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
			byte[] buffer = new byte[8 * 1024];
            is = new BufferedInputStream(fdAsset.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(targetFile));

			int byteCount;
			while ((byteCount = is.read(buffer)) != -1) {
				os.write(buffer, 0, byteCount);
			}
        } catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) { is.close();}
				if (os != null) { os.close();}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Copies the asset into app-private storage under a name built from the current milliseconds
	 * plus the original extension, then wraps the copy in a content URI from the provider whose
	 * authority is the package name plus ".provider". The URI carries read permission for the
	 * receiving app. Returns null when sharing is off, the position has no file, or any step
	 * throws.
	 */
	private Intent buildShareIntent(int fileIndex) {
		Intent intent = null;
		if (shareSupported) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
		} else {
			return intent;
		}

		String filename = getPhotoAssetPath(fileIndex);
		if (filename == "") {
			return null;
		}

		// The extension keeps its dot: "photo.png" gives ".png".
		String extension = filename.substring(filename.lastIndexOf("."));
		String targetFilename = "" + System.currentTimeMillis() + extension;
		File targetFile = new File(getFilesDir(), targetFilename);

		try {
			AssetManager assets = getAssets();
			InputStream inputStream = assets.open(filename);

			int n;
			byte[] data = new byte[1024];
			FileOutputStream outStream = new FileOutputStream(targetFile);
			while ((n = inputStream.read(data, 0, data.length)) > 0) {
				outStream.write(data, 0, n);
			}

			outStream.close();
			inputStream.close();

			Uri imageUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", targetFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		} catch (Exception e) {
			return null;
		}

		return intent;
	}

	private Intent createShareChooser(int fileIndex) {
		if (shareSupported) {
			Intent intent = buildShareIntent(fileIndex);
			if (intent != null) {
				// Wraps the send intent in the system chooser titled with the share prompt.
				return Intent.createChooser(intent, getString(R.string.share_using));
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the asset-relative path, or an empty string for an out-of-range position or a blank
	 * entry; callers treat the empty string as "no photo".
	 */
	private String getPhotoAssetPath(int position) {
		String[] photos = getResources().getStringArray(R.array.Gallery221668_photo_files);
		if (position < 0 || position >= photos.length || photos[position].equals("")) {
			return "";
		} else {
			return "Gallery221668/gallery_1048587_904855_221668/" + photos[position];
		}
	}

	private void checkPermissionAndSetWallpaper() {
		// If write permission is already granted, this goes straight to setWallpaperFromPhoto.
		// After an earlier denial, a dialog explains the need and requests again only on OK.
		// Otherwise it requests at once. Both request paths use code 2.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We've already asked for permission and the user has denied it
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						// Cancel simply dismisses the dialog without requesting anything.
						if (i != DialogInterface.BUTTON_POSITIVE) {
							return;
						}
						ActivityCompat.requestPermissions(
								Gallery221668.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionRequestCode);
					}
				};
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setMessage(prompt)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener);
				dialog.create().show();
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
		} else {
			setWallpaperFromPhoto(pager.getCurrentItem());
		}
	}

	private Uri exportPhotoToPictures(int position, boolean wallpaper) {
		String input = getPhotoAssetPath(position);
		if (input == "") {
			return null;
		}

		Uri inputUri = Uri.parse(input);
		if (inputUri == null) {
			return null;
		}

		String filename = inputUri.getLastPathSegment();
		String extension = filename.substring(filename.lastIndexOf("."));

		String targetFile;
		if (wallpaper) {
			if (filename != null && !"".equals(filename)) {
				extension = filename.substring(filename.lastIndexOf("."));
			} else {
				// Just in case...
				extension = ".jpg";
			}
			targetFile = "wallpaper";
		} else {
			if (filename != null && !"".equals(filename)) {
				targetFile = filename;
			} else {
				// Just in case...
				filename = "image";
				extension = ".jpg";
				targetFile = filename;
			}
		}

		File saveDirectory = null;
		// FROYO and later use the platform's public Pictures directory; older versions build the
		// same location from the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
		} else {
			saveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Fantasy Wallpapers");
		}
		// Creates the folder and any missing parent folders on first use.
		if (!saveDirectory.exists()) {
			saveDirectory.mkdirs();
		}
		String targetPath = saveDirectory.getAbsolutePath();
		if (targetPath != null) {
			String uniqueFilename = uniqueFilePath(targetPath, targetFile, extension);
			targetPath = uniqueFilename;
		}

		Uri targetPathUri = targetPath != null? Uri.parse(targetPath) : null;
		File targetFileObject = targetPathUri != null? new File(targetPathUri.getPath()):
				null;

		if (targetFileObject != null) {
			try {
				AssetManager assets = getResources().getAssets();
				AssetFileDescriptor fdAsset = assets.openFd(input);
				copyAssetToFile(fdAsset, targetFileObject);
				// Asks the media scanner to index the new file so that setWallpaperFromPhoto can
				// later find its MediaStore row.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetPathUri);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return targetPathUri;
	}

	private static String uniqueFilePath(String path, String filename, String extension) {
		String newFilename = filename + extension;
		File file = new File(path, newFilename);
		int i = 0;
		while (file.exists()) {
			newFilename = filename + (++i) + extension;
			file = new File(path, newFilename);
		}
		return "file://" + path + File.separator + newFilename;
	}

	/**
	 * On releases before GINGERBREAD without a chooser, the asset is streamed straight into
	 * WallpaperManager. Otherwise the photo is exported, resolved to a MediaStore content URI, and
	 * offered through an ATTACH_DATA "set as" chooser. If no app handles that, it falls back to
	 * the helper's screen or to WallpaperManager.
	 */
	private void setWallpaperFromPhoto(int position) {
		if (!wallpaperSupported) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
			String path = getPhotoAssetPath(position);
			if (path != "") {
				try {
					// Marked pending before the write so the wallpaper-changed broadcast can
					// report success; the flag is reset if the write fails.
					wallpaperPending = true;
					Resources res = getResources();
					AssetManager assets = res.getAssets();
					InputStream inStream = assets.open(path);
					WallpaperManager wpm = WallpaperManager.getInstance(this);
					try {
						wpm.setStream(inStream);
					} finally {
						inStream.close();
					}
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (wallpaperSupported) {
				String path = getPhotoAssetPath(position);
				if (path != "") {
					Uri imagePath = exportPhotoToPictures(position, wallpaperSupported);
					File imageFile = new File(imagePath.getPath());
					String picturePath = imageFile.getAbsolutePath();
					String[] filePathColumn = {MediaStore.Images.Media._ID};
					// Looks up the exported file's row by its absolute path in the DATA column. If
					// the scanner has not indexed it yet, a row is inserted directly when the file
					// exists, so the chooser gets a content URI either way.
					Cursor cursor = this.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							filePathColumn,
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { picturePath },
							null);

					Uri setImageUri = null;
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						int idx = cursor.getInt(columnIndex);
						// Builds the item URI by appending the row id, so id 42 gives the images
						// collection URI followed by /42.
						setImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(idx));
					} else if (imageFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, picturePath);
						setImageUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}

					if (setImageUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(setImageUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// Lets the chosen app read and write the image through its content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							// When no app can take the image, the helper's fallback screen takes
							// priority over writing the wallpaper directly.
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.showFallback(this);
								return;
							}

							try {
								if (path != "") {
									try {
										// Same direct write as the pre-GINGERBREAD route, with the
										// same pending flag and failure toast.
										wallpaperPending = true;
										AssetManager assets = getResources().getAssets();
										InputStream inStream = assets.open(path);
										WallpaperManager wpm = WallpaperManager.getInstance(this);
										try {
											wpm.setStream(inStream);
										} finally {
											inStream.close();
										}
										getActivityTitleForAnalytics();
									} catch (IOException e1) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives every wallpaper change while the activity is alive, but shows the success toast
	 * only when a direct write from this activity is pending. It then clears the flag, so later
	 * changes made elsewhere stay silent.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
