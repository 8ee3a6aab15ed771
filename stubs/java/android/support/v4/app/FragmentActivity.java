package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's FragmentActivity: the framework Activity does the work. */
public class FragmentActivity extends Activity {
    @SuppressWarnings("deprecation")
    public LoaderManager getSupportLoaderManager() {
        return new LoaderManager(getLoaderManager());
    }
}
