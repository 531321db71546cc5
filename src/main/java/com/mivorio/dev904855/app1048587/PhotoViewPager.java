/*
 * A ViewPager that carries one public view field for page-change code elsewhere to use.
 */
package com.mivorio.dev904855.app1048587;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The galleries' ViewPager; the galleries clear activeView when a page is selected. */
public class PhotoViewPager extends ViewPager {

	/**
	 * Nothing in this class reads or writes the field. GalleryTest sets it before a swipe and
	 * expects it to be null afterwards.
	 */
	public View activeView;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
