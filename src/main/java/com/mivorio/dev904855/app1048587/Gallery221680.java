/*
 * Pages through a fixed list of image assets named in a string-array resource, showing each in a
 * PhotoViewerFragment, with caption toggling, sharing and set-as-wallpaper actions.
 * PhotoPagerAdapter builds fragments from the parallel file, title and caption arrays and keeps
 * weak references by position, so the caption toggle can reach fragments that are still alive. A
 * wallpaper request first checks storage permission under request code 2. Once granted, it either
 * streams the asset straight to WallpaperManager or copies it to a public Pictures folder and
 * opens an "attach data" chooser on its MediaStore URI. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast when a direct set finishes, and caption
 * visibility survives recreation under the "CaptionState" key.
 */
package com.mivorio.dev904855.app1048587;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import android.support.v7.app.AlertDialog;

public class Gallery221680 extends MivorioActivity
		implements ViewPager.OnPageChangeListener
{
	int selectedIndex = -1;
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra instead of the
	 * first page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Read once at construction; gates the wallpaper menu entries and everything setWallpaper
	 * does.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	/**
	 * Gates the share menu entries, createShareChooser and createShareIntent.
	 */
	private boolean shareEnabled = false;
	private boolean captionsAllowed = false;
  	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream and cleared on failure or by
	 * WallpaperReceiver, so only a set made here produces the success toast.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Overwritten in onCreate from saved state or captionsAllowed; passed to each new fragment in
	 * getItem.
	 */
	private boolean captionsVisible = captionsAllowed;
	/**
	 * Assigned in onCreate before the adapter exists, so every fragment built by getItem receives
	 * it.
	 */
	private CaptionHelper helper = null;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Holds 2, the same code used by the direct request and checked in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;

	private Uri copyPhotoToGallery(int position, boolean isWallpaper)
	{
		String sourceFileUrl = getPhotoAssetPath(position);
		Uri targetFileUri = null;
		if (sourceFileUrl != "")
		{
			Uri sourceUri = Uri.parse(sourceFileUrl);
			if (sourceUri != null)
			{
				String base = sourceUri.getLastPathSegment();

				// The extension keeps its dot, e.g. "sunset.jpg" gives ".jpg".
				String ext = base.substring(base.lastIndexOf("."));
				if (isWallpaper)
				{
					if (base != null && !"".equals(base))
					{
						ext = base.substring(base.lastIndexOf("."));
						// Wallpaper copies share one base name, so repeated sets produce
						// wallpaper.jpg, wallpaper1.jpg and so on.
						base = "wallpaper";
					}
					else
					{
						base = "wallpaper";
						ext = ".jpg";
					}
				}
				else
				{
					if (base == null || "".equals(base))
					{
						base = "image";
						ext = ".jpg";
					}
				}
				File folder;
				// From FROYO on the public Pictures directory comes from the platform; older
				// builds build the same path under external storage by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					folder = new File(
							android.os.Environment.getExternalStoragePublicDirectory(
									android.os.Environment.DIRECTORY_PICTURES),
							File.separator + "Fantasy Wallpapers");
				}
				else
				{
					folder = new File(
							android.os.Environment.getExternalStorageDirectory()
									+ File.separator + "Pictures"
									+ File.separator + "Fantasy Wallpapers");
				}
				if (!folder.exists())
				{
					folder.mkdirs();
				}
				String path = folder.getAbsolutePath();
				String targetFileUrl = null;
				if (path != null)
				{
					targetFileUrl = uniqueFileUrl(path, base, ext);
				}
				if (targetFileUrl != null)
				{
					targetFileUri = Uri.parse(targetFileUrl);
				}

				File targetFile = null;
				if (targetFileUri != null)
				{
					targetFile = new File(targetFileUri.getPath());
				}
				try
				{

					if (targetFile != null)
					{
						copyStream(
								getResources().getAssets().openFd(sourceFileUrl),
								targetFile);
						// The media scan lets the copy appear in the device gallery and gives
						// setWallpaper a chance to find its MediaStore row.
						sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetFileUri));
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return targetFileUri;
	}

	private static String uniqueFileUrl(String path, String base, String ext)
	{
		String result;
		String filename = base + ext;
		File destFile = new File(path, filename);
		int i = 0;
		while (destFile.exists())
		{
			i++;
			filename = base + i + ext;
			destFile = new File(path, filename);
		}

		result = "file://"+ path + File.separator + filename;
		return result;
	}

	/**
	 * If WRITE_EXTERNAL_STORAGE is already granted, sets the current page as wallpaper at once.
	 * Otherwise it requests the permission, after a rationale dialog when the platform asks for
	 * one, and onRequestPermissionsResult continues on a grant.
	 */
	private void requestWallpaperPermission() {
		permissionRequestCode = 2;
		int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which)
					{
						// Any button but the positive one closes the rationale without requesting
						// the permission.
						if (which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}
						ActivityCompat.requestPermissions(Gallery221680.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
					}
				};
				String message = this.getString(R.string.file_save_permission_request);
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * The bounds check matters because onPageScrolled passes position+1, which equals getCount on
	 * the last page. instantiateItem returns the adapter's existing fragment for that position or
	 * creates one, and records it in photoFragments.
	 */
	private void refreshPhotoFragment(int position, boolean showCaption, boolean forceUpdate)
	{
		if (position >= 0 && position < pagerAdapter.getCount())
		{
			PhotoViewerFragment frag = (PhotoViewerFragment)(pagerAdapter.instantiateItem(pager, position));
			if (frag != null) {
				frag.setCaptionsVisible(showCaption, forceUpdate);
			}
		}
	}

	/**
	 * Copies in 8 KB chunks and closes both streams in the finally block. IOExceptions are logged
	 * and rethrown, and a failure while closing is rethrown as well.
	 */
	private static void copyStream(AssetFileDescriptor sourceFd, File dest) throws IOException
	{
    	InputStream in = null;
    	OutputStream out = null;
    	
    	try
    	{
    		in = new BufferedInputStream(sourceFd.createInputStream());
    		out = new BufferedOutputStream(new FileOutputStream(dest));
    		
    		byte[]buffer = new byte[8192];
    		int len;
    		
    		while ((len = in.read(buffer)) != -1) 
    		{
    			out.write(buffer, 0, len);
    		}
        	
    	} catch (IOException e) 
    	{
    		e.printStackTrace();
    		throw e;
    		    		
    	} finally
    	{
    		try 
    		{
    			if (in != null)
    			{
    				in.close();
    			}
    			if (out != null)
    			{
    				out.close();
    			}
    		} catch (IOException e)
    		{
    			e.printStackTrace();
    			throw e;
    		}
    	}
	}

	/**
	 * Copies the asset into the app's files directory under a name made of the current millisecond
	 * time plus the asset's extension. It then exposes the copy through FileProviderWrapper with
	 * authority "<package>.provider" and grants readers access. Any exception yields null.
	 */
	private Intent createShareIntent(int index)
	{
		if (shareEnabled)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String fileUrl = getPhotoAssetPath(index);
			if (fileUrl != "")
			{
				String ext = fileUrl.substring(fileUrl.lastIndexOf("."));

				String fileName = System.currentTimeMillis() + ext;
				File file = new File(getFilesDir(), fileName);
				try
				{
					AssetManager assetManager = getAssets();

					InputStream in = assetManager.open(fileUrl);

					byte[] buffer = new byte[1024];
					int read;
					FileOutputStream fout = new FileOutputStream(file);
					// Stops on any read that is not positive, which covers the -1 end-of-stream
					// value.
					while ((read = in.read(buffer, 0, 1024)) > 0)
					{
						fout.write(buffer, 0, read);
					}

					fout.close();
					in.close();
					final Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					return shareIntent;
				}
				catch (Exception e)
				{
				}
			}
		}

		return null;
	}

	/**
	 * Returns null when sharing is off or no intent could be built; both callers check for null
	 * before starting it.
	 */
	private Intent createShareChooser(int index)
	{
		if (shareEnabled)
		{
			Intent shareIntent = createShareIntent(index);
			if (shareIntent != null)
			{
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Maps a pager position to its asset path under the gallery's asset folder. Returns "" for an
	 * out-of-range position or an empty array entry, and callers test for that value.
	 */
	private String getPhotoAssetPath(int position)
	{
		String result = "";
		String[]photoPaths = getResources().getStringArray(R.array.Gallery221680_photo_files);
		if (position >= 0 && position < photoPaths.length)
		{
			String assetPath = photoPaths[position];
			if (!assetPath.equals(""))
			{
				result = "Gallery221680/gallery_1048587_904855_221680/" + assetPath;
			}
		}
		
		return result;
	}
	
  /**
   * Takes one of two paths. Before GINGERBREAD, when WallpaperHelper reports no chooser support,
   * it streams the asset directly to WallpaperManager. Otherwise it copies the asset out, resolves
   * a MediaStore content URI and lets the user pick an app through an ACTION_ATTACH_DATA chooser.
   */
  private void setWallpaper(int position)
  {
	  if (wallpaperEnabled)
	  {
		  if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				  && !(WallpaperHelper.supportsChooser()))
		  {
		    String assetPath = getPhotoAssetPath(position);
		    if (assetPath != "")
		    {
		      try
		      {
		        // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
		        // shows the success toast.
		        wallpaperSetPending = true;
		        InputStream is = getResources().getAssets().open(assetPath);
		        WallpaperManager wpm = WallpaperManager.getInstance(this);
		        try {
		        	wpm.setStream(is);
		        } finally {
		        	is.close();
		        }
		        getActivityTitleForAnalytics();
		      }
		      catch (IOException e)
		      {
		        wallpaperSetPending = false;
		  	    Toast wallpaperToast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
		  	    wallpaperToast.show();
		      }
		    }
		  }
		  else
		  {
			if (wallpaperEnabled)
			{
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "")
				{
					String path = null;
					// wallpaperEnabled is true on this path, so the copy is named "wallpaper".
					Uri wallpaperUri = copyPhotoToGallery(position, wallpaperEnabled);
					Uri uri = null;
					File file = new File(wallpaperUri.getPath());
					path = file.getAbsolutePath();
					// Looks for an existing MediaStore row whose DATA column equals the copied
					// file's path; if there is none and the file exists, a new row is inserted
					// with just that path.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.ImageColumns._ID },
							MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[] { path }, null);

					if (cursor != null && cursor.moveToFirst()) {
						// A found row becomes a content URI, e.g. id 42 gives
						// EXTERNAL_CONTENT_URI/42.
						int id = cursor.getInt(cursor
								.getColumnIndex(MediaStore.MediaColumns._ID));
						uri = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

					} else if (file.exists()) {

						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.ImageColumns.DATA, path);

						uri = this.getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}

					Intent intent = null;
					// With no content URI the method ends without any feedback.
					if (uri != null) {
						intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// The chooser is started in a new task.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();

						try {
							startActivity(chooser);
						} catch (android.content.ActivityNotFoundException ex) {
							// Without a handler for the chooser, WallpaperHelper's fallback is
							// shown when it has one; otherwise it falls back to the direct
							// setStream path.
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.showFallback(this);
							} else {
								try {
									if (assetPath != "") {
										wallpaperSetPending = true;
										try {
											InputStream is = getResources().getAssets().open(assetPath);
											WallpaperManager wpm = WallpaperManager.getInstance(this);
											try {
												wpm.setStream(is);
											} finally {
												is.close();
											}
											getActivityTitleForAnalytics();
										} catch (IOException e) {
											wallpaperSetPending = false;
											Toast wallpaperToast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
											wallpaperToast.show();
										}
									}
								} catch (NullPointerException ex2) {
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
	 * Refreshes both the page being dragged and the next one coming into view, so each shows the
	 * current caption state without forcing an update.
	 */
	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels)
	{  	  
		refreshPhotoFragment(position, captionsVisible, false);
		refreshPhotoFragment(position+1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		pager.activeView = null;
		refreshPhotoFragment(position, captionsVisible, false);
	}

	@Override
    public final void onPageScrollStateChanged(int state) 
    {
    }
    
    /**
     * FragmentStatePagerAdapter over the photo arrays. photoFragments maps each position to a weak
     * reference, so the caption toggle can reach live fragments without keeping discarded ones
     * alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{		
		Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

        @Override
        public int getCount() 
        {
            int imgCount = 0;

			// Re-read on each call; the file array alone defines the page count.
			imgCount = getResources().getStringArray(R.array.Gallery221680_photo_files).length;
			
            return imgCount;
        }

		@Override
		public Fragment getItem(int position)
		{
			Fragment result = null;
			
			Resources res = getResources();
			if (res != null)
			{
				String[] fileNames = res.getStringArray(R.array.Gallery221680_photo_files);
				String[]photoTitles = res.getStringArray(R.array.Gallery221680_photo_titles);
				String[]photoCaptions = res.getStringArray(R.array.Gallery221680_photo_captions);
				if (fileNames != null && photoTitles != null && photoCaptions != null)
				{
				  // The title and caption arrays are indexed by the same position, so each must be
				  // at least as long as the file array. The current captionsVisible is passed so
				  // newly created pages match the toggle.
				  result = (Fragment) 	PhotoViewerFragment.newInstance("Gallery221680/gallery_1048587_904855_221680/" + fileNames[position], photoTitles[position], photoCaptions[position], captionsVisible, helper);
				}
			}
			
			return result;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object o)
		{
			// The map entry stays and only its referent is cleared, so later lookups yield a
			// reference whose get() is null.
			super.destroyItem(container, position, o);
			WeakReference<Fragment> existingRef = photoFragments.get(position);
			if (existingRef != null)
			{
				existingRef.clear();
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Object result = super.instantiateItem(container, position);
			if (result != null)
			{
				PhotoViewerFragment photoFrag = (PhotoViewerFragment) result;
				WeakReference<Fragment> existingRef = photoFragments.get(position);
				if (existingRef != null)
				{
					existingRef.clear();
				}
				
				// Replaces any older reference, so each position maps to the fragment most
				// recently returned for it.
				photoFragments.put(position, new WeakReference<Fragment>(photoFrag));
			}
			
			return result;
		}
	}
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
      return "Photo";
    }
  
    @Override
    protected boolean getHandleCustomWindowColor()
    {
      return false;
    }

	@Override
	protected int getDetailOverridesResId()
	{
		// Swaps each unpinned detail style for its pinned counterpart; any other style id is
		// returned unchanged.
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (result == R.style.DetailOverrides_UnpinnedNoImage)
		{
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
     	return result;
  	}
  	
	@Override
	protected boolean isParentReachable()
	{
	    return parentChecker.isParentReachable(this, "material");
	}
	
    /**
     * Registered for every ACTION_WALLPAPER_CHANGED while the activity exists. It toasts only when
     * a direct set is pending and then clears the flag, so each such set gives one toast; sets
     * made through the chooser leave the flag clear.
     */
    private final class WallpaperReceiver extends BroadcastReceiver 
    {
		@Override
        public void onReceive(Context context, Intent intent) 
        {
	      if (wallpaperSetPending)
	      {
    	    Toast wallpaperToast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
    	    wallpaperToast.show();
    	    wallpaperSetPending = false;
	      }
		}
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = pager.getCurrentItem();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		// Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is consumed
		// with no action, and any other group goes to the superclass.
		switch(item.getGroupId())
		{
			case 1:
				if (wallpaperEnabled)
				{
					this.requestWallpaperPermission();
				}
				break;
			case 3:
				if (shareEnabled)
				{
					Intent shareIntent = createShareChooser(position);
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 2:
				break;
			default:
				return super.onContextItemSelected(item);
		}
	    return true;
	}
	  
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(R.string.photo_context_menu_title);
	    if (wallpaperEnabled)
	    {
	      // Group id 1 is what onContextItemSelected dispatches on; item id and order are unused.
	      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
	    }
	    if (shareEnabled)
	    {
	      menu.add(3, 0, 0, R.string.photo_context_menu_share);
	    }
	}  

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflated items for captions and wallpaper are removed when those features are off. Share
		// is not in the inflated menu and is added below under R.id.share.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!captionsAllowed)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled)
		{
			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

  	@Override
    public void onBackPressed() 
    {
    	super.onBackPressed();
    }
  	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			default:
				return super.onOptionsItemSelected(item);
			case R.id.captions:
				// The current page gets a forced update, and other live fragments are updated
				// without forcing. References already cleared are skipped, and pages created later
				// pick the value up in getItem.
				captionsVisible = !captionsVisible;
				int position = pager.getCurrentItem();
				refreshPhotoFragment(position, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++)
				{
					PhotoViewerFragment frag =
		 					(PhotoViewerFragment) (pagerAdapter.photoFragments.get(i) == null ? null
		 					: pagerAdapter.photoFragments.get(i).get());
					if (i != position && frag != null)
					{
						frag.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				requestWallpaperPermission();
				return true;
			case R.id.share:
				Intent shareIntent = createShareChooser(pager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
		}
	}
	
	@Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery221680_activity_title);
    }

	@Override
	protected boolean isToolbarEnabled()
	{
    	return true;
    }
    
	@Override
	protected void onPause() 
	{
    	super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{   
		super.onCreate(savedInstanceState);   
    	setToolbarTitle(R.string.Gallery221680_activity_title);
		if (savedInstanceState != null)
		{
			// Defaults to true when the bundle lacks the key; onRestoreInstanceState reads the
			// same key.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else
		{
			captionsVisible = captionsAllowed;
		}
		// Must precede adapter creation, since getItem hands helper to each fragment.
		helper = CaptionHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
		    
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        
        this.pager = findViewById(R.id.pager);
        
        // Converts 16 dp to pixels for the gap between pages, e.g. 32 px at a density of 2.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                             16, getResources().getDisplayMetrics());
        this.pager.setPageMargin(margin);
		this.pager.setAdapter(pagerAdapter);
        this.pager.setOnPageChangeListener(this);
		
		int index = -1;
		if (openAtIndex)
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// -1 means no index was supplied, and the pager then stays on page 0; the jump is
				// made without animation.
				index = extras.getInt("index_position", -1);
			}
			if (index != -1)
			{
				this.pager.setCurrentItem(index, false);
			}
		}
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdPlacement.CONTENT);
  	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
    	// Stores captionsVisible under "CaptionState", which onCreate and onRestoreInstanceState
    	// read back.
    	super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
    	if (savedInstanceState != null)
    	{ 
			// Read before calling the superclass, so the restored value is in place when the
			// superclass restore runs.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
    	super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout onCreate used.
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdPlacement.CONTENT);
	}

	@Override
	protected void onStart()
	{		
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
    	// The layout must provide the pager and contentAdLayout views that onCreate looks up.
    	setContentView(R.layout.photo_main);
  	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only code 2, the wallpaper permission request, is handled here; other codes go to the
		// superclass.
		if (requestCode != 2)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// On a grant the current page is set as wallpaper; a denial or an empty result does
		// nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setWallpaper(pager.getCurrentItem());
		}
	}
}
