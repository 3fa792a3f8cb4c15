/*
 * Stores its own class in Utils.sSplashActivity and then runs the shared splash logic of
 * BaseSplashActivity; the assignment comes first so that logic can already read it.
 */
package com.weltabex.atividades.miniatlas;

import android.os.Bundle;

import com.obvetra.miniatlas.BaseSplashActivity;
import com.obvetra.miniatlas.Utils;

/**
 * The launcher activity. It registers itself as the splash that UpdateService and
 * Utils.resetProfessionalStatus go back to.
 */
public class SplashActivity extends BaseSplashActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.sSplashActivity = SplashActivity.class;
		super.onCreate(savedInstanceState);
	} // onCreate
} // SplashActivity
