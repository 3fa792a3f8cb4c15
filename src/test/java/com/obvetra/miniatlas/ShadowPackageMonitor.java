/*
 * Replaces PackageMonitor's register and unregister with methods that do nothing. isInAndroidSdk
 * is false because PackageMonitor is an internal framework class outside the public SDK.
 */
package com.obvetra.miniatlas;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric's package manager can't register package monitors, which the
 * framework's ShareActionProvider asks for; installed packages never change here anyway.
 */
@Implements(value = PackageMonitor.class, isInAndroidSdk = false)
public class ShadowPackageMonitor {
    /**
     * With no receiver registered, the monitor never receives package callbacks.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
