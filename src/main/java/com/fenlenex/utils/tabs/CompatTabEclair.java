/*
 * Backs a tab with a view inflated from tab_eclair, whose tab_text and tab_image children hold the
 * label and icon, so every getter and setter reads or writes those views directly. TabHelperEclair
 * writes mPosition when it adds the tab and uses the view from getTab as the clickable tab, while
 * the listener and fragment are only stored here for the helper to read back when the selection
 * changes.
 */
package com.fenlenex.utils.tabs;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;

/**
 * A CompatTab on a tab_eclair view; TabHelperEclair places it and gives it its position.
 */
public class CompatTabEclair extends CompatTab
{
    private final View mView;
    private CompatTabListener mCallback;
    private Fragment mFragment;
    /**
     * Stays -1 until TabHelperEclair.addTab writes the index at which the tab was added;
     * package-private so the helper can set it.
     */
    int mPosition = -1;

    protected CompatTabEclair(FragmentActivity activity, String tag)
    {
        super(activity, tag);
        // Inflated with no parent; the helper supplies its layout params when it adds the view to
        // the tab row.
        mView = activity.getLayoutInflater().inflate(R.layout.tab_eclair, null);
    }

    @Override
    public int getPosition()
    {
        return mPosition;
    }

    @Override
    public Drawable getIcon()
    {
        return ((ImageView) mView.findViewById(R.id.tab_image)).getDrawable();
    }

    @Override
    public CharSequence getText()
    {
        return ((TextView) mView.findViewById(R.id.tab_text)).getText();
    }

    @Override
    public Fragment getFragment()
    {
        return mFragment;
    }

    @Override
    public CompatTab setText(int resId)
    {
        ((TextView) mView.findViewById(R.id.tab_text)).setText(resId);
        return this;
    }

    @Override
    public CompatTab setText(CharSequence text)
    {
        ((TextView) mView.findViewById(R.id.tab_text)).setText(text);
        return this;
    }

    @Override
    public CompatTab setIcon(int resId)
    {
        ((ImageView) mView.findViewById(R.id.tab_image)).setImageResource(resId);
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
        return mView;
    }

    @Override
    public CompatTabListener getCallback()
    {
        return mCallback;
    }
}
