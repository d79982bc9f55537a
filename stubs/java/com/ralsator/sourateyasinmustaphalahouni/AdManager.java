package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network that the app's screens call. It shows no ads: banner calls leave
 * the ad area empty, an interstitial request runs its IntentLauncher at once, and the rest do
 * nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /** The real network fills the layout (which may be null) with a banner; none here. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** The real network refreshes its ads when a screen comes back; there are none here. */
    public static void onActivityRestart() {
    }

    /** The real network shows a full-screen ad first; here the launcher runs at once. */
    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }

    /** The real network pauses its ads while a screen is stopped; there are none here. */
    public static void onActivityStopped(Activity activity) {
    }
}
