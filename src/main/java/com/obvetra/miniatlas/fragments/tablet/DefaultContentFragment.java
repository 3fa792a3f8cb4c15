/*
 * Inflates the placeholder layout for the tablet content pane; TAG gives the fragment a fixed,
 * class-qualified tag for finding it in the fragment manager.
 */
package com.obvetra.miniatlas.fragments.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;

/**
 * Fills the tablet's content pane while no article, image or search result is shown there.
 */
public class DefaultContentFragment extends Fragment {
	public static final String TAG = DefaultContentFragment.class.getCanonicalName() + ".TAG";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container.
		return inflater.inflate(R.layout.default_tablet_content, container, false);
	}
}
