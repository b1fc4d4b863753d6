package com.garvevik.crying;

import android.content.Context;

/**
 * Names of the app's activities, as listed in activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /** The name at that index of activity_000_classes, or "" outside it. */
    static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
