package com.cyvolio.miner.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.miner.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Picks a begin hour and an end hour, with the picker index equal to the hour, keeping end later
 * than begin.
 */
public class ScheduleTimeSetDialog extends XLBaseDialog {

    public static final String TAG = "ScheduleTimeSetDialog";

    private TextView mBottomBtn;

    private NumberPicker mNp1;

    private NumberPicker mNp2;

    private DialogInterface.OnClickListener mBottomBtnListener = null;

    private Context mContext;

    public ScheduleTimeSetDialog(Context context) {
        super(context, R.style.bt_dialog);
        mContext = context;
        initUI();
        bindEvent();
    }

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

    /**
     * No check against the end hour is done here.
     */
    public void setScheduleBegin(int begin) {
        mNp1.setValue(begin);
    }

    public void setScheduleEnd(int end) {
        mNp2.setValue(end);
    }

    public int getScheduleBegin() {
        return mNp1.getValue();
    }

    public int getScheduleEnd() {
        return mNp2.getValue();
    }

    private void initUI() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.schedule_time_set_dialog, null);
        mNp1 = (NumberPicker) view.findViewById(R.id.numberPicker);
        mNp2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
        mNp1.setMinValue(0);
        // Begin stops at 23 so a later end hour always exists; end reaches 24, shown as "24:00".
        mNp1.setMaxValue(23);
        mNp1.setDisplayedValues(buildDisplayValues(0, 23));
        mNp2.setMinValue(0);
        mNp2.setMaxValue(24);
        mNp2.setDisplayedValues(buildDisplayValues(0, 24));
        mNp1.getChildAt(0).setFocusable(false);
        mNp2.getChildAt(0).setFocusable(false);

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
        mNp1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal is at most 23, so newVal + 1 is at most 24 and within the end picker
                // range; e.g. begin moved to 10 with end at 8 sets end to 11.
                if (newVal >= mNp2.getValue()) {
                    mNp2.setValue(newVal + 1);
                }
            }
        });
        mNp2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // An end at or before begin snaps to begin + 1; e.g. begin 5, end scrolled to 3
                // becomes 6.
                if (mNp1.getValue() >= newVal) {
                    mNp2.setValue(mNp1.getValue() + 1);
                }
            }
        });
    }

    /**
     * Builds zero-padded "HH:00" labels for start..end inclusive; (0, 24) gives 25 labels, "00:00"
     * to "24:00".
     */
    private String[] buildDisplayValues(int start, int end) {
        int count = end - start + 1;
        String[] value = new String[count];
        for (int i = start; i <= end; i++) {
            if (i < 10) {
                // i - start keeps the array zero-based when start is above 0.
                value[i - start] = "0" + i + ":00";
            } else {
                value[i - start] = i + ":00";
            }
        }
        return value;
    }
}
