/*
 * Shows a dialog for choosing a schedule window as a begin hour and an end hour on two
 * NumberPickers labelled from "00:00" onward. Begin covers hours 0–23 and end covers 0–24. The
 * value change listeners push the end hour forward whenever a user change would leave it at or
 * before the begin hour. Callers set the initial hours, read them back as plain ints, and may
 * replace the bottom button's default dismiss action.
 */
package com.cyvolio.miner.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.miner.R;

import net.simonvt.numberpicker.NumberPicker;

public class ScheduleTimeSetDialog extends XLBaseDialog {

    public static final String TAG = "ScheduleTimeSetDialog";

    private TextView mBottomBtn;

    private NumberPicker mBeginNp;

    private NumberPicker mEndNp;

    private DialogInterface.OnClickListener mBottomBtnListener = null;

    private Context mContext;

    public ScheduleTimeSetDialog(Context context) {
        super(context, R.style.bt_dialog);
        mContext = context;
        initUI();
        bindEvent();
    }

    /**
     * A null listener is ignored. Otherwise it is stored in the button tag, and each click calls
     * it with this dialog and 0.
     */
    public void setBottomBtnListener(DialogInterface.OnClickListener bListener) {

        if (bListener != null) {
            mBottomBtnListener = bListener;
            mBottomBtn.setTag(bListener);
            mBottomBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) arg0.getTag();
                    l.onClick(ScheduleTimeSetDialog.this, 0);
                }
            });
        }
    }

    public void setScheduleBegin(int begin) {
        mBeginNp.setValue(begin);
    }

    public void setScheduleEnd(int end) {
        mEndNp.setValue(end);
    }

    /**
     * Picker values equal hours because both pickers start at 0, so begin is 0–23 and end is 0–24.
     */
    public int getScheduleBegin() {
        return mBeginNp.getValue();
    }

    public int getScheduleEnd() {
        return mEndNp.getValue();
    }

    private void initUI() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.schedule_time_set_dialog, null);
        mBeginNp = (NumberPicker) view.findViewById(R.id.numberPicker);
        mEndNp = (NumberPicker) view.findViewById(R.id.numberPicker2);
        mBeginNp.setMinValue(0);
        mBeginNp.setMaxValue(23);
        mBeginNp.setDisplayedValues(buildDisplayValues(0, 23));
        mEndNp.setMinValue(0);
        // End goes one hour past begin's maximum, so a begin of 23 still has a later end: 24,
        // labelled "24:00".
        mEndNp.setMaxValue(24);
        mEndNp.setDisplayedValues(buildDisplayValues(0, 24));
        mBeginNp.getChildAt(0).setFocusable(false);
        mEndNp.getChildAt(0).setFocusable(false);

        mBottomBtn = (TextView) view.findViewById(R.id.tv_bottom_btn);

        mBottomBtn.setVisibility(View.VISIBLE);

        if (mBottomBtnListener == null) {
            setBottomBtnListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dlg, int arg1) {
                    dlg.dismiss();
                }
            });
        }
        setContentView(view);
    }

    private void bindEvent() {
        // Keep the end hour after the begin hour
        mBeginNp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Raising begin to 10 while end is 8 moves end to 11. Begin tops out at 23, so
                // newVal + 1 never passes end's maximum of 24.
                if (newVal >= mEndNp.getValue()) {
                    mEndNp.setValue(newVal + 1);
                }
            }
        });
        mEndNp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Scrolling end to or below begin snaps it back to begin + 1, e.g. with begin at
                // 5, moving end to 3 gives end 6.
                if (mBeginNp.getValue() >= newVal) {
                    mEndNp.setValue(mBeginNp.getValue() + 1);
                }
            }
        });
    }

    private String[] buildDisplayValues(int start, int end) {
        // Builds one label per hour from start to end inclusive, zero-padding single digits: (0,
        // 23) gives 24 labels from "00:00" to "23:00".
        int count = end - start + 1;
        String[] value = new String[count];
        for (int i = start; i <= end; i++) {
            if (i < 10) {
                value[i - start] = "0" + i + ":00";
            } else {
                value[i - start] = i + ":00";
            }
        }
        return value;
    }
}
