package android.databinding.generated.callback;

import android.view.View;

/** Stand-in for the generated long-click listener of the data-binding runtime. */
public final class OnLongClickListener implements View.OnLongClickListener {
    /** The binding that handles the long click. */
    public interface Listener {
        boolean onLongClick(View view);
    }

    private final Listener listener;

    public OnLongClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        // No source id is passed on here, unlike in the runtime.
        return listener.onLongClick(view);
    }
}
