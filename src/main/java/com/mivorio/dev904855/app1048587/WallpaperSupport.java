/*
 * Holds a single static check that compares the running API level with ECLAIR and keeps no state.
 */
package com.mivorio.dev904855.app1048587;

import android.os.Build;

/** Whether this device can set a wallpaper at all. */
public final class WallpaperSupport {

	private WallpaperSupport() {
	}

	/**
	 * WallpaperManager came with API 5; the app's minSdk is 14, so this answers false on every
	 * device that installs it.
	 */
	public static boolean isDisabled() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}
}
