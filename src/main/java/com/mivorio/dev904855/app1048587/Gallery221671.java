/*
 * Shows the photos bundled in the app's assets in a swipeable pager, with optional captions,
 * sharing and "set as wallpaper" actions. The pager adapter builds one viewer fragment per entry
 * of the photo file array and keeps weak references to live fragments, so a caption toggle can
 * reach pages that are not on screen. Setting a wallpaper first passes through a
 * storage-permission request. Once it is granted, the current photo is copied to a public pictures
 * folder, found in or added to the media store, and handed to a system "set as" chooser; streaming
 * straight to WallpaperManager is the fallback. Sharing copies the asset into internal storage and
 * exposes it through a file provider URI, while a registered receiver shows a toast when a
 * wallpaper change arrives during a pending direct set.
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

public class Gallery221671
	extends MivorioActivity
	implements ViewPager.OnPageChangeListener
{
	int lastPosition = -1;
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * When true, onCreate jumps to the page given by the "index_position" intent extra; while
	 * false the pager opens on page 0.
	 */
	private boolean useIndexExtra = false;
	/**
	 * Computed once when the activity is constructed; it gates both menus and every route in
	 * setAsWallpaper.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
	/**
	 * While false, both share builders return null and no share menu entries are added.
	 */
	private boolean canShare = false;
	private boolean captionsAvailable = false;
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true just before a direct WallpaperManager set and reset to false on IOException; the
	 * receiver resets it after showing its toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Takes captionsAvailable's value at construction. onCreate and onRestoreInstanceState
	 * overwrite it from the saved "CaptionState" entry, which defaults to true.
	 */
	private boolean captionsVisible = captionsAvailable;
	/**
	 * Obtained in onCreate before the adapter exists, because getItem passes it to every new
	 * fragment.
	 */
	private CaptionHelper captionHelper = null;

	private Uri exportPhoto(int position, boolean isWallpaper) {
		Uri outputUri = null;
		File outputFile = null;
		String assetPath = getPhotoAssetPath(position);
		if (assetPath != "") {
			Uri source = Uri.parse(assetPath);
			String baseName = "";
			String suffix = "";
			if (source != null) {
				String filename = source.getLastPathSegment();
				int extIndex = filename.lastIndexOf(".");
				suffix = filename.substring(extIndex);
				if (isWallpaper) {
					baseName = "wallpaper";
					if ((filename == null) || ("".equals(filename))) {
						baseName = "wallpaper";
						suffix = ".jpg";
					} else {
						extIndex = filename.lastIndexOf(".");
						suffix = filename.substring(extIndex);
					}
				} else {
					baseName = filename;
					if ((filename == null) || ("".equals(filename))) {
						baseName = "image";
						suffix = ".jpg";
					}
				}
				File path;
				// From API 8 the public pictures directory is used; older builds compose the same
				// path under the external storage root. Both end in a "Fantasy Wallpapers"
				// subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					path = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				} else {
					path = new File(Environment.getExternalStorageDirectory() + File.separator
						+ "Pictures" + File.separator + "Fantasy Wallpapers");
				}
				if (!path.exists())
					path.mkdirs();

				String uniquePath = path.getAbsolutePath();
				if (uniquePath != null)
					uniquePath = uniqueFilePath(uniquePath, baseName, suffix);
				if (uniquePath != null) {
					outputUri = Uri.parse(uniquePath);
					if (outputUri != null) {
						outputFile = new File(outputUri.getPath());
					}
				}
				if (outputFile != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(assetPath), outputFile);
						// The scan broadcast lets gallery apps see the file. It also lets the
						// MediaStore lookup in setAsWallpaper find the file by its path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return outputUri;
	}

	private static String uniqueFilePath(String dir, String baseFilename, String suffix) {
		String filename = baseFilename + suffix;
		File file = new File(dir, filename);
		int count = 0;
		while (file.exists()) {
			++count;
			filename = baseFilename + count + suffix;
			file = new File(dir, filename);
		}
		return "file://" + dir + File.separator + filename;
	}

	/**
	 * Streams the asset into outputFile in 8 KB chunks. IOExceptions are logged and rethrown so
	 * exportPhoto's catch sees them, and the finally block closes the input before the output.
	 */
	private static void copyAssetToFile(AssetFileDescriptor asset, File outputFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8 * 1024];
			in = new BufferedInputStream(asset.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFile));

			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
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
	 * The same code is passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_SAVE_AND_SET = 2;
	private int permissionRequestCode;

	/**
	 * If write permission is already held, the current page is set immediately. Otherwise the
	 * rationale dialog's OK button or a direct request sends the answer to
	 * onRequestPermissionsResult. That method reads the current page again at that moment, so a
	 * swipe in between changes which photo is used.
	 */
	private void requestStoragePermissionAndSet() {
		permissionRequestCode = PERMISSION_REQUEST_SAVE_AND_SET;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Permission not granted, do we need to show rationale for the request?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int i) {
						// Only the positive button triggers the request; Cancel just dismisses the
						// dialog.
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery221671.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionRequestCode);
							break;
						}
					}
				};
				AlertDialog.Builder b = new AlertDialog.Builder(Gallery221671.this).
					setMessage(message).
					setPositiveButton(android.R.string.ok, diaListener).setNegativeButton(android.R.string.cancel, diaListener);
				b.create().show();
			} else {
				// Can request permission right away
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					PERMISSION_REQUEST_SAVE_AND_SET );
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SAVE_AND_SET:
			// Only one permission is requested, so checking the first grant result is enough; an
			// empty array means the request was cancelled.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Copies the asset into the app's private files directory under a name made of the current
	 * milliseconds plus the asset's extension (for example "<millis>.jpg"). The copy is then
	 * wrapped in a provider URI with authority packageName + ".provider", and the receiver gets
	 * read permission. Any exception during the copy or URI creation returns null.
	 */
	private Intent createShareIntent(int position) {
		if (canShare) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				int extIndex = assetPath.lastIndexOf(".");
				String extension = assetPath.substring(extIndex);
				String timeMillis = String.valueOf(System.currentTimeMillis());
				String outputFilename = timeMillis + extension;
				File outputFile = new File(getFilesDir(), outputFilename);
				try {
					InputStream in = getAssets().open(assetPath);
					byte[] buffer = new byte[1024];
					FileOutputStream out = new FileOutputStream(outputFile);
					int count;
					while ((count = in.read(buffer, 0, buffer.length)) > 0) {
						out.write(buffer, 0, count);
					}
					out.close();
					in.close();
					Uri outputUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
						getPackageName() + ".provider", outputFile);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
				} catch (Exception e) {
					return null;
				}
				return shareIntent;
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a chooser titled with share_using and passes a null result through
	 * unchanged.
	 */
	private Intent createShareChooser(int position) {
		if (canShare) {
			Intent intent = createShareIntent(position);
			if (intent != null)
				return Intent.createChooser(intent, getString(R.string.share_using));
			else
				return null;
		}
		return null;
	}

	/**
	 * Out-of-range positions are ignored, which makes position + 1 on the last page harmless.
	 * instantiateItem returns the fragment the state adapter already holds for that position or
	 * creates one through getItem; the overridden version also refreshes fragmentCache.
	 */
	private void refreshPhotoFragment(int position,
									  boolean visible,
									  boolean animate)
	{
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			PhotoViewerFragment frag = (PhotoViewerFragment)
				pagerAdapter.instantiateItem(pager, position);
			if (frag != null)
				frag.setCaptionsVisible(visible, animate);
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		// During a swipe both the outgoing page and the incoming one are updated, so their caption
		// state matches the current flag without animation.
		refreshPhotoFragment(position, captionsVisible, false);
		refreshPhotoFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		refreshPhotoFragment(position, captionsVisible, false);
	}

	/**
	 * Both the count and the content are read from the resource arrays on every call. The files,
	 * titles and captions arrays must be index-aligned and at least as long as the files array, or
	 * getItem indexes past the end of one of them.
	 */
	public final class PhotoPagerAdapter
		extends FragmentStatePagerAdapter
	{
		/**
		 * Maps a position to a weak reference to the fragment last instantiated there, so the
		 * caption toggle can reach live pages without keeping destroyed ones in memory.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentCache =
			new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			return getResources().getStringArray(
				R.array.Gallery221671_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				String[] files = res.getStringArray(R.array.Gallery221671_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery221671_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery221671_photo_captions);
				if ((files != null) && (titles != null) && (captions != null))
					return PhotoViewerFragment.newInstance(
						"Gallery221671/gallery_1048587_904855_221671/" + files[position],
						titles[position],
						captions[position],
						captionsVisible,
						captionHelper);
			}
			return null;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object frag = super.instantiateItem(container, position);
			if (frag != null) {
				PhotoViewerFragment photoFrag = (PhotoViewerFragment) frag;
				// Any older reference for the same position is cleared before it is replaced, so a
				// stale fragment cannot receive caption updates.
				WeakReference<Fragment> ref = (WeakReference<Fragment>)
					fragmentCache.get(position);
				if (ref != null) {
					ref.clear();
				}
				ref = new WeakReference<Fragment>(photoFrag);
				fragmentCache.put(position, ref);
			}
			return frag;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object current) {
			super.destroyItem(container, position, current);
			// The referent is cleared but the map entry stays, so a later ref.get() returns null
			// and the caption loop skips that position.
			WeakReference<Fragment> ref = (WeakReference<Fragment>)
				fragmentCache.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery221671_activity_title);

		// The caption state is restored before the adapter is created, because getItem passes
		// captionsVisible to each fragment it builds.
		captionsVisible = (savedInstanceState != null) ?
			savedInstanceState.getBoolean("CaptionState", true) :
			captionsAvailable;

		captionHelper = CaptionHelper.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts a 16 dp gap between pages to pixels; on a screen with density 2.0 that gives 32
		// px.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (useIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				pager.setCurrentItem(position, false);
			}
		}

		// Add the content ad
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
	}

	/**
	 * The "CaptionState" key written here is read back in onCreate and in onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	/**
	 * The layout must contain R.id.pager and R.id.contentAdLayout, since onCreate and
	 * onDelayedAdLoad look them up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Returns the asset path with the gallery folder prefixed, or "" for a position outside the
	 * array or a blank entry; callers test for "" before using it.
	 */
	private String getPhotoAssetPath(int position) {
		Resources resources = getResources();
		String[] array = resources.getStringArray(R.array.Gallery221671_photo_files);
		if ((position >= 0) && (position < array.length) &&
			(!array[position].equals(""))) {
			return "Gallery221671/gallery_1048587_904855_221671/" + array[position];
		}
		return "";
	}

	/**
	 * Takes one of two routes. Below API 9, when no chooser is supported, the asset is streamed
	 * straight to WallpaperManager and marked pending so the receiver can confirm. Otherwise the
	 * photo is exported, matched to a media store row, and offered through an ATTACH_DATA chooser.
	 * If no activity handles the chooser, either the helper's fallback or the direct stream is
	 * used.
	 */
	private void setAsWallpaper(int position) {
		if (canSetWallpaper) {
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) &&
				(!WallpaperHelper.supportsChooser())) {
				String path = getPhotoAssetPath(position);
				if (path != "") {
					try {
						wallpaperPending = true;
						InputStream wallpaperStream = getResources().getAssets().open(path);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try {
							wm.setStream(wallpaperStream);
						} finally {
							wallpaperStream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
							.show();
					}
				}
			} else {
				if (canSetWallpaper) {
					String path = getPhotoAssetPath(position);
					if (path != "") {
						// canSetWallpaper is true inside this branch, so exportPhoto uses the
						// "wallpaper" base name.
						Uri wallpaper = exportPhoto(position, canSetWallpaper);
						File imageFile = new File(wallpaper.getPath());
						String imagePath = imageFile.getAbsolutePath();
						// Looks for an existing media store row whose DATA column equals the
						// exported file's absolute path.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
																   new String[] { MediaStore.Images.Media._ID },
																   MediaStore.Images.Media.DATA + "=? ",
																   new String[] {imagePath}, null);
						Uri image = null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							// Builds a content URI of the form .../images/media/<id> from the row
							// id.
							image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (imageFile.exists()) {
							// If the scanner has not indexed the file yet, a row is inserted
							// directly with its path so the chooser still gets a content URI.
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, imagePath);
							image = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
																values);
						}
						if (cursor != null) {
							cursor.close();
						}
						if (image != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(image, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
											Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(intent,
								getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
								// The chooser route never sets wallpaperPending, so the receiver
								// shows no toast for a wallpaper set that way.
								return;
							} catch (ActivityNotFoundException e) {
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.showFallback(this);
								} else {
									// The user may not have a valid application to open the intent
									// Fall back to the old set wallpaper method
									try {
										if (path != "") {
											try {
												wallpaperPending = true;
												InputStream wallpaperStream = getResources().getAssets().open(path);
												WallpaperManager wm = WallpaperManager.getInstance(this);
												try {
													wm.setStream(wallpaperStream);
												} finally {
													wallpaperStream.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException io_e) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper,
															   Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {
										// Give up silently when the fallback is unavailable
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Items are added under group ids because onContextItemSelected dispatches on getGroupId
	 * rather than on item ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			menu.add(WALLPAPER_GROUP_ID, Menu.NONE, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(SHARE_GROUP_ID, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	/* Context menu group ids */

	private static final int WALLPAPER_GROUP_ID = Menu.FIRST;
	/**
	 * Offsets from Menu.FIRST keep the group ids distinct from one another.
	 */
	private static final int CAPTIONS_GROUP_ID = Menu.FIRST + 1;
	private static final int SHARE_GROUP_ID = Menu.FIRST + 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Entries from the inflated menu are removed when their feature is off. Share is added in
		// code under R.id.share so that onOptionsItemSelected can route it.
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsAvailable)
				menu.removeItem(R.id.captions);
			if (!canSetWallpaper)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		MenuItem shareItem = null;
		if (canShare) {
			shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		}
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every context action works on the page currently shown; unknown groups fall through to
		// the superclass.
		int position = pager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
			case WALLPAPER_GROUP_ID:
				if (canSetWallpaper) {
					requestStoragePermissionAndSet();
				}
				break;
			case CAPTIONS_GROUP_ID:
				break;
			case SHARE_GROUP_ID:
				if (canShare) {
					Intent intent = createShareChooser(position);
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.captions:
			// Flips the flag and animates the change on the current page. Every other cached
			// fragment that is still alive is then updated without animation; with five photos and
			// page 2 showing, pages 0, 1, 3 and 4 are updated if their references still hold.
			captionsVisible = !captionsVisible;
			int position = pager.getCurrentItem();
			refreshPhotoFragment(position, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); ++i) {
				Fragment cached = null;
				WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(i);
				if (ref != null) {
					cached = ref.get();
				}
				PhotoViewerFragment frag = (PhotoViewerFragment) cached;
				if ((i != position) && (frag != null)) {
					frag.setCaptionsVisible(captionsVisible, false);
				}
			}
			return true;

		case R.id.share: {
				int pos = pager.getCurrentItem();
				Intent intent = createShareChooser(pos);
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}

		case R.id.set_as_wallpaper:
			requestStoragePermissionAndSet();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate; without it the receiver outlives the
		// activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Applied before super so the flag is in place when restored state reaches the
			// fragments.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned variants, and any other style id is
		// returned unchanged.
		int resId = super.getDetailOverridesResId();
		// Replace unpinned detail styles with their pinned variants.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221671_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return themeChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activity classes are read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Loads the content ad into the same layout slot that onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Add the content ad
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
	}

	/**
	 * Runs on every wallpaper change, but it only shows a toast while a direct set started here is
	 * pending; changes made elsewhere pass silently.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
					.show();
				wallpaperPending = false;
			}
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

}
