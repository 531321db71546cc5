/*
 * Shows a swipeable pager of photos that are bundled as app assets, and lets the user toggle
 * captions, share a photo or set it as wallpaper. The file names, titles and captions come from
 * parallel string-array resources. PhotoPagerAdapter builds one PhotoViewerFragment per file entry
 * and keeps weak references to the live ones, so a caption toggle can reach pages that are off
 * screen. Setting a wallpaper first passes a storage-permission check, then copies the asset into
 * the public Pictures folder, registers it with MediaStore and offers an attach-data chooser; a
 * direct WallpaperManager call covers the other cases. The captionsVisible flag is shared by the
 * adapter, the page listener and the menus, and is saved when the activity is recreated.
 */
package com.mivorio.dev904855.app1048587;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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

public class Gallery221661 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so every instance of this activity shares it; here it only answers
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	PhotoViewPager pager;
	PhotoPagerAdapter adapter;
	int lastPosition = -1;
	/**
	 * While false, onCreate never reads the index_position extra, so the pager opens on its first
	 * page.
	 */
	private boolean hasStartIndex = false;
	/**
	 * Evaluated once when the activity is constructed; it gates the context-menu entry, the
	 * options-menu item and setAsWallpaper itself.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
	/**
	 * While false, no share entries are added to either menu, and createShareIntent and
	 * createShareChooser return null.
	 */
	private boolean canShare = false;

	/**
	 * While false, onCreateOptionsMenu removes the captions toggle item.
	 */
	private boolean captionsAvailable = false;

	/**
	 * Registered in onCreate for ACTION_WALLPAPER_CHANGED and unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set true only just before a direct WallpaperManager.setStream call, so the receiver shows
	 * its success toast only for wallpaper changes this activity started.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Only a starting value; onCreate overwrites it from saved state or from captionsAvailable.
	 */
	private boolean captionsVisible = captionsAvailable;
	private CaptionHelper captionHelper = null;

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	private Uri exportPhoto(int position, boolean wallpaper) {
		String photoPath = getPhotoPath(position);
		Uri photoUri;
		if (photoPath != "") {
			photoUri = Uri.parse(photoPath);
			if (photoUri != null) {
				String filename = photoUri.getLastPathSegment();
				String extension = filename.substring(filename.lastIndexOf("."));
				if (wallpaper) {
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

				File dir;
				// getExternalStoragePublicDirectory exists only from API 8, so older releases
				// build the same Pictures path by hand.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
								File.separator + "Fantasy Wallpapers");
				} else {
					dir = new File(Environment.getExternalStorageDirectory() + File.separator +
								"Pictures" + File.separator + "Fantasy Wallpapers");
				}
				// Creates the folder on the first export, so the name search and the copy have a
				// directory to work in.
				if (!dir.exists())
					dir.mkdirs();
				String dirPath = dir.getAbsolutePath();
				if (dirPath != null) {
					dirPath = uniqueFileUrl(dirPath, filename, extension);
				}
				Uri fileUri = null;
				File file = null;
				if (dirPath != null) {
					fileUri = Uri.parse(dirPath);
					if (fileUri != null) {
						file = new File(fileUri.getPath());
					}
				}

				if (file != null) {
					try {
						copyDescriptorToFile(getResources().getAssets().openFd(photoPath), file);
						// Asks the media scanner to index the new file, so galleries and the
						// MediaStore query in setAsWallpaper can find it.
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

	private static String uniqueFileUrl(String dir, String baseName, String extName) {
		File f = new File(dir, baseName + extName);
		String name = baseName;
		int i = 0;
		while (f.exists()) {
			i = i + 1;
			name = baseName + i;
			f = new File(dir, name + extName);
		}
		return "file://" + dir + File.separator + name + extName;
	}

	/**
	 * Holds 2, the request code that onRequestPermissionsResult matches.
	 */
	private int permissionRequestCode;

	/**
	 * When storage write permission is already granted, the current page is set as wallpaper at
	 * once. Otherwise permission is requested, either after a rationale dialog or straight away.
	 * The wallpaper is then set later, from onRequestPermissionsResult, and only if the user
	 * grants the permission.
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationaleString = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery221661.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							// Cancel only closes the dialog; nothing is requested, so the user has
							// to choose the action again.
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dlg = builder.setMessage(rationaleString)
						.setPositiveButton(android.R.string.ok, l)
						.setNegativeButton(android.R.string.cancel, l)
						.create();
				dlg.show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
				return;
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Out-of-range positions are ignored, which covers position+1 past the last page during a
	 * scroll. instantiateItem returns the existing fragment, or creates one, and refreshes its
	 * weak reference in the adapter.
	 */
	private void setCaptionsVisible(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < adapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(visible, animate);
			}
		}
	}

	/**
	 * Streams the descriptor into dest in 8 KB chunks. The finally block closes the input before
	 * the output. Any IOException is printed and rethrown to the caller.
	 */
	private static void copyDescriptorToFile(AssetFileDescriptor src, File dest) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			int length;
			is = new BufferedInputStream(src.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(dest));
			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Copies the asset into the app's private files directory and wraps it in a
	 * FileProviderWrapper Uri under the authority packageName + ".provider", granting the
	 * receiving app read access. Any exception during the copy yields null.
	 */
	private Intent createShareIntent(int position) {
		if (canShare) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String assetPath = getPhotoPath(position);
			if (assetPath != "") {
				// At this point "filename" holds only the extension, such as ".jpg" from
				// ".../sea.jpg"; the millisecond prefix gives each share copy a new name.
				String filename = assetPath.substring(assetPath.lastIndexOf("."));
				filename = System.currentTimeMillis() + filename;
				File file = new File(getFilesDir(), filename);
				try {
					InputStream in = getAssets().open(assetPath);
					byte[] buffer = new byte[1024];
					int read;
					FileOutputStream fos = new FileOutputStream(file);
					while ((read = in.read(buffer, 0, 1024)) > 0) {
						fos.write(buffer, 0, read);
					}
					fos.close();
					in.close();

					Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} catch (Exception e) {
					shareIntent = null;
				}

				return shareIntent;
			}
		}

		return null;
	}

	/**
	 * Returns null when sharing is off or no share intent could be built, so callers must check
	 * before startActivity.
	 */
	private Intent createShareChooser(int position) {
		if (canShare) {
			Intent shareIntent = createShareIntent(position);
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return null;
	}

	/**
	 * Maps a page index to its asset path under the gallery folder. It returns "" for an index
	 * outside the files array or an empty array entry, and callers test for that value.
	 */
	private String getPhotoPath(int position) {
		String[] files = getResources().getStringArray(R.array.Gallery221661_photo_files);
		if (position >= 0 && position < files.length) {
			if (!files[position].equals("")) {
				return "Gallery221661/gallery_1048587_904855_221661/" + files[position];
			}
		}

		return "";
	}

	/**
	 * On Gingerbread and later, or when WallpaperHelper supports a chooser, the photo is exported,
	 * matched to a MediaStore row and offered through an ACTION_ATTACH_DATA chooser. If no app
	 * takes the chooser, the code uses WallpaperHelper's fallback if there is one, else it writes
	 * the asset straight to WallpaperManager. Older releases without chooser support always take
	 * the direct path.
	 */
	private void setAsWallpaper(int position) {
		if (canSetWallpaper) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsChooser()) {
				if (canSetWallpaper) {
					String filePath = getPhotoPath(position);
					if (filePath != "") {
						Uri exportUri = exportPhoto(position, canSetWallpaper);
						File inputFile = new File(exportUri.getPath());
						String imagePath = inputFile.getAbsolutePath();

						Uri imageUri = null;
						// Looks up a MediaStore row whose DATA column equals the exported file's
						// absolute path, so a row the scanner already made is reused by its _ID.
						Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[]{imagePath},
								null);

						if (cur != null && cur.moveToFirst()) {
							int idx = cur.getColumnIndex(MediaStore.Images.Media._ID);
							int id = cur.getInt(idx);
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else {
							// The scan broadcast works asynchronously, so the row may not exist
							// yet; a row is then inserted with just the DATA path.
							if (inputFile.exists()) {
								android.content.ContentValues values = new android.content.ContentValues();
								values.put(MediaStore.Images.Media.DATA, imagePath);
								imageUri = getContentResolver().insert(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cur != null) {
							cur.close();
						}

						if (imageUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException e) {
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.showFallback(this);
								} else {
									// No app handles the chooser: set the wallpaper directly
									try {
										if (filePath != "") {
											try {
												// Set before setStream so the WALLPAPER_CHANGED
												// broadcast that follows shows the success toast;
												// reset on failure so an unrelated later change
												// shows nothing.
												wallpaperPending = true;
												InputStream fis = getResources().getAssets().open(filePath);
												try {
													WallpaperManager.getInstance(this).setStream(fis);
												} finally {
													fis.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException e2) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper,
														Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e3) {
									}
								}
							}
						}
					}
				}
			} else {
				// Direct path for releases before Gingerbread without chooser support: the asset
				// stream goes straight to WallpaperManager, with no export or permission use.
				String filePath = getPhotoPath(position);
				if (filePath != "") {
					try {
						wallpaperPending = true;
						InputStream fis = getResources().getAssets().open(filePath);
						try {
							WallpaperManager.getInstance(this).setStream(fis);
						} finally {
							fis.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Both the current page and the next one are updated during a drag, so the page sliding in
		// already matches the caption state.
		setCaptionsVisible(position, captionsVisible, false);
		setCaptionsVisible(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		setCaptionsVisible(position, captionsVisible, false);
	}

	@Override
	protected int getDetailOverridesResId() {
		// The two unpinned detail styles are mapped to their pinned forms; any other style id
		// passes through unchanged.
		int resId = super.getDetailOverridesResId();

		// Remap unpinned overrides to their pinned counterparts
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}

		return resId;
	}

	@Override
	  protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Gallery221661_activity_title);
	  }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on group id, which must match the groups added in onCreateContextMenu: 1 is
		// wallpaper and 3 is share. Group 2 is consumed with no action, and any other group goes
		// to super.
		int pos = pager.getCurrentItem();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (canSetWallpaper) {
						ensureStoragePermission();
					}
				}
				break;
				case 2: {}
				break;
				case 3: {
					if (canShare) {
						Intent shareChooser = createShareChooser(pos);
						if (shareChooser != null) {
							startActivity(shareChooser);
						}
					}
				}
				break;
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A missing key defaults to showing captions; a fresh start uses captionsAvailable
			// instead.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsAvailable;
		}

		// Must be set before the adapter is attached, because getItem hands it to each new
		// fragment.
		captionHelper = CaptionHelper.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);
		setToolbarTitle(R.string.Gallery221661_activity_title);
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at density 3.0 this is 48 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		if (hasStartIndex) {
			int index = -1;
			Bundle data = getIntent().getExtras();
			if (data != null) {
				index = data.getInt("index_position", -1);
			}
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		// Fills contentAdLayout with a content ad; onDelayedAdLoad requests the same placement
		// again.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
				AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			// Group ids 1 and 3 are the keys onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}

			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}


		if (canShare) {
			// The share item is added in code rather than from the XML menu, so it exists only
			// when canShare is true, and it is always shown as a toolbar action with an icon.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
									AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions: {
				// The current page animates the change; other live fragments switch without
				// animation through the adapter's weak references. Pages not alive now pick up the
				// flag from getItem when they are created.
				captionsVisible = !captionsVisible;
				int position = pager.getCurrentItem();
				setCaptionsVisible(position, captionsVisible, true);

				// Update the fragments that aren't displayed at the moment
				for (int i = 0; i < adapter.getCount(); ++i) {
					WeakReference<Fragment> ref = adapter.fragments.get(i);
					Fragment f = null;
					if (ref != null) {
						f = ref.get();
					}
					PhotoViewerFragment frag = (PhotoViewerFragment)f;
					if (i != position && frag != null) {
						frag.setCaptionsVisible(captionsVisible, false);
					}
				}
			}
			return true;
			case R.id.set_as_wallpaper: {
				ensureStoragePermission();
			}
			return true;
			case R.id.share: {
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// Code 2 comes from both request paths in ensureStoragePermission. An empty result
				// (a cancelled request) or a denial leaves the wallpaper unchanged.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pager.getCurrentItem());
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Read before the super call, with the same default of true that onCreate uses.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
		if (outState != null) {
			// The "CaptionState" key must match the reads in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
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

	/**
	 * Shows one success toast per wallpaper change this activity started, then clears the flag so
	 * later changes made elsewhere stay silent.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		private WallpaperSetReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
				toast.show();
				wallpaperPending = false;
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps each page position to a weak reference to its live fragment, so the map never keeps
		 * a destroyed fragment in memory; only pages the pager has instantiated have entries.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();
		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Clearing the reference makes the caption loop in onOptionsItemSelected see null for
			// pages that were torn down.
			WeakReference<Fragment> fragment = fragments.get(position);
			if (fragment != null) {
				fragment.clear();
			}
		}

		@Override
	  	public int getCount() {
	    	// Reads the resource array on every call; the page count equals the number of file
	    	// entries.
	    	return getResources().getStringArray(R.array.Gallery221661_photo_files).length;
	  	}

		@Override
	  	public Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				// All three arrays are indexed by the same position, so titles and captions need
				// at least as many entries as files.
				String[] files = res.getStringArray(R.array.Gallery221661_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery221661_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery221661_photo_captions);
				if (files != null && titles != null && captions != null) {
					return PhotoViewerFragment.newInstance("Gallery221661/gallery_1048587_904855_221661/" + files[position],
							titles[position], captions[position], captionsVisible, captionHelper);
				}
			}

			return null;
	  	}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
				// Replaces any earlier reference for this position, so the map always points at
				// the fragment the pager currently holds.
				WeakReference<Fragment> oldFragment = fragments.get(position);
				if (oldFragment != null) {
					oldFragment.clear();
				}

				fragments.put(position, new WeakReference<Fragment>(fragment));
			}

			return obj;
		}
	}
}
