package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under the single-letter name its callers use;
 * the framework AlertDialog does the work.
 */
public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    /** The dialog builder, with the single-letter setters its callers use. */
    public static class a {
        private final Context context;
        private final c dialog;

        public a(Context context) {
            this.context = context;
            this.dialog = new c(context);
        }

        /** Title from a resource. */
        public a a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** Title. */
        public a a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** Positive button. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** Positive button with the system's OK text. */
        public a a(DialogInterface.OnClickListener listener) {
            return a(context.getText(android.R.string.ok), listener);
        }

        /** Negative button. */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** Negative button with the system's Cancel text. */
        public a b(DialogInterface.OnClickListener listener) {
            return b(context.getText(android.R.string.cancel), listener);
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public c c() {
            return dialog;
        }
    }
}
