/*
 * Shows a swipeable gallery of images bundled as app assets. The asset names come from a string
 * array resource, and each page is a PhotoViewerFragment. PhotoPagerAdapter builds pages from
 * parallel file, title and caption arrays and keeps weak references to live pages, so the
 * page-change callbacks and the captions toggle can push the shared captionsVisible flag to them.
 * Setting a wallpaper first passes a write-storage permission check. It then either streams the
 * asset into WallpaperManager, or copies it to a public Pictures folder, registers it in the media
 * store and offers an attach-data chooser. Sharing copies the asset into private storage and hands
 * out a file provider content URI. A receiver registered in onCreate and unregistered in onDestroy
 * shows a success toast only while wallpaperPending is set.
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

public class Gallery221678 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	// Instance variables

	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Both are assigned in onCreate and used by the menu, pager and permission callbacks, which
	 * therefore rely on onCreate having run first.
	 */
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	int currentIndex = -1;
	/**
	 * Gates reading the "index_position" extra in onCreate; while false the pager opens on its
	 * first page.
	 */
	private boolean hasIndexExtra = false;
	/**
	 * Evaluated once when the activity object is constructed; it hides the wallpaper menu entries
	 * and makes applyWallpaper return at once.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isDisabled();

	/**
	 * When false, no share menu entries are added and createShareIntent and createShareChooser
	 * both return null.
	 */
	private boolean shareEnabled = false;

	/**
	 * Decides whether the captions menu item survives and is the caption state used on a fresh
	 * start with no saved state.
	 */
	private boolean captionsEnabled = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
	 * unregisterReceiver throws.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();
	/**
	 * Set just before a direct setStream call so the WALLPAPER_CHANGED broadcast it triggers shows
	 * the success toast; cleared on failure or by the receiver.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Single caption state for all pages; it is saved under "CaptionState" and read by getItem
	 * whenever a page fragment is built.
	 */
	private boolean captionsVisible = this.captionsEnabled;
	private CaptionHelper captionPreferences = null;
	/**
	 * Request code used by the rationale dialog's positive button; setWallpaper sets it to 2 so it
	 * matches the code onRequestPermissionsResult checks.
	 */
	private int storagePermissionRequest;

	// Static methods

	private static String uniqueFileUri(String dirPath, String fileName, String fileExt) {
		int numTries = 0;
		
		String testFileName = fileName + fileExt;
		File testFile = new File(dirPath, testFileName);
		while (testFile.exists()) {
			numTries++;
			testFileName = fileName + numTries + fileExt;
			testFile = new File(dirPath, testFileName);
		}
		
		return "file://" + dirPath + File.separator + testFileName;
	}

	/**
	 * Copies the asset's bytes into dest in 8 KB chunks; an IOException is logged and rethrown,
	 * and both streams are closed in finally, source first.
	 */
	private static void copyStream(AssetFileDescriptor srcFd, File dest) throws IOException {
		InputStream srcStream = null;
		OutputStream destStream = null;
		try {
				byte[] buffer = new byte[8192];
				// The descriptor's input stream yields only the asset's own byte range, not the
				// whole package file it lives in.
				srcStream = new BufferedInputStream(srcFd.createInputStream());
				destStream = new BufferedOutputStream(new FileOutputStream(dest));
				
				int bytesRead;
				// read returns -1 at end of stream, and only bytesRead bytes of each chunk are
				// written, so a short final read is handled.
				while ((bytesRead = srcStream.read(buffer)) != -1) {
					destStream.write(buffer, 0, bytesRead);
				}
				
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (srcStream != null) {
					srcStream.close();
				}
				if (destStream != null) {
					destStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	// Instance methods

	/**
	 * @param position A zero based integer index of the desired photo
	 */
	private void applyWallpaper(int position) {
		// Disabled wallpaper support makes the whole request a no-op.
		if (!this.wallpaperSupported) {
			return;
		}
		
		// On very old platforms without chooser support the asset is streamed straight into
		// WallpaperManager; everywhere else it is copied to disk and handed to a "set as" chooser.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
			// Set the wallpaper directly from the asset
			String wallpaperPath = this.getPhotoAssetPath(position);
			if (wallpaperPath != "") {
				try {
					// Raised before setStream so that the wallpaper-changed broadcast it causes
					// finds the flag set and shows the success toast.
					this.wallpaperPending = true;

					InputStream wallpaperStream = this.getResources().getAssets().open(wallpaperPath);
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
					try {
						wallpaperManager.setStream(wallpaperStream);
					} finally {
						// Closing in finally releases the asset stream even when setStream throws.
						wallpaperStream.close();
					}

					this.getActivityTitleForAnalytics();
				} catch (IOException e) {
					// Clearing the flag on failure keeps a later, unrelated wallpaper change from
					// producing a success toast.
					this.wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// Copy the photo to the pictures directory and hand it to a "set as" chooser
			if (this.wallpaperSupported) {
				String assetPath = this.getPhotoAssetPath(position);
				if (assetPath != "") {
					// Passing true makes the copy use the "wallpaper" base name, e.g. dragon.png
					// becomes wallpaper.png, or wallpaper1.png if that file exists.
					Uri wallpaperFileUri = this.copyPhotoToPictures(position, this.wallpaperSupported);
					File wallpaperFile = new File(wallpaperFileUri.getPath());
					String wallpaperPath = wallpaperFile.getAbsolutePath();

					// Obtain a content URI for the copied image file from the media store,
					// adding the file to the media store if it is not there yet.
					Uri imageContentUri = null;
					ContentResolver resolver = this.getContentResolver();
					// Looks for an existing media store row whose DATA column equals the copy's
					// absolute path; the path is bound as the selection argument.
					Cursor imageCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							  new String[] {MediaStore.Images.Media._ID},
							  MediaStore.Images.Media.DATA + "=? ",
							  new String[] {wallpaperPath}, null);

					// A found row gives a content URI by appending its _ID, e.g. id 42 becomes
					// EXTERNAL_CONTENT_URI/42.
					if (imageCursor != null && imageCursor.moveToFirst()) {
					    int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
					    imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (wallpaperFile.exists()) {
					    ContentValues values = new ContentValues();
					    values.put(MediaStore.Images.Media.DATA, wallpaperPath);
					    imageContentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (imageCursor != null) {
						imageCursor.close();
					}

					if (imageContentUri != null) {
						// ACTION_ATTACH_DATA with an image type reaches apps offering "set as";
						// the grant flags let the chosen app open the content URI.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(imageContentUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
						Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
						// The chooser is started as a new task.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
						this.getActivityTitleForAnalytics();
	
						try {
							this.startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.showFallback(this);
							} else {
								// Fall back to setting the wallpaper directly from the asset
								try {
									if (assetPath != "") {
										try {
											this.wallpaperPending = true;

											InputStream wallpaperStream = this.getResources().getAssets().open(assetPath);
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											try {
												wallpaperManager.setStream(wallpaperStream);
											} finally {
												wallpaperStream.close();
											}

											this.getActivityTitleForAnalytics();
										} catch (IOException e2) {
											this.wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e2) {
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param position A zero based integer index of the desired photo
	 * @return File URI of a photo copied to the public image storage directory, or null if no file URI could be created.
	 */
	private Uri copyPhotoToPictures(int position, boolean forWallpaper) {
		Uri uri = null;
		// Returns null when the position has no asset; otherwise it returns the planned file URI.
		String assetPath = this.getPhotoAssetPath(position);

		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);

			if (assetUri != null) {
				// Determine the filename we want to use for the copy
				String orgFileName = assetUri.getLastPathSegment();
				String fileNameBase = orgFileName;
				// The extension is everything from the last dot, e.g. dragon.png gives ".png".
				String fileExt = orgFileName.substring(orgFileName.lastIndexOf("."));

				// Wallpaper copies replace the base name with "wallpaper" and keep the asset's
				// extension, falling back to ".jpg" when the name is empty.
				if (forWallpaper) {
					if (orgFileName != null && !"".equals(orgFileName)) {
						orgFileName = orgFileName.substring(orgFileName.lastIndexOf("."));
						fileNameBase = "wallpaper";
						fileExt = orgFileName;
					} else {
						fileNameBase = "wallpaper";
						fileExt = ".jpg";
					}
				} else {
					if (orgFileName == null || "".equals(orgFileName)) {
						fileNameBase = "image";
						fileExt = ".jpg";
					}
				}

				// In the event we need to create a file for this photo, generate the file name
				File galleryDir = null;
				// From API 8 the public Pictures directory is used; older builds form the same
				// path by hand under the external storage root. Both end in the "Fantasy
				// Wallpapers" folder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				} else {
					galleryDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
				}
				
				// Ensure the directory exists
			    if (!galleryDir.exists()) {
			        // mkdirs also creates any missing parent directories.
			        galleryDir.mkdirs();
			    }

			    String imageFileUriString = null;
			    String galleryDirPath = galleryDir.getAbsolutePath();
			    if (galleryDirPath != null) {
					// A unique name keeps earlier copies from being overwritten.
					imageFileUriString = Gallery221678.uniqueFileUri(galleryDirPath, fileNameBase, fileExt);
			    }

			    File imageFile = null;
			    if (imageFileUriString != null) {
			    	uri = Uri.parse(imageFileUriString);
			    	if (uri != null) {
			    		imageFile = new File(uri.getPath());
			    	}
			    }

				if (imageFile != null) {
					try {
						// openFd works only for assets stored uncompressed in the package; any
						// IOException here is logged, and the URI built above is still returned.
						Gallery221678.copyStream(this.getResources().getAssets().openFd(assetPath), imageFile);
						// The media scanner broadcast asks the system to index the new file so
						// gallery apps can list it.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
						this.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return uri;
	}

	/**
	 * @param position A zero based integer index of the desired photo
	 * @return Sharing intent containing a content URI for a copy of the specified photo.
	 */
	private Intent createShareIntent(int position) {
		Intent intent = null;
		// Returns null when sharing is disabled, the position has no asset, or any step of the
		// copy or URI creation throws.
		if (this.shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			String assetPath = this.getPhotoAssetPath(position);
			if (assetPath != "") {
				String fileExt = assetPath.substring(assetPath.lastIndexOf("."));
				// The current millisecond count plus the asset's extension gives a fresh name for
				// each share, so repeated shares never reuse a file.
				String tempFileName = String.valueOf(System.currentTimeMillis()) + fileExt;
				// The copy goes to the app's private files directory, which other apps cannot read
				// directly, hence the content URI below.
				File tempFile = new File(this.getFilesDir(), tempFileName);
				try {
					// Copy the asset to a private file so it can be shared
					InputStream in = this.getAssets().open(assetPath);
					byte[] buffer = new byte[1024];
					OutputStream out = new FileOutputStream(tempFile);
			
					int read;
					// Stops when read returns -1 at end of stream; each pass writes only the bytes
					// actually read.
					while ((read = in.read(buffer, 0, buffer.length)) > 0){
					    out.write(buffer, 0, read);
					}
					out.close();
					in.close();
					
					// Construct the content URI through the file provider
					Uri contentUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", tempFile);
					// Grants the receiving app read access to the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, contentUri);
				} catch (Exception e) {
					intent = null;
				}
			} else {
				intent = null;
			}
		}
		return intent;
	}

	/**
	 * Wraps the send intent in a chooser titled share_using; returns null whenever
	 * createShareIntent does, and both callers check for that.
	 */
	private Intent createShareChooser(int position) {
		Intent chooser = null;
		if (this.shareEnabled) {
			Intent sendIntent = this.createShareIntent(position);
			if (sendIntent != null) {
				chooser = Intent.createChooser(sendIntent, this.getString(R.string.share_using));
			}
		}
		return chooser;
	}

	/**
	 * Maps a pager position to an asset path under the gallery folder. Out-of-range positions and
	 * blank entries yield an empty string, which callers test for.
	 */
	private String getPhotoAssetPath(int position) {
		String assetPath = "";
		String[] photoFiles = this.getResources().getStringArray(R.array.Gallery221678_photo_files);
		if (position >= 0 && position < photoFiles.length && !photoFiles[position].equals("")) {
			assetPath = "Gallery221678/gallery_1048587_904855_221678/" + photoFiles[position];
		}
		return assetPath;
	}

	private void setFragmentCaptions(int pagerPosition, boolean show, boolean animate) {
		// The range check lets onPageScrolled pass position + 1 while on the last page without
		// error.
		if (pagerPosition >= 0 && pagerPosition < adapter.getCount()) {
			// instantiateItem returns the page's existing fragment or creates it, and also
			// refreshes the adapter's weak reference for that position.
			PhotoViewerFragment fragment = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, pagerPosition);
			if (fragment != null) {
				fragment.setCaptionsVisible(show, animate);
			}
		}
	}

	private void setWallpaper() {
		// Stored so the rationale dialog, which runs later, requests the permission with the same
		// code 2.
		this.storagePermissionRequest = 2;
		// Without write-storage permission the request is deferred: either a rationale dialog or a
		// direct permission request, with onRequestPermissionsResult finishing the job.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String messageText = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
							// Only the positive button requests the permission; cancelling leaves
							// the wallpaper unchanged.
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Gallery221678.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Gallery221678.this.storagePermissionRequest);
								break;
							default:
								break;
						}
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(messageText)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setNegativeButton(android.R.string.cancel, buttonListener)
						.create()
						.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
				// Wallpaper will be set in the callback if and when access is granted.
			}
		} else {
			// With permission already held, the wallpaper is applied to the page currently shown.
			int itemId = this.pager.getCurrentItem();
			this.applyWallpaper(itemId);
		}
	}

	// Overriding methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221678_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Modify the activity layout placement
		int result = super.getDetailOverridesResId();
		// Swaps each unpinned style for its pinned counterpart; any other style id passes through
		// unchanged.
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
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
		int itemId = this.pager.getCurrentItem();
		// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
		// 2 is consumed with no action.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:// Wallpaper
				    if (this.wallpaperSupported) {
						this.setWallpaper();
				    }
					break;

				case 2:// Set as
					break;
					
				case 3:// Share
				    if (this.shareEnabled) {
						Intent shareChooser = this.createShareChooser(itemId);
						if (shareChooser != null) {
							this.startActivity(shareChooser);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title and configure the home icon behavior
		this.setToolbarTitle(R.string.Gallery221678_activity_title);

		// Load state
		if (savedInstanceState != null) {
			// A missing "CaptionState" key is treated as visible.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			this.captionsVisible = this.captionsEnabled;
		}

		// Create the caption helper object passed to the photo fragments
		this.captionPreferences = CaptionHelper.getInstance(this);

		// Register for Wallpaper change broadcast notifications
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Must be balanced by the unregisterReceiver call in onDestroy.
		this.registerReceiver(this.wallpaperReceiver, wallpaperFilter);

		this.adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
		this.pager = this.findViewById(R.id.pager);
		// Set the page margin on the pager in DP then pass the converted value in pixels
		int pixelMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources()
				  .getDisplayMetrics());
		this.pager.setPageMargin(pixelMargin);
		this.pager.setAdapter(this.adapter);
		this.pager.setOnPageChangeListener(this);

		if (this.hasIndexExtra) {
			int startIndex = -1;

			Bundle intentExtras = this.getIntent().getExtras();
			if (intentExtras != null) {
				// Without the extra, -1 is returned and the pager stays on its first page.
				startIndex = intentExtras.getInt("index_position", -1);
			}

			if (startIndex != -1) {
				// false jumps without a scroll animation.
				this.pager.setCurrentItem(startIndex, false);
			}
		}
		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// The same loading runs again from onDelayedAdLoad.
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (this.wallpaperSupported) {
			// The group id 1 here and group id 3 below are what onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		} 
	
		if (this.shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		// Items the inflated menu defines are removed when the matching feature is off.
		if (menu != null) {
			// Only show Captions menu item if caption support is present in the application 
			if (!this.captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			// Only show Wallpaper menu item if wallpaper support is enabled
			if (!this.wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
	
		if (this.shareEnabled) {
			// The share item is added at run time with id R.id.share, which onOptionsItemSelected
			// routes to the share chooser.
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
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering after super.onDestroy still pairs with the registration made in onCreate.
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// Toggles the shared flag; pages created later pick it up in getItem.
				this.captionsVisible = !this.captionsVisible;
				int centerPosition = this.pager.getCurrentItem();
				this.setFragmentCaptions(centerPosition, this.captionsVisible, true);

				// Hide/show captions for all fragments other than the one we just updated since it already handles its own updating
				for (int position = 0; position < adapter.getCount(); position++) {
					PhotoViewerFragment fragment = null;
					WeakReference<Fragment> ref = this.adapter.fragmentRefs.get(position);
					if (ref != null) {
						fragment = (PhotoViewerFragment) ref.get();
					}
					
					if (position != centerPosition && fragment != null) {
						fragment.setCaptionsVisible(this.captionsVisible, false);
					}
				}
				return true;
	
			case R.id.set_as_wallpaper:
				this.setWallpaper();
				return true;
				
			case R.id.share:
				int position = this.pager.getCurrentItem();
				Intent shareChooser = this.createShareChooser(position);
				if (shareChooser != null) {
					this.startActivity(shareChooser);
				}
				return true;
								
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, the page leaving (position) and the page arriving (position + 1) are
		// both kept in step with the caption flag.
		setFragmentCaptions(position, this.captionsVisible, false);
		setFragmentCaptions(position + 1, this.captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		this.pager.activeView = null;
		setFragmentCaptions(position, this.captionsVisible, false);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2) {
            // An empty grant array, as on a cancelled request, or a denial leaves the wallpaper
            // unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	int itemId = this.pager.getCurrentItem();
				this.applyWallpaper(itemId);
            }
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restores the saved flag, treating a missing key as visible, so later pages match the
			// state from before recreation.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
			// Read back by onCreate and onRestoreInstanceState under the same key.
			outState.putBoolean("CaptionState", this.captionsVisible);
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
		// The layout must supply the pager and contentAdLayout views that onCreate looks up.
		this.setContentView(R.layout.photo_main);
	}

	// Inner and anonymous classes
	
	private final class WallpaperResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Wallpaper-changed broadcasts arrive for any change; the pending flag limits the
			// toast to changes this activity asked for.
			if (Gallery221678.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery221678.this.wallpaperPending = false;
			}
		}
	}

	/**
	 * The state pager adapter destroys off-screen fragments. fragmentRefs maps each position to a
	 * weak reference so the activity can reach live pages without keeping them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clearing the reference on destroy stops the caption toggle from reaching a fragment
			// that is no longer shown.
			WeakReference<Fragment> ref = this.fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public int getCount() {
			// The count is read from the resource array on each call, so it always matches the
			// number of file entries.
			return getResources().getStringArray(R.array.Gallery221678_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment rv = null;
			
			Resources resources = getResources();

			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery221678_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery221678_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery221678_photo_captions);

				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// The title and caption arrays are indexed with the same position, so each
					// must be at least as long as the files array.
					String assetPath = "Gallery221678/gallery_1048587_904855_221678/" + photoFiles[position];
					// The caption visibility is captured when the fragment is created. Later
					// toggles reach the fragment through setCaptionsVisible.
					rv = PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position], Gallery221678.this.captionsVisible, Gallery221678.this.captionPreferences);
				}
			}
			return rv;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns a restored or existing fragment for the position; any older
			// reference is cleared and replaced with one to it.
			PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);
			if (fragment != null) {
				WeakReference<Fragment> ref = this.fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return fragment;
		}
	}
}
