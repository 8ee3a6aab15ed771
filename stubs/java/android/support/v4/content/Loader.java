package android.support.v4.content;

/** Stand-in for the support library's Loader: a framework loader does the loading. */
public class Loader<D> {
    private final android.content.Loader<D> loader;

    public Loader(android.content.Loader<D> loader) {
        this.loader = loader;
    }

    /** The framework loader that does the work. */
    public android.content.Loader<D> getFrameworkLoader() {
        return loader;
    }

    public int getId() {
        return loader.getId();
    }
}
