/*
 * Builds a dialog from a layout with a title, a message, an icon chosen by type and two buttons.
 * The left button reports BUTTON_NEGATIVE and the right reports BUTTON_POSITIVE. Each button
 * dismisses the dialog until the caller gives it another listener.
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
 * A question with a cancel button on the left and a confirm button on the right; each dismisses
 * the dialog unless given a listener.
 */
public class XLTwoButtonDialog extends XLBaseDialog {
    private TextView mTitle;
    private TextView mContent;
    private TextView mLeftBtn;
    private TextView mRightBtn;

    /**
     * @param type the icon beside the question: 1 confirm, 2 warning
     */
    public XLTwoButtonDialog(Context context, int type) {
        super(context, R.style.bt_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.xl_two_button_dialog, null);
        mTitle = (TextView) view.findViewById(R.id.dlg_title);
        mContent = (TextView) view.findViewById(R.id.dlg_content);
        mLeftBtn = (TextView) view.findViewById(R.id.dlg_left_btn);
        mRightBtn = (TextView) view.findViewById(R.id.dlg_right_btn);
        ((ImageView) view.findViewById(R.id.dlg_left_icon)).setImageResource(
                type == 2 ? R.drawable.dlg_warn : R.drawable.dlg_confirm);
        // The icon picked just above shows a warning only for type 2, and any other value shows
        // the confirm image.
        setContentView(view);
        setLeftBtnListener(DISMISS);
        // These defaults last until setLeftBtnListener or setRightBtnListener is called, and a
        // listener given later must dismiss the dialog itself.
        setRightBtnListener(DISMISS);
    }

    /**
     * Writes the title into the layout's own title view, not the window title that Dialog.setTitle
     * would set.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setRightBtnStr(String text) {
        // Only the right button's text can be changed; the left keeps the text from the layout.
        mRightBtn.setText(text);
    }

    public void setLeftBtnListener(DialogInterface.OnClickListener listener) {
        setButtonListener(mLeftBtn, listener, BUTTON_NEGATIVE);
    }

    public void setRightBtnListener(DialogInterface.OnClickListener listener) {
        setButtonListener(mRightBtn, listener, BUTTON_POSITIVE);
    }
}
