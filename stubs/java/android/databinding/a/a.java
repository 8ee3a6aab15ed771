package android.databinding.a;

import android.text.TextUtils;
import android.widget.TextView;

/** Stand-in for the data-binding adapters' TextViewBindingAdapter, under its single-letter name. */
public class a {
    /** Sets the text when it differs. */
    public static void a(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }
}
