package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

/** Stand-in for AppCompatResources: the framework Context resolves themed colour lists. */
public final class AppCompatResources {
    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
