// Stand-in for the support library's alert dialog (android.support.v7.app.AlertDialog, here under
// its shrunk name c) and its builder c.a, with just the members the app calls. They hand on to the
// platform's android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder: title, message, view, buttons, cancel listener; b() creates the dialog. */
    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public a(Context context) {
            this.context = context;
        }

        /** Makes the dialog cancelable with the back key. */
        public a a() {
            cancelable = true;
            return this;
        }

        /** Sets the title. */
        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Sets the positive button. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /** Sets the negative button. */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** Sets the positive button with the platform's OK text. */
        public a a(DialogInterface.OnClickListener listener) {
            return a(context.getText(android.R.string.ok), listener);
        }

        /** Sets the negative button with the platform's Cancel text. */
        public a b(DialogInterface.OnClickListener listener) {
            return b(context.getText(android.R.string.cancel), listener);
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
