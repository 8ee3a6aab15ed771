package android.support.v4.app;

import android.app.FragmentTransaction;

/** Stand-in for the support library's FragmentManager: the activity's framework FragmentManager does the work. */
@SuppressWarnings("deprecation")
public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return manager.beginTransaction();
    }
}
