package com.cyvolio.miner.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.miner.R;

/**
 * A spinner with a line of text, shown while the screen waits for a reply.
 */
public class XLWaitingDialog extends XLBaseDialog {
    private TextView mHint;

    public XLWaitingDialog(Context context) {
        super(context, R.style.unified_loading_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.xl_loading_dialog, null);
        mHint = (TextView) view.findViewById(R.id.unified_loading_view_text);
        setContentView(view);
        // A touch outside does not close it, but the back key still can, since the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
    }

    /**
     * The line shown under the spinner.
     */
    public void setProHintStr(String hint) {
        mHint.setText(hint);
    }
}
