/*
 * Shows a dialog with three selectable rows that pick a schedule mining type as one of the strings
 * "unlimit", "automatic" or "manual". Each row pairs a LinearLayout, which takes the click, with
 * an ImageView whose visibility marks the current choice, so after a row click exactly one mark is
 * visible. A caller sets the ItemClickCallback and may preselect a type with setMineTypeSelect. It
 * then receives this dialog and the chosen string as soon as a row is tapped, because the dialog
 * never dismisses itself.
 */
package com.cyvolio.miner.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvolio.miner.R;

public class ScheduleMineTypeSetDialog extends XLBaseDialog {

    public static final String TAG = "ScheduleMineTypeSetDialogg";

    /**
     * Receives the dialog and the type string of the row just tapped; dismissing or saving the
     * choice is left to the implementer.
     */
    public interface ItemClickCallback {
        public void OnItemClicked(DialogInterface dialog, String mineType);
    }

    private ImageView iv_mine_full_selector;

    private ImageView iv_mine_qos_selector;

    private ImageView iv_mine_manual_selector;

    private LinearLayout ll_mine_full_selector;

    private LinearLayout ll_mine_qos_selector;

    private LinearLayout ll_mine_manual_selector;

    private ItemClickCallback callback;

    private Context mContext;

    /**
     * Last type passed to setMineTypeSelect or chosen by a row click.
     */
    private String mineTypeSelected;

    public ScheduleMineTypeSetDialog(Context context) {
        super(context, R.style.bt_dialog);
        mContext = context;
        initUI();
        bindEvent();
    }

    public void setItemClickCallback(ItemClickCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置选中状态
     * @param mineType 挖矿类型
     */
    public void setMineTypeSelect(String mineType) {
        // Only the marks are updated here; the callback is not fired. mineType must be non-null
        // because equals is called on it. Any string other than the three known types clears all
        // three marks, e.g. "auto" leaves nothing selected.
        mineTypeSelected = mineType;
        if (mineType.equals("unlimit")) {
            iv_mine_full_selector.setVisibility(View.VISIBLE);
            iv_mine_qos_selector.setVisibility(View.INVISIBLE);
            iv_mine_manual_selector.setVisibility(View.INVISIBLE);
        } else if (mineType.equals("automatic")) {
            iv_mine_full_selector.setVisibility(View.INVISIBLE);
            iv_mine_qos_selector.setVisibility(View.VISIBLE);
            iv_mine_manual_selector.setVisibility(View.INVISIBLE);
        } else if (mineType.equals("manual")) {
            iv_mine_full_selector.setVisibility(View.INVISIBLE);
            iv_mine_qos_selector.setVisibility(View.INVISIBLE);
            iv_mine_manual_selector.setVisibility(View.VISIBLE);
        } else {
            iv_mine_full_selector.setVisibility(View.INVISIBLE);
            iv_mine_qos_selector.setVisibility(View.INVISIBLE);
            iv_mine_manual_selector.setVisibility(View.INVISIBLE);
        }
    }

    private void initUI() {
        // The layout is inflated without a parent and installed with setContentView. The six views
        // are looked up from it, so initUI has to run before bindEvent and before
        // setMineTypeSelect touches the marks.
        View view = LayoutInflater.from(mContext).inflate(R.layout.schedule_mine_type_set_dialog, null);
        ll_mine_full_selector = (LinearLayout) view.findViewById(R.id.ll_mine_full_selector);
        ll_mine_qos_selector = (LinearLayout) view.findViewById(R.id.ll_mine_qos_selector);
        ll_mine_manual_selector = (LinearLayout) view.findViewById(R.id.ll_mine_manual_selector);
        iv_mine_full_selector = (ImageView) view.findViewById(R.id.iv_mine_full_selector);
        iv_mine_qos_selector = (ImageView) view.findViewById(R.id.iv_mine_qos_selector);
        iv_mine_manual_selector = (ImageView) view.findViewById(R.id.iv_mine_manual_selector);
        setContentView(view);
    }

    private void bindEvent() {
        // Each row listener shows its own mark, hides the other two, records its type string and
        // calls the callback straight away. setItemClickCallback therefore needs to be called
        // before the dialog is shown, or a tap has no callback to reach.
        ll_mine_full_selector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iv_mine_full_selector.setVisibility(View.VISIBLE);
                iv_mine_qos_selector.setVisibility(View.INVISIBLE);
                iv_mine_manual_selector.setVisibility(View.INVISIBLE);
                mineTypeSelected = "unlimit";
                callback.OnItemClicked(ScheduleMineTypeSetDialog.this, mineTypeSelected);
            }
        });
        ll_mine_qos_selector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iv_mine_full_selector.setVisibility(View.INVISIBLE);
                iv_mine_qos_selector.setVisibility(View.VISIBLE);
                iv_mine_manual_selector.setVisibility(View.INVISIBLE);
                mineTypeSelected = "automatic";
                callback.OnItemClicked(ScheduleMineTypeSetDialog.this, mineTypeSelected);
            }
        });
        ll_mine_manual_selector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iv_mine_full_selector.setVisibility(View.INVISIBLE);
                iv_mine_qos_selector.setVisibility(View.INVISIBLE);
                iv_mine_manual_selector.setVisibility(View.VISIBLE);
                mineTypeSelected = "manual";
                callback.OnItemClicked(ScheduleMineTypeSetDialog.this, mineTypeSelected);
            }
        });
    }
}
