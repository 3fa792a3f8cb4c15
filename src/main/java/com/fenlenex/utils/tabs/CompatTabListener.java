/*
 * Callbacks a tab fires when it is selected, unselected or selected again, each given the tab and
 * a support-library fragment transaction.
 */
package com.fenlenex.utils.tabs;

import android.support.v4.app.FragmentTransaction;

public interface CompatTabListener
{
    public void onTabSelected(CompatTab tab, FragmentTransaction ft);
    public void onTabUnselected(CompatTab tab, FragmentTransaction ft);
    public void onTabReselected(CompatTab tab, FragmentTransaction ft);
}
