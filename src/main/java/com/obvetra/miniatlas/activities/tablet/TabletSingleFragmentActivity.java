/*
 * An empty subclass of SingleFragmentActivity used for tablets.
 */
package com.obvetra.miniatlas.activities.tablet;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;

public class TabletSingleFragmentActivity
		extends SingleFragmentActivity
{
}
