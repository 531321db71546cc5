/*
 * Besides the hook-driven setup, every screen posts a callback that runs half a second after
 * onCreate, and onDestroy withdraws it. Each resume logs the screen's type and title. Up is
 * handled by starting the first named parent class.
 */
package com.mivorio.dev904855.app1048587;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

/**
 * The base of every screen. Subclasses override the hooks below; onCreate applies the detail
 * style, sets the content view and sets up the action bar from them.
 */
public class MivorioActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MS = 500;

	/**
	 * The handler is bound to the main looper, so onDelayedAdLoad runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	public static class ActivityHelper {
		public ActivityHelper() {
		}

		/** Whether the app is built in the given style, so that its screens can reach their parent. */
		public boolean isParentReachable(Activity activity, String style) {
			return activity.getString(R.string.app_style).equals(style);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isDetailActivity()) {
			// The overlay goes onto the theme before super.onCreate, so the window and the views
			// created afterwards are styled with it.
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		// setStatusBarColor exists only from API 21, hence the version check.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		}
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// This is posted once per created instance, so a recreated screen schedules the call
		// again.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The log stands in for an analytics service.
		Log.i("Analytics", "screen view: " + getActivityTypeForAnalytics() + ", " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callback keeps it from running on a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			try {
				Intent up = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				// CLEAR_TOP together with SINGLE_TOP brings back a parent that is already in the
				// task and drops the screens above it, instead of stacking a new copy.
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(up);
				finish();
				return true;
			} catch (ClassNotFoundException e) {
				// When the parent class cannot be loaded, the item falls through to the default
				// handling below.
				Log.e("MivorioActivity", "no parent screen", e);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Sets this screen's layout; called by onCreate. */
	protected void setContentView() {
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Only the first entry is read, in onOptionsItemSelected. A subclass that returns true from
	 * isParentReachable must supply at least one class name.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "Screen";
	}

	/** Called once, a short while after the screen starts. */
	public void onDelayedAdLoad() {
	}
}
