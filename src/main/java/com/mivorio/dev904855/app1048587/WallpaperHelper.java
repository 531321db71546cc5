/*
 * Gathers static checks and one action the galleries use when setting a photo as wallpaper:
 * whether external storage is mounted, whether a fallback exists, and opening the system wallpaper
 * pickers.
 */
package com.mivorio.dev904855.app1048587;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

/** The galleries' choices between the "set as" chooser, a fallback and setting the photo in place. */
public final class WallpaperHelper {

	private WallpaperHelper() {
	}

	/** The chooser gets an exported copy on external storage, so it needs that storage mounted. */
	public static boolean supportsChooser() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app bundles no other wallpaper setter, so when no app takes the chooser the galleries
	 * set the photo in place: false on every device.
	 */
	public static boolean hasFallback() {
		return false;
	}

	/** Opens the system's wallpaper pickers. */
	public static void showFallback(Activity activity) {
		// createChooser makes the system ask the user each time, rather than going to a default
		// handler of ACTION_SET_WALLPAPER.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}
}
