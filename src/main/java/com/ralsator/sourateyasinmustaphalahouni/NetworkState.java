/*
 * Each check asks for the active network again, so the result reflects only that moment. With no
 * ConnectivityManager or no active network, all three checks return false.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity as the ConnectivityManager reports it. Callers may ask from a
 * background thread.
 */
public final class NetworkState {

    private NetworkState() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        // Resolved through the application context, so any Context the caller holds may be passed.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** True when some network is connected. */
    public static boolean isAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // An active network of another type, such as Ethernet, makes this check and
        // isMobileConnected false while isAvailable is true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
