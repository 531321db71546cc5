/*
 * Stand-in for the ad service: no ad network is reached or rebuilt here. loadAd logs the request
 * and hides the empty ad container, so the galleries run unchanged without ads.
 */
package com.mivorio.dev904855.app1048587;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev904855.app1048587.ads.AdPlacement;

public final class AdLoader {

	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout container, AdPlacement placement) {
		Log.i("AdLoader", "no ad service: " + placement + " ad on " + activity.getLocalClassName());
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}
}
