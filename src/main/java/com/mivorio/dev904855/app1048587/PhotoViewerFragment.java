/*
 * Builds one gallery page from its arguments: Glide loads the asset photo, the two texts are set,
 * and a CaptionHelper shows or hides the caption panel. Caption visibility is kept in the
 * arguments bundle as well as on the panel. A page whose view is rebuilt, or the whole fragment
 * after the activity is recreated, therefore comes back in the last state it was given.
 */
package com.mivorio.dev904855.app1048587;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of a gallery: the photo from the app's assets and a caption panel with its title and
 * caption. The photo is registered for the gallery's long-press menu.
 */
public class PhotoViewerFragment extends Fragment {

	private static final String ARG_ASSET_PATH = "assetPath";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

	private CaptionHelper captionHelper;
	private View captionPanel;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
			boolean captionsVisible, CaptionHelper helper) {
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		fragment.setArguments(args);
		fragment.captionHelper = helper;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		Bundle args = getArguments();
		if (captionHelper == null) {
			// A page that the pager restored after a recreate was made without newInstance.
			captionHelper = CaptionHelper.getInstance(getActivity());
		}
		ImageView photo = view.findViewById(R.id.photo);
		Glide.with(this).load("file:///android_asset/" + args.getString(ARG_ASSET_PATH)).into(photo);
		// Registering through the activity makes the activity the view's context-menu listener, so
		// the long-press menu is built there and not in this fragment.
		getActivity().registerForContextMenu(photo);
		((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
		((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
		captionPanel = view.findViewById(R.id.caption_panel);
		// The state is applied without animation because the page is only now appearing.
		captionHelper.setCaptionsVisible(captionPanel, args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the reference cleared, setCaptionsVisible cannot reach a view that is no longer
		// attached. Only the arguments record the change until the next onCreateView.
		captionPanel = null;
	}

	/** Shows or hides the caption panel; a page without a view yet takes the state when it has one. */
	public void setCaptionsVisible(boolean visible, boolean animate) {
		getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
		if (captionPanel != null) {
			captionHelper.setCaptionsVisible(captionPanel, visible, animate);
		}
	}
}
