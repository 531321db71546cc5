/*
 * Opens every gallery from the home list and checks several things for each one. The first photo
 * must load at its asset's pixel size, with the first title and caption. A swipe to page two must
 * leave captions hidden and clear the pager's activeView, and caption state must survive a
 * recreate. Up must return to HomeActivity and finish the gallery. Glide is torn down first
 * because each Robolectric test has a new Application.
 */
package com.mivorio.dev904855.app1048587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@org.junit.Before
	public void setUp() throws Exception {
		Screens.resetGlide();
	}

	@Test
	public void eachGalleryShowsItsPhotosPageByPageAndGoesUpHome() throws Exception {
		for (int row = 0; row < Screens.GALLERIES; row++) {
			ActivityController<MivorioActivity> controller = Screens.openGallery(row);
			MivorioActivity gallery = controller.get();
			String name = gallery.getClass().getSimpleName();

			String first = Screens.photoPath(gallery, 0);
			Drawable photo = Screens.photoOnPage(gallery, first);
			int[] size = Screens.assetSize(gallery, first);
			// The drawable Glide set must keep the asset's width and height, read from its header.
			assertEquals(name, size[0], photo.getIntrinsicWidth());
			assertEquals(name, size[1], photo.getIntrinsicHeight());
			View page = Screens.pageShowing(gallery, first).getView();
			int titleArray = gallery.getResources().getIdentifier(name + "_photo_titles", "array", gallery.getPackageName());
			int captionArray = gallery.getResources().getIdentifier(name + "_photo_captions", "array", gallery.getPackageName());
			assertEquals(name, gallery.getResources().getStringArray(titleArray)[0],
					((TextView) page.findViewById(R.id.photo_title)).getText().toString());
			assertEquals(name, gallery.getResources().getStringArray(captionArray)[0],
					((TextView) page.findViewById(R.id.photo_caption)).getText().toString());

			PhotoViewPager pager = (PhotoViewPager) gallery.findViewById(R.id.pager);
			// The pager itself acts as a marker here: after the swipe the field must be null, and
			// only the gallery's page-change code could have cleared it.
			pager.activeView = pager;
			pager.beginFakeDrag();
			// Dragging left by 70% of the width passes the halfway point, so once idled the pager
			// settles on page 1.
			pager.fakeDragBy(-0.7f * pager.getWidth());
			pager.endFakeDrag();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name, 1, pager.getCurrentItem());
			assertNull(name + " ran no page-change code", pager.activeView);
			Drawable second = Screens.photoOnPage(gallery, Screens.photoPath(gallery, 1));
			assertEquals(name, Screens.assetSize(gallery, Screens.photoPath(gallery, 1))[0], second.getIntrinsicWidth());
			for (int shown = 0; shown < 2; shown++) {
				View panel = Screens.pageShowing(gallery, Screens.photoPath(gallery, shown)).getView().findViewById(R.id.caption_panel);
				// Captions start hidden, and a swipe must not show them on either page.
				assertEquals(name + " showed captions on a swipe", View.GONE, panel.getVisibility());
			}

			// The captions are off; a recreate must not turn them on.
			controller.recreate();
			gallery = controller.get();
			View captions = Screens.pageShowing(gallery, first).getView().findViewById(R.id.caption_panel);
			assertEquals(name + " lost its caption state", View.GONE, captions.getVisibility());

			// clickMenuItem sends android.R.id.home through onOptionsItemSelected. This checks
			// that each gallery enables Up and names HomeActivity as its first parent.
			assertTrue(name, shadowOf(gallery).clickMenuItem(android.R.id.home));
			Intent up = shadowOf(gallery).getNextStartedActivity();
			assertEquals(name, HomeActivity.class.getName(), up.getComponent().getClassName());
			assertTrue(name, gallery.isFinishing());
		}
	}
}
