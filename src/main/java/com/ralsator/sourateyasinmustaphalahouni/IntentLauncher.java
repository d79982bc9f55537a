package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen once an interstitial ad is done with (AdManager.showInterstitial runs it). */
public class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
