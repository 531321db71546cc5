/*
 * Shows a swipeable gallery of images bundled as app assets, one fragment per image, with caption
 * toggling, sharing and a set-as-wallpaper action. The pager count and each page's file, title and
 * caption come from three parallel string arrays read by the same index. Caption visibility is one
 * activity-level flag: it is pushed into live fragments when pages scroll, when a page is selected
 * or when the user toggles it, and it is saved across recreation. A wallpaper request first passes
 * a storage permission check. It then either streams the asset straight to the wallpaper service,
 * or exports it to public storage and offers an attach-data chooser; a receiver for
 * wallpaper-change broadcasts shows a toast only while a direct set is pending.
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
import android.support.v4.content.ContextCompat;
import com.mivorio.dev904855.app1048587.ads.AdPlacement;

public class Gallery221667 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Created in onCreate together with the adapter; every later use of pager.getCurrentItem()
	 * depends on onCreate having run first.
	 */
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int selectedIndex = -1;
	
	/**
	 * When true, onCreate opens on the page given by the "index_position" intent extra instead of
	 * page 0.
	 */
	private boolean restorePosition = false;
	/**
	 * Evaluated once when the activity is constructed; it gates the wallpaper menu entries and
	 * both wallpaper code paths.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isDisabled();	
	/**
	 * While false, no share menu entries are added and buildShareIntent and createShareChooser
	 * both return null.
	 */
	private boolean shareSupported = false;
	/**
	 * Decides whether the captions options item is kept, and gives the initial caption state when
	 * no saved state exists.
	 */
	private boolean captionsAvailable = false;
	/**
	 * Set to 2 just before any permission request so that onRequestPermissionsResult can route the
	 * answer through its case 2.
	 */
	private int permissionRequestCode;
	
	/**
	 * Creates one PhotoViewerFragment per photo file entry and keeps weak references to live
	 * fragments by position, so the activity can reach off-screen pages that still exist without
	 * keeping destroyed ones reachable.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		 /**
		  * Keyed by page position; an entry can stay in the map with a cleared referent after
		  * destroyItem, so readers must null-check get().
		  */
		 Map<Integer, WeakReference<Fragment>> fragmentRefs;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();			
		}
		
		@Override
		public Fragment getItem(int index) {
	        Resources res = getResources();                   
	        if(res != null) {
	            // The arrays are re-read on each call and indexed with the same index, so titles
	            // and captions must have at least as many entries as files, or this throws
	            // ArrayIndexOutOfBoundsException.
	            String[] photoFiles = res.getStringArray(R.array.Gallery221667_photo_files);
	            String[] photoTitles = res.getStringArray(R.array.Gallery221667_photo_titles);
	            String[] photoCaptions = res.getStringArray(R.array.Gallery221667_photo_captions);
	            
				if(	photoFiles != null && 
					photoTitles != null &&
					photoCaptions != null) {
					// The asset prefix matches the one in getPhotoPath; each new fragment captures
					// the current captionsVisible and the shared captionHelper at creation time.
					return PhotoViewerFragment.newInstance(	"Gallery221667/gallery_1048587_904855_221667/" + photoFiles[index], 
													photoTitles[index], 
													photoCaptions[index],
													captionsVisible,
													captionHelper);
				}
			}	
			
			return null;
		}

		@Override
		public int getCount() {
			// The page count is the length of the file array alone; getItem relies on the title
			// and caption arrays being at least this long.
			return getResources().getStringArray(R.array.Gallery221667_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
	        // The base class returns the fragment already held for this position or creates one
	        // through getItem, which is why refreshFragment can call this to fetch the current
	        // page's fragment; the cast assumes every page is a PhotoViewerFragment.
	        final Object fragmentObject = super.instantiateItem(container, position);	
	        if(fragmentObject != null) {
	        	PhotoViewerFragment fragment = (PhotoViewerFragment) fragmentObject;
				
	        	WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
	        	if(fragmentRef != null) {
	        		// Clearing the old reference before replacing it leaves at most one live
	        		// reference per position.
	        		fragmentRef.clear();
	        	}
	        	
	        	fragmentRefs.put(position, new WeakReference<Fragment>(fragment));	        	
	        }
	        
			return fragmentObject;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {	
	        super.destroyItem(container, position, object);
	        
	        // The map entry is kept but its referent is cleared, so the caption toggle loop treats
	        // this page as gone.
	        WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
        	if(fragmentRef != null) {
        		fragmentRef.clear();
        	}
		}
	}
	
    /**
     * Export a file from assets to external storage.
     * 
     * @param index Index of image to export
     * @return Uri Uri to saved file
     */
	private Uri exportPhoto(int index, boolean wallpaper) {
		// getPhotoPath returns an empty string for an out-of-range index or a blank array entry,
		// and this method then returns null.
		String assetPath = getPhotoPath(index);
        if(assetPath != "") {
	    	Uri assetFileUri = Uri.parse(assetPath);
	    	if(assetFileUri != null) {
		    	String fileName = assetFileUri.getLastPathSegment();
		        // The extension keeps its dot, e.g. "sunset.jpg" gives ".jpg".
		        String fileExtension = fileName.substring(fileName.lastIndexOf("."));
		        String fileNameNoExt = "image";

		        // In wallpaper mode the base name becomes "wallpaper", so exports of "sunset.jpg"
		        // are saved as wallpaper.jpg, then wallpaper1.jpg, and so on.
		        if(wallpaper) {
			        if(fileName != null && !"".equals(fileName)) {
			            fileExtension = fileName.substring(fileName.lastIndexOf("."));
			            fileNameNoExt = "wallpaper";        	
			        } else {
			        	fileNameNoExt = "wallpaper";
			        	fileExtension = ".jpg";
			        }
		        } else if(fileName != null && !"".equals(fileName)) {
		            fileNameNoExt = fileName;
		        } else {
		            fileNameNoExt = "image";
		            fileExtension = ".jpg";
		        }
		        
	            File pictureDirFile;
	           
	            // getExternalStoragePublicDirectory first appeared in API 8; older builds put
	            // together the same Pictures subfolder by hand.
	            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.FROYO) {
	            	pictureDirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
	            } else {
	            	pictureDirFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
	            }

	            // Creates the subfolder and any missing parents on the first export.
	            if(!pictureDirFile.exists()) {
	            	pictureDirFile.mkdirs();
	            }
	            
	            String pictureDir = pictureDirFile.getAbsolutePath();
	
	            if(pictureDir != null) {
	                pictureDir = uniqueFileUri(pictureDir, fileNameNoExt, fileExtension);
	            }
	                        
	            Uri storageFileUri = null;
	            File storageFile = null;
	            if(pictureDir != null) {
	                storageFileUri = Uri.parse(pictureDir);
	                if(storageFileUri != null) {
	                    // getPath() strips the file scheme again to get the filesystem path to
	                    // write to.
	                    storageFile = new File(storageFileUri.getPath());
	                }
	            }
	            
	            if(storageFile != null) {	            	
	            	try {
						// On IOException the trace is printed and the URI is still returned, so
						// callers such as setAsWallpaper check that the file exists before relying
						// on it.
						copyAssetToFile(getResources().getAssets().openFd(assetPath), storageFile);
						// Asks the media scanner to index the new file so it shows up in galleries
						// and in the MediaStore lookup done by setAsWallpaper.
						sendBroadcast(new Intent(  
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  
								storageFileUri));
					} catch (IOException e) {
						e.printStackTrace();
					
					}            
	            }
	            
	            return storageFileUri;
        	}
        }
        
        return null;
	}
	
    private static String uniqueFileUri(String path, String name, String fileExtension) {
        String fileName = name + fileExtension;
        File f = new File(path, fileName);

        int n = 0;
        // Avoids file overwrite
        while(f.exists()) {
            n++;
            fileName = name + n + fileExtension;
            f = new File(path, fileName);
        }      

       return "file://" + path + File.separator + fileName;
    }   
	
	/**
     * Check to see if permission was previously denied to access
     * external storage and show/request accordingly.
     */
    private void checkPermissionAndSetWallpaper() {
		permissionRequestCode = 2;
		
        // If the permission is already granted, the current page is set at once; otherwise
        // setAsWallpaper runs later from onRequestPermissionsResult, and only if the permission is
        // granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String requestMessage = getString(R.string.file_save_permission_request);
                    
                // Only the positive button sends the system request; cancel just closes the dialog
                // and no wallpaper is set.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery221667.this,
                                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                		permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            }
                        }
                    };

                new AlertDialog.Builder(this)
                    .setMessage(requestMessage)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .create()
                    .show();                

            } else {
                // No explanation needed, we can request the permission.
            	ActivityCompat.requestPermissions(this,
                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                		permissionRequestCode);
            }
        } else {
        	setAsWallpaper(pager.getCurrentItem());
        }    	
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning true marks the item as handled; unknown groups go to the base class.
		boolean result = true;
		
		int currentItem = pager.getCurrentItem();
		if(currentItem != -1) {
			int itemGroup = item.getGroupId();			
		
			// Group ids match those added in onCreateContextMenu: 1 is wallpaper, 3 is share;
			// group 2 is consumed without any action.
			switch (itemGroup) {
				case 1:
					if(wallpaperSupported) {	
						checkPermissionAndSetWallpaper();
					}
					break;
				case 2:
					break;
				case 3:
		    		if(shareSupported) {
		    			Intent shareIntent = createShareChooser(currentItem);
		    			if(shareIntent != null) {
		    				startActivity(shareIntent);
		    			}
		    		}
		    		
					break;					
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

        return result;		
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caption state and captionHelper are set before the adapter is attached because getItem
        // passes both into every fragment it creates.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery221667_activity_title);
        
        if(savedInstanceState != null) {
            // Defaults to visible when the saved bundle lacks the key.
            captionsVisible = savedInstanceState.getBoolean(CAPTIONS_VISIBLE_KEY, true);
        } else {
        	captionsVisible = captionsAvailable;
        }
        
        captionHelper = CaptionHelper.getInstance(this);
        
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole life of the activity and released in onDestroy.
        registerReceiver(wallpaperReceiver, intentFilter);
        
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
		// Converts 16dp to pixels for the current screen density, e.g. 32px at density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // The activity itself listens for page changes to keep caption visibility in sync across
        // pages.
        pager.setOnPageChangeListener(this);
                
    	int startingPosition = -1;
        if(restorePosition) {
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
			    startingPosition = extras.getInt("index_position", -1);
			}
			
			if(startingPosition != -1) {
				pager.setCurrentItem(startingPosition, false);
			}
        }

		AdLoader.loadAd(Gallery221667.this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }
    
    @Override
	public void onDelayedAdLoad() {
		// Loads the same content ad again into the same container when the base class calls this
		// hook.
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(Gallery221667.this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);		
	}
    
    @Override
	protected void onStart() {
		super.onStart();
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
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
		// Pairs with the registerReceiver call in onCreate; skipping it would leak the receiver.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {	 
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);   
		
		// Group ids here must match the cases in onContextItemSelected; both items use id 0 and
		// order 0.
		if(wallpaperSupported) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); 
		}
		
		if(shareSupported) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share); 
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items for disabled features are removed from the inflated menu; the share item is not in
		// the resource and is added in code below.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		if(menu != null) {
			if(!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			
			if(!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
    	if(shareSupported) {
    		// Uses R.id.share so that onOptionsItemSelected routes it to the share chooser; it is
    		// pinned to the toolbar with an icon.
    		MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
    		if(item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    			if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	
					item.setIcon(R.drawable.ic_share_black_24dp);
				} 
			}
    	}
    	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.set_as_wallpaper:
	        	checkPermissionAndSetWallpaper();
	            return true;
	        case R.id.share:            	
	        	Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
	        	if (shareChooser != null) {
	        		startActivity(shareChooser);
	        	}
	            return true;
           case R.id.captions:
           	   // Flips the shared flag, animates the caption change on the current page, then
           	   // applies it without animation to each other page still alive, so pages swiped to
           	   // next already match; pages created later pick up the flag in getItem.
           	   captionsVisible = !captionsVisible;
           	   int currentIndex = pager.getCurrentItem();
           	   refreshFragment(currentIndex, captionsVisible, true);
          	    
           	   PhotoViewerFragment fragment;
              	 
               for(int i = 0; i < pagerAdapter.getCount(); i++) {
              	    // Positions that were never created or whose referent was cleared give null
              	    // here and are skipped.
              	    fragment = (PhotoViewerFragment) (pagerAdapter.fragmentRefs.get(i) == null ? null : pagerAdapter.fragmentRefs.get(i).get());
      	    	              	    
              	    if(i != currentIndex && fragment != null) {
      	        	    fragment.setCaptionsVisible(captionsVisible, false);
              	    }
               }
	            
               return true;	            	            
	        default:
	            return super.onOptionsItemSelected(item);
        }

	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Save the caption visibility
	    if(savedInstanceState != null) {
	    	// Read back with a default of true in onCreate and onRestoreInstanceState.
	    	savedInstanceState.putBoolean(CAPTIONS_VISIBLE_KEY, captionsVisible);
	    }
	}
 
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
        	// Restored before the base call so the flag is set before any fragment state is
        	// restored.
        	captionsVisible = savedInstanceState.getBoolean(CAPTIONS_VISIBLE_KEY, true);
        }
        
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {		
		// Supplies the layout that holds the pager (R.id.pager) and the ad container that onCreate
		// looks up.
		setContentView(R.layout.photo_main);			
    }
	
	/*
	 * BEGIN CAPTION HANDLING CODE
	 */

	private boolean captionsVisible = captionsAvailable;
	private CaptionHelper captionHelper = null;
		
    private static final String CAPTIONS_VISIBLE_KEY = "CaptionState";

	/**
	 * The bounds check rejects position+1 past the last page from onPageScrolled; instantiateItem
	 * returns the live fragment or creates one, which also refreshes its fragmentRefs entry.
	 */
	private void refreshFragment(final int currentIndex, final boolean captionsVisible, final boolean showAnimatedCaption) {
		 if (currentIndex >= 0 && currentIndex < pagerAdapter.getCount()) {
	    	  PhotoViewerFragment currentFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, currentIndex);
	    	  if(currentFragment != null) {
	    		  currentFragment.setCaptionsVisible(captionsVisible, showAnimatedCaption);
	    	  }
	      }
	}
    
    @Override
	public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels) {
		// During a drag both the left page and the next page are visible, so both are synced; e.g.
		// dragging from page 3 toward 4 reports position 3 and updates 3 and 4, while on the last
		// page position+1 equals the count and is ignored.
		refreshFragment(position, captionsVisible, false);
		refreshFragment(position + 1, captionsVisible, false);
	}
	
    @Override
	public void onPageScrollStateChanged(int position) {}

	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		refreshFragment(position, captionsVisible, false);
	}
	
    @Override
    protected int getDetailOverridesResId() {
		// Maps the two unpinned style variants to their pinned counterparts and leaves any other
		// style unchanged.
		int id = super.getDetailOverridesResId(); 
        if(id == com.mivorio.dev904855.app1048587.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
        	return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(id == com.mivorio.dev904855.app1048587.R.style.DetailOverrides_UnpinnedNoImage) {
        	return R.style.DetailOverrides_PinnedNoImage;
        } 
        
        return id;
    }

    /**
     * One helper shared by all instances; isParentReachable passes it this activity and the
     * "material" argument.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper(); 
    @Override
	protected boolean isParentReachable() {		
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	/**
	 * Created with the instance so it exists before onCreate registers it.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();
    /**
     * Set to true just before a direct stream to WallpaperManager and cleared on failure or on the
     * next wallpaper-changed broadcast; the export-and-chooser path never sets it, so that path
     * shows no toast.
     */
    private boolean wallpaperPending = false;

    private final class WallpaperResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast for wallpaper changes from any source; the flag
            // limits the toast to changes started here.
            if (wallpaperPending) {
                Toast.makeText(context,
                               R.string.wallpaper_set_successfully,
                               Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    
    /**
     * Set photo as the device wallpaper
     * 
     * @param index Index of photo to set as wallpaper
     */
    private void setAsWallpaper(int index) {
    	// Uses one of two strategies: a direct stream on pre-Gingerbread builds without chooser
    	// support, otherwise export, a MediaStore content URI and an ACTION_ATTACH_DATA chooser,
    	// with a fallback if no activity can be started.
    	if(wallpaperSupported) {
    	// On Android versions below Gingerbread we use the older method of setting the wallpaper.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser()) {
        	String asset = getPhotoPath(index);
	    	if(asset != "") {
		        try {
	                // Set before setStream so the flag is already true when the change broadcast
	                // reaches the receiver.
	                wallpaperPending = true;
		            InputStream is = getResources().getAssets().open(asset);
		            try {
		            	WallpaperManager.getInstance(this).setStream(is);
		            } finally {
		            	// The finally block closes the asset stream even when setStream throws.
		            	is.close();
		            }
		            getActivityTitleForAnalytics();	            
		        } catch(IOException e) {
		        	// Report the failure to the user.
	                wallpaperPending = false;
	                
	            	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		        }	    	
	    	}
        // On Gingerbread and above we use the newer method which should show a list of possible
        // applications which can do this (ex. Wallpaper)
    	} else if(wallpaperSupported) {
    		String asset = getPhotoPath(index);
	    	if(asset != "") {
	
	        	// wallpaperSupported is true in this branch, so the export uses the "wallpaper"
	        	// base name.
	        	Uri uri = exportPhoto(index, wallpaperSupported);
	        	
	            File storageFile = new File(uri.getPath());
	            String path = storageFile.getAbsolutePath();
	            // Get an ID from the file
	            Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                    new String[] { MediaStore.Images.Media._ID },
	                    MediaStore.Images.Media.DATA + "=? ",
	                    new String[] { path },
	                    null);
	            String imageId = null;
	
	            // Looks up the MediaStore row whose DATA column equals the exported absolute path;
	            // on a hit the file URI is replaced by a content URI built from the row id, e.g.
	            // the images URI with "/42" appended.
	            if ((c != null) && c.moveToFirst()) {
	                // Known file, so get its ID
	                int idIndex = c.getColumnIndex(MediaStore.MediaColumns._ID);
	                imageId = String.valueOf(c.getInt(idIndex));
	
	                // Just in case the actual storage location has changed,
	                // use the current path
	                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
	            } else if (storageFile.exists()) {
	                // Unknown file with a real path, so add it
	                ContentValues values = new ContentValues();
	                values.put(MediaStore.MediaColumns.DATA, path);
	                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                        values);
	            } else {
	                // With no row and no file, uri stays null and no chooser is shown.
	                uri = null;
	            }
	            if (c != null) {
	            	c.close();
	            }
	
	            if (uri != null) {
	                // ACTION_ATTACH_DATA with an image type lets installed apps offer to use the
	                // image, for example as wallpaper; the grant flags let the chosen app open the
	                // content URI.
	                Intent setWallpaper = new Intent(Intent.ACTION_ATTACH_DATA);
	
	                setWallpaper.setDataAndType(uri, "image/*");
	                setWallpaper.putExtra("mimeType", "image/*");
	
	                // Grant read and write access to the image
	                setWallpaper.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
	                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	
	                Intent chooser = Intent.createChooser(setWallpaper,
	                                                      getString(R.string.set_as_chooser_title));
	                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
	                getActivityTitleForAnalytics();
	
	            	try {
						startActivity(chooser);
	            	} catch(ActivityNotFoundException e) {
		        		// When no activity can be started, WallpaperHelper's fallback is used if
		        		// it has one; otherwise the asset is streamed straight to WallpaperManager
		        		// as in the older-version branch.
		        		if(WallpaperHelper.hasFallback()) {
		        			WallpaperHelper.showFallback(this);
		        		} else {
		            	
		        			// If there's a problem setting the wallpaper 
		        			// use this instead.
		        			try {
		                        String pathAsset = getPhotoPath(index);
		        		    	if(pathAsset != "") {
		        			        try {
		        		                wallpaperPending = true;
		        			            InputStream is = getResources().getAssets().open(pathAsset);
		        			            try {
		        			            	WallpaperManager.getInstance(this).setStream(is);
		        			            } finally {
		        			            	is.close();
		        			            }
		        			            getActivityTitleForAnalytics();	            
		        			        } catch(IOException ioe) {
		        		                wallpaperPending = false;
		        		                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		        			        }	    	
		        		    	}		        			
		        			} catch(NullPointerException ne) {
		        				// If file can't be found that's OK -- would be nice
		        				// to give feedback but can't do it this way.
		        			}
		        			
		        		}
	            	}
	            }
	    	}
    	}    	
    	}
    }
    
    /**
     * Returns the asset-relative path for an index: the gallery folder prefix plus the array
     * entry. It returns an empty string when the index is out of range or the entry is blank.
     */
    private String getPhotoPath(int index) {
		String[] files = getResources().getStringArray(R.array.Gallery221667_photo_files);
        	
        if(index >= 0 && index < files.length) {
            if(!files[index].equals("")) {
                return "Gallery221667/gallery_1048587_904855_221667/" + files[index];
            }
        }
        
    	return "";
    }
    
    
    /**
     * Copies the asset into the app-private files directory under a name made of currentTimeMillis
     * plus the asset's extension, then shares it through a FileProviderWrapper URI with read
     * permission granted; any exception gives null so callers skip the chooser.
     */
    private Intent buildShareIntent(int index) {
    	Intent result = null;

    	if(shareSupported) {
    		result = new Intent(android.content.Intent.ACTION_SEND);
    		result.setType("image/*");

        	String asset = getPhotoPath(index);
	    	if(asset != "") {
	            String fileExtension = asset.substring(asset.lastIndexOf("."));

	            String timeStamp = String.valueOf(System.currentTimeMillis());
	            String fileName = timeStamp + fileExtension;
	            File shareFile = new File(getFilesDir(), fileName);

	            try {
	                InputStream is = getAssets().open(asset);

	                // Copy to a temp file so that file URI can be passed
	                byte[] buffer = new byte[1024];
	                FileOutputStream fos = new FileOutputStream(shareFile);
	                int bytes;
	                // The loop stops when read returns 0 or -1.
	                while((bytes = is.read(buffer, 0, buffer.length)) > 0)
	                {
	                   fos.write(buffer, 0, bytes); 
	                }
	                fos.close();
	                is.close();

	                // The authority is the package name plus ".provider"; it must match the
	                // provider the app declares, or getUriForFile fails and the intent becomes
	                // null.
	                Uri shareUri = FileProviderWrapper.getUriForFile(
							getApplicationContext(),
							getPackageName() + ".provider",
							shareFile);
	                
	                // Add the file to the intent
	    			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                result.putExtra(android.content.Intent.EXTRA_STREAM, shareUri);
	            } catch(Exception ex) {
	            	result = null;
	            }
	    	} else {
	    		result = null;
	    	}
    	}    	
    	
    	return result;
    }

    private Intent createShareChooser(int index) {
    	Intent result = null;
    	
    	if(shareSupported) {
	    	Intent shareIntent = buildShareIntent(index);
	    	if(shareIntent != null) {
	    		// Wraps the send intent in a system chooser so the user picks the target app each
	    		// time.
	    		result = Intent.createChooser(shareIntent, getString(R.string.share_using));
	    	}
    	}
    	
    	return result;
    }

	/**
	 * Copies an asset file to local storage
	 * 
	 * @param assetFileDescriptor AssetFileDescriptor for file to be copied
	 * @param outputFile File destination
	 * @throws java.io.IOException
	 */
	private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File outputFile) throws IOException {
		// Copies through an 8 KB buffer until end of stream; IOExceptions are printed and rethrown
		// to the caller, and both streams are closed in finally.
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			byte[] buf = new byte[1024 * 8];
			int len;
			inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
			
			while((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}			
		} catch(IOException exception) {
			exception.printStackTrace();
			throw exception;
		} finally {
			try {
				if(inputStream != null) {
					inputStream.close();
				}
				
				if(outputStream != null) {
					outputStream.close();
				}
			} catch(IOException exception) {
				exception.printStackTrace();
				throw exception;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {		
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery221667_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        // Matches the request code set in checkPermissionAndSetWallpaper; an empty result
	        // array means the request was cancelled, and then nothing happens.
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	// Uses the page shown when the result arrives.
	            	setAsWallpaper(pager.getCurrentItem());
	            }
	            return;
	        }
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}    
}
