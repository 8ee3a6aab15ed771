package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

/** Stand-in for the support library's LoaderManager: the activity's framework LoaderManager does the work. */
public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager manager;

    LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    /** Starts the loader with that id, or reconnects to it with these callbacks when it exists. */
    public <D> void initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        manager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
                return callbacks.onCreateLoader(id, args).getFrameworkLoader();
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> loader, D data) {
                // Passes a new wrapper rather than the loader onCreateLoader returned, unlike the
                // library.
                callbacks.onLoadFinished(new Loader<>(loader), data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> loader) {
                callbacks.onLoaderReset(new Loader<>(loader));
            }
        });
    }
}
