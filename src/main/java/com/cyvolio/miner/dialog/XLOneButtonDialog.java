/*
 * Builds a dialog from a layout with a message, an icon chosen by type and one bottom button. A
 * click on that button reports BUTTON_NEUTRAL to its listener, which dismisses the dialog until
 * the caller replaces it.
 */
package com.cyvolio.miner.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.miner.R;

/**
 * A message with one button; the button dismisses the dialog unless given a listener.
 */
public class XLOneButtonDialog extends XLBaseDialog {
    private TextView mContent;
    private TextView mBottomBtn;

    /**
     * @param type the icon beside the message: 1 notice, 2 success, 3 warning
     */
    public XLOneButtonDialog(Context context, int type) {
        super(context, R.style.bt_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.xl_one_button_dialog, null);
        mContent = (TextView) view.findViewById(R.id.dlg_content);
        mBottomBtn = (TextView) view.findViewById(R.id.tv_bottom_btn);
        ((ImageView) view.findViewById(R.id.dlg_left_icon)).setImageResource(
                type == 2 ? R.drawable.dlg_ok : type == 3 ? R.drawable.dlg_warn : R.drawable.dlg_notice);
        // The icon picked just above falls back to the notice image for any type but 2 or 3, so 1,
        // 0 or 7 all show the notice icon.
        setContentView(view);
        // A later setBottomBtnListener call replaces this default, because the button keeps only
        // its last listener.
        setBottomBtnListener(DISMISS);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setBottomBtnStr(String text) {
        mBottomBtn.setText(text);
    }

    public void setBottomBtnListener(DialogInterface.OnClickListener listener) {
        // A caller's listener takes over dismissal as well, so it must dismiss the dialog itself
        // if the dialog should close.
        setButtonListener(mBottomBtn, listener, BUTTON_NEUTRAL);
    }
}
