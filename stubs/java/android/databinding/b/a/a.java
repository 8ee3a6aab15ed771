package android.databinding.b.a;

import android.view.View;

/** Stand-in for the generated click listener of the data-binding runtime, under its single-letter name. */
public final class a implements View.OnClickListener {
    /** The binding that handles the click. */
    public interface Listener {
        void a(View view);
    }

    private final Listener listener;

    public a(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.a(view);
    }
}
