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
        // Matched by simple name, so the list holds simple class names.
        return Arrays.asList(classNames).indexOf(activity.getClass().getSimpleName());
    }

    /** The title of the screen at that index of the list; for -1, the asking screen's own title. */
    public static String getThemeTitle(Activity activity, int index) {
        if (index < 0) {
            return activity.getTitle().toString();
        }
        // The index must lie inside the list, or the array read throws.
        String className = activity.getResources().getStringArray(R.array.activity_000_classes)[index];
        // The title resource is named after the class: "Foo" uses Foo_activity_title. A missing
        // resource gives id 0, and getString throws.
        return activity.getString(activity.getResources().getIdentifier(className + "_activity_title", "string", activity.getPackageName()));
    }

    /** An intent that brings the screen back, closing the screens opened above it. */
    public static Intent createIntent(Context context, Class<?> screen) {
        return new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
