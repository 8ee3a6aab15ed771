package com.mivorio.dev485702.app442561;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/** Where a screen stands in the app's list of screens, R.array.activity_000_classes. */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The screen's index in the list, or -1 when it is not listed. */
    public static int resolve(Activity activity) {
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(classNames).indexOf(activity.getClass().getSimpleName());
    }

    /** The title of the screen at that index of the list, or the app's name for -1. */
    public static String getThemeTitle(Context context, int index) {
        if (index < 0) {
            return context.getString(R.string.app_name);
        }
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        return context.getString(context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName()));
    }

    /** An intent that brings the screen back, closing the screens opened above it. */
    public static Intent createIntent(Context context, Class<?> screen) {
        return new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
