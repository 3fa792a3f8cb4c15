/*
 * Wraps a platform action bar tab, handing position, text and icon to it, and registers itself as
 * that tab's listener. When the action bar selects, unselects or reselects the tab, each callback
 * opens a new transaction on the activity's support fragment manager and passes it, with this tab,
 * to the CompatTabListener set through setTabListener. The transaction is committed only if the
 * listener queued something. The platform transaction the action bar hands in is ignored, and
 * fragment work goes through the support manager instead.
 */
package com.fenlenex.utils.tabs;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * A CompatTab on an action bar tab. Each callback gets a transaction of the activity's support
 * fragment manager, committed afterwards when the callback put something in it.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CompatTabHoneycomb extends CompatTab implements ActionBar.TabListener
{
    private final ActionBar.Tab mTab;
    private CompatTabListener mCallback;
    private Fragment mFragment;

    protected CompatTabHoneycomb(FragmentActivity activity, String tag)
    {
        super(activity, tag);
        mTab = activity.getActionBar().newTab();
        // From here on the action bar sends tab events to this object, so setTabListener has to be
        // called before the tab is added or selected; otherwise mCallback is still null in the
        // callbacks below.
        mTab.setTabListener(this);
    }

    @Override
    public int getPosition()
    {
        return mTab.getPosition();
    }

    @Override
    public Drawable getIcon()
    {
        return mTab.getIcon();
    }

    @Override
    public CharSequence getText()
    {
        return mTab.getText();
    }

    @Override
    public Fragment getFragment()
    {
        return mFragment;
    }

    @Override
    public CompatTab setText(int resId)
    {
        mTab.setText(resId);
        return this;
    }

    @Override
    public CompatTab setText(CharSequence text)
    {
        mTab.setText(text);
        return this;
    }

    @Override
    public CompatTab setIcon(int resId)
    {
        mTab.setIcon(resId);
        return this;
    }

    @Override
    public CompatTab setFragment(Fragment fragment)
    {
        mFragment = fragment;
        return this;
    }

    @Override
    public CompatTab setTabListener(CompatTabListener callback)
    {
        mCallback = callback;
        return this;
    }

    @Override
    public Object getTab()
    {
        return mTab;
    }

    @Override
    public CompatTabListener getCallback()
    {
        return mCallback;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused)
    {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabSelected(this, ft);
        commitIfNotEmpty(ft);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused)
    {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabUnselected(this, ft);
        commitIfNotEmpty(ft);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused)
    {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabReselected(this, ft);
        commitIfNotEmpty(ft);
    }

    private static void commitIfNotEmpty(FragmentTransaction ft)
    {
        // An empty transaction is not committed, for example after a reselect that the listener
        // ignores.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }
}
