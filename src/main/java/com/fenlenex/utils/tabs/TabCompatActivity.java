/*
 * Gives subclasses a TabHelper created on first request by TabHelper.createInstance. The activity
 * forwards saving and restoring of instance state to that helper, so the selected tab is kept when
 * the activity is recreated.
 */
package com.fenlenex.utils.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity with tabs: action bar tabs from API 11 on, a row of tab views before that.
 */
public abstract class TabCompatActivity extends FragmentActivity
{
    private TabHelper mTabHelper;

    /**
     * Sets the tab helper up on first use, so the content view should be set before.
     */
    protected TabHelper getTabHelper()
    {
        if (mTabHelper == null) {
            mTabHelper = TabHelper.createInstance(this);
            mTabHelper.setUp();
        }
        return mTabHelper;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Calling getTabHelper here creates and sets up the helper if no tab was requested before.
        getTabHelper().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        getTabHelper().onRestoreInstanceState(savedInstanceState);
    }
}
