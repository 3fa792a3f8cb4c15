package com.obvetra.miniatlas;

import android.support.v4.app.Fragment;

/**
 * This interface is hook/hack to let
 * a pager adapter decide if a fragment
 * is valid.
 */
public interface ViewPagerHack
{
	/**
	 * Checks whether a fragment
	 * referenced by the pager adapter
	 * is actually valid.
	 *
	 * @param fragment The fragment to test
	 *
	 * @return <code>true</code> if the fragment
	 * is valid, <code>false</code> otherwise.
	 */
	boolean isFragmentValid(Fragment fragment);
}
