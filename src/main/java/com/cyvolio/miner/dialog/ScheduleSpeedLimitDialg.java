/*
 * Lets the user choose a speed limit from two NumberPickers: one for the unit (KB/s or MB/s) and
 * one for five preset steps of that unit. It converts between the pickers and an integer speed in
 * which 1024 equals one KB/s label unit. setSpeedSelected maps an incoming speed to a unit and to
 * the step at or below it, and getSpeedSelected turns the two picker indexes back into the preset
 * value. Changing the unit swaps the step labels and resets to the first step. The bottom button
 * starts out dismissing the dialog and can be given a caller's listener instead.
 */
package com.cyvolio.miner.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.miner.R;

import net.simonvt.numberpicker.NumberPicker;

public class ScheduleSpeedLimitDialg extends XLBaseDialog {

    public static final String TAG = "ScheduleSpeedLimitDialg";

    private TextView mBottomBtn;

    private TextView mTitle;

    private NumberPicker mSpeedNp;

    private NumberPicker mUnitNp;

    /**
     * Set only by setBottomBtnListener; the click handler reads the listener back from the
     * button's tag rather than from this field.
     */
    private DialogInterface.OnClickListener mBottomBtnListener = null;

    private Context mContext;
    
    /**
     * Picker indexes for the unit picker, matching the order of the "KB/s", "MB/s" labels set in
     * initUI.
     */
    private final static int UNIT_KB = 0;
    
    private final static int UNIT_MB = 1;
    
    private final static int BASE_KB = 1024;
    
    /**
     * 1048576, the lowest speed shown under MB/s.
     */
    private final static int BASE_MB = BASE_KB * BASE_KB;
    
    /**
     * Labels for the speed picker, indexed 0–4 like the picker value; the last MB label comes from
     * a string resource instead of a number.
     */
    private String[] KBSpeeds = new String[5];
    
    private String[] MBSpeeds = new String[5];
    
    private int[] KBSpeedsInteger = new int[5];
    
    private int[] MBSpeedsInteger = new int[5];

    public ScheduleSpeedLimitDialg(Context context) {
        super(context, R.style.bt_dialog);
        mContext = context;
        initUI();
        bindEvent();
    }

    public void setBottomBtnListener(DialogInterface.OnClickListener bListener) {

        // A null listener is ignored and the current one stays. Otherwise the listener is kept in
        // the button's tag and called with this dialog and a which value of 0 on each click.
        if (bListener != null) {
            mBottomBtnListener = bListener;
            mBottomBtn.setTag(bListener);
            mBottomBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) arg0.getTag();
                    l.onClick(ScheduleSpeedLimitDialg.this, 0);
                }
            });
        }
    }

    @Override
    public void setTitle(int resId) {
        // Writes to the title TextView inside the inflated layout rather than to the dialog's own
        // window title.
        mTitle.setText(resId);
    }

    public void setSpeedSelected(int speed) {
        
        // The unit and its label set are chosen first, so the index set below shows with the
        // matching labels. Speeds under 1048576, including zero and negatives, go to KB/s.
        if (speed < BASE_MB) {
            mUnitNp.setValue(UNIT_KB);
            mSpeedNp.setDisplayedValues(KBSpeeds);
        } else {
            mUnitNp.setValue(UNIT_MB);
            mSpeedNp.setDisplayedValues(MBSpeeds);
        }
        
        // Each range snaps down to the step at or below it, e.g. 100000 falls in [65536, 131072)
        // and shows index 1, "64"; below 1024 shows the lowest step. Anything from 104857600 up
        // lands on the last MB/s entry.
        if (speed < 64 * BASE_KB) { // below 65536
            mSpeedNp.setValue(0);
        } else if ((speed >= 64 * BASE_KB) && (speed < 128 * BASE_KB)){ // [65536, 131072)
            mSpeedNp.setValue(1);
        } else if ((speed >= 128 * BASE_KB) && (speed < 256 * BASE_KB)){ // [131072, 262144)
            mSpeedNp.setValue(2);
        } else if ((speed >= 256 * BASE_KB) && (speed < 512 * BASE_KB)){ // [262144, 524288)
            mSpeedNp.setValue(3);
        } else if ((speed >= 512 * BASE_KB) && (speed < BASE_MB)) { // [524288, 1048576)
            mSpeedNp.setValue(4);
        } else if ((speed >= BASE_MB) && (speed < 2 * BASE_MB)) { // [1048576, 2097152)
            mSpeedNp.setValue(0);
        } else if ((speed >= 2 * BASE_MB) && (speed < 4 * BASE_MB)){ // [2097152, 4194304)
            mSpeedNp.setValue(1);
        } else if ((speed >= 4 * BASE_MB) && (speed < 8 * BASE_MB)){ // [4194304, 8388608)
            mSpeedNp.setValue(2);
        } else if ((speed >= 8 * BASE_MB) && (speed < 100 * BASE_MB)){ // [8388608, 104857600)
            mSpeedNp.setValue(3);
        } else {
            mSpeedNp.setValue(4);
        }
    }
    
    /**
     * Reverses setSpeedSelected only down to the preset steps: setting 100000 and reading it back
     * gives 65536. MB/s index 4 yields 104857600, and 1 is returned only if the speed index
     * matches no case.
     */
    public int getSpeedSelected() {
        // KB/S
        if (mUnitNp.getValue() == UNIT_KB) {
            switch (mSpeedNp.getValue()) {
            case 0:
                return 1024;
            case 1:
                return 65536;
            case 2:
                return 131072;
            case 3:
                return 262144;
            case 4:
                return 524288;
            }
        } else { // MB/S
            switch (mSpeedNp.getValue()) {
            case 0:
                return 1048576;
            case 1:
                return 2097152;
            case 2:
                return 4194304;
            case 3:
                return 8388608;
            case 4:
                return 104857600;
            }
        }

        return 1;
    }

    private void initUI() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.schedule_speed_limit_dialog, null);
        mTitle = (TextView) view.findViewById(R.id.dlg_title);
        mSpeedNp = (NumberPicker) view.findViewById(R.id.speed_np);
        mUnitNp = (NumberPicker) view.findViewById(R.id.unit_np);
        mBottomBtn = (TextView) view.findViewById(R.id.tv_bottom_btn);
        // The first child of each picker is made non-focusable so it does not take focus when the
        // dialog opens.
        mSpeedNp.getChildAt(0).setFocusable(false);
        mUnitNp.getChildAt(0).setFocusable(false);
        
        KBSpeeds[0] = "1"; // 1
        KBSpeeds[1] = "64"; // 64
        KBSpeeds[2] = "128"; // 128
        KBSpeeds[3] = "256"; // 256
        KBSpeeds[4] = "512"; // 512
        
        // 1024     65536, 131072, 262144, 524288
        KBSpeedsInteger[0] = 1 * BASE_KB;
        KBSpeedsInteger[1] = 64 * BASE_KB;
        KBSpeedsInteger[2] = 128 * BASE_KB;
        KBSpeedsInteger[3] = 256 * BASE_KB;
        KBSpeedsInteger[4] = 512 * BASE_KB;
        
        MBSpeeds[0] = "1";
        MBSpeeds[1] = "2";
        MBSpeeds[2] = "4";
        MBSpeeds[3] = "8";
        MBSpeeds[4] = view.getResources().getString(R.string.miner_schedule_limit_no);
        
        // 1048576, 2097152, 4194304, 8388608, 104857600
        MBSpeedsInteger[0] = 1 * BASE_MB;
        MBSpeedsInteger[1] = 2 * BASE_MB;
        MBSpeedsInteger[2] = 4 * BASE_MB;
        MBSpeedsInteger[3] = 8 * BASE_MB;
        MBSpeedsInteger[4] = 100 * BASE_MB;
        
        // Both pickers work on indexes: speed 0–4 for five labels and unit 0–1 for two.
        mSpeedNp.setMinValue(0);
        mSpeedNp.setMaxValue(4);
        mSpeedNp.setDisplayedValues(KBSpeeds);
        String[] unit = new String[] { "KB/s", "MB/s" };
        mUnitNp.setMinValue(0);
        mUnitNp.setMaxValue(1);
        mUnitNp.setDisplayedValues(unit);

        mBottomBtn.setVisibility(View.VISIBLE);

        // No listener has been set during construction, so this installs a default that only
        // dismisses the dialog until setBottomBtnListener replaces it.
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
        mSpeedNp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });
        
        mUnitNp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Switching unit swaps the label set and resets to index 0, i.e. 1 KB/s or 1 MB/s.
                if (newVal == UNIT_MB) {
                    mSpeedNp.setDisplayedValues(MBSpeeds);
                    mSpeedNp.setValue(0);
                } else {
                    mSpeedNp.setDisplayedValues(KBSpeeds);
                    mSpeedNp.setValue(0);
                }

            }
        });
    }
}
