/*
 * Checks three things. The launcher intent must resolve to HomeActivity, and its rows must be the
 * gallery titles in ascending class-number order. Tapping a row must start that gallery, which
 * then carries the same title.
 */
package com.mivorio.dev904855.app1048587;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@org.junit.Before
	public void setUp() throws Exception {
		Screens.resetGlide();
	}

	@Test
	public void launcherListsTheGalleriesAndOpensTheOneChosen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

		ListView list = Screens.list(home);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add((String) list.getItemAtPosition(i));
		}
		List<String> expected = new ArrayList<>();
		// Numbers without a title resource are skipped, so the expected list holds only the
		// existing galleries, in ascending order. Its size must equal Screens.GALLERIES.
		for (int n = 61; n <= 91; n++) {
			int id = home.getResources().getIdentifier("Gallery2216" + n + "_activity_title", "string", home.getPackageName());
			if (id != 0) {
				expected.add(home.getString(id));
			}
		}
		assertEquals(Screens.GALLERIES, expected.size());
		assertEquals(expected, titles);

		// Row 4 is GALLERIES[4], which is Gallery221666 because that array lists 221661 to 221664
		// and then 221666.
		list.performItemClick(null, 4, 4);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Gallery221666.class.getName(), opened.getComponent().getClassName());
		assertEquals(home.getString(R.string.Gallery221666_activity_title),
				Robolectric.buildActivity(Gallery221666.class, opened).setup().get().getTitle().toString());
	}
}
