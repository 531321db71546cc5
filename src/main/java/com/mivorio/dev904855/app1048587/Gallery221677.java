/*
 * A swipeable photo viewer that pages through image assets listed in a string-array resource and
 * lets the user toggle captions, set the current photo as wallpaper, or share it.
 * PhotoPagerAdapter builds one PhotoViewerFragment per array entry and keeps weak references to
 * them, so a caption toggle can reach fragments that are already built. A wallpaper request goes
 * through checkStoragePermission and then applyWallpaper. applyWallpaper copies the asset into
 * public Pictures storage with saveToPictures, finds or inserts its MediaStore row, and opens the
 * system "set as" chooser, or else calls WallpaperManager.setStream. A receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast while wallpaperPending is set.
 */
package com.mivorio.dev904855.app1048587;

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
import android.provider.BaseColumns;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import android.support.v7.app.AlertDialog;
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

public class Gallery221677 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so all instances of the activity share it; in this class it only answers
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the photos. We use a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter} derivative,
	 * which will destroy and re-create fragments as needed.
	 */
	PhotoPagerAdapter pagerAdapter;

	/**
	 * The {@link android.support.v4.view.ViewPager} that will host the section
	 * contents.
	 */
	PhotoViewPager pager;
	int currentPosition = -1;

	private boolean hasStartIndex = false;
	/**
	 * Read once when the activity is built; it gates the wallpaper menu entries and is rechecked
	 * at the top of applyWallpaper.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
	private boolean canShare = false;
	private boolean hasCaptions = false;

	/**
	 * Held in a field so the same instance registered in onCreate can be unregistered in
	 * onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream call, and cleared on IOException or when
	 * the change broadcast arrives, so the success toast appears only for changes this activity
	 * started.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from hasCaptions, and onCreate or onRestoreInstanceState replace it with the saved
	 * "CaptionState" value when the activity is recreated.
	 */
	private boolean captionsVisible = hasCaptions;
	private CaptionHelper captionHelper = null;

	/**
	 * Always set to 2 before a request, and onRequestPermissionsResult matches the literal 2, so
	 * the two must stay in step.
	 */
	private int permissionRequestCode;

    private Uri saveToPictures(final int index, final boolean wallpaper) {
        final String path = getPhotoPath(index);
        if (path == "") {
            return null;
        }

        final Uri source = Uri.parse(path);
        if (source == null) {
            return null;
        }

        // The last segment of the asset path, e.g. ".../sunset.jpg" gives "sunset.jpg"; ext then
        // keeps the dot, giving ".jpg".
        final String filename = source.getLastPathSegment();
        final String ext = filename.substring(filename.lastIndexOf("."));
        String prefix;
        String defaultExt;

        // For a wallpaper the file becomes "wallpaper" plus the asset's extension. Otherwise the
        // whole asset name is the prefix, so "sunset.jpg" becomes "sunset.jpg.jpg".
        if (wallpaper) {
            prefix = "wallpaper";
            if ((filename == null) || ("".equals(filename))) {
                defaultExt = ".jpg";
            } else {
                defaultExt = filename.substring(filename.lastIndexOf("."));
            }
        } else {
            if ((filename == null) || ("".equals(filename))) {
                prefix = "image";
                defaultExt = ".jpg";
            } else {
                prefix = filename;
                defaultExt = ext;
            }
        }

        final File wallpapers;
        // getExternalStoragePublicDirectory exists from API 8 (FROYO); older builds assemble the
        // same Pictures path by hand.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            wallpapers = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Fantasy Wallpapers");
        } else {
            wallpapers = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
        }

        if (!wallpapers.exists()) {
            // The result of mkdirs isn't checked; if it fails, the copy below fails and throws an
            // IOException, which is caught.
            wallpapers.mkdirs();
        }

        String output = wallpapers.getAbsolutePath();
        if (output != null) {
            output = uniqueFileUri(output, prefix, defaultExt);
        }

        Uri dest = null;
        File dst = null;
        if (output != null) {
            dest = Uri.parse(output);
            if (dest != null) {
                dst = new File(dest.getPath());
            }
        }

        if (dst != null) {
            // Copy from asset to file
            try {
                // AssetManager.openFd only works for assets stored uncompressed in the APK;
                // otherwise it throws, and the catch below handles that as an IOException.
                copyAssetToFile(getResources().getAssets().openFd(path), dst);
                // Registers the new file with the media store. The scan runs asynchronously, so
                // applyWallpaper's later query may not find it yet, and its insert branch covers
                // that case.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dest));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dest;
    }


    private final static String uniqueFileUri(final String wallDir, final String prefix, final String ext) {
        int index = 0;
        final String filename = prefix + ext;

        File file = new File(wallDir, filename);
        while (file.exists()) {
            index++;
            file = new File(wallDir, prefix + index + ext);
        }

        return "file://" + wallDir + File.separator + file.getName();
    }

	/**
	 * When WRITE_EXTERNAL_STORAGE is already granted it applies the wallpaper for the current page
	 * at once. Otherwise it requests the permission, first showing a rationale dialog if the
	 * system asks for one. The answer comes back in onRequestPermissionsResult, which applies the
	 * wallpaper.
	 */
	private void checkStoragePermission() {
		// Get the user's permission
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Check for rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Get the message and initiate a dialog
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons share this listener; only the positive button requests the
						// permission, and cancel just closes the dialog.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Confirmed...request permission
								ActivityCompat.requestPermissions(Gallery221677.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								break;
						}
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create()
						.show();

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
		} else {
			applyWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * instantiateItem returns the fragment the adapter already holds for that position, or builds
	 * one through getItem. The range check drops positions such as -1 or count. show is true only
	 * for the visible page when captions are toggled.
	 */
	private void updateFragment(int position, boolean captionsVisible, boolean show) {
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionsVisible, show);
			}
		}
	}
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float fraction, int positionOffsetPixels) {
		// While swiping, the page at position and the page to its right are both partly on screen,
		// so both get the current caption state. For the last page, position + 1 equals the count
		// and is ignored.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Reset the pager's active view and update caption visibility
		pager.activeView = null;
		updateFragment(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221677_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each of the two unpinned style variants for its pinned counterpart; any other
		// style from the superclass passes through unchanged.
		int result = super.getDetailOverridesResId();

		// Photo activities use the pinned variant of the unpinned detail overrides
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if ((result == R.style.DetailOverrides_UnpinnedNoImage)) {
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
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
		int index = pager.getCurrentItem();
		if(index != -1) {
			// These group ids match the ones added in onCreateContextMenu: 1 is wallpaper and 3 is
			// share. Group 2 is consumed with no action, and any other group goes to the
			// superclass.
			switch (item.getGroupId()) {
				case 2:
					break;
				case 1:
					if (canSetWallpaper) {
						checkStoragePermission();
					}
					break;
				case 3:
					if (canShare) {
						Intent intent = createShareChooser(index);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the toolbar (if enabled)
		setToolbarTitle(R.string.Gallery221677_activity_title);

		// Missing key defaults to true; the same key and default are read again in
		// onRestoreInstanceState.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		captionHelper = CaptionHelper.getInstance(this);

		// Listen for wallpaper changes
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Must be paired with the unregisterReceiver in onDestroy, or the registration outlives
		// the activity.
		registerReceiver(wallpaperReceiver, filter);

		// Create the adapter that will return a fragment for each photo.
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		pager = findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at a density of 2.0 that is 32
		// pixels.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// The start page comes from the "index_position" extra. -1, or no extras at all, leaves
		// the pager on its first page, and false jumps there without a swipe animation.
		if (hasStartIndex) {
			Bundle extras = getIntent().getExtras();
			int index = -1;

			if (extras != null) {
				index = getIntent().getExtras().getInt("index_position", -1);
			}

			if (index != -1) {
				// Change position
				pager.setCurrentItem(index, false);
			}
		}

		// Loads the content ad into contentAdLayout; onDelayedAdLoad makes the same call again.
		AdLoader.loadAd(
				this,
				findViewById(R.id.contentAdLayout),
				AdPlacement.CONTENT);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			// Items are told apart by group id (1 wallpaper, 3 share), because
			// onContextItemSelected switches on getGroupId, not on the item id.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// Removes menu items for disabled features so they never reach onOptionsItemSelected.
			if (!hasCaptions) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (canShare) {
			// Added in code with id R.id.share, which onOptionsItemSelected handles by starting
			// the share chooser.
			final MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(
				this,
				findViewById(R.id.contentAdLayout),
				AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The visible page gets the new state with show=true, and other live fragments are
				// updated quietly through the adapter's weak references. Pages not built yet pick
				// up captionsVisible when getItem creates them.
				captionsVisible = !captionsVisible;

				int selectedPage = pager.getCurrentItem();
				updateFragment(selectedPage, captionsVisible, true);

				for (int index = 0; index < pagerAdapter.getCount(); index++) {
					Fragment fragment = null;
					// A reference may be missing, or already cleared by destroyItem or garbage
					// collection; a null fragment is simply skipped.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(index);
					if (fragmentRef != null) {
						fragment = fragmentRef.get();
					}
					final PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
					if ((index != selectedPage) && (photoFragment != null)) {
						photoFragment.setCaptionsVisible(captionsVisible, false);
					}
				}

				return true;
			case R.id.set_as_wallpaper:
				checkStoragePermission();
				return true;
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

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// An empty result array, as when the request is interrupted, counts as a denial,
				// and nothing happens.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					applyWallpaper(pager.getCurrentItem());
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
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
			// Saved under the same key that onCreate and onRestoreInstanceState read.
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
		setContentView(R.layout.photo_main);
	}

    /**
     * Takes one of two routes. Below Gingerbread, when there is no chooser, it streams the asset
     * straight into WallpaperManager. Otherwise it copies the asset to Pictures, looks up or
     * inserts its MediaStore content Uri, and starts an ACTION_ATTACH_DATA chooser. If no activity
     * handles that, it shows WallpaperHelper's fallback when one exists, or else sets the
     * wallpaper directly.
     */
    private void applyWallpaper(final int index) {
        if (!canSetWallpaper) {
            return;
        }

        // Set wallpaper directly on old platforms without 'set as' support
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.supportsChooser()) {
            final String setPhotoPath = getPhotoPath(index);
            if (setPhotoPath != "") {
                try {
                    // Set wallpaper from file and show status
                    wallpaperPending = true;
                    final InputStream src = getResources().getAssets().open(setPhotoPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(src);
                    } finally {
                        src.close();
                    }
                    // The returned title is discarded.
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (!canSetWallpaper) {
            return;
        }

        final String setFilename = getPhotoPath(index);
        if (setFilename == "") {
            return;
        }

        // canSetWallpaper is true at this point, since the method returned earlier otherwise, so
        // the copy always gets the "wallpaper" prefix.
        final Uri destUri = saveToPictures(index, canSetWallpaper);
        final File file = new File(destUri.getPath());
        final String filePath = file.getAbsolutePath();

        final ContentResolver cr = getContentResolver();
        // Looks up the _ID of the row whose DATA column holds the absolute path of the copied
        // file.
        final Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {BaseColumns._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[] {filePath}, null);

        Uri imgUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            final int idIndex = cursor.getColumnIndex(BaseColumns._ID);
            final int id = cursor.getInt(idIndex);
            imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            // A row is inserted only if the copy actually produced a file; if it didn't, imgUri
            // stays null and the method ends without starting anything.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                imgUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // The cursor is closed in both branches, whether the lookup matched or not.
        if (cursor != null) {
            cursor.close();
        }

        if (imgUri != null) {
            // Use the Android 'set as' activity
            final Intent setWallIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            setWallIntent.setDataAndType(imgUri, "image/*");
            setWallIntent.putExtra("mimeType", "image/*");
            // Lets the app chosen to handle the content Uri open it without holding storage
            // permission itself.
            setWallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final Intent openInChooser = Intent.createChooser(setWallIntent, getString(R.string.set_as_chooser_title));
            openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();
            try {
                startActivity(openInChooser);
            } catch (ActivityNotFoundException anfe) {
                // When WallpaperHelper offers a fallback, it replaces the direct setStream route
                // below.
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.showFallback(this);
                    return;
                }

                // No 'set as' activity found...use the legacy method instead
                try {
                    if (setFilename != "") {
                        try {
                            // Set wallpaper from file and show status
                            wallpaperPending = true;
                            final InputStream src = getResources().getAssets().open(setFilename);
                            try {
                                WallpaperManager.getInstance(this).setStream(src);
                            } finally {
                                src.close();
                            }
                            getActivityTitleForAnalytics();
                        } catch (IOException e) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (NullPointerException e) {
                    // Current view null...do nothing for now;
                }
            }
        }
    }

    /**
     * Maps a pager index to its asset path. For example, entry "a.jpg" at index 0 gives
     * "Gallery221677/gallery_1048587_904855_221677/a.jpg". An index out of range or a blank entry
     * gives "", which callers check for. The folder prefix must match the one in
     * PhotoPagerAdapter.getItem.
     */
    private String getPhotoPath(final int index) {
        final String[] files = getResources().getStringArray(R.array.Gallery221677_photo_files);
        if (index >= 0 && index < files.length) {
            if (!files[index].equals("")) {
                return "Gallery221677/gallery_1048587_904855_221677/" + files[index];
            }
        }
        return "";
    }

    /**
     * Copies the asset into the app's private files directory, named by the current millisecond
     * count plus the original extension, so 12345 and ".png" give "12345.png". It wraps that file
     * in a Uri from FileProviderWrapper with the authority packageName + ".provider". Any
     * exception makes it return null, and callers then start nothing.
     */
    private Intent createShareIntent(final int index) {
        if (!canShare) {
            return null;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        final String shareFilename = getPhotoPath(index);
        if (shareFilename == "") {
            return null;
        }

        // Copy photo to the app's files directory so it can be shared
        final String extension = shareFilename.substring(shareFilename.lastIndexOf("."));
        final String shareFile = System.currentTimeMillis() + extension;
        final File shareFileHandle = new File(getFilesDir(), shareFile);

        try {
            final InputStream myInput = getAssets().open(shareFilename);

            byte[] buffer = new byte[1024];
            int length;
            FileOutputStream myOutput = new FileOutputStream(shareFileHandle);
            // read returns -1 at the end of the stream, which ends the loop.
            while((length = myInput.read(buffer, 0,1024)) > 0){
                myOutput.write(buffer, 0, length);
            }

            myOutput.close();
            myInput.close();

            // Send an intent to share the image
            final Uri imageToShare = FileProviderWrapper.getUriForFile(getApplicationContext(), this.getPackageName() + ".provider", shareFileHandle);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, imageToShare);

            return share;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using; it returns null whenever
     * createShareIntent does.
     */
    private Intent createShareChooser(final int index) {
        if (!canShare) {
            return null;
        }
        Intent intent = createShareIntent(index);
        if (intent == null) {
            return null;
        }
        return Intent.createChooser(intent, getString(R.string.share_using));
    }

    /**
     * Copies the asset's stream to destination through an 8 KB buffer. Both streams are closed in
     * finally, and any IOException is printed and rethrown to the caller.
     */
    private static void copyAssetToFile(final AssetFileDescriptor asset, final File destination) throws IOException {
        final int BUFFER = 8192;
        final byte[] data = new byte[BUFFER];

        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(asset.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destination));

            int count;
            while((count = bufferedInputStream.read(data)) != -1) {
                bufferedOutputStream.write(data, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Reads and clears the outer activity's wallpaperPending, so a toast appears once per change
     * this activity started, and not for changes made elsewhere.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                final Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();

                wallpaperPending = false;
            }
        }
    }
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keyed by pager position. Weak references let fragments that FragmentStatePagerAdapter
		 * drops be collected, so an entry can go empty at any time.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Clears the stored reference so caption toggles skip a fragment that has been
			// destroyed.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public int getCount() {
			// Re-reads the resource array on each call, so the page count is always the length of
			// the photo file list.
			return getResources().getStringArray(R.array.Gallery221677_photo_files).length;
		}

        @Override
        public Fragment getItem(final int position) {
            final Resources resources = getResources();
            if (resources != null) {
                final String[] photoFiles = resources.getStringArray(R.array.Gallery221677_photo_files);
                final String[] titles = resources.getStringArray(R.array.Gallery221677_photo_titles);
                final String[] captions = resources.getStringArray(R.array.Gallery221677_photo_captions);

                if (photoFiles != null && titles != null && captions != null) {
                    return PhotoViewerFragment.newInstance(
                            "Gallery221677/gallery_1048587_904855_221677/" + photoFiles[position],
                            titles[position],
                            captions[position],
                            captionsVisible, captionHelper);
                }
            }
            return null;
        }

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment it already holds or a new one from getItem; the
			// old weak reference is cleared and replaced, so the map tracks the latest fragment
			// for each position.
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return item;
		}
	}
}
