/*
 * Shows a pager of photos bundled as assets and listed in string-array resources, with optional
 * caption toggling, setting a photo as wallpaper, and sharing, each gated by a flag. The inner
 * adapter builds one viewer fragment per position from three parallel arrays and keeps weak
 * references to live fragments so a caption toggle can reach pages beside the current one. Setting
 * a wallpaper first passes a storage-permission check, then either writes the asset straight to
 * WallpaperManager or copies it to a public pictures folder, finds or adds its MediaStore row and
 * offers an ATTACH_DATA chooser. Sharing copies the asset into internal storage and sends a
 * provider URI. The wallpaperPending flag is raised before a direct wallpaper write and cleared by
 * the receiver that onCreate registers and onDestroy unregisters.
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

public class Gallery221669 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Static, so every instance shares one helper; here it is only used by isParentReachable.
	 */
	private static ActivityHelper styleHelper = new ActivityHelper();

	/**
	 * Created in onCreate; the menu, page-change and permission callbacks all read it, so none of
	 * them may run before onCreate.
	 */
	PhotoPagerAdapter adapter;

	PhotoViewPager pager;

	int selectedIndex = -1;

	/**
	 * When true, onCreate opens the pager at the page given by the launching intent's
	 * index_position extra.
	 */
	private boolean shouldJumpToIndex = false;

	/**
	 * Fixed when the activity is constructed; it gates the wallpaper options item, the
	 * context-menu entry and setWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

	/**
	 * Gates the share options item, the context-menu entry and both share-intent builders, which
	 * return null while it is false.
	 */
	private boolean shareEnabled = false;

	/**
	 * Decides whether the captions options item is kept, and gives the starting caption state when
	 * there is no saved state.
	 */
	private boolean captionsEnabled = false;

	/**
	 * Broadcast receiver to catch the change wallpaper response
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

	/**
	 * Used to prevent setting the toast when another, unknown, app causes the wallpaper to be changed.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Caption visibility applied to every page; onCreate and onRestoreInstanceState overwrite this
	 * start value, and onSaveInstanceState stores it under CaptionState.
	 */
	private boolean captionVisible = captionsEnabled;

	/**
	 * Caption helper class
	 */
	private CaptionHelper captionManager = null;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery221669_activity_title);
	}

	/**
	 * Saves a photo asset file to the device's public picture folder as either a wallpaper or a general file.  The saved file is then
	 * passed to the media scanner.
	 *
	 * @param position    The ordinal position of the file to save, as named in the photo_files array.
	 * @param wallpaper   True when the file is meant as a wallpaper.  Important, as it affects the file name.
	 * @return The uri to the saved photo.
	 */
	private Uri exportPhotoToGallery(int position, boolean wallpaper)
	{
		// getPhotoAssetPath returns an empty string for an out-of-range position or a blank array
		// entry, in which case nothing is exported.
		String filepath = getPhotoAssetPath(position);
		if (filepath == "")
		{
			return null;
		}
		Uri filepathUri = Uri.parse(filepath);
		if (filepathUri == null)
		{
			return null;
		}
		String filename = filepathUri.getLastPathSegment();
		// The extension keeps its leading dot, so an asset named dragon.png gives .png.
		String extension = filename.substring(filename.lastIndexOf("."));

		// A wallpaper export is renamed to wallpaper and keeps the extension, so dragon.png is
		// saved as wallpaper.png, or wallpaper1.png if that already exists; other exports keep the
		// asset's own name.
		if (wallpaper)
		{
			if (filename == null || "".equals(filename))
			{
				filename = "wallpaper";
				extension = ".jpg";
			}
			else
			{
				extension = filename.substring(filename.lastIndexOf("."));
				filename = "wallpaper";
			}
		}
		else if (filename == null || "".equals(filename))
		{
			filename = "image";
			extension = ".jpg";
		}

		File publicImageFolder;
		// Both branches end in a Fantasy Wallpapers subfolder of the pictures directory; older
		// builds build that path by hand from the storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			publicImageFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fantasy Wallpapers");
		}
		else
		{
			publicImageFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fantasy Wallpapers");
		}

		if (!publicImageFolder.exists())
		{
			publicImageFolder.mkdirs();
		}

		String publicImagePath = publicImageFolder.getAbsolutePath();
		if (publicImagePath != null)
		{
			publicImagePath = buildUniqueFilePath(publicImagePath, filename, extension);
		}
		Uri publicImageUri = null;
		File publicImageFile = null;
		if (publicImagePath != null)
		{
			// Parsing it back to a Uri lets getPath drop the scheme so a File can be made from it.
			publicImageUri = Uri.parse(publicImagePath);
			if (publicImageUri != null)
			{
				publicImageFile = new File(publicImageUri.getPath());
			}
		}
		if (publicImageFile != null)
		{
			try
			{
				// AssetManager.openFd only works for assets stored uncompressed in the package;
				// otherwise it throws, the trace is printed, and the Uri is still returned.
				copyStream(getResources().getAssets().openFd(filepath), publicImageFile);
				// The scan request makes the copied file visible to MediaStore; the scan runs
				// asynchronously.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, publicImageUri));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return publicImageUri;
	}

	/**
	 * Determines if the file name exists already.  If it does, a suffix is added and the suffix incremented until not found.
	 *
	 * @param publicImagePath A file path to the media directory
	 * @param filename        The name of the file to generate a unique file name for.
	 * @param extension       Including the leading period.
	 */
	private static String buildUniqueFilePath(String publicImagePath, String filename, String extension)
	{
		// The suffix count starts at 0, so the first retry is name1. Example: wallpaper.jpg and
		// wallpaper1.jpg exist, so the loop stops at wallpaper2.jpg.
		String finalFileName = filename + extension;
		File testFile = new File(publicImagePath, finalFileName);
		int count = 0;
		while (testFile.exists())
		{
			count++;
			finalFileName = filename + count + extension;
			testFile = new File(publicImagePath, finalFileName);
		}
		return "file://" + publicImagePath + File.separator + finalFileName;
	}

	/**
	 * onRequestPermissionsResult matches this code to resume the wallpaper action once the user
	 * grants permission.
	 */
	private static final int WALLPAPER_PERM_REQ = 2;

	/**
	 * If storage write permission is already held, the current page is set as wallpaper at once;
	 * otherwise permission is requested, after a rationale dialog when the system asks for one,
	 * and setWallpaper runs later from onRequestPermissionsResult.
	 */
	private void checkPermissionAndSetWallpaper()
	{
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final int requestCode = Gallery221669.WALLPAPER_PERM_REQ;
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Only the positive button sends the request; cancel leaves the
							// wallpaper unchanged and nothing is retried.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery221669.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
								break;
						}
					}
				};
				(new AlertDialog.Builder(this)).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WALLPAPER_PERM_REQ);
			}
		}
		else
		{
			setWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Fragment-state adapter whose fragments map holds weak references by position, so the
	 * activity can reach live pages without keeping destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Entries for destroyed positions are cleared but left in the map, so a reader can find a
		 * reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int pos)
		{
			Resources resources = Gallery221669.this.getResources();
			if (resources != null)
			{
				// The three arrays are read as parallel lists, so the titles and captions arrays
				// need at least as many entries as the files array that getCount measures; a
				// shorter one throws ArrayIndexOutOfBoundsException here.
				String[] photoArray = resources.getStringArray(R.array.Gallery221669_photo_files);
				String[] titleArray = resources.getStringArray(R.array.Gallery221669_photo_titles);
				String[] captionArray = resources.getStringArray(R.array.Gallery221669_photo_captions);
				if (photoArray != null && titleArray != null && captionArray != null)
				{
					final String filePath = "Gallery221669/gallery_1048587_904855_221669/" + photoArray[pos];
					final String titleText = titleArray[pos];
					final String captionText = captionArray[pos];
					// A new fragment takes the caption visibility current at creation, so pages
					// made after a toggle already match it.
					final boolean captionState = captionVisible;
					final CaptionHelper captionMgr = captionManager;
					return PhotoViewerFragment.newInstance(filePath, titleText, captionText, captionState, captionMgr);
				}
			}
			return null;
		}

		@Override
		public int getCount()
		{
			// The page count is the length of the files array, read from resources on every call.
			return Gallery221669.this.getResources().getStringArray(R.array.Gallery221669_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass returns the existing fragment when one is already attached for this
			// position, so the map entry is refreshed each time.
			Object object = super.instantiateItem(container, position);
			if (object != null)
			{
				PhotoViewerFragment photoViewer = (PhotoViewerFragment) object;
				WeakReference<Fragment> existingFragment = fragments.get(position);
				if (existingFragment != null)
				{
					existingFragment.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(photoViewer));
			}
			return object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Clearing the reference lets the caption toggle loop skip this position until it is
			// instantiated again.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> existingFragment = fragments.get(position);
			if (existingFragment != null)
			{
				existingFragment.clear();
			}
		}
	}

	private void updateCaptions(int i, boolean captionsState, boolean animate)
	{
		// Out-of-range indexes, such as i + 1 while on the last page, are ignored.
		if (i >= 0 && i < adapter.getCount())
		{
			// instantiateItem returns the existing fragment for this position or creates one
			// through getItem.
			PhotoViewerFragment photoFragment = (PhotoViewerFragment)adapter.instantiateItem(pager, i);
			if (photoFragment != null)
			{
				photoFragment.setCaptionsVisible(captionsState, animate);
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int i) { }

	@Override
	public final void onPageScrolled(int i, float v, int positionOffsetPixels) {
		// Both the page being left and its right-hand neighbour get the current caption state;
		// scrolling from page 3 toward 4 updates pages 3 and 4.
		updateCaptions(i, captionVisible, false);
		updateCaptions(i + 1, captionVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		// The pager's activeView is reset before the newly selected page receives the current
		// caption state.
		pager.activeView = null;
		updateCaptions(position, captionVisible, false);
	}

	private static void copyStream(AssetFileDescriptor assetFd, File outputFile) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(outputFile));

			// Copies in 8 KB chunks; read returns -1 at the end of the asset.
			byte buff[] = new byte[8192];
			int bytesRead;
			while ((bytesRead = is.read(buff)) != -1)
			{
				os.write(buff, 0, bytesRead);
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw ioe;
		}
		finally
		{
			// Both streams are closed in finally; a close failure is printed and rethrown like a
			// copy failure.
			try
			{
				if (is != null)
				{
					is.close();
				}
				if (os != null)
				{
					os.close();
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				throw ioe;
			}
		}
	}

	private Intent createShareIntent(int pos)
	{
		if (shareEnabled)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			// The asset is copied into internal storage under a name made of the current
			// milliseconds plus the asset's extension, such as 1234.png, so repeated shares create
			// separate files.
			String filepath = getPhotoAssetPath(pos);
			if (filepath == "")
			{
				return null;
			}
			// Despite its name, mime holds the extension with its leading dot.
			String mime = filepath.substring(filepath.lastIndexOf("."));
			String filename = System.currentTimeMillis() + mime;
			File file = new File(getFilesDir(), filename);

			try
			{
				InputStream fin = getAssets().open(filepath);
				byte[] buffer = new byte[1024];
				FileOutputStream fout = new FileOutputStream(file);
				int bytesRead;
				while ((bytesRead = fin.read(buffer, 0, 1024)) > 0)
				{
					fout.write(buffer, 0, bytesRead);
				}
				fout.close();
				fin.close();
				// The URI authority is the package name plus .provider, and the read grant lets
				// the receiving app open it; any exception in the copy or lookup returns null.
				Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			catch (Exception e)
			{
				return null;
			}
			return shareIntent;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns null when sharing is off or the intent could not be built; both callers check for
	 * null.
	 */
	private Intent createShareChooser(int pos)
	{
		if (shareEnabled)
		{
			Intent shareIntent = createShareIntent(pos);
			if (shareIntent != null)
			{
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	private String getPhotoAssetPath(int pos)
	{
		String[] filePaths = getResources().getStringArray(R.array.Gallery221669_photo_files);
		// Negative, out-of-range and blank positions give an empty string; with five entries,
		// position 5 gives "".
		if (pos >=0 && pos < filePaths.length && !filePaths[pos].equals(""))
		{
			return "Gallery221669/gallery_1048587_904855_221669/" + filePaths[pos];
		}
		return "";
	}

	private void setWallpaper(int pos)
	{
		if (wallpaperEnabled)
		{
			// Before Gingerbread, when WallpaperHelper reports no chooser support, the asset
			// stream goes directly to WallpaperManager.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsChooser())
			{
				String filepath = getPhotoAssetPath(pos);
				if (filepath == "")
				{
					return;
				}
				try
				{
					// Raised before setStream so the change broadcast, once received, finds the
					// flag set and shows the success toast; it is lowered again on failure.
					wallpaperPending = true;
					InputStream fin = getResources().getAssets().open(filepath);
					try {
						WallpaperManager.getInstance(this).setStream(fin);
					} finally {
						fin.close();
					}
					getActivityTitleForAnalytics();
				}
				catch (IOException e)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (wallpaperEnabled)
			{
				String filepath = getPhotoAssetPath(pos);
				if (filepath == "")
				{
					return;
				}
				// Exporting as a wallpaper names the public copy wallpaper, wallpaper1 and so on.
				Uri uri = exportPhotoToGallery(pos, wallpaperEnabled);
				File file = new File(uri.getPath());
				String filepath2 = file.getAbsolutePath();

				ContentResolver cr = getContentResolver();
				// The scan started by the export runs asynchronously and may not have indexed the
				// file yet, so an existing row is looked up by exact path and, if there is none, a
				// row is inserted while the file exists.
				Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID},
						MediaStore.Images.Media.DATA + "=? ",
						new String[] { filepath2 }, null);

				Uri uri_ = null;
				if (cursor != null && cursor.moveToFirst())
				{
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					uri_ = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				}
				else if (file.exists())
				{
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, filepath2);
					uri_ = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (cursor != null)
				{
					cursor.close();
				}

				if (uri_ != null)
				{
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(uri_, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();

					try
					{
						// On this path wallpaperPending is not raised, so the receiver shows no
						// toast for a change made through the chooser.
						startActivity(chooser);
						return;
					}
					catch (ActivityNotFoundException e1)
					{
						// No activity handles ATTACH_DATA; fall back to another way of setting the wallpaper.
						if (WallpaperHelper.hasFallback())
						{
							// When WallpaperHelper reports a fallback, it is shown instead of the
							// direct write.
							WallpaperHelper.showFallback(this);
							return;
						}
						try
						{
							if (filepath == "")
							{
								return;
							}
							try
							{
								// Otherwise the same direct WallpaperManager write as the
								// pre-Gingerbread path is used, with the same pending flag
								// handling.
								wallpaperPending = true;
								InputStream _fin = getResources().getAssets().open(filepath);
								try {
									WallpaperManager.getInstance(this).setStream(_fin);
								} finally {
									_fin.close();
								}
								getActivityTitleForAnalytics();
							}
							catch (IOException _e)
							{
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
						catch (NullPointerException _e2) { }
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected int getDetailOverridesResId()
	{
		int overridesResId = super.getDetailOverridesResId();
		// Unpinned detail styles are swapped for their pinned counterparts; UnpinnedNoImage
		// becomes PinnedNoImage, and any other style is returned as is.
		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return overridesResId;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return styleHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group ids match the ones onCreateContextMenu adds: 1 is wallpaper and 3 is share, while
		// 2 is consumed with no action.
		int pos = pager.getCurrentItem();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId())
		{
			case 1:
				if (wallpaperEnabled)
				{
					checkPermissionAndSetWallpaper();
				}
				return true;
			case 2:
				return true;
			case 3:
				if (shareEnabled)
				{
					Intent shareIntent = createShareChooser(pos);
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery221669_activity_title);

		// A saved CaptionState defaults to true when the key is missing; without a bundle the
		// state starts from captionsEnabled.
		captionVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		// Must be assigned before setAdapter, because getItem hands this manager to each fragment
		// it creates.
		captionManager = CaptionHelper.getInstance(this);

		//Register for the wallpaper change message.  Will alert the user if set successfully.
		IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		registerReceiver(wallpaperChangeReceiver, wallpaperChangeFilter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.pager);
		// The 16 dp page gap is converted to pixels; on a density 2.0 screen that is 32 px.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		if (shouldJumpToIndex)
		{
			int index = -1;
			Bundle extras;
			if ((extras = getIntent().getExtras()) != null)
			{
				index = extras.getInt("index_position", -1);
			}

			// With no extra, or an index of -1, the pager stays on the first page; the jump is
			// done without animation.
			if (index != -1)
			{
				pager.setCurrentItem(index, false);
			}
		}

		// The same content ad placement is loaded again in onDelayedAdLoad.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, v, info);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
		{
			// Groups 1 and 3 are the ids onContextItemSelected dispatches on; the item ids are all
			// 0.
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
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			// The inflated menu is trimmed to the enabled features before the share item is added
			// under R.id.share, which onOptionsItemSelected handles.
			if (!captionsEnabled)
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
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is registered exactly once per
		// instance.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
				return true;
			case R.id.captions:
				boolean showCaptions;
				// Flips the shared state first, so fragments created later through getItem pick up
				// the new value.
				showCaptions = (captionVisible = !captionVisible);
				int currentFragment = pager.getCurrentItem();
				// Only the current page animates its change; the loop below updates other live
				// pages without animation and skips positions whose reference is missing or
				// cleared.
				updateCaptions(currentFragment, captionVisible, true);
				for (int i = 0; i < adapter.getCount(); i++)
				{
					Fragment fragment = null;
					WeakReference<Fragment> reference = adapter.fragments.get(i);
					if (reference != null)
					{
						fragment = reference.get();
					}
					PhotoViewerFragment photoViewer = (PhotoViewerFragment) fragment;
					if (i != currentFragment && photoViewer != null)
					{
						photoViewer.setCaptionsVisible(showCaptions, false);
					}
				}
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case WALLPAPER_PERM_REQ:
				// Only the first result is checked, as just one permission is requested under this
				// code.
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
		// A missing key defaults to true, matching onCreate.
		if (savedInstanceState != null) captionVisible = savedInstanceState.getBoolean("CaptionState", true);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Stored under the same CaptionState key that onCreate and onRestoreInstanceState read.
		if (state != null) state.putBoolean("CaptionState", captionVisible);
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
		// This layout must contain R.id.pager and R.id.contentAdLayout, which onCreate looks up.
		setContentView(R.layout.photo_main);
	}

	/**
	 * Broadcast receiver that is notified that the wallpaper has been changed.
	 *
	 * Shows the success toast only when this activity requested the change.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Only a change this activity wrote directly shows the toast; clearing the flag limits
			// it to one toast per request, and changes made by other apps while nothing is pending
			// show none.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
