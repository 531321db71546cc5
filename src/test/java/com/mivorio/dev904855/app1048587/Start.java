/*
 * Runs as a single test that pictures one screen. It launches the home screen from the package's
 * launcher intent and, if the open property names a row, taps it and waits for that gallery's
 * first photo. After letting main-looper time pass, it draws the window into a bitmap and writes a
 * PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package com.mivorio.dev904855.app1048587;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric on its launcher screen, as the platform would, and saves a picture
 * of the screen: mvn -q test -Dtest=Start [-Dopen=ROW] [-Dpicture=target/screen.png]. With -Dopen
 * it taps that row of the home screen first and pictures the gallery that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Screens.resetGlide();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		Activity screen = home;
		String row = System.getProperty("open");
		if (row != null && !row.isEmpty()) {
			MivorioActivity gallery = Screens.openGallery(home, Integer.parseInt(row)).get();
			Screens.photoOnPage(gallery, Screens.photoPath(gallery, 0));
			screen = gallery;
		}
		// A second of main-looper time lets pending posts run before drawing, including the base
		// screen's half-second callback and any fades.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File(System.getProperty("picture", "target/screen.png"));
		// Taking the absolute file first gives a parent even for a bare file name, so mkdirs can
		// create the folder.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getLocalClassName() + " pictured in " + file.getAbsolutePath());
	}
}
