/*
 * Keeps its own list of tabs and its own selected index. addTab numbers each tab in the order it
 * is added, puts its view in the row that setUp found, and wires a click on it to
 * setSelectedPosition. setSelectedPosition updates the views' selected state and calls the tabs'
 * listeners with one shared support fragment transaction, so an unselect and the following select
 * go out in a single commit. The selected index is saved under a class-qualified key and selected
 * again on restore.
 */
package com.fenlenex.utils.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Tabs for API < 11: a row of tab_eclair views put in the activity's android.R.id.tabs view.
 */
public class TabHelperEclair extends TabHelper
{
    private static final String SELECTED_TAB = TabHelperEclair.class.getCanonicalName() + ".SELECTED_TAB";

    private ViewGroup mTabRow;
    private final ArrayList<CompatTab> mTabs = new ArrayList<CompatTab>();
    private int mSelectedPosition = -1;

    protected TabHelperEclair(FragmentActivity activity)
    {
        super(activity);
    }

    @Override
    protected void setUp()
    {
        // The content view must already contain android.R.id.tabs, because addTab adds tab views
        // to it.
        mTabRow = (ViewGroup) mActivity.findViewById(android.R.id.tabs);
    }

    @Override
    public void addTab(CompatTab tab)
    {
        // The index is the count before adding: 0 for the first tab, 1 for the second.
        final int position = mTabs.size();
        ((CompatTabEclair) tab).mPosition = position;
        mTabs.add(tab);

        View tabView = (View) tab.getTab();
        tabView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSelectedPosition(position);
            }
        });
        // Width 0 with weight 1 splits the row evenly, so three tabs each get a third of its
        // width.
        mTabRow.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Like the action bar, the first tab added is selected.
        if (position == 0) {
            setSelectedPosition(0);
        }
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
        return mSelectedPosition;
    }

    @Override
    public void setSelectedPosition(int position)
    {
        CompatTab newTab = mTabs.get(position);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Clicking the selected tab again, or restoring the same index, only fires
        // onTabReselected.
        if (position == mSelectedPosition) {
            newTab.getCallback().onTabReselected(newTab, ft);
        } else {
            // -1 means nothing is selected yet, so the first selection has no old tab to unselect.
            if (mSelectedPosition >= 0) {
                CompatTab oldTab = mTabs.get(mSelectedPosition);
                ((View) oldTab.getTab()).setSelected(false);
                oldTab.getCallback().onTabUnselected(oldTab, ft);
            }
            mSelectedPosition = position;
            ((View) newTab.getTab()).setSelected(true);
            newTab.getCallback().onTabSelected(newTab, ft);
        }
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // If nothing was saved, the current index is selected again, which counts as a reselect.
        setSelectedPosition(savedInstanceState.getInt(SELECTED_TAB, mSelectedPosition));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(SELECTED_TAB, mSelectedPosition);
    }
}
