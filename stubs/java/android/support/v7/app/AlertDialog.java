package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog and its Builder;
 * the framework AlertDialog does the work.
 */
public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    /** The dialog builder, with the setters its callers use. */
    public static class Builder {
        private final Context context;
        private final AlertDialog dialog;

        public Builder(Context context) {
            this.context = context;
            this.dialog = new AlertDialog(context);
        }

        /** Title from a resource. */
        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** Title. */
        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** Message. */
        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Content view. */
        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        /** Positive button. */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** Positive button with the system's OK text. */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(android.R.string.ok), listener);
        }

        /** Negative button. */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** Negative button with the system's Cancel text. */
        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(android.R.string.cancel), listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog create() {
            // Every call returns the same dialog; the support builder makes a new one on each
            // create().
            return dialog;
        }
    }
}
