/*
 * Puts tabs on the activity's action bar and lets the bar own the selection. setUp switches the
 * bar to tab navigation, addTab adds each CompatTab's ActionBar.Tab, and selection reads and
 * writes the bar's navigation index. The local list exists only to look up a tab's fragment by
 * tag. The selected index is saved in the instance state and applied again on restore.
 */
package com.fenlenex.utils.tabs;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Tabs on the action bar.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabHelperHoneycomb extends TabHelper
{
    private static final String SELECTED_TAB = TabHelperHoneycomb.class.getCanonicalName() + ".SELECTED_TAB";

    private ActionBar mActionBar;
    private final ArrayList<CompatTab> mTabs = new ArrayList<CompatTab>();

    protected TabHelperHoneycomb(FragmentActivity activity)
    {
        super(activity);
    }

    @Override
    protected void setUp()
    {
        mActionBar = mActivity.getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public void addTab(CompatTab tab)
    {
        mTabs.add(tab);
        mActionBar.addTab((ActionBar.Tab) tab.getTab());
    }

    @Override
    public Fragment getFragmentTab(String tag)
    {
        for (CompatTab tab : mTabs) {
            if (tab.getTag().equals(tag)) {
                return tab.getFragment();
            }
        }
        return null;
    }

    @Override
    public int getSelectedPosition()
    {
        return mActionBar.getSelectedNavigationIndex();
    }

    @Override
    public void setSelectedPosition(int position)
    {
        // The action bar then calls the listener of the tab's CompatTabHoneycomb.
        mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Keeps the current index when nothing was saved.
        setSelectedPosition(savedInstanceState.getInt(SELECTED_TAB, getSelectedPosition()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(SELECTED_TAB, getSelectedPosition());
    }
}
