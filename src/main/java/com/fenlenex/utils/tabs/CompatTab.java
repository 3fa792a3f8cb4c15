/*
 * Abstract tab that pairs an activity and a fixed string tag with a label, an icon, a fragment and
 * a selection listener, so callers can build and query tabs the same way on any platform level.
 * Every setter returns the tab itself, so calls can be chained, and the tag cannot change after
 * construction.
 */
package com.fenlenex.utils.tabs;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public abstract class CompatTab
{
    /**
     * Package-private, so subclasses in this package can read the activity and tag directly.
     */
    final FragmentActivity mActivity;
    final String mTag;

    protected CompatTab(FragmentActivity activity, String tag)
    {
        mActivity = activity;
        mTag = tag;
    }

    public abstract int getPosition();

    public abstract Drawable getIcon();

    public abstract CharSequence getText();

    public abstract Fragment getFragment();

    public abstract CompatTab setText(int resId);

    public abstract CompatTab setText(CharSequence text);

    public abstract CompatTab setIcon(int resId);

    public abstract CompatTab setFragment(Fragment fragment);

    public abstract CompatTab setTabListener(CompatTabListener callback);

    public abstract Object getTab();

    public abstract CompatTabListener getCallback();

    public String getTag() {
        return mTag;
    }
}
