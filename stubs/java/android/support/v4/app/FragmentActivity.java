package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's FragmentActivity: the framework Activity does the work. */
public class FragmentActivity extends Activity {
    /** The object kept across a configuration change; the framework's retain mechanism keeps it. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        // Returns a new wrapper on each call, whereas the library returns one manager.
        return new FragmentManager(getFragmentManager());
    }

    @SuppressWarnings("deprecation")
    public LoaderManager getSupportLoaderManager() {
        return new LoaderManager(getLoaderManager());
    }
}
