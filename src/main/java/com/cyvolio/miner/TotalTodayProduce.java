/*
 * Shows today's and yesterday's totals passed as Intent extras, and a list of devices filled from
 * DeviceManager. The list is sorted by name or by today's produce, and a tap on the change-sort
 * label switches between the two. A total of -1 is shown as the empty-data text. The yesterday row
 * is hidden for the red DCDN type read from preferences.
 */
package com.cyvolio.miner;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.DeviceComparator;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.bean.DeviceNameComparator;
import com.cyvolio.miner.bean.DeviceTodayProduceComparator;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class TotalTodayProduce extends BaseActivity {

    private static final int SORT_BY_NAME = 0;
    private static final int SORT_BY_PRODUCE = 1;
    private TextView tv_total_today_produce;
    private TextView tv_total_yesterday_produce;
    private TextView tv_cur_sort_type;
    private TextView tv_change_sort_type;
    private ListView lv_devices;
    private LinearLayout ll_total_yesterday_produce;
    /**
     * Starts at name order, so the first list shown is sorted by name.
     */
    private int device_sort_type = SORT_BY_NAME;
    private List<Device> deviceList = new ArrayList<Device>();
    private DeviceProduceAdapter deviceAdapter;
    private int mDcdnType;
    private double today_produce;
    private double yesterday_produce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_total_today_produce);
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getDouble returns 0.0 for a missing key, so extras without these keys show 0
            // rather than the empty-data text.
            today_produce = bundle.getDouble("today_produce");
            yesterday_produce = bundle.getDouble("yesterday_produce");
        } else {
            // -1 marks "no value", and bindingUI shows the empty-data string for it.
            today_produce = -1;
            yesterday_produce = -1;
        }
        mDcdnType = PreferenceHelper.getInstance().getInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);
        bindingUI();
        bindingEvent();
    }

    private void bindingUI() {
        mTitleBar.tvTitle.setText(getString(R.string.title_total_today_produce));
        mTitleBar.llHeaderRight.setVisibility(View.INVISIBLE);
        tv_total_today_produce = (TextView) findViewById(R.id.tv_total_today_produce);
        tv_total_yesterday_produce = (TextView) findViewById(R.id.tv_total_yesterday_produce);
        ll_total_yesterday_produce = (LinearLayout) findViewById(R.id.ll_total_yesterday_produce);
        if (mDcdnType == Const.DCDN_TYPE_RED) {
            ll_total_yesterday_produce.setVisibility(View.GONE);
        }
        if (today_produce == -1) {
            tv_total_today_produce.setText(R.string.empty_data);
        } else {
            // The cast truncates toward zero, e.g. 12.9 is shown as "12".
            tv_total_today_produce.setText(Integer.toString((int)today_produce));
        }
        if (yesterday_produce == -1) {
            tv_total_yesterday_produce.setText(R.string.empty_data);
        } else {
            tv_total_yesterday_produce.setText(Integer.toString((int)yesterday_produce));
        }
        tv_cur_sort_type = (TextView) findViewById(R.id.tv_cur_sort_type);
        tv_change_sort_type = (TextView) findViewById(R.id.tv_change_sort_type);
        lv_devices = (ListView) findViewById(R.id.lv_devices);
        deviceAdapter = new DeviceProduceAdapter(TotalTodayProduce.this, R.layout.device_item, deviceList);
        lv_devices.setAdapter(deviceAdapter);

        initDeviceList();
    }

    private void bindingEvent() {
        tv_change_sort_type.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips between the two orders, updates the label and rebuilds the list.
                switch (device_sort_type) {
                    case SORT_BY_NAME:
                        device_sort_type = SORT_BY_PRODUCE;
                        tv_cur_sort_type.setText(R.string.sort_by_produce);
                        showDeviceList(device_sort_type);
                        break;
                    case SORT_BY_PRODUCE:
                        device_sort_type = SORT_BY_NAME;
                        tv_cur_sort_type.setText(R.string.sort_by_name);
                        showDeviceList(device_sort_type);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showDeviceList(int sort_type) {
        // The list is emptied and then refilled by DeviceManager.dump in the order given by the
        // chosen comparator. The adapter holds this same list, so notifyDataSetChanged redraws it.
        deviceList.clear();
        DeviceComparator dc = null;
        switch (sort_type) {
            case SORT_BY_NAME:
                dc = new DeviceNameComparator();
                break;
            case SORT_BY_PRODUCE:
                dc = new DeviceTodayProduceComparator();
                break;
            // An unknown sort type leaves dc null and it is passed on as is.
            default:
                break;
        }
        DeviceManager.getInstance().dump(deviceList, dc);
        deviceAdapter.notifyDataSetChanged();
    }

    private void initDeviceList() {
        showDeviceList(device_sort_type);
    }

}
