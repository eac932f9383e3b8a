/*
 * Tells whether the device has a connected active network, using a context stored once through
 * init.
 */
package com.zalmeno.nasidaria.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
    // The application context, handed in by AudioCacheService.onCreate.
    private static Context context;

    /**
     * Must run before isAvailable; until then context is null and isAvailable throws
     * NullPointerException.
     */
    static void init(Context applicationContext) {
        context = applicationContext;
    }

    // True when the active network is connected.
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
