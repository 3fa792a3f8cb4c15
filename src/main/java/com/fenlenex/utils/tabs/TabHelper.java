/*
 * Abstract tab manager for a support-library activity that hides which platform tab support is in
 * use. createInstance and newTab apply the same SDK test, so a helper and the tabs it is given
 * always come from the same family on one device. Subclasses set up the tab bar, add tabs, look up
 * a tab's fragment by tag, track the selected position and save and restore it with the activity's
 * state.
 */
package com.fenlenex.utils.tabs;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public abstract class TabHelper
{
    protected FragmentActivity mActivity;

    protected TabHelper(FragmentActivity activity)
    {
        mActivity = activity;
    }

    public static TabHelper createInstance(FragmentActivity activity)
    {
        // Decided on every call from Build.VERSION.SDK_INT: for example, level 11 (Honeycomb) or
        // above gives TabHelperHoneycomb, while level 10 gives TabHelperEclair.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            new TabHelperHoneycomb(activity) : new TabHelperEclair(activity);
    }

    public CompatTab newTab(String tag)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            new CompatTabHoneycomb(mActivity, tag) : new CompatTabEclair(mActivity, tag);
    }

    protected abstract void setUp();

    public abstract void addTab(CompatTab tab);
    
    public abstract Fragment getFragmentTab(String tag);

    public abstract int getSelectedPosition();

    public abstract void setSelectedPosition(int position);

    protected abstract void onRestoreInstanceState(Bundle savedInstanceState);

    protected abstract void onSaveInstanceState(Bundle outState);
}
