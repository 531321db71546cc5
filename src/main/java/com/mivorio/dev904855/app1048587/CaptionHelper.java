/*
 * Each call first cancels any fade still running on the panel, then either sets the final state at
 * once or fades over the platform's short animation time. That duration is read once, when
 * getInstance builds the helper. Because of the cancel, the most recent call decides where the
 * panel ends up.
 */
package com.mivorio.dev904855.app1048587;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

/** Shows and hides a photo's caption panel, fading it when asked to animate. */
public class CaptionHelper {

	private final long fadeMillis;

	private CaptionHelper(long fadeMillis) {
		this.fadeMillis = fadeMillis;
	}

	public static CaptionHelper getInstance(Activity activity) {
		return new CaptionHelper(activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
	}

	public void setCaptionsVisible(final View panel, final boolean visible, boolean animate) {
		panel.animate().cancel();
		if (!animate) {
			panel.setAlpha(1f);
			panel.setVisibility(visible ? View.VISIBLE : View.GONE);
			return;
		}
		if (visible) {
			panel.setAlpha(0f);
			panel.setVisibility(View.VISIBLE);
		}
		// A fade-out finishes by putting alpha back to 1 and the panel to GONE, so a later show
		// without animation does not leave it visible but fully transparent.
		panel.animate().alpha(visible ? 1f : 0f).setDuration(fadeMillis).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				panel.setAlpha(1f);
				panel.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
}
