/*
 * Builds the launcher list from the classes in GALLERIES and starts the gallery that is tapped.
 * Each title is looked up in string resources by class name. The list is built in the
 * setContentView hook, which MivorioActivity.onCreate calls.
 */
package com.mivorio.dev904855.app1048587;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen, screen 000: lists the galleries by their titles and opens the one chosen. */
public class HomeActivity extends MivorioActivity {

	/**
	 * The order here sets both the rows and their titles. HomeActivityTest expects ascending class
	 * numbers, and Screens.GALLERIES must equal this array's length.
	 */
	static final Class<?>[] GALLERIES = {
			Gallery221661.class,
			Gallery221662.class,
			Gallery221663.class,
			Gallery221664.class,
			Gallery221666.class,
			Gallery221667.class,
			Gallery221668.class,
			Gallery221669.class,
			Gallery221670.class,
			Gallery221671.class,
			Gallery221672.class,
			Gallery221674.class,
			Gallery221677.class,
			Gallery221678.class,
			Gallery221679.class,
			Gallery221680.class,
			Gallery221681.class,
			Gallery221682.class,
			Gallery221683.class,
			Gallery221684.class,
			Gallery221685.class,
			Gallery221686.class,
			Gallery221687.class,
			Gallery221688.class,
			Gallery221689.class,
			Gallery221690.class,
			Gallery221691.class,
	};

	@Override
	protected void setContentView() {
		String[] titles = new String[GALLERIES.length];
		for (int i = 0; i < GALLERIES.length; i++) {
			// For Gallery221666 this reads the string named Gallery221666_activity_title. A class
			// with no such string gets id 0, and getString then throws
			// Resources.NotFoundException.
			titles[i] = getString(getResources().getIdentifier(
					GALLERIES[i].getSimpleName() + "_activity_title", "string", getPackageName()));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes GALLERIES directly because the adapter holds the titles in
				// the same order as the array.
				startActivity(new Intent(HomeActivity.this, GALLERIES[position]));
			}
		});
		setContentView(list);
	}
}
