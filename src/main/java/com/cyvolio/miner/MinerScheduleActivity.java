/*
 * Shows the schedule entries of one miner, taken from the Device passed in the launching Intent
 * under "Device_Item", and lists the hours of the day that no entry covers. updateScheduleView
 * sorts the device's own list, copies it into the adapter's list, then findEmptySchedule derives
 * the free gaps from that copy. The add button and list taps open ScheduleSettingActivity with
 * request code 1. A RESULT_OK reply triggers queryUbusSingleDevice. When the server reports
 * success, that call replaces the device's schedule and reruns updateScheduleView.
 */
package com.cyvolio.miner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.Ubus.UbusQueryDeviceCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusScheduleItem;
import com.cyvolio.miner.util.GsonHelper;
import com.cyvolio.miner.view.NoScrollListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MinerScheduleActivity extends BaseActivity {
    /**
     * Backing list of the adapter, which keeps this same reference, so it is cleared and refilled
     * in place rather than replaced.
     */
    private List<UbusScheduleItem> scheduleList = new ArrayList<UbusScheduleItem>();
    /**
     * Free gaps between entries, rebuilt by findEmptySchedule on every update.
     */
    private List<UbusScheduleItem> emptyScheduleList = new ArrayList<UbusScheduleItem>();
    private SimpleAdpter scheduleAdpter;
    private NoScrollListView scheduleView;
    private TextView tv_about_schedule;
    private Device mDeviceItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_miner_schedule);
        super.onCreate(savedInstanceState);

        // 获取Bundle中的数据，注意类型和key
        Bundle bundle = getIntent().getExtras();
        // Without extras mDeviceItem stays null and no views or listeners are bound.
        if (bundle != null) {
            mDeviceItem = (Device) bundle.getSerializable("Device_Item");
            bindUI();
            bindEvent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launches in bindEvent use request code 1. A saved add or edit refetches the device
        // from the server instead of relying on local state.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    queryUbusSingleDevice(mDeviceItem.getDeviceId());
                }
                break;
            default:
                break;
        }
    }

    private void bindUI() {
        mTitleBar.tvTitle.setText(R.string.title_miner_schedule);
        mTitleBar.tvHeaderRight.setText(R.string.miner_schedule_add_item);
        // An offline device starts with the add button greyed out and disabled, and
        // updateScheduleView never re-enables it while offline.
        if (mDeviceItem.getDeviceStatus() == Device.DEVICE_OFFLINE) {
            disableHeaderRightBtn();
        }
        scheduleView = (NoScrollListView) findViewById(R.id.nslv_schedule);
        tv_about_schedule = (TextView) findViewById(R.id.tv_about_schedule);
        scheduleAdpter = new SimpleAdpter(MinerScheduleActivity.this,
                R.layout.schedule_item, scheduleList);
        scheduleView.setAdapter(scheduleAdpter);
        updateScheduleView();
    }

    private void bindEvent() {
        mTitleBar.tvHeaderRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 进行页面跳转并传递数据
                Intent intent = new Intent();
                intent.putExtra("Device_Item", mDeviceItem);
                // -1 tells the settings screen this is a new entry. List taps pass the row index
                // instead.
                intent.putExtra("Item_Position", -1);
                intent.setClass(MinerScheduleActivity.this,
                        ScheduleSettingActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        scheduleView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1,
                    int position, long arg3) {
                // Edits are refused with a toast while the miner is offline. Online taps pass the
                // row position, which matches the device's list because both are in the same
                // sorted order.
                if (mDeviceItem.getDeviceStatus() == Device.DEVICE_OFFLINE) {
                    showToast(R.string.miner_schedule_cannot_modify);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("Device_Item", mDeviceItem);
                    intent.putExtra("Item_Position", position);
                    intent.setClass(MinerScheduleActivity.this,
                            ScheduleSettingActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void enableHeaderRightBtn() {
        mTitleBar.tvHeaderRight.setTextColor(getResources().getColor(R.color.white));
        mTitleBar.tvHeaderRight.setEnabled(true);
    }
    
    private void disableHeaderRightBtn() {
        mTitleBar.tvHeaderRight.setTextColor(getResources().getColor(R.color.grey2));
        mTitleBar.tvHeaderRight.setEnabled(false);
    }

    private void updateScheduleView() {
        // Sorts the device's own list by the item's natural ordering, so row positions sent to
        // ScheduleSettingActivity index the same order, and findEmptySchedule walks the items in
        // this order.
        Collections.sort(mDeviceItem.getScheduleList());
        scheduleList.clear();
        scheduleList.addAll(mDeviceItem.getScheduleList());
        scheduleAdpter.notifyDataSetChanged();
        findEmptySchedule();
        
        // No gap means the day is fully covered, so only the "full" text is shown.
        if (emptyScheduleList.size() == 0) {
            tv_about_schedule.setText(R.string.miner_schedule_full);
        } else {
            String about_schedule = getString(R.string.miner_schedule_sleep_hours);
            for (UbusScheduleItem item : emptyScheduleList) {
                // Each gap is appended on its own line under the heading text.
                about_schedule += ("\n" + item.getTimeSection());
            }
            tv_about_schedule.setText(about_schedule);
            
            // The add button is only ever enabled here, when at least one free slot is left and
            // the miner is not offline; a full day leaves it in whatever state bindUI gave it.
            if (mDeviceItem.getDeviceStatus() != Device.DEVICE_OFFLINE) {
                enableHeaderRightBtn();
            }
        }
    }

    // 按时间排序后的计划之间（以及0点到24点范围内）的空闲时段
    private void findEmptySchedule() {
        // A sentry holds the end of the previous entry and starts at 0. For entries 2–5 and 8–10
        // the first entry gives gap 0–2 and moves the sentry to 5. The second gives gap 5–8 and
        // moves it to 10. The final check then adds 10–24.
        emptyScheduleList.clear();
        UbusScheduleItem sentryItem = new UbusScheduleItem();
        sentryItem.setFrom(0);
        sentryItem.setTo(0);
        for (UbusScheduleItem item : scheduleList) {
            // Only a positive distance makes a gap, so an entry starting exactly where the last
            // ended, or before it, adds nothing.
            if ((item.getFrom() - sentryItem.getTo()) > 0) {
                UbusScheduleItem emptySchedule = new UbusScheduleItem();
                emptySchedule.setFrom(sentryItem.getFrom());
                emptySchedule.setTo(item.getFrom());
                emptyScheduleList.add(emptySchedule);
            }
            sentryItem.setFrom(item.getTo());
            sentryItem.setTo(item.getTo());
        }
        // Closes the day at 24. With no entries at all the sentry is still 0, so the single gap
        // 0–24 is produced.
        if (sentryItem.getTo() < 24) {
            UbusScheduleItem emptySchedule = new UbusScheduleItem();
            emptySchedule.setFrom(sentryItem.getFrom());
            emptySchedule.setTo(24);
            emptyScheduleList.add(emptySchedule);
        }
        for (UbusScheduleItem item : scheduleList) {
            Log.d(TAG, "occupied item:" + item.getTimeSection());
        }
        for (UbusScheduleItem item : emptyScheduleList) {
            Log.d(TAG, "empty item:" + item.getTimeSection());
        }
    }

    /**
     * Each row shows the entry's translated mine type and its time section. A fresh row view is
     * inflated on every call.
     */
    private class SimpleAdpter extends ArrayAdapter<UbusScheduleItem> {

        private int resourceId;

        public SimpleAdpter(Context context, int textViewResourceId,
                List<UbusScheduleItem> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UbusScheduleItem item = getItem(position);
            View view = LayoutInflater.from(getContext()).inflate(resourceId,
                    null);
            TextView tv_mine_type = (TextView) view
                    .findViewById(R.id.tv_mine_type);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_mine_type.setText(item.translateMineTypeName(item.getType()));
            tv_time.setText(item.getTimeSection());
            return view;
        }
    }

    /**
     * Fetches the device's current state and parses the JSON with Gson. parseCollection is called
     * before the codes and the schedule list are read. The list is replaced only when both errCode
     * and resultCode are 0; any other reply leaves the screen unchanged.
     */
    private void queryUbusSingleDevice(String deviceId) {
        Log.d(TAG, "query ubus device, deviceId:" + deviceId);
        RemoteUbusRestClient.queryDevice(deviceId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response) {
                Log.d(TAG, response.toString());
                // parsing
                UbusQueryDeviceCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(),
                        UbusQueryDeviceCmdResp.class);
                cmdResp.parseCollection();
                if (cmdResp.getErrCode() == 0) {
                    if (cmdResp.getResultCode() == 0) {
                        // success
                        mDeviceItem.setScheduleList(cmdResp.getScheduleList());
                        updateScheduleView();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Failures are only logged, so the list keeps its previous contents.
                Log.d(TAG, "onFailure " + statusCode + " " + throwable.getMessage());
            }    
        });
    }
}
