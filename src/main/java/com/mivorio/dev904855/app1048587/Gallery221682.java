/*
 * Shows a swipeable gallery of bundled photo assets and lets the user toggle captions, share a
 * photo or set it as wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment per entry of the
 * photo file array and keeps weak references to them, so page-change callbacks and the captions
 * menu item can reach live fragments through updateFragmentAt. Sharing copies the asset into
 * private storage and exposes it through a FileProvider URI. Setting a wallpaper first makes sure
 * storage permission is held, copies the asset into the public Pictures folder, resolves a
 * MediaStore URI and offers an ATTACH_DATA chooser, or falls back to WallpaperManager. Caption
 * visibility is saved and restored across recreation under the "CaptionState" key.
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

public class Gallery221682 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	int currentIndex = -1;

	/**
	 * When true, onCreate jumps to the page given by the "index_position" intent extra.
	 */
	private boolean scrollToIntentIndex = false;

	/**
	 * Read once when the activity instance is created; it gates the wallpaper context item, the
	 * options item and setWallpaper itself.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	/**
	 * Set just before a direct WallpaperManager write; WallpaperReceiver shows the success toast
	 * only while this is true and then clears it.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Caption visibility that is applied to every page; it starts from captionsEnabled and is
	 * persisted under "CaptionState".
	 */
	private boolean captionState = captionsEnabled;
	private CaptionHelper captionSettings = null;

	/**
	 * Always set to 2, the code that onRequestPermissionsResult matches.
	 */
	private int storagePermissionRequestCode;

	@Override
	public final void onPageScrollStateChanged(int position) {
	}

	/**
	 * While dragging, both the outgoing page and the next one are visible, so both get the current
	 * caption state; for the last page, position + 1 is rejected by the bounds check in
	 * updateFragmentAt.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updateFragmentAt(position, captionState, false);
		updateFragmentAt(position + 1, captionState, false);
	}

	/**
	 * Reapplies captions without animation to the newly selected page, so a page that was off
	 * screen during a toggle still matches captionState.
	 */
	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;

		updateFragmentAt(position, captionState, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221682_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Swaps each unpinned style for its pinned counterpart; any other style id is returned
	 * unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int r = super.getDetailOverridesResId();

		if (r == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			r = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (r == R.style.DetailOverrides_UnpinnedNoImage)
			r = R.style.DetailOverrides_PinnedNoImage;

		return r;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
	 * 2 is consumed with no action, and any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			if (this.wallpaperSupported) {
				setWallpaperWithPermission();
			}
			break;
		case 2:
			break;
		case 3:
			if (!this.shareEnabled)
				break;

			Intent shareIntent = createShareChooser(position);

			if (shareIntent != null)
				startActivity(shareIntent);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery221682_activity_title);

		// After recreation, a missing key defaults to showing captions; on a fresh start
		// captionsEnabled is used.
		captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

		captionSettings = CaptionHelper.getInstance(this);

		IntentFilter intentFilterCfg = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(this.wallpaperReceiver, intentFilterCfg);

		this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		this.pager = findViewById(R.id.pager);

		// Converts 16dp into pixels for the gap between pages; on a screen with density 2.0 this
		// gives 32 px.
		this.pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));

		this.pager.setAdapter(this.adapter);
		this.pager.setOnPageChangeListener(this);

		// A missing extra leaves -1, which keeps the first page; the jump is not animated.
		if (this.scrollToIntentIndex) {
			Intent currentIntent = getIntent();
			int initialPosition = -1;

			Bundle extras = currentIntent.getExtras();
			if (extras != null) {
				initialPosition = extras.getInt("index_position", -1);
			}

			if (initialPosition != -1) {
				this.pager.setCurrentItem(initialPosition, false);
			}
		}

		// The content ad is loaded here and again in onDelayedAdLoad.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (this.wallpaperSupported) {
			// The group id, not the item id, is what onContextItemSelected switches on.
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}

		if (this.shareEnabled) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		// Items inflated from XML are removed when their feature is off, so the menu only offers
		// actions that can run.
		if (menu != null) {
			if (!this.captionsEnabled) {
				menu.removeItem(R.id.captions);
			}

			if (!this.wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// Share is added in code with the R.id.share id so that onOptionsItemSelected routes it to
		// createShareChooser.
		if (this.shareEnabled) {
			MenuItem shareMenuItem = menu.add(
					Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(this.wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.set_as_wallpaper:
			setWallpaperWithPermission();
			break;
		case R.id.share:
			int position = this.pager.getCurrentItem();
			Intent shareChooser = createShareChooser(position);
			if (shareChooser != null) {
				startActivity(shareChooser);
			}
			break;
		case R.id.captions:
			// The current page is updated with animation and every other live page instantly;
			// pages whose weak reference was cleared or never made are skipped and pick up
			// captionState when they are next shown or created.
			this.captionState = !this.captionState;

			int currentItem = this.pager.getCurrentItem();

			updateFragmentAt(currentItem, captionState, true);

			for (int i = 0; i < this.adapter.getCount(); ++i) {
				PhotoViewerFragment viewer = adapter.fragments.get(i) == null
						? null
						: (PhotoViewerFragment) adapter.fragments.get(i).get();
				if ((i != currentItem) && (viewer != null))
					viewer.setCaptionsVisible(captionState, false);
			}

			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                    String ignored1[], int[] grantResults) {
		// Only code 2, used by setWallpaperWithPermission, is handled here; other codes go to the
		// superclass.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, ignored1, grantResults);
			return;
		}

		// An empty or denied result does nothing; a grant goes straight on to set the wallpaper
		// for the page now showing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// captionState is restored before super runs, so fragments restored by the superclass can
		// be updated with the right value.
		if (savedInstanceState != null) {
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written under the same key that onCreate and onRestoreInstanceState read.
		if (outState != null) {
			outState.putBoolean("CaptionState", captionState);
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
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Holds weak references to the fragments keyed by page position, so the activity can reach
	 * pages that are alive without keeping them from being collected.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			WeakReference<Fragment> fragmentWeakReference = fragments.get(position);
			if (fragmentWeakReference != null) {
				fragmentWeakReference.clear();
			}
		}

		@Override
		public final int getCount() {
			// The file array is read again on every call, and that count bounds updateFragmentAt
			// and the captions loop.
			return getResources().getStringArray(R.array.Gallery221682_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			Resources res = getResources();
			if (res == null)
				return null;

			String[] files = res.getStringArray(R.array.Gallery221682_photo_files);

			String[] titles = res.getStringArray(R.array.Gallery221682_photo_titles);

			String[] captions = res.getStringArray(R.array.Gallery221682_photo_captions);

			if ((files == null) || (titles == null) || (captions == null))
				return null;

			return PhotoViewerFragment.newInstance(
					"Gallery221682/gallery_1048587_904855_221682/" + files[position],
					titles[position], captions[position], captionState, captionSettings);
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);

			if (object != null) {
				PhotoViewerFragment fl = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentWeakReference = fragments.get(position);

				if (fragmentWeakReference != null)
					fragmentWeakReference.clear();

				fragments.put(position, new WeakReference<Fragment>(fl));
			}

			return object;
		}
	}

	/**
	 * Shows the success toast only for a wallpaper change that this activity started directly.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		private WallpaperReceiver() {
		}

		public final void onReceive(Context context, Intent args) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

				wallpaperPending = false;
			}
		}
	}

	/**
	 * Sets the wallpaper at once if storage permission is held. Otherwise it first shows a
	 * rationale dialog whose OK button asks for permission, or asks directly; the answer arrives
	 * in onRequestPermissionsResult.
	 */
	private void setWallpaperWithPermission() {
		this.storagePermissionRequestCode = 2;

		int permissionStatus = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
			setWallpaper(pager.getCurrentItem());
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery221682.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									storagePermissionRequestCode);
							break;
						}
					}
				};

				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create();

				alertDialog.show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
		}
	}

	/**
	 * Indices outside zero to count minus one are ignored, so callers can pass neighbours such as
	 * position + 1 without checking.
	 */
	private void updateFragmentAt(int index, boolean captionState, boolean animate) {
		if ((index < 0) || (index >= this.adapter.getCount()))
			return;

		PhotoViewerFragment fl = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, index);
		if (fl == null)
			return;

		fl.setCaptionsVisible(captionState, animate);
	}

	private Uri saveToPictures(int position, boolean isWallpaper) {
		String paperUri = getPhotoPath(position);

		if (paperUri != "") {
			Uri imageUri = Uri.parse(paperUri);
			if (imageUri != null) {
				String fileName = imageUri.getLastPathSegment();
				// The suffix keeps the dot, so "sea.png" gives ".png".
				String fileSuffix = fileName.substring(fileName.lastIndexOf("."));

				// For a wallpaper only the base name changes: "sea.png" becomes "wallpaper" plus
				// ".png", and uniqueFilePath may then turn it into "wallpaper1.png".
				if (isWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileSuffix = ".jpg";
					} else {
						fileSuffix = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
				} else if ((fileName == null) || ("".equals(fileName))) {
					fileName = "image";
					fileSuffix = ".jpg";
				}

				File imageFolder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					imageFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				} else {
					imageFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
				}

				// The folder is created on demand, including any missing parents.
				if (!imageFolder.exists()) {
					imageFolder.mkdirs();
				}

				String uriFolderPath = imageFolder.getAbsolutePath();
				if (uriFolderPath != null) {
					uriFolderPath = uniqueFilePath(uriFolderPath, fileName, fileSuffix);
				}

				Uri imageFileUri = null;
				if (uriFolderPath != null) {
					imageFileUri = Uri.parse(uriFolderPath);

					File targetImageFile = null;
					if (imageFileUri != null) {
						targetImageFile = new File(imageFileUri.getPath());
					}

					if (targetImageFile != null) {
						try {
							copyAssetToFile(getResources().getAssets().openFd(paperUri), targetImageFile);

							// The scan broadcast lets the copy show up in the media store, which
							// setWallpaper later queries by path.
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									imageFileUri);

							sendBroadcast(mediaScanIntent);

							return imageFileUri;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				return imageFileUri;
			}
		}

		return null;
	}

	private static String uniqueFilePath(String baseFolder, String baseName, String extension) {
		String name = baseName + extension;

		int uniquifyer = 0;

		File file = new File(baseFolder, name);
		while (file.exists()) {
			++uniquifyer;

			name = baseName + uniquifyer + extension;
			file = new File(baseFolder, name);
		}

		return "file://" + baseFolder + File.separator + name;
	}

	/**
	 * Streams the asset through an 8 KB buffer; both streams are closed in finally, and any
	 * IOException is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file)
			throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			int read;

			byte[] data = new byte[8192];

			inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());

			outputStream = new BufferedOutputStream(new FileOutputStream(file));

			while ((read = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}

				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Copies the asset into app-private files under a name made of the current millisecond count
	 * plus the original extension, so repeated shares get different files. The file is exposed
	 * through the FileProvider authority "<package>.provider", and any exception makes the method
	 * return null.
	 */
	private Intent buildShareIntent(int position) {
		if (!this.shareEnabled)
			return null;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		String paperUri = getPhotoPath(position);

		if (paperUri != "") {
			String extension = paperUri.substring(paperUri.lastIndexOf("."));
			String shareTempFileName = System.currentTimeMillis() + extension;

			File sharedFile = new File(getFilesDir(), shareTempFileName);
			try {
				InputStream open = getAssets().open(paperUri);
				byte[] buffer = new byte[1024];
				int readCount = 0;

				FileOutputStream fileOutputStream = new FileOutputStream(sharedFile);

				// The loop ends when read returns zero or less, that is at end of stream.
				while ((readCount = open.read(buffer, 0, buffer.length)) > 0) {
					fileOutputStream.write(buffer, 0, readCount);
				}
				fileOutputStream.close();
				open.close();

				Uri currentSharedUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
						getPackageName() + ".provider", sharedFile);

				// The read grant lets the receiving app read the content URI.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_STREAM, currentSharedUri);
			} catch (Exception e) {
				return null;
			}

			return shareIntent;
		}

		return null;
	}

	/**
	 * Wraps the share intent in a system chooser; null from buildShareIntent or a disabled share
	 * feature gives null, and callers check for it.
	 */
	private Intent createShareChooser(int position) {
		if (!this.shareEnabled) {
			return null;
		}

		Intent shareIntent = buildShareIntent(position);
		if (shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}

		return null;
	}

	/**
	 * Returns "" for a position outside the array or a blank entry; otherwise it returns the asset
	 * path under the gallery folder, which callers compare against "".
	 */
	private String getPhotoPath(int position) {
		Resources res = getResources();

		String[] paperUris = res.getStringArray(R.array.Gallery221682_photo_files);

		if ((0 <= position) && (position < paperUris.length))
			if (!paperUris[position].equals("")) {
				return "Gallery221682/gallery_1048587_904855_221682/" + paperUris[position];
			}

		return "";
	}

	/**
	 * On newer platforms, or when WallpaperHelper reports chooser support, the photo is saved to
	 * Pictures, matched to a MediaStore row and offered through an ATTACH_DATA chooser. If no app
	 * can handle it, WallpaperHelper's fallback is used when there is one, and otherwise the asset
	 * is written straight to WallpaperManager. Older platforms skip straight to the direct write.
	 */
	private void setWallpaper(int position) {
		if (!this.wallpaperSupported) {
			return;
		}

		// Use the "set as" chooser unless an old platform allows setting the wallpaper directly
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperHelper.supportsChooser())) {
			if (this.wallpaperSupported) {
				String paperUri = getPhotoPath(position);

				if (paperUri != "") {
					Uri imageFileUri = saveToPictures(position, this.wallpaperSupported);
					File imageFile = new File(imageFileUri.getPath());

					Uri imageUri = null;

					String imageFilePath = imageFile.getAbsolutePath();

					// Looks for an existing MediaStore row whose DATA path equals the saved file.
					// A match is turned into a content URI by its id; otherwise, if the file
					// exists, a new row is inserted.
					Cursor cursor = getContentResolver()
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
									MediaStore.Images.Media.DATA + "=? ", new String[]{imageFilePath}, null);
					if ((cursor != null) && (cursor.moveToFirst())) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));

						imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (imageFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, imageFilePath);
						imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}

					if (imageUri != null) {
						Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						wallpaperIntent.setDataAndType(imageUri, "image/*");

						wallpaperIntent.putExtra("mimeType", "image/*");
						// The two flags grant read and write access to the URI for whichever app
						// handles ATTACH_DATA.
						wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						wallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooserAction = Intent.createChooser(wallpaperIntent,
								getString(R.string.set_as_chooser_title));
						// The chooser is started in a new task.
						chooserAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooserAction);
						} catch (ActivityNotFoundException e) {
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.showFallback(this);
							} else {
								try {
									if (paperUri != "") {
										try {
											// Marked pending before the write so that the
											// WALLPAPER_CHANGED broadcast raises the success
											// toast; an IOException resets it and shows the
											// failure toast instead.
											wallpaperPending = true;

											InputStream in = getResources().getAssets().open(paperUri);
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											try {
												wallpaperManager.setStream(in);
											} finally {
												in.close();
											}

											String title = getActivityTitleForAnalytics();
										} catch (IOException ioe) {
											wallpaperPending = false;

											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (final NullPointerException e2) {
									// Fail silently
								}
							}
						}
					}
				}
			}
		} else if (this.wallpaperSupported) {
			String paperUri = getPhotoPath(position);

			if (paperUri != "") {
				// Same direct write as the fallback above: pending is set first and cleared again
				// if opening or writing the asset fails.
				wallpaperPending = true;

				try {
					InputStream in = getResources().getAssets().open(paperUri);
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
					try {
						wallpaperManager.setStream(in);
					} finally {
						in.close();
					}

					String title = getActivityTitleForAnalytics();
				} catch (IOException e2) {
					wallpaperPending = false;

					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
