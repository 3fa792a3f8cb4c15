/*
 * Shows the About screen and handles its four buttons: website, references, FAQ document and a
 * comments email. The view sits inside a FrameLayout wrapper that starts with the scrolling
 * layout. Once the first layout pass is done, onResume checks whether the content would fit
 * without scrolling. If it fits, the wrapper's children are swapped for the linear layout and the
 * same shared click listener is attached to the new buttons. The search-widget menu is added only
 * on handsets, and on tablets the home button closes the hosting activity.
 */
package com.obvetra.miniatlas.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;

public class AboutFragment
		extends Fragment
{
	private static final String BASE_PARAM = AboutFragment.class.getCanonicalName();
	/**
	 * Argument key prefixed with the canonical class name so it cannot collide with other classes'
	 * keys.
	 */
	public static final String USE_LINEAR_LAYOUT_PARAMETER = "USE LINEAR LAYOUT " + BASE_PARAM;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call the framework would never call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		if (getResources().getBoolean(R.bool.is_handset)) {
			getActivity().getMenuInflater().inflate(R.menu.menu_fragment_menu, menu);
			Utils.prepareSearchWidget(getActivity(), menu);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The wrapper is created so onResume can empty it and inflate a different layout into the
		// same view.
		ViewGroup base = new FrameLayout(getActivity());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		base.setLayoutParams(layoutParams);
		// Inflating with a non-null root attaches the layout and returns the root, so v is the
		// wrapper itself.
		View v = inflater.inflate(R.layout.about_layout_scroll, base);
		v.findViewById(R.id.about_web_button).setOnClickListener(mOnClickListener);
		v.findViewById(R.id.about_references_button).setOnClickListener(mOnClickListener);
		v.findViewById(R.id.about_faq_button).setOnClickListener(mOnClickListener);
		v.findViewById(R.id.about_send_comments_button).setOnClickListener(mOnClickListener);
		// Only some layout variants contain an ad view, so it is set up only when it is found.
		View adView = v.findViewById(R.id.ad);
		if (adView != null) {
			Utils.prepareAd(getActivity(), adView, Utils.AdType.CHAPTER);
		}
		return base;
	}

	@Override public void onStop()
	{
		super.onStop();
		Utils.hideSearch(this);
	}

	/**
	 * One listener for all four buttons, which branches on the clicked view's id; ids it does not
	 * know are ignored.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.about_web_button) {
				onWebPressed();
			} else if (id == R.id.about_references_button) {
				onReferencesPressed();
			} else if (id == R.id.about_faq_button) {
				onFAQPressed();
			} else if (id == R.id.about_send_comments_button) {
				onSendCommentsPressed();
			}
		}
	};

	@Override public void onResume()
	{
		super.onResume();
		// getView returns the FrameLayout wrapper built in onCreateView, which is why it can be
		// cast to ViewGroup below.
		final View v = getView();
		final View scrollLayout = v.findViewById(R.id.scroll_layout);
		final View linearLayout = v.findViewById(R.id.linear_layout);
		if (scrollLayout != null) {
			// Posting delays the check until after layout, so the heights are measured values
			// rather than 0.
			linearLayout.post(new Runnable()
			{
				@Override public void run()
				{
					int linearLayoutHeight = linearLayout.getHeight();
					int scrollLayoutHeight = scrollLayout.getHeight();
					// Example: 600 px of content in an 800 px scroll view fits, so the plain
					// linear layout replaces the scrolling one.
					if (linearLayoutHeight < scrollLayoutHeight) {
						ViewGroup base = (ViewGroup) v;
						base.removeAllViews();
						getActivity().getLayoutInflater().inflate(R.layout.about_layout_linear, base);
						base.invalidate();
						// removeAllViews dropped the old buttons, so the newly inflated ones need
						// the listener attached again.
						v.findViewById(R.id.about_web_button).setOnClickListener(mOnClickListener);
						v.findViewById(R.id.about_references_button).setOnClickListener(mOnClickListener);
						v.findViewById(R.id.about_faq_button).setOnClickListener(mOnClickListener);
						v.findViewById(R.id.about_send_comments_button).setOnClickListener(mOnClickListener);
					}
				}
			});
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				result = onHome();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * On a handset it returns false, leaving the event unhandled here. On a tablet it finishes the
	 * hosting activity and consumes the event.
	 */
	private boolean onHome()
	{
		boolean result = false;
		if (getResources().getBoolean(R.bool.is_handset)) {
			//handset
			result = false;
		} else {
			//tablet
			getActivity().finish();
			result = true;
		}
		return result;
	}

	public void onWebPressed()
	{
		// The URL comes from a string resource and opens in whatever app handles ACTION_VIEW for
		// it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_web))));
	}

	public void onReferencesPressed()
	{
		Utils.openDoc(getActivity(), R.raw.references);
	}

	public void onFAQPressed()
	{
		Utils.openDoc(getActivity(), R.raw.miniatlas_license_agreement);
	}

	public void onSendCommentsPressed()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL expects an array of addresses, even for a single recipient.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.about_send_email) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_send_subject));
		emailIntent.setType("plain/text");
		// Wrapping the intent in a chooser makes the user pick the sending app each time.
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_comments_chooser)));
	}
}
