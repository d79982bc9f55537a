package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Activity;

/**
 * Stand-in for the ad network that the app's screens call. It shows no ads: banner calls leave
 * the ad area empty, an interstitial request runs its IntentLauncher at once, and the rest do
 * nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /** The real network pauses its ads while a screen is stopped; there are none here. */
    public static void onActivityStopped(Activity activity) {
    }
}
