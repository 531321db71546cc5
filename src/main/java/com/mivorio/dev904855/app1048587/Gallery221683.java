/*
 * Shows a swipeable pager of bundled photos whose asset paths, titles and captions come from three
 * parallel string-array resources, one PhotoViewerFragment per page. A caption on/off flag is kept
 * in the activity, saved under "CaptionState" across recreation, and pushed into fragments while
 * scrolling, on page selection and when the captions menu item toggles it. Setting a wallpaper
 * first checks the external-storage write permission (request code 2 routes back into
 * setWallpaper). It then copies the asset to the public Pictures folder, finds or inserts its
 * MediaStore entry and offers an ACTION_ATTACH_DATA chooser, or else calls
 * WallpaperManager.setStream directly. A receiver registered for the whole activity lifetime shows
 * a toast after a direct wallpaper set. Sharing copies the asset to private storage and exposes it
 * through a FileProvider URI in an ACTION_SEND chooser.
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

public class Gallery221683 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Static, so one helper is shared by every instance of this activity; here it is only
	 * consulted by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int selectedIndex = -1;
	
	/**
	 * While false, onCreate ignores the "index_position" extra and the pager opens on its first
	 * page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Evaluated once, when the activity object is constructed, so it reflects WallpaperSupport at
	 * that moment for the activity's whole life.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
	private boolean canShare = false;
	private boolean captionsAvailable = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set true just before a direct WallpaperManager.setStream call and cleared on IOException or
	 * when the receiver fires, so the success toast appears only for wallpaper changes made
	 * directly by this activity, not via the chooser.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Field initializers run in order, so this copies captionsAvailable's initial value; onCreate
	 * overwrites it anyway.
	 */
	private boolean captionsVisible = captionsAvailable;
	private CaptionHelper captionHelper = null;
	/**
	 * Set to 2 by setAsWallpaper and passed by the rationale dialog's OK button, so it must stay
	 * equal to the case 2 handled in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Defaults to true when the bundle lacks the key.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context ctx, Intent intent) {
			// ACTION_WALLPAPER_CHANGED also arrives when other apps change the wallpaper; the flag
			// filters those out.
			if (wallpaperPending) {
				Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

				wallpaperPending = false;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery221683_activity_title);

		// On a fresh start there is no bundle, so the flag takes captionsAvailable; after
		// recreation it takes the saved flag, defaulting to true.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
		captionHelper = CaptionHelper.getInstance(this);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two must stay in these lifecycle
        // methods.
        registerReceiver(wallpaperReceiver, filter);
	
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		
		// Converts 16dp to pixels for the gap between pages; at density 2.0 this gives 32.0, and
		// the cast truncates any fraction.
		final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin((int) px);

		pager.setAdapter(pagerAdapter);

		pager.setOnPageChangeListener(this);

		if (openAtIndex) {
			final Intent intent = getIntent();
			int index = -1; 
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				index = bundle.getInt("index_position", -1);
			}
			// -1 means no usable extra, leaving the pager on page 0; setCurrentItem with false
			// jumps without animation.
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	@Override
	protected int getDetailOverridesResId() {
		// Swaps the unpinned style variants for their pinned counterparts; any other style id
		// passes through unchanged.
		int resIdToCheck = super.getDetailOverridesResId();
		if (resIdToCheck == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resIdToCheck = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resIdToCheck == R.style.DetailOverrides_UnpinnedNoImage) {
			resIdToCheck = R.style.DetailOverrides_PinnedNoImage;
		}
		return resIdToCheck;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221683_activity_title);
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
	public String[] getParentClassNamesArray() {
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is handed to the shared helper, which decides whether Up navigation to a
		// parent is offered.
		return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// grantResults can be empty when the request is interrupted, hence the length
				// check; the page used is the one current when the result arrives, not when the
				// request was made.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Pairs with the "CaptionState" reads in onCreate and onRestoreInstanceState.
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag both the left page and the one entering from the right get the current
		// caption state; with 5 pages, dragging on page 4 also asks for page 5, which
		// updatePhotoFragment's bounds check drops.
		updatePhotoFragment(position, captionsVisible, false);
		updatePhotoFragment(position+1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		// Drops the pager's remembered active view so the newly selected page is treated afresh.
		pager.activeView = null;
		updatePhotoFragment(position, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Goes through the adapter's instantiateItem, which returns the already-attached fragment for
	 * the position or builds one through getItem, and which also refreshes the weak-reference map
	 * used by the captions toggle.
	 */
	private void updatePhotoFragment(int position, boolean captionsVisible, boolean fullState) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			final int p = position;
			final boolean cv = captionsVisible;
			final boolean fs = fullState;
			final PhotoViewerFragment current = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, p);
			if (current != null) {
				current.setCaptionsVisible(cv, fs);
			}
		}
	}
	
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps page position to a weak reference of its fragment, so this map never keeps
		 * fragments alive; destroyItem clears the reference but leaves the entry, so get() then
		 * returns null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			final Resources resources = getResources();
			if (resources != null) {
				// The three arrays are indexed in parallel by position, and getCount uses only the
				// files array, so titles and captions need at least as many entries as files or
				// this indexing throws.
				final String[] photoFiles = resources.getStringArray(R.array.Gallery221683_photo_files);
				final String[] photoTitles = resources.getStringArray(R.array.Gallery221683_photo_titles);
				final String[] photoCaptions = resources.getStringArray(R.array.Gallery221683_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// A files entry "sunset.jpg" becomes
					// "Gallery221683/gallery_1048587_904855_221683/sunset.jpg", a path inside the
					// APK assets.
					final String photoFile = "Gallery221683/gallery_1048587_904855_221683" + File.separator + photoFiles[position];
					return PhotoViewerFragment.newInstance(photoFile, photoTitles[position], photoCaptions[position], captionsVisible, captionHelper);
				}
			}
			
			// Reached only if resources or an array is null.
			return null;
		}
		
		 @Override
		  public void destroyItem(ViewGroup container, int position, Object object) {
		    super.destroyItem(container, position, object);
		    // Runs after the superclass has removed the fragment, so the stale reference is
		    // cleared but the key stays.
		    final WeakReference<Fragment> reference = fragmentRefs.get(position);
		    if (reference != null) {
				reference.clear();
			}
		  }

		 @Override
		  public Object instantiateItem(ViewGroup container, int position) {
		    Object item = super.instantiateItem(container, position);
		    if (item != null) {
		    	final PhotoViewerFragment fragment = (PhotoViewerFragment) item;
		    	final WeakReference<Fragment> reference = fragmentRefs.get(position);
			    // Clears any previous reference for this slot before replacing it, so an older
			    // fragment for the same position cannot be reached through the map.
			    if (reference != null) {
					reference.clear();
				}
		    	
		    	fragmentRefs.put(position, new WeakReference<Fragment>((Fragment) fragment));
		    }
		    return item;
		  }

		@Override
		public int getCount() {
			final Resources resources = getResources();
			final String[] photoFiles = resources.getStringArray(R.array.Gallery221683_photo_files);
			// The page count follows the files array alone.
			return photoFiles.length;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			// Group ids identify the action in onContextItemSelected (1 wallpaper, 3 share); both
			// items share item id 0, so the group is the only distinguishing field.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The switch acts on the page shown when the item is picked.
		final int currentIndex = pager.getCurrentItem();
		if (currentIndex != -1) {
			switch (item.getGroupId()) {
				case 2: {
					return true;
				}
				case 3: {
					if (canShare) {
						final Intent shareEmailIntent = createShareChooser(currentIndex);
						if (shareEmailIntent != null) {
							startActivity(shareEmailIntent);
						}
					}
					return true;
				}
				case 1: {
					if (canSetWallpaper) {
						setAsWallpaper();
					}
					return true;
				}
			}
		}
        return super.onContextItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null) {
			// Removes menu entries for features disabled in this activity; removeItem ignores ids
			// that are not present.
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (canShare) {
			// The share action is added in code, so its presence depends only on canShare at menu
			// creation.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper: {
				setAsWallpaper();
				return true;
			}
			case R.id.captions: {
				// Flip first, then push: the current page gets fullState true, while every other
				// live fragment gets false.
				captionsVisible = !captionsVisible;
				
				final int currentIndex = pager.getCurrentItem();
				updatePhotoFragment(currentIndex, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment fragment = null;
					// Pages never instantiated have no map entry, and destroyed ones yield null,
					// so only fragments still alive are updated.
					final WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
					if (reference != null) {
						fragment = reference.get();
					}
					final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
					if (i != currentIndex && photoViewerFragment != null) {
						photoViewerFragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			}
			case R.id.share:
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private String getPhotoPath(int position) {
		final Resources resources = getResources();
		final String[] photoFiles = resources.getStringArray(R.array.Gallery221683_photo_files);
		// Returns "" for an out-of-range position or a blank array entry; every caller tests for
		// "" before touching assets.
		if (position >= 0 && position < photoFiles.length && !photoFiles[position].equals("")) {
			final String photoFile = "Gallery221683/gallery_1048587_904855_221683" + File.separator + photoFiles[position];
			return photoFile;
		} else {
			return "";
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	private Uri exportPhoto(int currentIndex, boolean forWallpaper) {
		final String photoAsset = getPhotoPath(currentIndex);
		if (photoAsset != "") {
			final Uri uri = Uri.parse(photoAsset);
			if (uri != null) {
				String filename = uri.getLastPathSegment();
				String extension = filename.substring(filename.lastIndexOf("."));
				
				// For a wallpaper the base name is replaced but the extension kept: "sunset.jpg"
				// is saved as "wallpaper.jpg"; otherwise it keeps "sunset.jpg".
				if (forWallpaper) {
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
				
				File wallpaperDirectory = null;
				// From Froyo on the platform's public Pictures directory is used; before that the
				// path is built from external storage root plus "Pictures".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					wallpaperDirectory = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				} else {
					wallpaperDirectory = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
				}
				if (wallpaperDirectory != null) {
					if (!wallpaperDirectory.exists()) {
						wallpaperDirectory.mkdirs();
					}
				}

				String dir = wallpaperDirectory.getAbsolutePath();
				if (dir != null) {
					dir = uniqueFilePath(dir, filename, extension);
				}
				
				Uri wallpaperUri = null;
				if (dir != null) {
					wallpaperUri = Uri.parse(dir);
				}
				
				File wallpaperFile = null;
				if (wallpaperUri != null) {
					wallpaperFile = new File(wallpaperUri.getPath());
				}
				
				if (wallpaperFile != null) {
					try {
						// AssetManager.openFd only works for assets stored uncompressed in the
						// APK; otherwise it throws an IOException, which is caught here and
						// printed.
						AssetFileDescriptor wallpaperAFD = this.getResources().getAssets().openFd(photoAsset);
						copyAsset(wallpaperAFD, wallpaperFile);
						// Asks the media scanner to index the new file so gallery apps can see it.
						final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return wallpaperUri;
	    	}
		}
		return null;
	}
	
	private static String uniqueFilePath(String directory, String filename, String extension) {
		File file = new File(directory, filename + extension);
        int pos = 0;
        String newFile = filename + extension;

        while (file.exists()) {
            newFile = filename + ++pos + extension;
            file = new File(directory, newFile);
        }
        return "file://" + directory + File.separator + newFile;
    }

	private void setAsWallpaper() {
		// Stored for the dialog listener, which runs later and reads this field.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// True after the user has already denied the permission once; an explanatory dialog is
			// shown first and the request is sent only if OK is pressed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery221683.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;

						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener);

				builder.create().show();
			} else {
				// Uses the literal 2 directly, matching the case in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			// Permission already held, so the wallpaper flow runs immediately for the current
			// page.
			setWallpaper(pager.getCurrentItem());
		}
    }

	private void setWallpaper(int currentIndex) {
		if (canSetWallpaper) {
			// The chooser path runs on Gingerbread and later, or when WallpaperHelper.supportsChooser()
			// is true; the else branch sets the wallpaper directly from the asset.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsChooser()) {
				if (canSetWallpaper) {
					final String photoAsset = getPhotoPath(currentIndex);
					if (photoAsset != "") {
						// canSetWallpaper is true inside this branch, so the export uses the
						// "wallpaper" file name.
						final Uri wallpaperUri = exportPhoto(currentIndex, canSetWallpaper);

						File wallpaperFile = null;
						if (wallpaperUri != null) {
							wallpaperFile = new File(wallpaperUri.getPath());
						}
						
						Uri uri = null;
						
						String absPath = wallpaperFile.getAbsolutePath();
						String[] projection = { MediaStore.Images.Media._ID };

						// Match on the file path
						String selection = MediaStore.Images.Media.DATA + "=? ";
						String[] selectionArgs = new String[] { absPath };
						Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
						if (query != null && query.moveToFirst()) {
							// We found the ID. Append it to the content URI
							int id = query.getInt(query.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (wallpaperFile.exists()) {
							// File isn't in the media database yet
							// Let's add it
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, absPath);
							// When no row is found but the file exists on disk, a row pointing at
							// it is inserted and the returned content Uri is used instead.
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (query != null) {
							query.close();
						}
						
						if (uri != null) {
							try {
								// ACTION_ATTACH_DATA lets the user choose an app that can take the
								// image, such as a wallpaper setter; read and write grants let
								// that app open the content Uri.
								final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
								attachIntent.setDataAndType(uri, "image/*");
								attachIntent.putExtra("mimeType", "image/*");
								attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

								Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
								// Adds FLAG_ACTIVITY_NEW_TASK to the chooser intent.
								chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getActivityTitleForAnalytics();
								startActivity(chooserIntent);
								return;
							} catch (ActivityNotFoundException e) {
								// When no app can handle the chooser, a helper-provided fallback
								// takes priority over setting the wallpaper directly.
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.showFallback(this);
									return;
								}
								// no activity to handle the chooser, set the wallpaper directly
								try {
									if (photoAsset != "") {
										try {
											// Marked pending before setStream so the broadcast it
											// triggers shows the success toast; reset on failure
											// so a later unrelated change shows nothing.
											wallpaperPending = true;
											InputStream is = getResources().getAssets().open(photoAsset);
											try {
												WallpaperManager.getInstance(this).setStream(is);
											} finally {
												is.close();
											}
											getActivityTitleForAnalytics();
										} catch (IOException ioe) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException npe) {
									// ignored
								}
							}
						}
					}
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				// Reached only below Gingerbread when the chooser is not supported: the asset
				// stream is handed straight to WallpaperManager and the stream is closed in
				// finally even if setStream throws.
				final String photoAsset = getPhotoPath(currentIndex);
				if (photoAsset != "") {
					try {
						wallpaperPending = true;
						InputStream is = getResources().getAssets().open(photoAsset);
					    try {
					    	WallpaperManager.getInstance(this).setStream(is);
					    } finally {
					    	is.close();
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

	/**
	 * Streams the asset into the file through an 8 KB buffer, logging and rethrowing any
	 * IOException; both streams are closed in finally, input before output.
	 */
	private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = new BufferedInputStream(assetFileDescriptor.createInputStream());
	      out = new BufferedOutputStream(new FileOutputStream(file));

	      // Transfer bytes from in to out
	      byte[] buf = new byte[8192];
	      int len;
	      while ((len = in.read(buf)) != -1) {
	        out.write(buf, 0, len);
	      }
	    } catch (IOException ioe) {
	      ioe.printStackTrace();
	      throw ioe;
	    } finally {
	      try {
	        if (in != null) {
	          in.close();
	        }
	        if (out != null) {
	          out.close();
	        }
	      } catch (IOException ioe) {
	    	  ioe.printStackTrace();
	    	  throw ioe;
	      }
	    }
	  }

	/**
	 * Copies the page's asset into the app's private files directory and wraps it in an
	 * ACTION_SEND intent with a FileProvider Uri and a read grant; it returns null when sharing is
	 * off, the page has no asset, or any step throws.
	 */
	private Intent createShareIntent(int currentIndex) {
    	Intent emailIntent = null;
    	if (canShare) {
			emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("image/*");
			
			final String photoFilenameWithPath = getPhotoPath(currentIndex);
			if (photoFilenameWithPath != "") {
				final String extension = photoFilenameWithPath.substring(photoFilenameWithPath.lastIndexOf("."));
				// A millisecond timestamp plus the asset's extension, e.g. "<millis>.jpg", so each
				// share writes a new file rather than overwriting an earlier one.
				final String tempFilename = System.currentTimeMillis() + extension;
				final File localFile = new File(getFilesDir(), tempFilename);
				try {
					final InputStream in = getAssets().open(photoFilenameWithPath);
					byte[] buffer = new byte[1024];
					FileOutputStream fos = new FileOutputStream(localFile);
					int length = 0;
					while ((length = in.read(buffer, 0, 1024)) > 0) {
						fos.write(buffer, 0, length);				
					}
					fos.close();
					in.close();
					final File filepath = localFile;
					// The authority is the package name plus ".provider", so it must match the
					// provider declared for this app or getUriForFile fails and the catch returns
					// null.
					final Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", filepath);
					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				} catch (Exception e) {
					emailIntent = null;
				}
			} else {
				emailIntent = null;
			}
    	}
		return emailIntent;
    }
	
	/**
	 * Wraps the send intent in a chooser titled from share_using; null propagates when the share
	 * intent could not be built.
	 */
	private Intent createShareChooser(int currentIndex) {
		if (canShare) {
			final Intent sendIntent = createShareIntent(currentIndex);
			if (sendIntent != null) {
				return Intent.createChooser(sendIntent, getString(R.string.share_using)); // Always show the chooser (if there are multiple options available)
			} else {
				return null;
			}
		}
		return null;
	}
}
