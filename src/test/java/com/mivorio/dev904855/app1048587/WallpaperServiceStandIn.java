/*
 * A Robolectric shadow of WallpaperManager that replaces only setStream. It decodes the stream
 * into a static bitmap, or throws IOException while refuse is set. Both fields are static and
 * shared by every instance, and reset clears them; Robolectric calls reset between tests.
 */
package com.mivorio.dev904855.app1048587;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for the device's wallpaper service: keeps the image last set, or refuses it as a
 * device can, with an IOException. Robolectric 4.18.1's own
 * ShadowWallpaperManager names Android 16 classes and cannot load on SDK 35.
 */
@Implements(WallpaperManager.class)
public class WallpaperServiceStandIn {

	static Bitmap wallpaper;
	static boolean refuse;

	@Implementation
	protected void setStream(InputStream data) throws IOException {
		if (refuse) {
			throw new IOException("wallpaper refused");
		}
		wallpaper = BitmapFactory.decodeStream(data);
	}

	@Resetter
	public static void reset() {
		wallpaper = null;
		refuse = false;
	}
}
