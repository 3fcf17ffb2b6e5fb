package com.cyvolio.miner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Base of the app's dialogs: their own layout on the given theme, buttons that report to a
 * DialogInterface.OnClickListener.
 */
public class XLBaseDialog extends Dialog {

    /** What a button does until the caller gives it a listener. */
    protected static final DialogInterface.OnClickListener DISMISS = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A single shared instance; it dismisses whichever dialog reports the click.
            dialog.dismiss();
        }
    };

    public XLBaseDialog(Context context, int theme) {
        super(context, theme);
    }

    /** A click on the button calls listener with this dialog and which. */
    protected void setButtonListener(View button, final DialogInterface.OnClickListener listener,
            final int which) {
        // Replaces any earlier click listener on the button. A null listener fails only when the
        // button is clicked.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // which is the Dialog BUTTON_ constant the subclass passed in.
                listener.onClick(XLBaseDialog.this, which);
            }
        });
    }
}
