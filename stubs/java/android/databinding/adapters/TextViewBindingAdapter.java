package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

/** Stand-in for the data-binding adapters' TextViewBindingAdapter. */
public class TextViewBindingAdapter {
    /** Sets the text when it differs. */
    public static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }
}
