/*
 * Shows a swipeable gallery of photos that ship as app assets and are listed in a string array
 * resource, with one PhotoViewerFragment per page, and lets the user set the current photo as
 * wallpaper or share it. Menu and context-menu picks go through checkWritePermission, which either
 * calls setWallpaper at once or waits for onRequestPermissionsResult. setWallpaper copies the
 * asset into the public Pictures folder, looks up or inserts its MediaStore entry and offers an
 * ACTION_ATTACH_DATA chooser, falling back to WallpaperManager.setStream. The captionVisible flag
 * is shared by the menu handlers, the page-change callbacks and the adapter, and is saved under
 * "CaptionState" when the activity is recreated. onCreate registers a wallpaper-changed receiver,
 * which onDestroy unregisters.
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

import com.mivorio.dev904855.app1048587.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import android.support.v7.app.AlertDialog;

public class Gallery221666 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one helper serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	int selectedPosition = -1;
	/**
	 * onCreate reads the "index_position" extra only when this is true, so with false the pager
	 * always opens on page 0.
	 */
	private boolean useIndexExtra = false;
	/**
	 * Read once when the activity is constructed; it gates the wallpaper menu items and the whole
	 * body of setWallpaper.
	 */
	private boolean wallpaperEnabled = !com.mivorio.dev904855.app1048587.WallpaperSupport.isDisabled();
	/**
	 * While false, no share items are added and both share builders return null.
	 */
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream and cleared on failure or by the
	 * receiver, so the success toast follows only a set made here.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts equal to captionsEnabled; onCreate then replaces it with the saved "CaptionState"
	 * value (default true) or with captionsEnabled again.
	 */
	private boolean captionVisible = captionsEnabled;
	private	CaptionHelper viewerSettings = null;
	/**
	 * checkWritePermission always sets this to 2, which is the case onRequestPermissionsResult
	 * handles.
	 */
	private int permissionRequestCode;

    PhotoViewPager	pager;
	PhotoPagerAdapter pagerAdapter;

    private Uri copyPhotoToPictures( int position, boolean forWallpaper ) {
		Uri newFileUri = null;
		String photoPath = getPhotoPath(position);
		if( photoPath!= "" ) {
			Uri srcFileUri = Uri.parse( photoPath  );
			if( srcFileUri != null ) {
				String srcFileName = srcFileUri.getLastPathSegment();
				String destFileBaseName = srcFileName;
				// The extension keeps its dot, e.g. "sea.png" gives ".png".
				String destFileExtension = srcFileName.substring(srcFileName.lastIndexOf(".") );

				// A wallpaper copy is named "wallpaper" plus the source extension, so "sea.png"
				// becomes "wallpaper.png", or "wallpaper1.png" if that file already exists.
				if( forWallpaper ) {
					if( srcFileName == null || "".equals(srcFileName)) {
						destFileBaseName = "wallpaper";
						destFileExtension = ".jpg";
					} else {
						destFileBaseName = "wallpaper";
						destFileExtension = srcFileName.substring(srcFileName.lastIndexOf(".") );
					}
				} else {
					if( srcFileName == null || "".equals(srcFileName)) {
						destFileBaseName = "image";
						destFileExtension = ".jpg";
					}
				}

				File destSDFileObj = null;

				// Get directory for Pictures
				File storagePath = null;
				// Both branches point at the same fixed subfolder of Pictures. The second builds
				// the path by hand for API levels without getExternalStoragePublicDirectory.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
					storagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				} else {
					storagePath = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Fantasy Wallpapers");
				}
				// mkdirs creates any missing parent folders too.
				if (!storagePath.exists()) {
					storagePath.mkdirs();
				}

				String destSDPath = storagePath.getAbsolutePath();
				if( destSDPath != null ) {
					destSDPath = buildUniqueFilePath(destSDPath, destFileBaseName, destFileExtension);
				}
				if( destSDPath != null ) {
					newFileUri = Uri.parse( destSDPath );
					if( newFileUri != null ) {
						destSDFileObj = new File( newFileUri.getPath() );
					}
				}

				if( destSDFileObj != null ) {
					try {
						// AssetManager.openFd works only for assets stored uncompressed in the
						// package; otherwise it throws an IOException, which is caught below.
						copyAssetToFile(getResources().getAssets().openFd(photoPath), destSDFileObj);
						// Asks the media scanner to index the new file so MediaStore and gallery
						// apps can see it.
						Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri );
						sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return newFileUri;
    }

    private static String buildUniqueFilePath(String storageFolder, String desiredName, String extensionWithDot) {
        String nameWithExtension;
        int duplicateNo = 0;

        nameWithExtension = desiredName + extensionWithDot;
        File newFile = new File(storageFolder, nameWithExtension);
        while (newFile.exists()) {
            duplicateNo++;
            nameWithExtension = desiredName + duplicateNo + extensionWithDot;
            newFile = new File(storageFolder, nameWithExtension);
        }
        return "file://" + storageFolder + File.separator + nameWithExtension;
    }

	/**
	 * Starts a wallpaper set for the current page. With the storage permission already granted it
	 * calls setWallpaper now; otherwise the request's answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkWritePermission() {
		permissionRequestCode = 2;	// Code for wallpaper set request
		int permissionCheck = ContextCompat.checkSelfPermission(Gallery221666.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {

			if( ActivityCompat.shouldShowRequestPermissionRationale(Gallery221666.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// Only the OK button asks for the permission; Cancel falls through the switch and
				// the dialog simply closes.
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch( which ) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions( Gallery221666.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							}
						}
					}
				};
				new AlertDialog.Builder( this ).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();
			} else {
				ActivityCompat.requestPermissions( Gallery221666.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Matches the request code set in checkWritePermission; the page is read again when
			// the answer arrives, so it uses whatever page is current then.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted, set the wallpaper
					setWallpaper(pager.getCurrentItem());
				}
				// Returning here keeps a handled result from also reaching the superclass.
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
	}

	/**
	 * ACTION_WALLPAPER_CHANGED fires for any wallpaper change, so the pending flag limits the
	 * success toast to changes started by this activity.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Copies an Asset entry to a real file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File destFileObj) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte[] buf = new byte[8192];
			bis = new BufferedInputStream(afd.createInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(destFileObj));
			int count;
			while ((count = bis.read(buf)) != -1) {
				bos.write(buf, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closing bos flushes its buffered bytes to the file. A close failure is rethrown so
			// the caller sees the copy as failed.
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Copies the asset into the app's private files folder under the current time in milliseconds
	 * plus the extension (e.g. "12345.jpg"). It then exposes the copy as a content Uri through the
	 * provider authority "<package>.provider". Returns null when sharing is off, the position has
	 * no photo, or any step throws.
	 */
	private Intent createShareIntent(int position) {
		if( shareEnabled ) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String photoPath = getPhotoPath(position);
			if( photoPath != "" ) {
				String extension = photoPath.substring(photoPath.lastIndexOf("."));
				String tempFileName = System.currentTimeMillis() + extension;
				File tempFile = new File(getFilesDir(), tempFileName);
				try {
					InputStream is = getAssets().open(photoPath);
					byte[] buffer = new byte[1024];
					FileOutputStream fOut = new FileOutputStream(tempFile);
					int count;
					while ((count = is.read(buffer, 0, buffer.length)) > 0) {
						fOut.write(buffer, 0, count);
					}
					fOut.close();
					is.close();
					Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tempFile);
					// Lets the receiving app read the content Uri without holding a storage
					// permission of its own.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
					return shareIntent;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a chooser titled with share_using; it returns null whenever
	 * createShareIntent does.
	 */
	private Intent createShareChooser(int position) {
		if( shareEnabled ) {
			final Intent shareIntent = createShareIntent(position);
			if( shareIntent != null ) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Builds the asset path as folder/subfolder/file name. It returns "" for out-of-range
	 * positions or blank entries, and callers check for "" before opening anything.
	 */
	private String getPhotoPath(int position) {
		Resources r = getResources();
		final String[] photoFiles = r
				.getStringArray(R.array.Gallery221666_photo_files);
		if (position >= 0 && position < photoFiles.length
				&& !photoFiles[position].equals("")) {
			return "Gallery221666" + "/"
					+ "gallery_1048587_904855_221666" + "/"
					+ photoFiles[position];
		}
		return "";
	}

	/**
	 * Sets the photo at the given position as wallpaper, either directly or
	 * through a chooser.
	 */
	private void setWallpaper(int position) {
		// On old devices without chooser support it streams the asset straight to
		// WallpaperManager. Otherwise it hands a MediaStore Uri of a public copy to an "attach
		// data" chooser, and falls back to the helper's own chooser or a direct set if no activity
		// handles it.
		if (wallpaperEnabled) {

			// On very old versions of Android the wallpaper is set directly through the manager
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && ! WallpaperHelper.supportsChooser()) {
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					try {
						// Set before setStream so the wallpaper-changed broadcast that follows
						// produces the success toast.
						wallpaperPending = true;
						InputStream is = getResources().getAssets().open(
								photoPath);
						WallpaperManager wpm = WallpaperManager
								.getInstance(this);
						try {
							wpm.setStream(is);
						} finally {
							is.close();
						}

						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			
			//If the wallpaper is enabled (it should be)
			} else if (wallpaperEnabled) {

				//Get the photo path
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {

					//Copy the photo to the pictures folder to get a local Uri
					Uri localWallpaperUri = copyPhotoToPictures(position, wallpaperEnabled);
					//Get the file and create a Uri to it
					File localWallpaperFile = new File(localWallpaperUri.getPath());
					String photoAbsolutePath = localWallpaperFile.getAbsolutePath();
					Uri photoUri = null;

					//Query the Media database to try and find the image's entry
					Cursor cr = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] {MediaStore.Images.Media._ID},
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { photoAbsolutePath },
							null);

					//If we have a result from the query
					if (cr != null && cr.moveToFirst()) {

						//Create a URI using the media ID
						int id = cr.getInt(cr.getColumnIndex(MediaStore.MediaColumns._ID));
						// Builds a content Uri from the row id, e.g. id 42 gives
						// EXTERNAL_CONTENT_URI/42.
						photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

					//Else if it doesn't exist in the query, insert a new entry for the image instead
					} else if (localWallpaperFile.exists()) {

						//Create content values containing the image file name
						ContentValues values = new ContentValues();
						// Registers the file by its absolute path; insert returns the new row's
						// content Uri, or null, which skips the chooser below.
						values.put(MediaStore.Images.Media.DATA, photoAbsolutePath);

						//Insert the values into the media content database
						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					}
					// Closed after both branches, whether or not a row was found.
					if (cr != null) {
						cr.close();
					}

					//If we finally managed get a URI
					if(photoUri != null) {

						//Create intent to set the image using ATTACH_DATA
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						// The "mimeType" extra repeats the type for apps that read it from extras
						// rather than from the intent type.
						intent.setDataAndType(photoUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						//Create chooser target
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						//Add flag for new task
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();

						//Try and start the chooser activity
						try {
							// ActivityNotFoundException means no activity accepts ATTACH_DATA for
							// images, which triggers the fallbacks below.
							startActivity(chooser);

						//Something happened, meaning we couldn't show the chooser
						} catch (ActivityNotFoundException e) {

							//If an alternative chooser is available
							if (WallpaperHelper.hasFallback())
							{
								//Launch the alternative wallpaper chooser
								WallpaperHelper.showFallback(this);

							//Otherwise set the wallpaper directly
							} else {

								//Make sure we have the photoPath from above before we try anything else
								try {
									// Last resort: sets the original asset directly with
									// WallpaperManager, not the copy, using the same pending flag
									// as the old-device path.
									if (photoPath != "") {

										//Try to set the image using the WallpaperManager
										wallpaperPending = true;
										InputStream is = getResources().getAssets().open(
												photoPath);
										WallpaperManager wpm = WallpaperManager
												.getInstance(this);
										try {
											wpm.setStream(is);
										} finally {
											is.close();
										}

										getActivityTitleForAnalytics();
									}

								//Something happened, so we simply can't set the wallpapers
								} catch (IOException ioException) {

									//Land here if the wallpaper could not be set by any methods
									wallpaperPending = false;
									// Reached only when every method failed; the flag is cleared
									// so a later unrelated wallpaper change shows no success
									// toast.
									Toast.makeText(this, R.string.failed_to_set_wallpaper,
											Toast.LENGTH_LONG).show();

								} catch (NullPointerException nullPointerException) {
									//Exit here if there was an issue with the photoPath variable
									//being null that we couldn't catch
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Also serves as this activity's toolbar-independent title for analytics.
		return getString(R.string.Gallery221666_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style is
	 * returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		// Get current detail overrides resource
		final int detailOverridesResId = super.getDetailOverridesResId();
			
		// Map current detail overrides resource to pinned versions
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		
		// No matches - just return current value
		return detailOverridesResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names this activity may treat as its parent, read from a shared array resource.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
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
        // The -1 guard hands the item to the superclass when the pager reports no current page.
        int currentPagePosition = pager.getCurrentItem();
        if(currentPagePosition == -1)
            return super.onContextItemSelected(item);

    	// Group ids match those used in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
    	// 2 is consumed with no action.
    	switch (item.getGroupId()) {
    	case 1:
			if(wallpaperEnabled) {
				checkWritePermission();
			}
    		return true;
    	case 2:
    		return true;
    	case 3:
    		if( shareEnabled ) {
    			final Intent shareIntent = createShareChooser(currentPagePosition);
    			if( shareIntent != null ) {
    				startActivity( shareIntent );
    			}
    		}
    		return true;
    	default:
    		return super.onContextItemSelected(item);
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle( R.string.Gallery221666_activity_title );
				
		// A saved state restores the last caption choice, defaulting to visible when the key is
		// absent; a fresh start uses captionsEnabled.
		captionVisible = null != savedInstanceState ? savedInstanceState
				.getBoolean("CaptionState", true) : captionsEnabled;

		viewerSettings = CaptionHelper.getInstance(this);

		final IntentFilter wallpaperFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		this.pager = this.findViewById(R.id.pager);
		
		// Calculate margin between pages in pixels
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
			    getResources().getDisplayMetrics());
		
		// A 16dp gap between pages, converted to pixels; at a density of 2.0 that is 32 px.
		pager.setPageMargin( margin );
			
		this.pager.setAdapter(pagerAdapter);
		this.pager.setOnPageChangeListener(this);

		// Opens on the requested page without animation; a missing extra or -1 leaves the pager on
		// page 0.
		if (useIndexExtra) {
			final Bundle extras = getIntent().getExtras();
			int selectedIndex = -1;
			if (extras != null) {
				selectedIndex = extras.getInt("index_position", -1);
			}
			if (selectedIndex != -1) {
				pager.setCurrentItem(selectedIndex, false);
			}
		}

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// Fills the content ad slot in the layout; onDelayedAdLoad repeats this call.
		AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT );
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if(wallpaperEnabled) {
			// Group id 1 is the value onContextItemSelected treats as "set wallpaper".
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if( shareEnabled ) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu holds every item, and the features that are switched off are removed
		// after inflation.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if( menu != null ) {
			if( !captionsEnabled ) {
				menu.removeItem(R.id.captions);
			}
			if( !wallpaperEnabled ) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if( shareEnabled ) {
			// The share item is added in code, and its id R.id.share is what onOptionsItemSelected
			// handles.
			final MenuItem shareMenuItem = menu.add( Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share );
			if( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Same loading call as onCreate, run again for the same slot when the base class triggers
		// a delayed load.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver registered in onCreate, so it cannot outlive the activity.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
			final Intent chooser = createShareChooser(pager.getCurrentItem());
			if (chooser != null) {
				startActivity(chooser);
			}

			return true;
		case R.id.captions:
			// The current page gets the animated change (slide true). Every other live fragment
			// found through the adapter's weak references is switched without animation.
			captionVisible = !captionVisible;
			final int currentPosition = pager.getCurrentItem();
			refreshFragment(currentPosition, captionVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment fragment = null;
				// Positions never created, or whose fragment was destroyed or collected, give null
				// and are skipped.
				WeakReference<Fragment> weakFragment = pagerAdapter.fragments.get(i);
				if (null != weakFragment) {
					fragment = weakFragment.get();
				}
				PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
				if (i != currentPosition && null != pvf) {
					pvf.setCaptionsVisible(captionVisible, false);
				}
			}
			return true;
		case R.id.set_as_wallpaper:
			checkWritePermission();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		// no op
	}

	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		// During a swipe, both the page leaving and the page entering can be on screen.
		// refreshFragment ignores position+1 past the last page.
		refreshFragment(position, captionVisible, false);
		refreshFragment(position + 1, captionVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clears the pager's activeView whenever a new page is selected.
		pager.activeView = null;
		refreshFragment(position, captionVisible, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			// Uses the same key and default as onCreate, so the two restore paths agree.
			captionVisible = savedInstanceState.getBoolean("CaptionState", true);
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
		if (null != outState) {
			// Saved under the key that onCreate and onRestoreInstanceState read back.
			outState.putBoolean("CaptionState", captionVisible);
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

	// Called to initialize the content view
	@Override
	protected void setContentView() {
		// Inflates the pager layout that onCreate then looks up by R.id.pager.
		setContentView(R.layout.photo_main);
	}

	/**
	 * instantiateItem returns the fragment already attached for that position, or creates one, and
	 * records it in the adapter's weak-reference map. Positions outside 0..count-1 are ignored.
	 */
	private void refreshFragment(int pos, boolean captionVisible, boolean slide) {
		if (pos >= 0 && pos < pagerAdapter.getCount()) {
			// refresh fragment
			PhotoViewerFragment pvf = (PhotoViewerFragment) pagerAdapter.instantiateItem(this.pager, pos);
			if (null != pvf) {
				pvf.setCaptionsVisible(captionVisible, slide);
			}
		}
	}

    /**
     * Keeps a map from position to a weak reference of each live fragment. The map is filled in
     * instantiateItem and cleared in destroyItem, so the caption toggle can reach on-screen
     * fragments without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    	Map<Integer, WeakReference<Fragment>> fragments;
    	
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new HashMap<Integer, WeakReference<Fragment>>();
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Clear the weak reference to the destroyed fragment
			super.destroyItem(container, position, object);
			// The map entry stays in place but its reference is cleared, so later lookups see
			// null.
			WeakReference<Fragment> weakFragment = fragments.get(position);
			if (null != weakFragment) {
				weakFragment.clear();
			}
		}

		@Override
    	public final int getCount() {
    		// The count is read from the resource on each call; the file list is the only source
    		// of the page count.
    		final Resources r = Gallery221666.this.getResources();
    		final String[] images = r.getStringArray(R.array.Gallery221666_photo_files);
			return images.length;
    	}

		@Override
    	public final Fragment getItem(int position) {

			// Images, titles and captions are indexed in parallel, so the titles and captions
			// arrays must be at least as long as the file list. New fragments take the current
			// captionVisible.
			final Resources r = Gallery221666.this.getResources();
			if( r != null ) {
				final String[] images = r.getStringArray(R.array.Gallery221666_photo_files);
				final String[] titles = r.getStringArray(R.array.Gallery221666_photo_titles);
				final String[] captions = r.getStringArray(R.array.Gallery221666_photo_captions);

				if( images != null && titles != null && captions != null ) {
					return PhotoViewerFragment.newInstance("Gallery221666" + "/"
							+ "gallery_1048587_904855_221666" + "/"
							+ images[position],
							titles[position], captions[position], captionVisible, viewerSettings);
				}
			}
			return null;
    	}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The cast assumes getItem produced a PhotoViewerFragment for every position.
			Object item = super.instantiateItem(container, position);
			if (null != item) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> weakFragment = fragments.get(position);
				if (null != weakFragment) {
					weakFragment.clear();
				}
				// Replaces any earlier reference for this position, so the map holds at most one
				// fragment per page.
				fragments.put(position, new WeakReference<>(fragment));
			}
			return item;
		}

    }
}
