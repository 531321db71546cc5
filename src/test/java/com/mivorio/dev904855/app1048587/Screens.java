/*
 * Drives screens the way a user would: it builds the home screen, taps a row, and starts the
 * gallery that row requests. It then finds a gallery page by its asset path and waits for the
 * page's photo. Asset paths follow a fixed pattern per gallery, which the tests read both through
 * the app and straight from the assets.
 */
package com.mivorio.dev904855.app1048587;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

/** Opens screens as a user would and reads what they show. */
final class Screens {

	/**
	 * This must equal the length of HomeActivity.GALLERIES. HomeActivityTest checks it against the
	 * title resources.
	 */
	static final int GALLERIES = 27;

	private Screens() {
	}

	/** Glide keeps one instance a process; each test's application gets its own. */
	static void resetGlide() throws Exception {
		// tearDown is not public, so it is called through reflection. Clearing Glide's static
		// instance makes the next Glide.with build one for the current Application.
		java.lang.reflect.Method tearDown = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		tearDown.invoke(null);
	}

	static ActivityController<HomeActivity> home() {
		return Robolectric.buildActivity(HomeActivity.class).setup();
	}

	static ListView list(HomeActivity home) {
		// HomeActivity sets the ListView itself as its content view, so the list is the content
		// frame's first child.
		return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Taps row {@code row} of a new home screen and starts the screen that it asks for. */
	static ActivityController<MivorioActivity> openGallery(int row) {
		return openGallery(home().get(), row);
	}

	/** Taps row {@code row} of {@code home} and starts the screen that it asks for. */
	@SuppressWarnings("unchecked")
	static ActivityController<MivorioActivity> openGallery(HomeActivity home, int row) {
		list(home).performItemClick(null, row, row);
		// Robolectric records started activities instead of launching them. This takes the
		// gallery's intent off that record and builds the activity with it.
		Intent intent = shadowOf(home).getNextStartedActivity();
		try {
			Class<? extends MivorioActivity> type = (Class<? extends MivorioActivity>) Class.forName(intent.getComponent().getClassName());
			return (ActivityController<MivorioActivity>) Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static String photoPath(MivorioActivity gallery, int page) {
		String name = gallery.getClass().getSimpleName();
		// For Gallery221666 and page 0 this gives
		// Gallery221666/gallery_1048587_904855_221666/photo1.png, since file names count pages
		// from 1.
		return name + "/gallery_1048587_904855_" + name.substring("Gallery".length()) + "/photo" + (page + 1) + ".png";
	}

	static byte[] assetBytes(MivorioActivity gallery, String path) throws IOException {
		try (InputStream in = gallery.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	static int[] assetSize(MivorioActivity gallery, String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding only the bounds fills outWidth and outHeight without building the bitmap.
		options.inJustDecodeBounds = true;
		try (InputStream in = gallery.getAssets().open(path)) {
			BitmapFactory.decodeStream(in, null, options);
		}
		return new int[] {options.outWidth, options.outHeight};
	}

	/** The page fragment that shows the photo at {@code path}, once it has a view. */
	static Fragment pageShowing(MivorioActivity gallery, String path) {
		// Running pending main-thread work first lets fragment transactions and pager layout
		// finish, so the page has its view.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : ((FragmentActivity) gallery).getSupportFragmentManager().getFragments()) {
			// Fragments without a view are skipped before their arguments are read. The key must
			// match PhotoViewerFragment's asset-path argument.
			if (f.getView() != null && path.equals(f.getArguments().getString("assetPath"))) {
				return f;
			}
		}
		return null;
	}

	/** The photo that the page shows, waiting for Glide's load on its own threads. */
	static Drawable photoOnPage(MivorioActivity gallery, String path) throws InterruptedException {
		Fragment page = pageShowing(gallery, path);
		assertNotNull("no page shows " + path, page);
		ImageView photo = (ImageView) page.getView().findViewById(R.id.photo);
		// Each pass sleeps 5 ms of real time for Glide's worker threads, then runs 20 ms of
		// main-looper time for the callback that sets the drawable. There are at most 1000 passes,
		// so the wait is bounded at about five seconds of sleep.
		for (int i = 0; i < 1000 && photo.getDrawable() == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertNotNull(path + " was not loaded", photo.getDrawable());
		return photo.getDrawable();
	}
}
