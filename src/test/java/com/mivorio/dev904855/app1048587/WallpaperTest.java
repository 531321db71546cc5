/*
 * Exercises the set-as-wallpaper flow in every gallery. MediaStoreStandIn is registered under the
 * MediaStore authority, and WallpaperServiceStandIn shadows WallpaperManager. Each test goes
 * through all galleries and uses the options menu or the long-press menu. It then checks the
 * exported file, the scan broadcast, the MediaStore row and the chooser intent, or covers the
 * permission request or the in-place path. The export counter runs across the galleries of one
 * test, so every export needs exactly one nextExport call.
 */
package com.mivorio.dev904855.app1048587;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperServiceStandIn.class)
public class WallpaperTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private Application app;
	private MediaStoreStandIn mediaStore;
	/**
	 * Counts the exports made so far in the current test and so names the file the next export is
	 * expected to use.
	 */
	private int exports;

	@Before
	public void setUp() throws Exception {
		Screens.resetGlide();
		app = RuntimeEnvironment.getApplication();
		// Registering under MediaStore.AUTHORITY routes the gallery's MediaStore inserts to this
		// provider, whose rows the assertions then read.
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	private static void chooseSetAsWallpaper(MivorioActivity gallery) {
		RoboMenu menu = new RoboMenu(gallery);
		// The gallery fills a RoboMenu as it would its action-bar menu, and must add a
		// set_as_wallpaper item to it.
		gallery.onCreateOptionsMenu(menu);
		assertNotNull(gallery.getLocalClassName(), menu.findItem(R.id.set_as_wallpaper));
		gallery.onOptionsItemSelected(menu.findItem(R.id.set_as_wallpaper));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next export's file: wallpaper.png, then wallpaper1.png, wallpaper2.png and so on. */
	private File nextExport() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fantasy Wallpapers");
		// With exports at 0 the name is wallpaper.png and exports becomes 1. On the next call
		// exports++ yields 1 and exports becomes 2, so the name is wallpaper1.png.
		return new File(dir, "wallpaper" + (exports++ == 0 ? "" : String.valueOf(exports - 1)) + ".png");
	}

	/** The photo on the current page was exported, scanned, put in MediaStore and handed to the chooser. */
	private void assertHandedToChooser(MivorioActivity gallery, int page) throws Exception {
		String name = gallery.getLocalClassName();
		File export = nextExport();
		assertTrue(name + " wrote no " + export, export.exists());
		// The export must match the asset byte for byte, not be a re-encoded image.
		assertArrayEquals(name, Screens.assetBytes(gallery, Screens.photoPath(gallery, page)), Files.readAllBytes(export.toPath()));

		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(name, Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(name, export.getAbsolutePath(), scan.getData().getPath());

		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertNotNull(name + " started no chooser", chooser);
		assertEquals(name, Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ATTACH_DATA intent whose data is the MediaStore row URI, so the
		// checks that follow look that row up.
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(name, Intent.ACTION_ATTACH_DATA, attach.getAction());
		Uri row = attach.getData();
		assertEquals(name, MediaStore.AUTHORITY, row.getAuthority());
		try (Cursor c = mediaStore.db.query("images", new String[] {MediaStore.Images.Media.DATA},
				MediaStore.Images.Media._ID + "=?", new String[] {row.getLastPathSegment()}, null, null, null)) {
			assertTrue(name + " has no MediaStore row", c.moveToFirst());
			assertEquals(name, export.getAbsolutePath(), c.getString(0));
		}
	}

	/** The storage request the gallery made, once the platform's permission screen is taken off. */
	private static ShadowActivity.PermissionsRequest storageRequest(MivorioActivity gallery) {
		ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertNotNull(gallery.getLocalClassName() + " asked for no permission", request);
		assertArrayEquals(gallery.getLocalClassName(), new String[] {STORAGE}, request.requestedPermissions);
		// Robolectric also records the permission request as a started activity. Popping it here
		// keeps later getNextStartedActivity checks on the gallery's own intents.
		shadowOf(gallery).getNextStartedActivity();
		return request;
	}

	/** The user grants the request: the gallery goes on to hand the photo to the chooser. */
	private void grant(MivorioActivity gallery, ShadowActivity.PermissionsRequest request) throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertHandedToChooser(gallery, 0);
		// Denying again after the check starts the next gallery in the loop without the
		// permission.
		shadowOf(app).denyPermissions(STORAGE);
	}

	@Test
	public void optionsMenuExportsThePhotoAndStartsTheChooserInEveryGallery() throws Exception {
		// The permission is granted before any gallery opens, so the flow needs no permission
		// step.
		shadowOf(app).grantPermissions(STORAGE);
		for (int row = 0; row < Screens.GALLERIES; row++) {
			MivorioActivity gallery = Screens.openGallery(row).get();
			chooseSetAsWallpaper(gallery);
			assertHandedToChooser(gallery, 0);
		}
	}

	@Test
	public void longPressMenuSetsTheShownPhotoInEveryGallery() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		for (int row = 0; row < Screens.GALLERIES; row++) {
			MivorioActivity gallery = Screens.openGallery(row).get();
			((PhotoViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(1);
			View photo = Screens.pageShowing(gallery, Screens.photoPath(gallery, 1)).getView().findViewById(R.id.photo);
			assertTrue(photo.performLongClick());
			// The long press shows its context menu as a platform AlertDialog, and the dialog's
			// first list item must be the wallpaper entry.
			android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper),
					((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
			shadowOf(menu).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertHandedToChooser(gallery, 1);
		}
	}

	@Test
	public void aDeniedRequestSetsNothingAndAGrantedOneSetsThePhoto() throws Exception {
		for (int row = 0; row < Screens.GALLERIES; row++) {
			MivorioActivity gallery = Screens.openGallery(row).get();
			String name = gallery.getLocalClassName();
			chooseSetAsWallpaper(gallery);
			ShadowActivity.PermissionsRequest request = storageRequest(gallery);
			gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] {PackageManager.PERMISSION_DENIED});
			// A denial must start nothing, neither the chooser nor any other activity.
			assertNull(name + " went on after a denial", shadowOf(gallery).getNextStartedActivity());
			grant(gallery, request);
		}
	}

	@Test
	public void theRationaleAsksAgainOnOkAndDoesNothingOnCancel() throws Exception {
		// With the rationale flag set for the storage permission, choosing the item must first
		// show the app's rationale dialog.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		for (int row = 0; row < Screens.GALLERIES; row++) {
			MivorioActivity gallery = Screens.openGallery(row).get();
			String name = gallery.getLocalClassName();
			chooseSetAsWallpaper(gallery);
			AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(name, rationale.isShowing());
			assertEquals(name, gallery.getString(R.string.file_save_permission_request),
					((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
			rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(name + " asked on Cancel", shadowOf(gallery).getLastRequestedPermission());

			chooseSetAsWallpaper(gallery);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			grant(gallery, storageRequest(gallery));
		}
	}

	@Test
	public void withNoAppForTheChooserThePhotoIsSetInPlaceAndEachOutcomeHasItsToast() throws Exception {
		// SET_WALLPAPER is granted as well, for the in-place path through WallpaperManager.
		shadowOf(app).grantPermissions(STORAGE, Manifest.permission.SET_WALLPAPER);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
		// no registered activity handles, which is how this test leaves the chooser with no app.
		shadowOf(app).checkActivities(true);
		for (int row = 0; row < Screens.GALLERIES; row++) {
			MivorioActivity gallery = Screens.openGallery(row).get();
			String name = gallery.getLocalClassName();
			ShadowToast.reset();
			chooseSetAsWallpaper(gallery);
			// The file is still exported on this path, so the counter is advanced to stay in step
			// with the gallery's file names.
			nextExport();
			Bitmap set = WallpaperServiceStandIn.wallpaper;
			assertNotNull(name + " set no wallpaper", set);
			int[] size = Screens.assetSize(gallery, Screens.photoPath(gallery, 0));
			assertEquals(name, size[0], set.getWidth());
			assertEquals(name, size[1], set.getHeight());
			// Setting the wallpaper shows no toast by itself; the success toast appears only once
			// the change broadcast arrives.
			assertNull(name, ShadowToast.getLatestToast());

			app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name, gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
			// A later change that this gallery did not make shows no toast.
			app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name, 1, ShadowToast.shownToastCount());

			// The device refuses the next one: the failure toast, and no success toast after it.
			WallpaperServiceStandIn.refuse = true;
			chooseSetAsWallpaper(gallery);
			nextExport();
			assertEquals(name, gallery.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
			app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name + " toasted success after a failure", 2, ShadowToast.shownToastCount());
			// The refuse flag and stored wallpaper are cleared before the next gallery, because
			// @Resetter runs only between tests.
			WallpaperServiceStandIn.reset();
		}
	}
}
