package com.ralsator.sourateyasinmustaphalahouni;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The top-level screens (activity_000_classes) each have a colour slot: their position in that
 * list. The slot also names the screen, e.g. in the share text "Listening to Audio".
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The slot of the screen the context is, or -1 when it is not a top-level screen. */
    public static int getPrimaryColor(Context context) {
        String[] names = screens(context);
        String prefix = context.getPackageName() + ".";
        for (int i = 0; i < names.length; i++) {
            if (context.getClass().getName().equals(prefix + names[i]))
                return i;
        }
        return -1;
    }

    /** The label of the screen in a slot, or "" for a slot no screen has. */
    public static String getTitle(Context context, int index) {
        String[] names = screens(context);
        if (index < 0 || index >= names.length)
            return "";
        PackageManager pm = context.getPackageManager();
        try {
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + names[index]);
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String[] screens(Context context) {
        return context instanceof AndromoActivity
                ? ((AndromoActivity) context).getParentClassNamesArray() : new String[0];
    }
}
