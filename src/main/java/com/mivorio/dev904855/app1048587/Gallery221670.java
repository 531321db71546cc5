/*
 * Shows a set of bundled asset photos in a swipeable pager, one page per entry of a string-array
 * resource, with optional captions, sharing and set-as-wallpaper actions from the options and
 * context menus. The photo list comes from resource arrays read anew on each call, and the share,
 * save and adapter paths all build the asset path from the same folder prefix plus the file name.
 * The wallpaper action first goes through requestStoragePermission; once write access is held or
 * granted, setAsWallpaper copies the asset into the public Pictures directory, registers it with
 * the media store and offers an attach-data chooser, falling back to WallpaperManager.
 * captionsEnabled is shared state that page-change callbacks and the captions menu item push into
 * live fragments, and it survives recreation through the saved-state key "CaptionState". A
 * receiver registered in onCreate and removed in onDestroy shows a success toast when a wallpaper
 * change arrives while wallpaperPending is set.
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.support.v4.content.ContextCompat;
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

/**
 * Implements the pager's page-change listener itself, so onPageScrolled and onPageSelected below
 * receive the pager's callbacks once onCreate registers this activity.
 */
public class Gallery221670 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Static, so one helper is shared by every instance of this activity; it is used only by
	 * isParentReachable.
	 */
	private static ActivityHelper navHelper = new ActivityHelper();
	/**
	 * Nothing here sets this to true, and onCreate reads the "index_position" extra only when it
	 * is true.
	 */
	private boolean hasStartIndex = false;
	/**
	 * Set to 2 by requestStoragePermission and passed with the request made from the rationale
	 * dialog; onRequestPermissionsResult matches the same value 2.
	 */
	private int permissionRequestCode;
	int selectedPosition = -1;

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.photo_main);
	}

	@Override
	protected boolean isParentReachable () {
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected int getDetailOverridesResId () {
		int resid = super.getDetailOverridesResId();
		// Use the pinned variant of the detail overrides
		if (resid == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resid == R.style.DetailOverrides_UnpinnedNoImage){
			return R.style.DetailOverrides_PinnedNoImage;
		}
		// Any style other than the two unpinned variants is returned unchanged.
		return resid;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221670_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	 * Computed once when the activity object is built; it gates the wallpaper context entry, the
	 * options menu item and setAsWallpaper itself.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = false;
    private boolean captionsDefault = false;
    /**
     * Only a starting value: onCreate overwrites it from saved state or from captionsDefault.
     */
    private boolean captionsEnabled = captionsDefault;


    /**
     * Returns "" when position is outside the files array or its entry is empty, otherwise the
     * asset-relative path; e.g. position 0 with entry "a.jpg" gives the folder prefix followed by
     * "a.jpg". Callers test for the empty result before opening the asset.
     */
    private String getPhotoPath(int position) {
        Resources res = getResources();
        String filename = "";
        String[] files = res.getStringArray(R.array.Gallery221670_photo_files);
        if (position >= 0 && position < files.length && !files[position].equals("")) {
            filename = "Gallery221670/gallery_1048587_904855_221670/";
            String photoFile = files[position];
            if (photoFile != "") {
                filename = filename + photoFile;
            }
        }
        return filename;
    }

	/**
	 * Copies the asset into the app's private files directory so another app can read it through a
	 * content URI. The result is null when sharing is off, the path is empty, or any exception
	 * occurs during the copy or URI lookup.
	 */
	private Intent buildShareIntent(int position) {
		if (!shareEnabled) {
			return null;
		}
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/*");
		String filename = getPhotoPath(position);
		if (filename != "") {
			// Create file name for the shared copy
	        String ext = filename.substring(filename.lastIndexOf("."));
	        String temp_file = String.valueOf(System.currentTimeMillis()) + ext;
			File destFile = new File(getFilesDir(), temp_file);

			// Copy into the app's files directory
			try {
				InputStream in = getAssets().open(filename);
		    	byte[] buf = new byte[1024];
				FileOutputStream f = new FileOutputStream(destFile);
				int len;
				// Copies in 1024-byte chunks until read reports no more data (0 or -1).
				while((len = in.read(buf, 0, buf.length)) > 0){
					f.write(buf, 0, len);
				}
				f.close();
				in.close();
				// Setup sharing
	        	Uri share_uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", destFile);
	        	// The authority is the package name plus ".provider"; the read grant lets the
	        	// receiving app open the URI without any storage permission of its own.
	        	share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        	share.putExtra(Intent.EXTRA_STREAM, share_uri);
	        	return share;
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Wraps the send intent in a chooser titled by share_using; a null from buildShareIntent
	 * passes straight through, and callers skip startActivity in that case.
	 */
	private Intent createShareChooser(int position) {
		if (!shareEnabled) {
			return null;
		}
		Intent intent = null;

		Intent share = buildShareIntent(position);
		if (share != null) {
			intent = Intent.createChooser(share, getString(R.string.share_using));
		}
		
		return intent;
	}

	/**
	 * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set true just before a direct WallpaperManager.setStream call, and cleared when that call
	 * fails or when the receiver handles the next wallpaper-change broadcast.
	 */
	private boolean wallpaperPending = false;

	private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Toasts only while a direct set is pending, so later wallpaper changes show no
            // message, and a single broadcast clears the flag.
            if (wallpaperPending) {
            	Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            	wallpaperPending = false;
            }
        }
    }

	
    /**
     * Gets a string of unique file name. Checks for uniqueness in the
     * provided folder
     * @param folder folder to check for unique file name
     * @param fileName the name file should start with
     * @param extension the extension the file will end with, including '.'
     * @return a file URI string with the unique file name
     */
    private static String uniqueFileName(String folder, String fileName, String extension)
    {
        File f;
        String name = fileName + extension;

        f = new File(folder, name);

        // Tries the bare name first, then appends 1, 2, ... until no file exists; e.g. with
        // "wallpaper.jpg" taken and "wallpaper1.jpg" free, the loop ends at count 1.
        int count = 0;
        while(f.exists())
        {
            count++;
            name = fileName + count + extension;
            f = new File(folder, name);
        }
        name = "file://" + folder + File.separator + name;
        return name;
    }

    /***
     * Save asset file to device
     * @param source Asset file descriptor
     * @param out target file
     * @throws IOException
     */
    private static void copyAsset(AssetFileDescriptor source, File out) throws IOException {
        InputStream in = null;
        OutputStream os = null;

        try{
            // Reads through an 8 KB buffer, with buffered streams on both sides.
            byte[] buffer = new byte[1024 * 8];
            in = new BufferedInputStream(source.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(out));
            int length = 0;
            while((length = in.read(buffer)) != -1){
                os.write(buffer, 0, length);

            }
        }catch(IOException e){
            e.printStackTrace();
            throw e;
        }finally{
            // Both streams are closed whether or not the copy succeeded; an IOException from
            // closing is printed and rethrown like one from copying.
            try {
                if(in != null)
                    in.close();
                if(os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /*
     * Copies the photo at the given position into the Pictures folder
     * and returns the file URI of the copy
     * @param position index of the photo
     * @param wallPaper whether the copy is named as a wallpaper
     */
    private Uri saveToPictures(int position, boolean wallPaper) {
        // resources
        Resources resources = getResources();
        AssetManager assetManager = resources.getAssets();

        // asset path of the photo
        String filename = getPhotoPath(position);
        if (filename == "") {
            return null;
        }
        // source file (asset)
        AssetFileDescriptor descriptor = null;

        // Parsing the relative asset path only serves to take its last segment, the bare file
        // name, e.g. "a.jpg".
        Uri uri = Uri.parse(filename);
        if (uri == null) {
            return null;
        }
        String assetFile = uri.getLastPathSegment();

        String fileName = null;
        String ext = assetFile.substring(assetFile.lastIndexOf("."));

        // With wallPaper set, the copy's base name is "wallpaper" plus the asset's extension;
        // otherwise the base name is the asset file name, and uniqueFileName adds ext after it.
        // The ".jpg" branches cover an empty last segment.
        if (wallPaper) {
            if (assetFile != null && !"".equals(assetFile)) {
                ext = assetFile.substring(assetFile.lastIndexOf("."));
                fileName = "wallpaper";
            } else {
                ext = ".jpg";
                fileName = "wallpaper";
            }
        } else {
            if (assetFile !=null && !"".equals(assetFile)) {
                ext = assetFile.substring(assetFile.lastIndexOf("."));
                fileName = assetFile;
            } else {
                ext = ".jpg";
                fileName = "image";
            }
        }

        File fileObject = null;
        Uri savedUri = null;

        File destinationFolder;
        // On FROYO and later the public Pictures directory comes from the platform; older builds
        // build the same Pictures path from the external storage root. Both use the same fixed
        // subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            destinationFolder = new File(dir, File.separator + "Fantasy Wallpapers");
        } else {
            String dir = Environment.getExternalStorageDirectory() +
                File.separator + "Pictures" +
                File.separator + "Fantasy Wallpapers";
            destinationFolder = new File(dir);
        }

        // Creates the subfolder and any missing parents on the first save.
        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }

        String destFolderPath = destinationFolder.getAbsolutePath();
        if (destFolderPath != null)            
            destFolderPath = uniqueFileName(destFolderPath, fileName, ext);

        if(destFolderPath != null) {
            savedUri = Uri.parse(destFolderPath);
            if (savedUri != null) 
                fileObject = new File(savedUri.getPath());
        }

        if (fileObject != null) {
            // An IOException from opening or copying is only printed; savedUri is still returned,
            // and setAsWallpaper checks whether the file exists before inserting it into the media
            // store.
            try {
                descriptor = assetManager.openFd(filename);
                copyAsset(descriptor, fileObject);
                // scan file for Picture Gallery apps
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return savedUri;
    }

	/**
	 * Entry point after the storage permission is held. On the chooser path it copies the asset to
	 * Pictures, gets a media-store content URI for the copy and starts an ACTION_ATTACH_DATA
	 * chooser. When no activity handles the chooser, it uses WallpaperHelper's fallback or sets
	 * the wallpaper straight from the asset stream.
	 */
	private void setAsWallpaper(int position) {
		if (!wallpaperEnabled) {
			return;
		}
		// GINGERBREAD or later, or WallpaperHelper.supportsChooser(), selects the chooser path;
		// any other build sets the wallpaper directly in the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsChooser()) {
			if (wallpaperEnabled) {
	            String filename = getPhotoPath(position);
		        if (filename != "") {
		        	// wallpaperEnabled is true at this point, so the copy is saved under the
		        	// "wallpaper" base name.
		        	Uri savedUri = saveToPictures(position, wallpaperEnabled);
		    		File destFile = new File(savedUri.getPath());
		            String destFolderPath = destFile.getAbsolutePath();
		            ContentResolver cr = getContentResolver();
		    		Cursor cursor;

		    		Uri uri = null;
		    		// Looks for an existing media-store row whose DATA column equals the copy's
		    		// absolute path; a match with _ID 42 yields EXTERNAL_CONTENT_URI with "/42"
		    		// appended.
		    		cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		    				new String[] { MediaStore.Images.Media._ID },
		    				MediaStore.Images.Media.DATA + "=? ",
		    				new String[] { destFolderPath }, null);
		    		if (cursor != null && cursor.moveToFirst()) {
		    			int id = cursor.getInt(cursor .getColumnIndex(MediaStore.MediaColumns._ID));
		    			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		    			uri = Uri.withAppendedPath(baseUri, String.valueOf(id));
		    	    } else {
		    	    	// With no matching row, a new row holding only the file path is inserted,
		    	    	// and the returned URI is used; the intent is only offered when one of the
		    	    	// two steps yields a URI.
		    	    	if (destFile.exists() ) {
		    	    		ContentValues values = new ContentValues();
		    	    		values.put(MediaStore.Images.Media.DATA, destFolderPath);
		    	    		uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		    	    	}
		    	    }
		    		if (cursor != null) {
		    			cursor.close();
		    		}

		    		if (uri != null) {
		    			// The chooser targets apps that accept an image through
		    			// ACTION_ATTACH_DATA. Read and write grants go with the content URI, and
		    			// NEW_TASK is added to the chooser.
		    			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		    			intent.setDataAndType(uri, "image/*");
		                intent.putExtra("mimeType", "image/*"); 
		    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		    			Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
		    			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			getActivityTitleForAnalytics();
		    			try {
		    				startActivity(chooser);
		    			} catch (ActivityNotFoundException ex) {
		    				if (WallpaperHelper.hasFallback()) {
		    					WallpaperHelper.showFallback(this);
		    				} else {
		    					try {
		    						// Set the wallpaper directly when no app handles the chooser
		    						try {
		    							// Set before the stream is applied, so the
		    							// wallpaper-change broadcast that follows finds the flag
		    							// and shows the success toast.
		    							wallpaperPending = true;
		    							InputStream is = Gallery221670.this.getResources().getAssets().open(filename);
		    							WallpaperManager wm = WallpaperManager.getInstance(this);
		    							try {
		    								// The asset stream is closed in finally whether
		    								// setStream succeeds or throws; an IOException resets
		    								// the pending flag and shows the failure toast
		    								// instead.
		    								wm.setStream(is);
		    							} finally {
		    								is.close();
		    							}
		    							getActivityTitleForAnalytics();
		    						} catch (IOException ioEx) {
		    							wallpaperPending = false;
		    							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		    						}
		    					} catch (NullPointerException facebookBug) {
		    						// Do nothing
		    					}
		    				}
		    			}
		    		}
		        }
			}
			
		} else {
            // This path needs no copy on external storage and no media-store entry: the asset
            // stream goes straight to WallpaperManager.
            String filename = getPhotoPath(position);
	        if (filename != "") {
		    	try {
		    		wallpaperPending = true;
		    		InputStream is = Gallery221670.this.getResources().getAssets().open(filename);
		    		WallpaperManager wm = WallpaperManager.getInstance(this);
		    		try {
		    			wm.setStream(is);
		    		} finally {
		    			is.close();
		    		}
		    		getActivityTitleForAnalytics();
		    	} catch ( IOException ex) {
		    		wallpaperPending = false;
		    		Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		    	}
	        }
		}
	}


	
	/**
	 * Context menu items are told apart only by group id; each is added with item id 0. Group 2
	 * never gets an item here, though onContextItemSelected accepts it.
	 */
	private static final int PHOTO_MENU_GROUP_WALLPAPER = 1;
	private static final int PHOTO_MENU_GROUP_SEND_TEXT = 2;
	private static final int PHOTO_MENU_GROUP_SHARE = 3;

	/**
	 * Entries appear only for enabled features, so with both flags off the menu shows just its
	 * title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(PHOTO_MENU_GROUP_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(PHOTO_MENU_GROUP_SHARE, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * When write access is already granted, this sets the current page as wallpaper at once.
	 * Otherwise it asks the system, first showing a rationale dialog when the platform says one is
	 * due. The answer arrives in onRequestPermissionsResult under request code 2.
	 */
	private void requestStoragePermission() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// One listener serves both buttons but reacts only to BUTTON_POSITIVE, so Cancel
				// just closes the dialog without a request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface p_dlg, int p_which) {
						switch (p_which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery221670.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
						}
					}
				};
				DialogInterface.OnClickListener posListener = listener;
				DialogInterface.OnClickListener negListener = listener;
				new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, posListener).setNegativeButton(android.R.string.cancel, negListener).create().show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
            setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Acts on the pager's current page, not on any position stored with the menu.
		int photoPosition = pager.getCurrentItem();
		if (photoPosition != -1) {
			switch(item.getGroupId()) {
				case PHOTO_MENU_GROUP_WALLPAPER:
					if (wallpaperEnabled) {
						requestStoragePermission();
					}
					return true;
				case PHOTO_MENU_GROUP_SEND_TEXT:
					return true;
				case PHOTO_MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent share = createShareChooser(photoPosition);
						if (share != null) {
							startActivity(share);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}
	
	private CaptionHelper captionStore = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery221670_activity_title);

		// After recreation a missing key defaults to true; a fresh start uses captionsDefault.
		captionsEnabled = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

		// Kept in a field and handed to every PhotoViewerFragment the adapter creates.
		captionStore = CaptionHelper.getInstance(this);

        // Paired with unregisterReceiver in onDestroy, so each instance holds its registration
        // only for its own lifetime.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        float pageMargin = 16;
        // Converts 16 dp to pixels for the gap between pages, e.g. 32 px at a density of 2.0.
        int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMargin, getResources().getDisplayMetrics());
        pager.setPageMargin( pixels );
        pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// A start position is applied without animation, and only when the extra is present and
		// not -1.
		if (hasStartIndex) {
	        Bundle bundleExtras = getIntent().getExtras();
	        int position;
	        if (bundleExtras != null) {
	        	position = bundleExtras.getInt("index_position", -1);
	        } else {
	        	position = -1;
	        }
	        if (position != -1) {
				pager.setCurrentItem(position, false);
			}
		}
        // Loads the content ad into its layout here and again in onDelayedAdLoad.
        AdLoader.loadAd(this,  findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

    @Override
    public void onDestroy() {
		super.onDestroy();
    	// Must match the registration in onCreate; unregistering a receiver that was never
    	// registered throws.
    	unregisterReceiver(wallpaperReceiver);
	}

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        AdLoader.loadAd(this,  findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// The captions item depends on captionsDefault, not on the current captionsEnabled
			// value, so it stays in the menu even while captions are hidden.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// The share item is added in code, not inflated, and is always shown as an action with the
		// share icon.
		if (shareEnabled) {
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds a new PhotoViewerFragment for each page from three parallel arrays indexed by
	 * position. getCount uses only the files array, so the titles and captions arrays need at
	 * least as many entries.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Weak references to the fragments currently instantiated, keyed by page position; the
		 * captions toggle walks this map to reach pages other than the current one.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		@Override
		public final Fragment getItem(int position) {
			Resources resources = Gallery221670.this.getResources();
			if (resources != null) {
				String[] files = resources.getStringArray(R.array.Gallery221670_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery221670_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery221670_photo_captions);
				if (files != null && titles != null && captions != null) {
					// Unlike getPhotoPath there is no empty-entry check; the prefix is joined to
					// whatever the array holds.
					String filePath = "Gallery221670/gallery_1048587_904855_221670/"+files[position];
					return PhotoViewerFragment.newInstance(filePath, titles[position], captions[position], captionsEnabled, captionStore);
				}
			}
			return null;
		}

		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery221670_photo_files).length;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// FragmentStatePagerAdapter returns the already attached fragment for a loaded page,
			// so a repeated call refreshes the map entry with the same instance.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment instance = (PhotoViewerFragment) object;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(instance));
			}
			return object;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The entry stays in the map with a cleared reference, so later lookups get null and
			// skip that position.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
	}

	/**
	 * For a page the pager already holds, instantiateItem returns that existing fragment, which
	 * lets caption state reach the live page; positions outside 0..getCount()-1 are ignored.
	 */
	private void applyCaptionState(int position, boolean captionState, boolean show) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment instance = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (instance != null)
			{
				instance.setCaptionsVisible(captionState, show);
			}
		}
	}

	// Page change callbacks keep the caption state of visible pages in sync
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While scrolling, the page at position and the next one can both be on screen, so both
		// get the current state; on the last page position+1 fails the bounds check.
		applyCaptionState(position, captionsEnabled, false);
		applyCaptionState(position+1, captionsEnabled, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		applyCaptionState(position, captionsEnabled, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// Flips the state, applies it to the current page with show set to true, then to
				// every other page still reachable through a weak reference with show false. Pages
				// created later pick up the new value from getItem.
				captionsEnabled = !captionsEnabled;
				int currentPosition = pager.getCurrentItem();
				applyCaptionState(currentPosition, captionsEnabled, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment f = null;
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if (ref != null) {
						f = ref.get();
					}
					PhotoViewerFragment instance = (PhotoViewerFragment) f;
					if (i != currentPosition)
					{
						if (instance != null) {
							instance.setCaptionsVisible(captionsEnabled, false);
						}
					}
				}
				return true;
			case R.id.share:
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;
			case R.id.set_as_wallpaper:
				requestStoragePermission();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same key and default as onCreate, before super restores the rest of the
			// state.
			captionsEnabled = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saved under "CaptionState" so both onCreate and onRestoreInstanceState can read it
			// back.
			outState.putBoolean("CaptionState", captionsEnabled);
		}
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// Only the first result is checked, for the single permission requested; on denial
				// nothing happens and no message is shown.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsWallpaper(pager.getCurrentItem());
				}
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
		}
	}
}
