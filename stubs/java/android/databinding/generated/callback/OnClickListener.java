package android.databinding.generated.callback;

import android.view.View;

/** Stand-in for the generated click listener of the data-binding runtime. */
public final class OnClickListener implements View.OnClickListener {
    /** The binding that handles the click. */
    public interface Listener {
        void onClick(View view);
    }

    private final Listener listener;

    public OnClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // No source id is passed on here, unlike in the runtime.
        listener.onClick(view);
    }
}
