/*
 * Shows a swipeable set of photos stored in the app's assets, with a title and caption for each,
 * and lets the user set a photo as wallpaper or share it. Each page is a PhotoViewerFragment built
 * from three parallel string arrays indexed by page position. The adapter keeps a weak reference
 * per position so that toggling captions can reach the fragments that are still alive. Wallpaper
 * requests check the storage permission, copy the asset into a public Pictures folder, register it
 * with MediaStore and offer a "set as" chooser, writing straight to WallpaperManager when there is
 * no chooser. Sharing copies the asset into internal storage and sends a FileProvider Uri. Caption
 * visibility lives in captionsShown, survives recreation through the "CaptionState" bundle key,
 * and is pushed to pages as they scroll into view.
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

/**
 * This activity displays photos and captions in a scrollable adapter.
 */
public class Gallery221672 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	int currentPosition = -1;
	/**
	 * Both are assigned in onCreate; the menu handlers, the context menu handler and the page
	 * callbacks all dereference them, so those must only run after onCreate.
	 */
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	/**
	 * When true, onCreate jumps to the page given by the "index_position" extra; the field starts
	 * false.
	 */
	private boolean openAtIndex = false;
	/**
	 * Read once when the activity is constructed; it gates the wallpaper menu item, the context
	 * menu entry and setWallpaper.
	 */
	private boolean wallpaperAvailable = !WallpaperSupport.isDisabled();
	/**
	 * Gates the share menu item, the share context entry and both share builders, which return
	 * null while it is false.
	 */
	private boolean shareAvailable = false;

	/**
	 * Fragments are created and destroyed by the state pager adapter; fragmentRefs maps each
	 * position to a weak reference, refreshed in instantiateItem and cleared in destroyItem, so
	 * the map never keeps a destroyed fragment alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    	Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
			// The three arrays are parallel: the file, title and caption at one index describe one
			// photo, so the titles and captions arrays must be at least as long as the files array
			// that getCount uses.
			Resources r = getResources();
			if (r != null) {
				String[] fileNames = r.getStringArray(R.array.Gallery221672_photo_files);
				String[] captionHeaders = r.getStringArray(R.array.Gallery221672_photo_titles);
				String[] captionBodies = r.getStringArray(R.array.Gallery221672_photo_captions);

				if (fileNames != null && captionHeaders != null && captionBodies != null) {
					// Each fragment receives the caption state at creation time and the shared
					// CaptionHelper, which onCreate assigns before setAdapter.
					return PhotoViewerFragment.newInstance("Gallery221672/gallery_1048587_904855_221672/" + fileNames[position],
							captionHeaders[position], captionBodies[position], captionsShown, sharedState);
				}
			}
			// Reached only when resources or an array are unavailable.
			return null;
        }

        @Override
        public int getCount() {
            // Re-reads the files array on every call; the page count always equals its length.
            return getResources().getStringArray(R.array.Gallery221672_photo_files).length;
        }

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already attached at this position when there is
			// one, and otherwise calls getItem, so this also runs for fragments that already
			// exist.
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment f = (PhotoViewerFragment) obj;
				// The old reference is cleared before it is replaced, so a stale reference left in
				// the map yields null.
				WeakReference<Fragment> prev = fragmentRefs.get(position);
				if (prev != null) {
					prev.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(f));
			}
			return obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The map entry stays, but its reference now yields null, which the caption loop
			// skips.
			WeakReference<Fragment> prev = fragmentRefs.get(position);
			if (prev != null) {
				prev.clear();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// The captions item stays only when captionsDefault is true.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperAvailable) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// The share action is added in code rather than inflated, and is always shown in the
		// toolbar with its icon.
		if (shareAvailable) {
			MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	private Uri saveToGallery(int pos, boolean isWallpaper) {

		Uri destUri = null;
		File destFile = null;
		String fName = "image";
		String fExt = ".jpg";

		String assetPath = getPhotoAssetPath(pos);

		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null) {
				fName = assetUri.getLastPathSegment();
				// Asset names must contain a dot: lastIndexOf returns -1 otherwise, and
				// substring(-1) throws.
				fExt = fName.substring(fName.lastIndexOf("."));
				// Wallpaper copies always use the base name "wallpaper" and keep the asset's
				// extension.
				if (isWallpaper) {
					fExt = (fName != null && !"".equals(fName)) ? fName.substring(fName.lastIndexOf(".")) : ".jpg";
					fName = "wallpaper";
				} else {
					if (fName == null || "".equals(fName)) {
						fName = "image";
						fExt = ".jpg";
					} else {
						fExt = fName.substring(fName.lastIndexOf("."));
					}
				}
				File galleryFolder;
				// From FROYO on, the public Pictures directory comes from the platform; older
				// builds assemble the same path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					galleryFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				} else {
					galleryFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
				}

				if (!galleryFolder.exists()) {
					galleryFolder.mkdirs();
				}

				String parentDir = galleryFolder.getAbsolutePath();
				if (parentDir != null) {
					destUri = Uri.parse(getUniqueFileUri(parentDir, fName, fExt));
					if (destUri != null) {
						destFile = new File(destUri.getPath());
					}
				}

				if (destFile != null) {
					try {
						// An IOException from opening or copying the asset is only logged, and
						// destUri, already set, is still returned.
						copyAssetToFile(getResources().getAssets().openFd(assetPath), destFile);
						// Asks the media scanner to index the new file so it shows up in
						// MediaStore and gallery apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return destUri;
	}

	private static String getUniqueFileUri(String parentDir, String baseFileName, String extension) {
		int x = 0;
		String fName = baseFileName + extension;
		File f = new File(parentDir, fName);
		while (f.exists()) {
			x++;
			fName = baseFileName + x + extension;
			f = new File(parentDir, fName);
		}
		return "file://" + parentDir + File.separator + fName;
	}

	/**
	 * Holds 2, the same code that onRequestPermissionsResult matches, so the permission result
	 * leads back to setWallpaper.
	 */
	private int storagePermissionRequestCode;

	/**
	 * With the write-storage permission already granted, this sets the current page as wallpaper
	 * at once. Otherwise it requests the permission, first explaining why in a dialog when the
	 * system says a rationale should be shown; the outcome arrives in onRequestPermissionsResult.
	 */
	private void checkPermissionAndSetWallpaper() {
		storagePermissionRequestCode = 2;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permission_rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button requests the permission; cancel just dismisses
						// the dialog and no wallpaper is set.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery221672.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(permission_rationale).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
				break;
			case R.id.share:
				// The chooser is null when sharing is off or copying the asset failed, and then
				// nothing is started.
				Intent intent = createShareChooser(pager.getCurrentItem());
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			case R.id.captions:
				// Flips the shared flag, animates the change on the current page and applies it
				// without animation to every other fragment still reachable through its weak
				// reference. Pages created later pick up the flag from getItem or from the page
				// callbacks.
				captionsShown = !captionsShown;
				int current = pager.getCurrentItem();
				setCaptionsVisible(current, captionsShown, true);
				for (int idx = 0; idx < pagerAdapter.getCount(); idx++) {
					Fragment registered = null;
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(idx);
					if (ref != null) {
						registered = ref.get();
					}
					PhotoViewerFragment f = (PhotoViewerFragment) registered;
					if (idx != current) {
						if (f != null) {
							f.setCaptionsVisible(captionsShown, false);
						}
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Entries are told apart by group id (1 for wallpaper, 3 for share), since every item id
		// is 0; onContextItemSelected switches on the group.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperAvailable) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareAvailable) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Set just before writing the wallpaper directly, so that the change broadcast that follows
	 * produces the success toast.
	 */
	private boolean wallpaperPending = false;

	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is consumed, giving one toast per direct set; wallpaper changes made while
			// it is false show nothing.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}

		}
	}

	private boolean captionsDefault = false;
	/**
	 * onCreate overwrites this with either the saved state or captionsDefault.
	 */
	private boolean captionsShown = captionsDefault;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (state != null) {
			// The same key is read in onCreate and onRestoreInstanceState, where a missing key
			// defaults to true.
			state.putBoolean("CaptionState", captionsShown);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			captionsShown = state.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(state);
	}


	/**
	 * Obtained in onCreate and passed to every fragment that getItem creates.
	 */
	private CaptionHelper sharedState = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery221672_activity_title);


		// On recreation a bundle without the key defaults to true, not to captionsDefault.
		captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
		sharedState = CaptionHelper.getInstance(this);
		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this is 32 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (openAtIndex) {
			int pos = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				pos = extras.getInt("index_position", -1);
			}
			// -1 means the extra was absent, and then the pager stays on its first page.
			if (pos != -1) {
				pager.setCurrentItem(pos, false);
			}
		}
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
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
		unregisterReceiver(wallpaperReceiver);
	}


	@Override
	protected void setContentView() {
		// The layout must contain R.id.pager and R.id.contentAdLayout, which onCreate looks up.
		setContentView(R.layout.photo_main);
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
	protected boolean isParentReachable() {
		// Delegates to the static helper shared by all instances, with the tag "material".
		return reachabilityChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221672_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Acts on the page currently shown, whatever view opened the menu. Group 2 is consumed
		// without any action.
		int pos = pager.getCurrentItem();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperAvailable) {
						checkPermissionAndSetWallpaper();
					}
					return true;
				case 2:
					return true;
				case 3:
					if (shareAvailable) {
						Intent intent = createShareChooser(pos);
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

	}

	/**
	 * On GINGERBREAD and later, or when WallpaperHelper supports a chooser, the photo is saved,
	 * resolved to a MediaStore content Uri and offered to "set as" apps. If no app handles it, a
	 * WallpaperHelper fallback is shown when one exists; otherwise the asset is written straight
	 * to WallpaperManager. Older builds without a chooser always write directly.
	 */
	private void setWallpaper(int pos) {
		if (wallpaperAvailable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsChooser()) {
				if (wallpaperAvailable) {
					String assetPath = getPhotoAssetPath(pos);
					if (assetPath != "") {
						Uri uri = saveToGallery(pos, wallpaperAvailable);
						File imageFile = new File(uri.getPath());

						String absolutePath = imageFile.getAbsolutePath();
						Uri fileUri = null;
						// Looks up an existing MediaStore row by file path; if there is none and
						// the file exists, a row is inserted. If neither applies, fileUri stays
						// null and nothing is offered.
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
								MediaStore.MediaColumns.DATA + "=? ",
								new String[]{absolutePath}, null);
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							// Builds the row's content Uri by appending the id, e.g. id 42 gives
							// EXTERNAL_CONTENT_URI + "/42".
							fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (imageFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, absolutePath);

							fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						if (fileUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(fileUri, "image/*");
							intent.putExtra("mimeType", "image/*");

							// The grant flags let the chosen app open the content Uri.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.showFallback(this);
								} else {
									// No "set as" handler: set the wallpaper directly from the asset
									try {
										if (assetPath != "") {
											try {
												// Set before setStream so the receiver's toast fires
												// for this change.
												wallpaperPending = true;
												InputStream stream = getResources().getAssets().open(assetPath);
												WallpaperManager wm = WallpaperManager.getInstance(this);
												try {
													wm.setStream(stream);
												} finally {
													// The asset stream is closed even when setStream
													// throws.
													stream.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException ioe) {
												// Reset on failure so a later, unrelated wallpaper
												// change does not show the success toast.
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {
									}
								}
							}
						}
					}
				}
			} else {
				String assetPath = getPhotoAssetPath(pos);
				if (assetPath != "") {
					try {
						wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(assetPath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try {
							wm.setStream(stream);
						} finally {
							stream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException ioe) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// Only a grant sets the wallpaper; a denial, or an empty result from an
				// interrupted request, does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Out-of-range positions are ignored. instantiateItem returns the attached fragment or creates
	 * one through getItem, which also refreshes its weak reference.
	 */
	private void setCaptionsVisible(int position, boolean newState, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment f = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (f != null) {
				f.setCaptionsVisible(newState, animate);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int pageNum) {

	}

	@Override
	public void onPageScrolled(int pageNum, float pageOffset, int positionOffsetPixels) {
		// While the user drags, the page at pageNum and the one to its right are both visible, so
		// both get the current state. From the last page, pageNum + 1 equals the count and is
		// skipped by the range check.
		setCaptionsVisible(pageNum, captionsShown, false);
		setCaptionsVisible(pageNum + 1, captionsShown, false);
	}

	@Override
	public void onPageSelected(int pageNum) {
		pager.activeView = null;
		setCaptionsVisible(pageNum, captionsShown, false);
	}

	/**
	 * Copies in 8 KB chunks until read returns -1, closes both streams in finally, and logs each
	 * IOException before rethrowing it.
	 */
	private static void copyAssetToFile(AssetFileDescriptor source, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(source.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));
			int length;

			byte[] buffer = new byte[8192];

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
	 * Copies the asset into internal storage under the current time in milliseconds plus the
	 * asset's extension, for example "<millis>.jpg", and attaches it as a FileProvider Uri with
	 * read permission. Any exception during the copy makes it return null.
	 */
	private Intent createShareIntent(int pos) {
		if (shareAvailable) {
			Intent result = new Intent(Intent.ACTION_SEND);
			result.setType("image/*");
			String assetName = getPhotoAssetPath(pos);
			if (assetName != "") {
				String extension = assetName.substring(assetName.lastIndexOf("."));
				String fileName = System.currentTimeMillis() + extension;
				File cacheFile = new File(getFilesDir(), fileName);
				try {
					InputStream stream = getAssets().open(assetName);
					byte[] buffer = new byte[1024];
					int count;
					FileOutputStream fos = new FileOutputStream(cacheFile);
					while ((count = stream.read(buffer, 0, 1024)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					stream.close();
					// The authority is the package name followed by ".provider".
					Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", cacheFile);
					result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					result.putExtra(Intent.EXTRA_STREAM, uri);
					return result;
				} catch (Exception ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a chooser titled with share_using; a null intent gives a null
	 * chooser.
	 */
	private Intent createShareChooser(int pos) {
		if (shareAvailable) {
			Intent intent = createShareIntent(pos);
			if (intent != null) {
				Intent chooser = Intent.createChooser(intent, getString(R.string.share_using));
				return chooser;
			}
		}
		return null;
	}

	/**
	 * Maps a page index to its asset path, e.g. a files entry "a.jpg" becomes
	 * "Gallery221672/gallery_1048587_904855_221672/a.jpg". It returns "" for an index out of range
	 * or a blank entry.
	 */
	private String getPhotoAssetPath(int pos) {
		String[] fileNames = getResources().getStringArray(R.array.Gallery221672_photo_files);
		if (pos >= 0 && pos < fileNames.length && !fileNames[pos].equals("")) {
			return "Gallery221672/gallery_1048587_904855_221672/" + fileNames[pos];
		}
		return "";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart; any other style is returned
		// unchanged.
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * One instance shared by all activities of this class, used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
}
