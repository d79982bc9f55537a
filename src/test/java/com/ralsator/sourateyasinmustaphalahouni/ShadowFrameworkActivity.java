package com.ralsator.sourateyasinmustaphalahouni;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps dialogs in a map of its own and leaves up navigation to a
 * system that isn't there. Under this shadow Android's own managed-dialog code runs, so dialogs
 * are saved and restored with the activity, and navigateUpTo does the system's part for a parent
 * in the same task: the parent comes back to the top and the page finishes.
 */
@Implements(Activity.class)
public class ShadowFrameworkActivity extends ShadowActivity {

    @RealObject
    private Activity realActivity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        realActivity.finish();
        return true;
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
