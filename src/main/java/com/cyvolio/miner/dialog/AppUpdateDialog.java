/*
 * Inflates a layout and looks up its title, content, size line, two buttons, button row and
 * progress row. The protected constructor lets a subclass give another layout, with its own ids
 * for the title and content and its own title format. The size, button and progress ids stay
 * fixed, so any such layout must contain them. Both buttons dismiss the dialog until the caller
 * sets listeners. Callers swap the button row for the progress row with the hide and show pairs
 * and push the progress text with updateProgressButton.
 */
package com.cyvolio.miner.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.miner.R;

/**
 * Offers a new app version: its number, what is new and the package size, with "later" and
 * "update" buttons that give way to a progress line while it downloads.
 */
public class AppUpdateDialog extends XLBaseDialog {
    /**
     * A string resource id used as the format for the title, with the version name as its
     * argument.
     */
    private int mContentTitleFormat;
    private TextView mContentTitle;
    private TextView mContent;
    private TextView mApkSize;
    private TextView mLeftBtn;
    private TextView mRightBtn;
    private View mBtnLayout;
    private View mProgressLayout;
    private TextView mProgress;

    public AppUpdateDialog(Context context) {
        // This dialog's own layout, ids and title format.
        this(context, R.layout.app_update_dialog, R.id.app_dlg_content_title, R.id.app_new_features,
                R.string.app_update_dlg_content_title);
    }

    /** For a dialog of the same shape on another layout (see FirmwareUpgradeDialog). */
    protected AppUpdateDialog(Context context, int layout, int contentTitleId, int contentId,
            int contentTitleFormat) {
        super(context, R.style.bt_dialog);
        View view = LayoutInflater.from(context).inflate(layout, null);
        mContentTitleFormat = contentTitleFormat;
        mContentTitle = (TextView) view.findViewById(contentTitleId);
        mContent = (TextView) view.findViewById(contentId);
        mApkSize = (TextView) view.findViewById(R.id.apk_size_desc);
        mLeftBtn = (TextView) view.findViewById(R.id.dlg_left_btn);
        mRightBtn = (TextView) view.findViewById(R.id.dlg_right_btn);
        mBtnLayout = view.findViewById(R.id.dlg_2btn_layout);
        mProgressLayout = view.findViewById(R.id.dlg_progress_layout);
        mProgress = (TextView) view.findViewById(R.id.dlg_progress_tv);
        setContentView(view);
        // These DISMISS defaults are replaced by later setter calls, because a view keeps only its
        // last click listener.
        setLeftBtnListener(DISMISS);
        setRightBtnListener(DISMISS);
    }

    /** The new version's name, shown in the content title's text. */
    public void setContentTitle(String version) {
        // getString fills the format's placeholder with version; the resource must expect one
        // string argument.
        mContentTitle.setText(getContext().getString(mContentTitleFormat, version));
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    /** The package size in MB, already formatted. */
    public void setApkSizeDesc(String sizeMB) {
        // The size is passed in as text and is not formatted again here.
        mApkSize.setText(getContext().getString(R.string.app_update_dlg_apk_size, sizeMB));
    }

    public void setLeftBtnListener(DialogInterface.OnClickListener listener) {
        // Clicks report BUTTON_NEGATIVE as which; the right button reports BUTTON_POSITIVE, so one
        // listener can serve both buttons.
        setButtonListener(mLeftBtn, listener, BUTTON_NEGATIVE);
    }

    public void setRightBtnListener(DialogInterface.OnClickListener listener) {
        setButtonListener(mRightBtn, listener, BUTTON_POSITIVE);
    }

    public void showLeftRightButtons() {
        mBtnLayout.setVisibility(View.VISIBLE);
    }

    public void hideLeftRightButtons() {
        // GONE, unlike INVISIBLE, also frees the row's space, so the progress row can take its
        // place.
        mBtnLayout.setVisibility(View.GONE);
    }

    public void showProgressButton() {
        mProgressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressButton() {
        mProgressLayout.setVisibility(View.GONE);
    }

    public void updateProgressButton(String progress) {
        mProgress.setText(progress);
    }
}
