/*
 * Sets up the tablet split screen: a list pane on the left (main menu, or search results when the
 * launching intent carries a query) and a content pane that starts with the default content
 * fragment. The options menu offers an About screen, plus a reset item that appears only when
 * Utils.askResetProfessional agrees. An analytics session is started in onStart and ended in
 * onStop, so it spans the time the activity is visible.
 */
package com.obvetra.miniatlas.activities.tablet;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.fragments.MainMenuFragment;
import com.obvetra.miniatlas.fragments.SearchFragment;
import com.obvetra.miniatlas.fragments.tablet.DefaultContentFragment;
import com.flurry.android.FlurryAgent;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplitActivity extends FragmentActivity
{
	/**
	 * Intent extra key for the search query; building it from the canonical class name keeps it
	 * distinct from other classes' keys.
	 */
	public static final String SEARCH_QUERY_PARAMETER = "SEARCH " + SplitActivity.class.getCanonicalName();

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.split_layout);
		// On recreation the fragment manager restores the earlier fragments itself, so adding them
		// again here would stack duplicates in the frames.
		if (savedInstanceState == null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			String query = getIntent().getStringExtra(SEARCH_QUERY_PARAMETER);
			// With no query the list pane shows the main menu; with a query it shows search
			// results and the action bar gets an up arrow.
			if (query == null) {
				transaction.add(R.id.list_frame, new MainMenuFragment());
				// The tag lets the content fragment be found later with findFragmentByTag.
				transaction.add(R.id.content_frame, new DefaultContentFragment(), DefaultContentFragment.TAG);
			} else {
				Fragment searchFragment = new SearchFragment();
				Bundle args = new Bundle();
				// The query is passed on under SearchFragment's own argument key, not this
				// activity's key.
				args.putString(SearchFragment.SEARCH_QUERY_PARAMETER, query);
				searchFragment.setArguments(args);
				transaction.add(R.id.list_frame, searchFragment);
				transaction.add(R.id.content_frame, new DefaultContentFragment(), DefaultContentFragment.TAG);
				setHomeEnabled();
			}
			transaction.commit();
		}
	}

	private void setHomeEnabled()
	{
		// getActionBar needs API 11 or later, which is what the Honeycomb @TargetApi annotation on
		// this class is about.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_tablet, menu);
		if (Utils.askResetProfessional(this)) {
			menu.add(Menu.NONE, R.id.menu_reset_professional, Menu.NONE, R.string.menu_reset_professional);
		}
		// Returning true makes the menu display.
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.menu_about) {
			Intent intent = new Intent();
			intent.setClass(this, SingleFragmentActivity.class);
			intent.putExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.INFO_FRAGMENT);
			startActivity(intent);
		} else if (id == R.id.menu_reset_professional) {
			Utils.resetProfessionalStatus(this);
		} else {
			// Any other id goes to super, and its result is returned unchanged.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
