/*
 * Pages through a fixed set of photos bundled as assets, listed in string-array resources, and
 * lets the user toggle captions, share a photo or set it as wallpaper. Sharing copies the asset
 * into the app's private files folder and offers it through a content URI in a send chooser.
 * Setting wallpaper first checks for the write-storage permission. It then copies the asset into a
 * public Pictures subfolder, looks up or adds that file in the media store and opens an
 * attach-data chooser, falling back to WallpaperManager when no chooser target exists. A single
 * activity-wide caption flag is saved across recreation and pushed into live page fragments
 * through weak references kept by the adapter. A receiver registered in onCreate and unregistered
 * in onDestroy reports wallpaper changes only while a direct set is pending.
 */
package com.mivorio.dev904855.app1048587;

import android.Manifest;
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

/**
 * Shows the gallery's photos in a view pager, with options to share a photo
 * or set it as wallpaper.
 */
public class Gallery221681 extends MivorioActivity implements ViewPager.OnPageChangeListener  {
	/**
	 * Sent when asking for storage permission, and matched again in onRequestPermissionsResult to
	 * resume the wallpaper flow.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 2;

	/**
	 * Runs on the system's wallpaper-changed broadcast; it toasts only when this activity set
	 * wallpaperPending, and then clears it so later changes made elsewhere stay silent.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	/**
	 * Static, so one helper serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	PhotoViewPager pager;
	PhotoPagerAdapter adapter;
	int selectedPosition = -1;
	/**
	 * Reassigned on each permission check so the rationale dialog's listener, which runs later,
	 * reads the same code the result handler expects.
	 */
	private int storagePermissionRequestCode;
	/**
	 * When true, onCreate opens the pager at the index passed in the launching intent's extras
	 * instead of page zero.
	 */
	private boolean hasStartIndex = false;
	/**
	 * Evaluated once when the activity object is built; it gates both wallpaper menu entries and
	 * setWallpaper itself.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	/**
	 * While false, the share menu items are neither added nor acted on, and both share methods
	 * return null.
	 */
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before WallpaperManager is called directly, and cleared either by the receiver's
	 * toast or by the IOException handler.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Only an initial value; onCreate replaces it from saved state, defaulting to true, or from
	 * captionsEnabled.
	 */
	private boolean captionsVisible = captionsEnabled;
	/**
	 * Assigned in onCreate before the adapter exists and handed to every fragment the adapter
	 * creates.
	 */
	private CaptionHelper photoHelper = null;

	/**
	 * Copies a photo from the asset area to the Pictures directory. Used when setting as wallpaper,
	 * in order to use the android mechanism for wallpaper setting.
	 * 
	 * @param pos
	 *            the position in the ViewPager of the current photo
	 * @param useWallpaperFileName
	 * 			  flag to indicate whether name of photo should be 'wallpaper'
	 * @return A Uri to the target copied target, else {@code null} if not
	 *         possible.
	 */
	private Uri copyPhotoToPictures(int pos, boolean useWallpaperFileName) {
		// Yields an empty string for an index outside the file array or for a blank entry, so no
		// copy is made for those.
		final String photoPath = getPhotoAssetPath(pos);
		Uri sourceUri;
		Uri targetUri = null;
		String sourceFilename;
		String imageTitle;
		String imageExtension;
		File targetFile;
		String targetFilename;
		if (photoPath != "") {
			sourceUri = Uri.parse(photoPath);
			if (sourceUri != null) {
				// For a path ending in "sunset.png" this gives "sunset.png", and the next steps
				// take the extension ".png" from it.
				sourceFilename = sourceUri.getLastPathSegment();
				imageTitle = sourceFilename;
				imageExtension = sourceFilename.substring(sourceFilename
						.lastIndexOf("."));
				// With the flag set, copies are titled "wallpaper" and keep the source extension,
				// so repeated sets produce wallpaper.png, wallpaper1.png and so on.
				if (useWallpaperFileName) {
					if (sourceFilename == null || "".equals(sourceFilename)) {
						imageTitle = "wallpaper";
						imageExtension = ".jpg";						
					} else {
						imageTitle = "wallpaper";
						imageExtension = sourceFilename.substring(sourceFilename
								.lastIndexOf("."));						
					}					
				} else {
					if (sourceFilename == null || "".equals(sourceFilename)) {
						imageTitle = "image";
						imageExtension = ".jpg";						
					}					
				}				
				targetFile = null;

				final File dir;
				// Newer platforms expose the public Pictures folder through an API; older ones
				// build the same path by hand under the external storage root. Both paths end in
				// the same named subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dir = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Fantasy Wallpapers");
				} else {
					dir = new File(Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures" + File.separator
							+  "Fantasy Wallpapers");
				}

				// Creates the folder and its parents before uniqueFileUri probes for free names
				// inside it.
				if (!dir.exists())
					dir.mkdirs();

				final String dirString = dir.getAbsolutePath();
				targetFilename = null;
				if (dirString != null) {
					targetFilename = uniqueFileUri(dirString, imageTitle,
							imageExtension);
				}

				if (targetFilename != null) {
					targetUri = Uri.parse(targetFilename);
					if (targetUri != null) {
						targetFile = new File(targetUri.getPath());
					}
				}

				// An IOException from opening or copying the asset is printed and not rethrown,
				// and targetUri has already been set by then.
				try {
					if (targetFile != null) {
						final AssetManager assetManager = getResources()
								.getAssets();
						final AssetFileDescriptor sourceDescriptor = assetManager
								.openFd(photoPath);
						copyAsset(sourceDescriptor, targetFile);

						// Asks the media scanner to index the new file, which lets the media-store
						// query in setWallpaper find it.
						sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												targetUri));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Null when the asset path is empty or no target name could be formed.
		return targetUri;
	}	

	/**
	 * Generates a unique filename.
	 * 
	 * @param targetDir
	 * @param targetTitle
	 * @param targetExtension
	 * @return a Uri for the unique file value.
	 */
	private static String uniqueFileUri(String targetDir,
			String targetTitle, String targetExtension) {
		// Probes names in order until one is free; for example, if wallpaper.jpg and
		// wallpaper1.jpg exist, the loop settles on wallpaper2.jpg. No file is created here, so
		// the name is only free at the moment of the check.
		String targetName = targetTitle + targetExtension;
		File targetFile = new File(targetDir, targetName);
		int counter = 0;
		while (targetFile.exists()) {
			counter++;
			targetName = targetTitle + counter + targetExtension;
			targetFile = new File(targetDir, targetName);
		}

		return "file://" + targetDir + File.separator + targetName;
	}

	/**
	 * Use this method to check if permission has been granted to write to external storage
	 */
	private void checkPermissionAndSetWallpaper() {
		// Stored in a field because the dialog's click listener below requests the permission
		// later and reads it from there.
		storagePermissionRequestCode = WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID;

		// Once permission is granted, the wallpaper is set at once; otherwise the outcome arrives
		// in onRequestPermissionsResult, which calls setWallpaper on success.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) { // No permission yet so the following code will request it.
			// True after an earlier denial without "don't ask again", so the user sees an
			// explanation before the system prompt appears again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Permission has been denied before, so show a dialog explaining why the
				// permission is needed before requesting it again.

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button asks again; cancelling leaves the wallpaper
						// unset, and nothing else follows.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Gallery221681.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										storagePermissionRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								// Nothing
						}
					}
				};

				// Display permission rationale
				new AlertDialog.Builder(this).setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener).create().show();
			} else {
				// No permission requested yet so we request it
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
			}
		} else {
			// All good. Permission already granted.
			setWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Pushes the caption state into the fragment at one position. The range check drops positions
	 * past the end, such as position + 1 on the last page.
	 */
	private void setFragmentCaptionState(int position, boolean visible,
			boolean animate) {
		if ((position >= 0) && (position < adapter.getCount())) {
			// Going through instantiateItem returns the pager's existing fragment when there is
			// one, and it also refreshes the adapter's weak reference for that position.
			final PhotoViewerFragment recycledFragment = (PhotoViewerFragment) adapter
					.instantiateItem(pager, position);

			if (recycledFragment != null) {
				recycledFragment.setCaptionsVisible(visible, animate);
			}				
		}
	}

	/**
	 * Has the Asset stream copied to a File.
	 * 
	 * @param assetDescriptor
	 *            the Asset to be copied
	 * @param targetFile
	 *            the target destination File
	 * @throws IOException
	 */
	private static void copyAsset(AssetFileDescriptor assetDescriptor,
			File targetFile) throws IOException {
		// Copies in 8 KB chunks until read returns -1. Failures are printed and rethrown, so
		// copyPhotoToPictures sees them.
		InputStream in = null;
		OutputStream out = null;

		try {
			final byte[] buffer = new byte[8192];
			in = new BufferedInputStream(assetDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(targetFile));
			for (;;) {
				final int bytesRead = in.read(buffer);
				if (bytesRead == -1)
					break;
				out.write(buffer, 0, bytesRead);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Builds an image send intent for one page, or null when sharing is off, the index has no
	 * photo or any step throws.
	 */
	private Intent createShareIntent(int index) {
		if (shareEnabled) {
			// Find photo that was selected
			Intent intent = new Intent(Intent.ACTION_SEND);
			FileOutputStream fos;
			intent.setType("image/*");
			final String photoPath = getPhotoAssetPath(index);
			if (photoPath != "") {
				String photoExtension = photoPath.substring(photoPath
						.lastIndexOf("."));
				// Each share writes a new file named from the current time plus the asset's
				// extension, such as 12345.jpg, into the app's private files folder.
				String filename = System.currentTimeMillis() + photoExtension;
				File file = new File(this.getFilesDir(), filename);

				try {
					InputStream is = this.getAssets().open(photoPath);
					byte[] buffer = new byte[1024];
					fos = new FileOutputStream(file);
					int read = 0;
					// Copies in 1 KB chunks and stops at the first read that returns zero or less.
					while ((read = is.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, read);
					}
					fos.close();
					is.close();

					// The authority is the package name plus ".provider". The resulting content
					// URI, together with the read-grant flag, lets the receiving app open the
					// private file.
					final String authority = getPackageName() + ".provider";
					final Uri uri = FileProviderWrapper.getUriForFile(
							getApplicationContext(), authority, file);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, uri);

					return intent;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a system chooser titled by share_using. It yields null whenever
	 * createShareIntent does or sharing is off.
	 */
	private Intent createShareChooser(int index) {
		if (shareEnabled) {
		
		// Find photo that was selected
		Intent intent = createShareIntent(index);

		// calls to intent need to be checked 
		if (intent != null) {
			return Intent.createChooser(intent,
					getString(R.string.share_using));
		} else {
			return null;
		}
		} else {
			return null;
		}
	}

	/**
	 * Photo ViewPager adapter
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a page position to its live fragment without keeping that fragment alive.
		 * instantiateItem keeps it up to date, destroyItem clears the entry, and the caption
		 * toggle reads it.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Reads three parallel arrays on each call and indexes all of them with the same
			// position. Only the files array sets getCount, so the titles and captions arrays need
			// at least as many entries.
			Resources resources = getResources();
			PhotoViewerFragment viewerFragment = null;

			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery221681_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery221681_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery221681_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					// Uses the same asset folder prefix as getPhotoAssetPath. captionsVisible is
					// passed at creation, so a newly built page starts in the current caption
					// state.
					viewerFragment = PhotoViewerFragment.newInstance(
							"Gallery221681/gallery_1048587_904855_221681/" + photoFiles[position],
							photoTitles[position],
							photoCaptions[position],
							captionsVisible,
							photoHelper
							);
				}
			}
			return viewerFragment;
		}

		@Override
		public int getCount() {
			// Re-read from resources on each call; the number of file entries is the page count.
			return getResources().getStringArray(R.array.Gallery221681_photo_files).length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// A cleared reference is left in the map, so the caption toggle loop finds null for
			// pages the pager has dropped.
			WeakReference<Fragment> ref = this.fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already held for this position or builds one
			// through getItem. The cast assumes getItem's type.
			Object instance = super.instantiateItem(container, position);
			if (instance != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) instance;
				WeakReference<Fragment> ref = this.fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				// Replaces any earlier reference for this position, so the map holds at most one
				// fragment per page.
				this.fragmentRefs.put(position,	new WeakReference<Fragment>(fragment));
			}

			return instance;
		}
	}

	/**
	 * Maps a page index to its asset path. With five entries, index 2 holding "a.jpg" gives the
	 * folder prefix plus "a.jpg", while index 5 or -1 gives "".
	 */
	private String getPhotoAssetPath(int index) {
		final String[] photos = getResources().getStringArray(R.array.Gallery221681_photo_files);
		if ((index >= 0) && (index < photos.length)) {
			if (!photos[index].equals("")) {
				return "Gallery221681/gallery_1048587_904855_221681/" + photos[index];
			} 
		}
		return "";
	}

	private void setWallpaper(int position) {
		if (wallpaperEnabled) {
			// set the wallpaper
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.supportsChooser()) {
				if (wallpaperEnabled) {
					final String photoPath = getPhotoAssetPath(position);
					if (photoPath != "") {
						// Rather than set the wallpaper directly use the android functionality
						// to make the user aware of what they are doing.

						// first we make a copy of the image we will use for the wallpaper
						final Uri targetUri = copyPhotoToPictures(position,
								wallpaperEnabled);

						final File targetFile = new File(targetUri.getPath());
						final ContentResolver cr = getContentResolver();
						Uri uri = null;
						final String filePath = targetFile.getAbsolutePath();
						// add to media content if possible. The new copy of the image is already on phone, but android dialog needs to
						// get to it using the Content Resolver.
						Cursor cursor = cr
								.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.Media.DATA
												+ "=? ", new String[] { filePath }, null);

						if ((cursor != null) && cursor.moveToFirst()) {
							// Builds the content URI for the row found, as the images collection
							// URI followed by that row id.
							int id = cursor.getInt(cursor
									.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (targetFile.exists()) {
							final ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}

						if (uri != null) {
							// Perform a Photo Gallery style ATTACH_DATA intent
							final Intent intent = new Intent(
									Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
											| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							// Build chooser to display list of apps that support ATTACH_DATA
							final Intent chooserIntent = Intent.createChooser(
									intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								// Start the activity chooser.
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException exception) {
								// No activity can handle the chooser, so fall back
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.showFallback(this);
								} else {
									try {
										if (photoPath != "") {
											try {
												// flag the result, it is reported by the wallpaper receiver
												wallpaperPending = true;
												// setup input stream for wallpaper
												final AssetManager assetManager = getResources()
														.getAssets();

												final InputStream inputStream = assetManager
														.open(photoPath);
												// Instance of the wallpaper manager
												WallpaperManager wpm = WallpaperManager
														.getInstance(this);

												try {
													wpm.setStream(inputStream);
												} finally {
													inputStream.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException e) {	
												// Cleared on failure so a later, unrelated wallpaper
												// change does not show the success toast.
												wallpaperPending = false;
												Toast.makeText(
														this,
														R.string.failed_to_set_wallpaper,
														Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e) {
										// ignored
									}
								}
							}
						}
					}
				}
			} else {
				// Sets the wallpaper straight from the asset stream, with the same pending-flag
				// handling as the chooser fallback above.
				final String photoPath = getPhotoAssetPath(position);

				if (photoPath != "") {
					try {
						// Flag the result i.e. unknown
						wallpaperPending = true;
						//must read in image to manager in order to set wallpaper
						final AssetManager assetManager = getResources()
								.getAssets();
						final InputStream inputStream = assetManager
								.open(photoPath);

						WallpaperManager wpm = WallpaperManager
								.getInstance(this);
						try {
							wpm.setStream(inputStream);
						} finally {
							inputStream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Changes of the page scroll state need no handling.
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// Keeps the captions of the visible pages in sync while scrolling.
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag both the page leaving and the page entering can be on screen, so both are
		// updated. position + 1 past the last page is dropped by the range check.
		setFragmentCaptionState(position, captionsVisible, false);
		setFragmentCaptionState(position + 1, captionsVisible, false);
	}

	// Applies the caption state to the newly selected page.
	@Override
	public void onPageSelected(int position) {
		this.pager.activeView = null;
		setFragmentCaptionState(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221681_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps the two unpinned detail styles from the base class to their pinned versions and
		// passes any other style through.
		int overridesResId = super.getDetailOverridesResId();
		switch (overridesResId) {
			case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
				return R.style.DetailOverrides_PinnedWithBackgroundImage;
			case R.style.DetailOverrides_UnpinnedNoImage:
				return R.style.DetailOverrides_PinnedNoImage;
			default:
				return overridesResId;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The base activity reads these class names from a resource array.
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, with "material" as the second argument.
		return activityHelper.isParentReachable(
				this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Acts on the page on screen, not on the view that opened the menu.
		final int selectedPosition = this.pager.getCurrentItem();
		if (selectedPosition != -1) {
			// The group ids match those used in onCreateContextMenu: 1 is wallpaper and 3 is
			// share. Group 2 is consumed without doing anything.
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled)
						checkPermissionAndSetWallpaper();
					return true;
				case 2:
					return true;
				case 3:
					if (shareEnabled) {
						final Intent chooserIntent = createShareChooser(selectedPosition);
						if (chooserIntent != null) {
							startActivity(chooserIntent);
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
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		setToolbarTitle(R.string.Gallery221681_activity_title);

		if (b != null) {
			// A saved bundle without the key defaults to showing captions; the same rule applies
			// in onRestoreInstanceState.
			captionsVisible = b.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsEnabled;
		}

		photoHelper = CaptionHelper.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered for the activity's whole life and paired with the unregister in onDestroy.
		registerReceiver(wallpaperReceiver, filter);		
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());	       
		pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels, so a screen with density 2.0 gets a 32 px gap between pages.
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		// Page events from here on drive the caption sync in onPageScrolled and onPageSelected.
		pager.setOnPageChangeListener(this);

		if (hasStartIndex) {
			int startIndex = -1;
			final Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// A missing extra gives -1, which leaves the pager on its first page.
				startIndex = bundle.getInt("index_position", -1);
			}
			if (startIndex != -1)
				pager.setCurrentItem(startIndex, false);
		}

		// onDelayedAdLoad repeats this same call into the same layout slot.
		AdLoader.loadAd(this,
				findViewById(R.id.contentAdLayout),
				AdPlacement.CONTENT);			
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Group ids 1 and 3 are what onContextItemSelected switches on; every item uses id 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);		
		if (menu != null) {
			// Items for disabled features are removed from the inflated menu so they never reach
			// onOptionsItemSelected.
			if (captionsEnabled == false) {
				menu.removeItem(R.id.captions);
			}
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// need to setup share menu item 
		if (shareEnabled) {
		// Added in code with the R.id.share id, which onOptionsItemSelected handles, and shown as
		// an action-bar icon.
		MenuItem menuItemShare = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (menuItemShare != null) {
				menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItemShare != null) {
					menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,
				findViewById(R.id.contentAdLayout),
				AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share:
				Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;
			case R.id.captions:
				// Flips the shared flag. The current page animates, and other live pages reached
				// through the weak references switch without animation. Pages created later pick
				// up the flag through getItem.
				captionsVisible = !captionsVisible;
				final int currentItem = this.pager.getCurrentItem();
				setFragmentCaptionState(currentItem, captionsVisible, true);
				for (int i = 0; i < this.adapter.getCount(); i++) {
					Fragment fragment = null;
					final WeakReference<Fragment> ref = this.adapter.fragmentRefs.get(i);
					if (ref != null) {
						fragment = ref.get();
					}
					final PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
					if ((i != currentItem) && (frag != null)) {
						frag.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				// Goes through the permission check, so the wallpaper is set only once storage
				// write access is granted.
				checkPermissionAndSetWallpaper();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Called when permission to write to external storage has been requested (and either when it's
	 * awarded, denied, or if the user opts to tick 'never ask again')
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// if user granted permission then set the wallpaper.

					setWallpaper(pager.getCurrentItem());

				} else {
					// if user denied permission then nothing to do.
				}

				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		if (bundle != null) {
			// Uses the same key and default as onCreate, and the superclass restores fragments
			// after this flag is set.
			captionsVisible = bundle.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Written under the key that onCreate and onRestoreInstanceState read back.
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
	
	@Override
	protected void setContentView() {
		// The layout needs the pager and contentAdLayout ids that onCreate and onDelayedAdLoad
		// look up.
		setContentView(R.layout.photo_main);
	}	
}
