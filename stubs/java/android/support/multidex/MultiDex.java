package android.support.multidex;

import android.content.Context;

/** Stand-in for the support library's MultiDex: this host loads every class from one class path. */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
