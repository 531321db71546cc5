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

/**
 * Gallery activity that shows the photos in a swipeable pager
 */
public class Gallery221688 extends MivorioActivity implements ViewPager.OnPageChangeListener
{

	private static ActivityHelper activityHelper = new ActivityHelper();

	// This is the adapter that will display the photo images inside the view pager
	PhotoPagerAdapter adapter;

	// This is the view pager that manages the viewing of the photos
	PhotoViewPager pager;

	int pendingPosition;
	private boolean hasIntentPosition;
	private boolean canSetWallpaper;
	private boolean canShare;
	private int storagePermissionRequestCode;
	// Do we have captions at all?
	private boolean captionsAvailable;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	private CaptionHelper captionHelper;
	private boolean wallpaperPending;
	private boolean captionsVisible;

	// Constructor
	public Gallery221688()
	{
		pendingPosition = -1;
		hasIntentPosition = false;
		// canSetWallpaper is fixed at construction. It gates the menu item, the context menu entry
		// and setWallpaper itself.
		canSetWallpaper = !WallpaperSupport.isDisabled();
		canShare = false;
		captionsAvailable = false;
		wallpaperPending = false;
		// Overwritten in onCreate from saved state or from captionsAvailable.
		captionsVisible = captionsAvailable;

		captionHelper = null;
	}

	/**
	 * Copies the photo asset at this position into the public Pictures folder, under "Fantasy
	 * Wallpapers", and returns its file Uri. The result is null when the position has no path.
	 * When activateFallBack is true the file is always named "wallpaper" plus the asset's
	 * extension, so repeated saves give wallpaper.jpg, wallpaper1.jpg and so on.
	 */
	private Uri saveImageToPictures(int position, boolean activateFallBack)
	{
		String imagePath = getPhotoPath(position);
		if (imagePath != "")
		{
			Uri filePath = Uri.parse(imagePath);
			if (filePath != null)
			{
				// Retrieve the image name from the image path
				String imageName = filePath.getLastPathSegment();
				String fileExt = imageName.substring(imageName.lastIndexOf("."));

				// If the wallpaper could be set we try to save it to the disk
				if (activateFallBack)
				{
					// If the imageName is empty we use a generic name
					if (imageName == null || "".equals(imageName))
					{
						imageName = "wallpaper";
						fileExt = ".jpg";
					}
					else
					{
						// The original extension is kept while the name becomes "wallpaper".
						fileExt = imageName.substring(imageName.lastIndexOf("."));
						imageName = "wallpaper";
					}
				}
				else
				{
					// If the image name is empty we use a generic name
					if (imageName == null || "".equals(imageName))
					{
						imageName = "image";
						fileExt = ".jpg";
					}
				}

				File pathFile;

				// We have different base paths based on the SDK version
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					pathFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
				}
				else
				{
					pathFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
				}

				// If the directory doesn't exist we try to create it
				if (!pathFile.exists())
				{
					pathFile.mkdirs();
				}

				String destinationPath = pathFile.getAbsolutePath();
				// Build a file path that doesn't clash with an existing file
				if (destinationPath != null)
				{
					destinationPath = uniqueFilePath(destinationPath, imageName, fileExt);
				}

				Uri destinationUri = null;
				if (destinationPath != null)
				{
					destinationUri = Uri.parse(destinationPath);

					if (destinationUri != null)
					{
						pathFile = new File(destinationUri.getPath());
					}
					else
					{
						pathFile = null;
					}
				}
				else
				{
					pathFile = null;
				}

				// If we got a right pathFile
				if (pathFile != null)
				{
					// We create the image to the disk
					try
					{
						copyAssetToFile(getResources().getAssets().openFd(imagePath), pathFile);
						// and then broadcast the intent (in order to add it to the gallery)
						Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
						sendBroadcast(mediaScannerIntent);
						return destinationUri;
					}
					catch (IOException e)
					{
						// Print information when we fail to create the giving file
						e.printStackTrace();
					}
				}
				// Reached after a failed copy as well, so the Uri may name a file that does not
				// exist; setWallpaper checks path.exists() before using it.
				return destinationUri;
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	private static String uniqueFilePath(String path, String filename, String extension)
	{
		String testFilename = filename + extension;
		File testFile = new File(path, testFilename);
		int dupeCount = 0;

		while (testFile.exists())
		{
			testFilename = filename + ++dupeCount + extension;
			testFile = new File(path, testFilename);
		}
		//return absolute path
		return "file://" + path + File.separator + testFilename;
	}

	private void checkPermissionAndSetWallpaper()
	{
		// Must match the case 2 in onRequestPermissionsResult, which resumes the wallpaper action
		// once permission is granted.
		storagePermissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				// The same listener is passed for two buttons; it acts only on BUTTON_POSITIVE, so
				// any other button does nothing here.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Gallery221688.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
						}
					}
				};
				new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
			}
			else
			{
				// No explanation needed, we can request the permission directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
			}
		}
		else
		{
			// Permission has already been granted, so write to the storage directly.
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	protected int getDetailOverridesResId()
	{
		int resId = super.getDetailOverridesResId();
		// Use the pinned variants of the unpinned detail styles
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery221688_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		String[] parents = resources.getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Gallery221688.activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		// Keep the ActionBar (means, toolbar here)
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Find the position of the item and pass that info on
		int position = pager.getCurrentItem();
		if (position != -1)
		{
			// Group ids match the menu.add calls in onCreateContextMenu: 1 is wallpaper and 3 is
			// share. Group 2 is consumed without any action.
			switch (menuItem.getGroupId())
			{
				case 1:
					// Wallpaper
					if (canSetWallpaper)
					{
						checkPermissionAndSetWallpaper();
					}
					break;

				case 2:
					// Nothing to do for this group
					break;

				case 3:
					// Share
					if (canShare)
					{
						Intent intent = createShareChooser(position);
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the Title
		setToolbarTitle(R.string.Gallery221688_activity_title);

		if (savedInstanceState != null)
		{
			// If the key is missing, captions default to visible; on a fresh start they follow
			// captionsAvailable instead.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else
		{
			captionsVisible = captionsAvailable;
		}

		// Initialize the caption helper
		captionHelper = CaptionHelper.getInstance(this);

		// Register a receiver so that we can tell the user when we successfully changed their wallpaper
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the two must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(wallpaperReceiver, filter);

		// Instantiate the photo adapter
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Get the pager view
		pager = findViewById(R.id.pager);

		// Converts a 16dp gap between pages into pixels for the current screen density.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

		// Load the adapter in the pager
		pager.setAdapter(adapter);

		// Register this activity as the view pager event listener
		pager.setOnPageChangeListener(this);

		// If we have an index position inside the intent we use that
		if (hasIntentPosition)
		{
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if (extras != null)
			{
				// A missing extra or -1 leaves the pager on its default first page.
				index = extras.getInt("index_position", -1);
			}
			if (index != -1)
			{
				pager.setCurrentItem(index, false);
			}
		}

		// Load the content ads
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (canSetWallpaper)
		{
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (canShare)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			if (!captionsAvailable)
			{
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (canShare)
		{
			// The share item is added in code rather than from the menu resource; its id is
			// handled in onOptionsItemSelected.
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Load content ads
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.captions:
			{
				// Toggle caption states on and off and update the fragments
				captionsVisible = !captionsVisible;
				int centerPage = pager.getCurrentItem();
				updateFragment(centerPage, captionsVisible, true);
				// Update the other pages but don't do animation since those are hidden
				for (int pageNum = 0; pageNum < adapter.getCount(); pageNum++)
				{
					PhotoViewerFragment fragment = (PhotoViewerFragment) (adapter.fragmentCache.get(pageNum) != null ? adapter.fragmentCache.get(pageNum).get() : null);
					if (pageNum != centerPage && fragment != null)
					{
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			}

			case R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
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
	protected void onPause()
	{
		super.onPause();
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
				// An empty grantResults array is treated as a denial, and nothing happens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setWallpaper(pager.getCurrentItem());
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * "CaptionState" is the key read back in onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onPageScrollStateChanged(int i)
	{
	}

	/**
	 * Refreshes page i and the page after it. updateFragment ignores i + 1 when it is past the
	 * last page.
	 */
	@Override
	public void onPageScrolled(int i, float v, int positionOffsetPixels)
	{
		// Update the view to display captions correctly
		updateFragment(i, captionsVisible, false);
		updateFragment(i + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int i)
	{
		// Page has changed, so reset the pager's active view
		pager.activeView = null;
		// Update the view to display captions correctly
		updateFragment(i, captionsVisible, false);
	}

	/**
	 * Returns "" for an out-of-range position or an empty entry. Otherwise it returns the
	 * asset-relative path inside the gallery folder.
	 */
	private String getPhotoPath(int position)
	{
		Resources resources = getResources();

		String[] path = resources.getStringArray(R.array.Gallery221688_photo_files);

		String uri = "";

		if (position < 0 || position >= path.length || path[position].equals(""))
		{
			return uri;
		}

		uri = "Gallery221688/gallery_1048587_904855_221688/" + path[position];

		return uri;
	}

	/**
	 * Copies an asset into the given file
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDesc, File destinationFile) throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(assetFileDesc.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
			for (int length = inputStream.read(buffer); length != -1; length = inputStream.read(buffer))
			{
				outputStream.write(buffer, 0, length);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Initializes and returns an Intent for sharing the image at the given position.
	 *
	 * @return the share Intent, or null if creating one failed.
	 */
	private Intent createShareIntent(int position)
	{
		if (!canShare)
		{
			return null;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		// Create a file to store the share image in (inside your app's data folder)
		String imagePath = getPhotoPath(position);
		if (imagePath != "")
		{
			String fileExt = imagePath.substring(imagePath.lastIndexOf("."));
			String fileName = System.currentTimeMillis() + fileExt;
			File imageFile = new File(this.getFilesDir(), fileName);


			// Copy the image into it
			try
			{
				InputStream inputStream = null;

				inputStream = getAssets().open(imagePath);

				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int len = 0;

				FileOutputStream outputStream = new FileOutputStream(imageFile);

				while ((len = inputStream.read(buffer, 0, bufferSize)) > 0)
				{
					outputStream.write(buffer, 0, len);
				}

				outputStream.close();
				inputStream.close();

				// The authority is the package name plus ".provider". If this call throws, the
				// catch below returns null.
				Uri imageUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), getPackageName() + ".provider", imageFile);

				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

				return shareIntent;
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	private Intent createShareChooser(int position)
	{
		if (!canShare)
		{
			return null;
		}
		Intent shareIntent = createShareIntent(position);
		if (shareIntent != null)
		{
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Two routes. On SDK < 9 without intent support, the asset stream goes straight to
	 * WallpaperManager. Otherwise the image is saved to Pictures, resolved to a MediaStore content
	 * Uri, and offered through an ATTACH_DATA chooser.
	 */
	private void setWallpaper(int position)
	{
		if (!canSetWallpaper) // Really just making sure
		{
			return;
		}

		// Older devices set the wallpaper directly through the WallpaperManager
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser())
		{
			String imagePath = getPhotoPath(position);
			if (imagePath != "")
			{
				InputStream inputStream = null;

				try
				{
					// Set before setStream so that WallpaperReceiver sees it when the change
					// broadcast arrives. It is cleared on failure so an unrelated later wallpaper
					// change does not show the success toast.
					wallpaperPending = true;
					inputStream = getResources().getAssets().open(imagePath);
					try {
						WallpaperManager.getInstance(this).setStream(inputStream);
					} finally {
						inputStream.close();
					}
					getActivityTitleForAnalytics();
				}
				catch (IOException e)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			// Running on a new device (probably) that supports the ACTION_ATTACH_DATA action
			if (canSetWallpaper)
			{
				// We first save out the image to the disk (if the wallpaper is allowed)
				String imagePath = getPhotoPath(position);
				if (imagePath != "")
				{
					// Then we extract the Uri from the url (to find the real image location)
					Uri resUri = saveImageToPictures(position, canSetWallpaper);
					// And with the resUri we create a File object
					File path = new File(resUri.getPath());
					// We retrieve the path of the file
					String mPath = path.getAbsolutePath();
					// Looks up an existing MediaStore row by file path (the DATA column) to build
					// a content Uri from its _ID.
					Cursor cursorImages = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{mPath}, null);

					if (cursorImages != null && cursorImages.moveToFirst())
					{
						int id = cursorImages.getInt(cursorImages.getColumnIndex(MediaStore.MediaColumns._ID));
						resUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					}
					else if (path.exists())
					{
						ContentValues values = new ContentValues();

						values.put(MediaStore.Images.Media.DATA, mPath);

						resUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					else
					{
						// No Uri means no chooser is started and nothing is shown to the user.
						resUri = null;
					}
					if (cursorImages != null)
					{
						cursorImages.close();
					}

					if (resUri != null)
					{
						Intent wallpaperSetterIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						wallpaperSetterIntent.setDataAndType(resUri, "image/*");
						wallpaperSetterIntent.putExtra("mimeType", "image/*");
						wallpaperSetterIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent finalUriChooser = Intent.createChooser(wallpaperSetterIntent, getString(R.string.set_as_chooser_title));
						// NEW_TASK lets the chooser run in its own task.
						finalUriChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try
						{
							startActivity(finalUriChooser);
						}
						catch (ActivityNotFoundException e) // No activity can handle the chooser
						{
							if (WallpaperHelper.hasFallback())
							{
								WallpaperHelper.showFallback(this);
							}
							else
							{
								try
								{
									if (imagePath != "")
									{
										InputStream inputStream = null;

										try
										{
											// Set pending status, for later tracking
											wallpaperPending = true;
											inputStream = getResources().getAssets().open(imagePath);
											try {
												WallpaperManager.getInstance(this).setStream(inputStream);
											} finally {
												inputStream.close();
											}
											getActivityTitleForAnalytics();
										}
										catch (IOException e2)
										{
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch (NullPointerException npException)
								{
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Positions outside 0..getCount()-1 are ignored. instantiateItem returns the page's current
	 * fragment or creates one, and refreshes its fragmentCache entry.
	 */
	private void updateFragment(int pageToUpdate, boolean captionsVisible, boolean animate)
	{
		if (pageToUpdate >= 0 && pageToUpdate < adapter.getCount())
		{
			PhotoViewerFragment fragmentToUpdate = (PhotoViewerFragment) adapter.instantiateItem(pager, pageToUpdate);
			if (fragmentToUpdate != null)
			{
				fragmentToUpdate.setCaptionsVisible(captionsVisible, animate);
			}
		}
	}

	/**
	 * Runs on every wallpaper change, but toasts only when this activity started the change.
	 * Resetting the flag limits it to one toast per request.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// If the wallpaper was set successfully, notify the user
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Adapter class that creates the individual photo viewer fragments.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Weak references keyed by position, so the cache itself never keeps a fragment alive. A
		 * cleared entry keeps its key until the position is instantiated again.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentWeak = fragmentCache.get(position);
			if (fragmentWeak != null)
			{
				fragmentWeak.clear();
			}
		}

		@Override
		public final int getCount()
		{
			Resources resources = getResources();

			String[] path = resources.getStringArray(R.array.Gallery221688_photo_files);

			// The count comes from the files array, read fresh on each call.
			return path.length;
		}

		@Override
		public final Fragment getItem(int i)
		{
			Resources resources = getResources();

			//noinspection ConstantConditions (the resources object shouldn't be null with our usage)
			if (resources != null)
			{
				// The files, titles and captions arrays are indexed in parallel, so each needs at
				// least getCount() entries.
				String[] path = resources.getStringArray(R.array.Gallery221688_photo_files);
				String[] title = resources.getStringArray(R.array.Gallery221688_photo_titles);
				String[] caption = resources.getStringArray(R.array.Gallery221688_photo_captions);
				if (path != null && title != null && caption != null)
				{
					String uri = "Gallery221688/gallery_1048587_904855_221688/" + path[i];
					// Each new fragment starts with the current caption visibility.
					return PhotoViewerFragment.newInstance(uri, title[i], caption[i], captionsVisible, captionHelper);
				}
				else
				{
					return null;
				}
			}
			return null;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			Object object = super.instantiateItem(container, position);
			if (object != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentWeak = fragmentCache.get(position);
				if (fragmentWeak != null)
				{
					fragmentWeak.clear();
				}
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
	}

}
