package android.databinding.b.a;

import android.view.View;

/** Stand-in for the generated long-click listener of the data-binding runtime, under its single-letter name. */
public final class b implements View.OnLongClickListener {
    /** The binding that handles the long click. */
    public interface a {
        boolean b(View view);
    }

    private final a listener;

    public b(a listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener.b(view);
    }
}
