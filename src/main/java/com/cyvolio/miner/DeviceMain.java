/*
 * Shows one device's status screen: a summary row with name, logo, status or speed text and
 * today's and total crystal counts; a chart of hourly upload speed with a grey line for yesterday
 * and a blue one for today; and, for router devices, a remote reboot action. Everything starts
 * from the Device passed in the launching Intent. onResume starts a Handler loop that re-queries
 * the summary at the configured interval and fetches the speed history once, drawing any cached
 * history first. onPause stops the loop. The device type (miner or not) and the stored DCDN type
 * (blue or not) decide which service each query goes to.
 */
package com.cyvolio.miner;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.YLabels;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.api.DcdnMonitorRestClient;
import com.cyvolio.miner.api.DcdnRestClient;
import com.cyvolio.miner.api.RedDcdnRestClient;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.api.callback.ResponseCallback;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Dcdn.DcdnQuerySingleDeviceResp;
import com.cyvolio.miner.bean.DcdnMonitor.DcdnDeviceHistoryInfoItem;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.RedDcdn.RedDcdnQueryMineHistoryResp;
import com.cyvolio.miner.bean.RouterBroker.RBrokerRebootResp;
import com.cyvolio.miner.bean.Ubus.UbusDeviceHistorySpeedCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusQueryDeviceCmdResp;
import com.cyvolio.miner.cache.DeviceHistorySpeedCache;
import com.cyvolio.miner.chart.CustomLineChart;
import com.cyvolio.miner.chart.SpeedValueFormatter;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.dialog.XLOneButtonDialog;
import com.cyvolio.miner.dialog.XLTwoButtonDialog;
import com.cyvolio.miner.util.ConvertUtil;
import com.cyvolio.miner.util.GsonHelper;
import com.cyvolio.miner.util.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Precondition: the launching Intent must carry a Device under the key "Device_Item". onCreate and
 * every later method read mDeviceItem directly.
 */
public class DeviceMain extends BaseActivity {

    private LinearLayout mLlDevice;
    private ImageView mIvDeviceLogo;
    private TextView mTvDeviceName;
    private TextView mTvTodayCrystalNums;
    private TextView mTvHistoryCrystalNums;
    private TextView mTvDeviceSpeed;

    private LinearLayout mLlTodayHourAvgSpeedHint;
    private TextView mTvTodayHourAvgSpeed;
    private LinearLayout mLlYesterdayHourAvgSpeedHint;
    private TextView mTvYesterdayHourAvgSpeed;
    private CustomLineChart mAvgSpeedChart;
    private LinearLayout ll_reboot_miner;
    private TextView tv_reboot_miner;
    private LinearLayout ll_devic_speed_chart;

    /**
     * Both chart builders add the yesterday dataset first and the today dataset second. The
     * selection listener uses these two values as dataset indices, so the order of dataSets.add
     * calls must match them.
     */
    private final int YESTERDAY = 0;
    private final int TODAY = 1;

    /**
     * Set once from the Intent and never refreshed. Network replies update the views only, so the
     * click handler, the reboot dcdnId and the abnormal-state message all read the values the
     * screen was opened with.
     */
    private Device mDeviceItem;
    /**
     * Copied from mDeviceItem in initSummary. Every DCDN and red-crystal query reads this field,
     * so initSummary (run from onCreate) must come before the first startUpdate in onResume.
     */
    private String mDeviceDcdnId;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread and may touch views.
     */
    private Handler mUpdateHandler = new Handler();

    /**
     * Both dialogs are created on first use and reused on later clicks.
     */
    private XLTwoButtonDialog mRebootConfirmDialog;
    private XLOneButtonDialog mRebootResultDialog;

    /**
     * Read from preferences, defaulting to DCDN_TYPE_UNKNOWN. Only DCDN_TYPE_BLUE is tested; any
     * other value takes the red-crystal path and gets no DCDN history chart.
     */
    private int mDcdnType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_main);
        super.onCreate(savedInstanceState);

        // If there are no extras, mDeviceItem stays null and the log line below would fail, so the
        // extra is required.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mDeviceItem = (Device) extras.getSerializable("Device_Item");
        }
        mDcdnType = PreferenceHelper.getInstance().getInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);

        bindingUI();
        bindingEvent();
        Log.i(TAG, "device_id:" + mDeviceItem.getDeviceId());
    }


    private void bindingUI() {
        mTitleBar.tvTitle.setText(getString(R.string.title_device_status));
        // Only miner devices show the header-right button, which opens the settings screen.
        // INVISIBLE keeps its space in the title bar.
        if (mDeviceItem.getDeviceType() == Device.DEVICE_TYPE_MINER) {
            mTitleBar.tvHeaderRight.setVisibility(View.VISIBLE);
        } else {
            mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);
        }

        // DeviceItem
        mLlDevice = (LinearLayout) findViewById(R.id.included_device_item);
        mIvDeviceLogo = (ImageView) findViewById(R.id.iv_device_logo_ico_id);
        mTvDeviceName = (TextView) findViewById(R.id.tv_device_name);
        mTvTodayCrystalNums = (TextView) findViewById(R.id.tv_sd_crystal_today_produce);
        mTvHistoryCrystalNums = (TextView) findViewById(R.id.tv_sd_crystal_history_produce);
        mTvDeviceSpeed = (TextView) findViewById(R.id.tv_device_speed);
        ll_devic_speed_chart = (LinearLayout) findViewById(R.id.ll_devic_speed_chart);

        // Device Status Chart
        mLlTodayHourAvgSpeedHint = (LinearLayout) findViewById(R.id.ll_today_hour_avg_speed_hint);
        mTvTodayHourAvgSpeed = (TextView) findViewById(R.id.tv_today_hour_avg_speed);
        mLlYesterdayHourAvgSpeedHint = (LinearLayout) findViewById(R.id.ll_yesterday_hour_avg_speed_hint);
        mTvYesterdayHourAvgSpeed = (TextView) findViewById(R.id.tv_yesterday_hour_avg_speed);
        // Both hint rows stay hidden until a chart point is selected.
        mLlTodayHourAvgSpeedHint.setVisibility(View.INVISIBLE);
        mLlYesterdayHourAvgSpeedHint.setVisibility(View.INVISIBLE);
        mAvgSpeedChart = (CustomLineChart) findViewById(R.id.chart_hour_avg_speed);
        ll_reboot_miner = (LinearLayout) findViewById(R.id.ll_reboot_miner);
        tv_reboot_miner = (TextView) findViewById(R.id.tv_reboot_miner);

        // only ubus devices and blue users show the speed chart
        if (mDeviceItem.getDeviceType() != Device.DEVICE_TYPE_MINER && mDcdnType != Const.DCDN_TYPE_BLUE) {
            ll_devic_speed_chart.setVisibility(View.GONE);
        }

        // Only XL router devices get the reboot row. Its enabled state is set later by
        // setRebootBtnEnabled from the device status.
        if (mDeviceItem.getDeviceType() == Device.DEVICE_TYPE_XL_ROUTER) {
            ll_reboot_miner.setVisibility(View.VISIBLE);
        } else {
            ll_reboot_miner.setVisibility(View.GONE);
        }


        // Every view is looked up above before these run. initSummary calls setRebootBtnEnabled,
        // which needs ll_reboot_miner and tv_reboot_miner to be bound already.
        initCharter();
        initSummary();
    }

    private void bindingEvent() {
        // Title
        mTitleBar.tvHeaderRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("Device_Item", mDeviceItem);
                intent.setClass(DeviceMain.this, DeviceSettingsActivity.class);
                startActivity(intent);
            }
        });

        // Device
        mLlDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 离线状态 跳转H5离线诊断页面
                if (mDeviceItem.getDeviceStatus() == Device.DEVICE_OFFLINE) {
                    Intent intent = new Intent();
                    intent.putExtra("load_url", Const.MINER_OFFLINE_DIAG_URL);
                    intent.setClass(DeviceMain.this, WebBrowserActivity.class);
                    startActivity(intent);
                } else {
                    // 其他状态跳转设备详情页面
                    Intent intent = new Intent();
                    intent.putExtra("Device_Item", mDeviceItem);
                    intent.setClass(DeviceMain.this, DeviceDetail.class);
                    startActivity(intent);
                }
            }
        });

        //设备重启
        ll_reboot_miner.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRebootConfirmDialog();
                    }
                }
        );

        // When a point is picked, both hint rows are filled for that x index: the picked dataset's
        // value, plus the other dataset's entry at the same x if it has one. Example: today holds
        // x 0..9, and the user picks yesterday at x=15; getEntryByDataSetIndex finds nothing for
        // today, so the today hint is hidden.
        mAvgSpeedChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex) {
                Log.i("VAL SELECTED",
                        "Value: "
                                + e.getVal()
                                + ", xIndex: "
                                + e.getXIndex()
                                + ", DataSet index: "
                                + dataSetIndex);

                // dataSetIndex is the position in dataSets, 0 for yesterday and 1 for today,
                // matching the two constants.
                switch (dataSetIndex) {
                    case YESTERDAY: // Yesterday Hour Average Speed
                        mLlYesterdayHourAvgSpeedHint.setVisibility(View.VISIBLE);
                        // The float value is cut to an int before conversion. Elements 0 and 1 of
                        // the result are joined with a space, the same way the summary speed text
                        // is built.
                        String[] speed_str = ConvertUtil.convertSpeedMinerRules((int) e.getVal());
                        mTvYesterdayHourAvgSpeed.setText(speed_str[0] + " " + speed_str[1]);

                        Entry today_entry = mAvgSpeedChart.getEntryByDataSetIndex(e.getXIndex(), TODAY);
                        if (today_entry == null) {
                            mLlTodayHourAvgSpeedHint.setVisibility(View.INVISIBLE);
                        } else {
                            mLlTodayHourAvgSpeedHint.setVisibility(View.VISIBLE);
                            speed_str = ConvertUtil.convertSpeedMinerRules((int) today_entry.getVal());
                            mTvTodayHourAvgSpeed.setText(speed_str[0] + " " + speed_str[1]);
                        }
                        break;

                    case TODAY: // Today Hour Average Speed
                        mLlTodayHourAvgSpeedHint.setVisibility(View.VISIBLE);
                        speed_str = ConvertUtil.convertSpeedMinerRules((int) e.getVal());
                        mTvTodayHourAvgSpeed.setText(speed_str[0] + " " + speed_str[1]);

                        Entry yesterday_entry = mAvgSpeedChart.getEntryByDataSetIndex(e.getXIndex(), YESTERDAY);
                        if (yesterday_entry == null) {
                            mLlYesterdayHourAvgSpeedHint.setVisibility(View.INVISIBLE);
                        } else {
                            mLlYesterdayHourAvgSpeedHint.setVisibility(View.VISIBLE);
                            speed_str = ConvertUtil.convertSpeedMinerRules((int) yesterday_entry.getVal());
                            mTvYesterdayHourAvgSpeed.setText(speed_str[0] + " " + speed_str[1]);
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected() {
                mLlTodayHourAvgSpeedHint.setVisibility(View.INVISIBLE);
                mLlYesterdayHourAvgSpeedHint.setVisibility(View.INVISIBLE);
            }
        });

        // Only flings are handled, and only by logging; taps and presses do nothing beyond the
        // chart's own highlighting.
        mAvgSpeedChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                Log.i("Fling", "Chart flinged. VeloX: " + velocityX + ", VeloY: " + velocityY);
            }
        });
    }

    /**
     * Sets the chart up once. Drag and scale are off, so the chart always shows every x value.
     * Highlights are dashed, 10 units drawn and 10 units blank, starting at phase 0. Values are
     * not printed on the points, and no legend, description or grid is drawn.
     */
    void initCharter() {
        mAvgSpeedChart.setDrawGridBackground(false);
        mAvgSpeedChart.setDrawYValues(false);
        mAvgSpeedChart.setHighlightEnabled(true);
        mAvgSpeedChart.enableHighlightsDashed(10, 10, 0);

        // enable touch gestures
        mAvgSpeedChart.setTouchEnabled(true);

        mAvgSpeedChart.setDragEnabled(false);
        mAvgSpeedChart.setScaleEnabled(false);

        mAvgSpeedChart.setDrawHorizontalGrid(false);
        mAvgSpeedChart.setDrawVerticalGrid(false);
        mAvgSpeedChart.setDrawLegend(false);
        mAvgSpeedChart.setDrawXLabels(true);
        mAvgSpeedChart.setDescription("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startUpdate in onResume so that only one polling loop is queued at a time.
        // Replies to requests already sent are not cancelled here and can still arrive after the
        // pause.
        stopUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show and on every return to the screen, so the history chart is
        // fetched again each time the screen comes back.
        startUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("xhl123", "DeviceMain Destoryed");
    }

    /**
     * Runs the summary query at once and then queues mRunnable for the next interval. The history
     * chart is fetched only here, never in the loop. Cached history is drawn first so the chart is
     * not empty while the request runs, and the reply then redraws it. The branches match
     * bindingUI: only miners (ubus history by deviceId) and blue users (DCDN history by dcdnId)
     * get a chart.
     */
    private void startUpdate() {
        querySingleDeviceSummary();
        mUpdateHandler.postDelayed(mRunnable, GlobalConfig.getInstance().getUpdateDataInterval());

        if (mDeviceItem.getDeviceType() == Device.DEVICE_TYPE_MINER) {
            List<Integer> uploadSpeeds = DeviceHistorySpeedCache.getInstance()
                    .getUbusHistoryUploadSpeeds(mDeviceItem.getDeviceId());
            if (uploadSpeeds != null) {
                Log.e(TAG, "upload ubus speeds use cache");
                updateUbusDeviceHistorySpeedChart(uploadSpeeds);
            }
            queryUbusDeviceHistorySpeed();
        } else if (mDcdnType == Const.DCDN_TYPE_BLUE) {
            Map<Integer, DcdnDeviceHistoryInfoItem> historyInfoItemMap = DeviceHistorySpeedCache.getInstance()
                    .getDcdnHistoryUploadSpeeds(mDeviceItem.getDcdnId());
            if (historyInfoItemMap != null) {
                Log.e(TAG, "upload dcdn speeds use cache");
                updateDcdnDeviceHistorySpeedChart(historyInfoItemMap);
            }
            queryDcdnDeviceHistorySpeed();
        }

    }

    private void stopUpdate() {
        // Removes any pending run of mRunnable. Because mRunnable reposts itself only when it
        // runs, this ends the loop.
        mUpdateHandler.removeCallbacks(mRunnable);
    }

    /**
     * Fills the summary from the Intent snapshot so the row shows something before the first
     * reply. It applies the same status rules as updateDeviceSummary and also sets mDeviceDcdnId
     * and the logo, which are not refreshed later.
     */
    private void initSummary() {
        mDeviceDcdnId = mDeviceItem.getDcdnId();
        mTvDeviceName.setText(mDeviceItem.getDeviceName());
        mIvDeviceLogo.setImageResource(mDeviceItem.getLogoId());
        // Only the offline state disables the settings button and the reboot row; paused, sleeping
        // and abnormal devices keep both enabled.
        if (mDeviceItem.getDeviceStatus() == Device.DEVICE_OFFLINE) {
            mTitleBar.setHeadRightEnabled(false);
            setRebootBtnEnabled(false);
        } else {
            mTitleBar.setHeadRightEnabled(true);
            setRebootBtnEnabled(true);
        }
        if (mDeviceItem.getDeviceStatus() == Device.DEVICE_ONLINE) {
            // An online device that reports zero upload and zero download is shown as preparing.
            // Otherwise only the upload speed is shown, in blue.
            if (mDeviceItem.getCurUploadSpeed() == 0 && mDeviceItem.getCurDownloadSpeed() == 0) {
                mTvDeviceSpeed.setTextColor(Color.GRAY);
                mTvDeviceSpeed.setText(R.string.device_status_preparing);
            } else {
                String[] speed_str = ConvertUtil.convertSpeedMinerRules(mDeviceItem.getCurUploadSpeed());
                mTvDeviceSpeed.setTextColor(getResources().getColor(R.color.blue));
                mTvDeviceSpeed.setText(speed_str[0] + " " + speed_str[1]);
            }

        } else {
            // A status that matches none of these cases leaves the speed text and color as the
            // layout defines them.
            switch (mDeviceItem.getDeviceStatus()) {
                case Device.DEVICE_PAUSE:
                    mTvDeviceSpeed.setTextColor(Color.GRAY);
                    mTvDeviceSpeed.setText(R.string.device_status_paused);
                    break;
                case Device.DEVICE_OFFLINE:
                    mTvDeviceSpeed.setTextColor(getResources().getColor(R.color.red));
                    mTvDeviceSpeed.setText(R.string.device_offline_diag);
                    break;
                case Device.DEVICE_ABNORMAL:
                    mTvDeviceSpeed.setTextColor(getResources().getColor(R.color.yellow));
                    mTvDeviceSpeed.setText(mDeviceItem.getExceptionMessage());
                    break;
                case Device.DEVICE_SLEEP:
                    mTvDeviceSpeed.setTextColor(Color.GRAY);
                    mTvDeviceSpeed.setText(R.string.device_status_sleep);
                    break;
            }
        }

    }

    /**
     * Applies a polled status to the summary row with the same rules as initSummary. The logo is
     * not touched. The abnormal message still comes from mDeviceItem, because the replies carry no
     * message. An unknown status keeps whatever text and color the previous update left.
     */
    private void updateDeviceSummary(String deviceName, int deviceStatus, int uploadSpeed, int downloadSpeed) {
        mTvDeviceName.setText(deviceName);
        if (deviceStatus == Device.DEVICE_OFFLINE) {
            mTitleBar.setHeadRightEnabled(false);
            setRebootBtnEnabled(false);
        } else {
            mTitleBar.setHeadRightEnabled(true);
            setRebootBtnEnabled(true);
        }

        if (deviceStatus == Device.DEVICE_ONLINE) {
            if (uploadSpeed == 0 && downloadSpeed == 0) {
                mTvDeviceSpeed.setTextColor(Color.GRAY);
                mTvDeviceSpeed.setText(R.string.device_status_preparing);
            } else {
                String[] speed_str = ConvertUtil.convertSpeedMinerRules(uploadSpeed);
                mTvDeviceSpeed.setTextColor(getResources().getColor(R.color.blue));
                mTvDeviceSpeed.setText(speed_str[0] + " " + speed_str[1]);
            }
        } else {
            switch (deviceStatus) {
                case Device.DEVICE_PAUSE:
                    mTvDeviceSpeed.setTextColor(Color.GRAY);
                    mTvDeviceSpeed.setText(R.string.device_status_paused);
                    break;
                case Device.DEVICE_OFFLINE:
                    mTvDeviceSpeed.setTextColor(getResources().getColor(R.color.red));
                    mTvDeviceSpeed.setText(R.string.device_offline_diag);
                    break;
                case Device.DEVICE_ABNORMAL:
                    mTvDeviceSpeed.setTextColor(getResources().getColor(R.color.yellow));
                    mTvDeviceSpeed.setText(mDeviceItem.getExceptionMessage());
                    break;
                case Device.DEVICE_SLEEP:
                    mTvDeviceSpeed.setTextColor(Color.GRAY);
                    mTvDeviceSpeed.setText(R.string.device_status_sleep);
                    break;
            }
        }


    }

    /**
     * The casts drop the fraction toward zero, so 12.9 crystals shows as "12" and a negative -0.5
     * as "0".
     */
    private void updateCrystalSummary(double todayCrystalNum, double historyCrystalNums) {
        mTvTodayCrystalNums.setText(Integer.toString((int) todayCrystalNum));
        mTvHistoryCrystalNums.setText(Integer.toString((int) historyCrystalNums));
    }

    /**
     * Expects a flat list in which indexes 0..23 hold yesterday's hourly speeds and index 24
     * onward hold today's, in hour order. Example: 34 values give 24 grey points at x 0..23 and 10
     * blue points at x 0..9. A value of -1 is drawn as 0.
     */
    private void updateUbusDeviceHistorySpeedChart(List<Integer> uploadSpeeds) {
        // Update chart here
        final int drawXValsItemNums = 24;
        int i;

        ArrayList<String> xValus = new ArrayList<String>();
        for (i = 0; i < drawXValsItemNums; i++) {
            xValus.add(i + "");
        }

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

        float val;
        //yesterday
        ArrayList<Entry> yesterday_values = new ArrayList<Entry>();
        // If the list has fewer than 24 items, the missing yesterday hours are logged and drawn as
        // 0, and today's line stays empty because size minus 24 is not positive.
        for (i = 0; i < drawXValsItemNums; i++) {
            try {
                val = uploadSpeeds.get(i);
                if (val == -1) {
                    val = 0;
                }
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, "ubus device history speed index out of bound:" + i);
                val = 0;
            }
            yesterday_values.add(new Entry(val, i));
        }
        LineDataSet d_yesterday = new LineDataSet(yesterday_values, "DS_Yesterday");
        d_yesterday.setLineWidth(2f);
        d_yesterday.setCircleSize(2f);
        d_yesterday.setHighLightColor(Color.BLUE);
        int color_yesterday = getResources().getColor(R.color.light_grey);
        d_yesterday.setColor(color_yesterday);
        d_yesterday.setCircleColor(color_yesterday);
        dataSets.add(d_yesterday);

        //today
        ArrayList<Entry> today_values = new ArrayList<Entry>();
        // Today's points are re-indexed from 0, so hour h of today shares x index h with hour h of
        // yesterday. This lets the selection listener pair the two lines.
        int today_speed_item_num = uploadSpeeds.size() - 24;
        if (today_speed_item_num > 0) {
            for (i = 0; i < today_speed_item_num; i++) {
                val = uploadSpeeds.get(i + 24);
                if (val == -1) {
                    val = 0;
                }
                today_values.add(new Entry(val, i));
            }
        }
        LineDataSet d_today = new LineDataSet(today_values, "DS_Today");
        d_today.setLineWidth(2f);
        d_today.setCircleSize(2f);
        d_today.setHighLightColor(Color.BLUE);
        int color_today = getResources().getColor(R.color.blue);
        d_today.setColor(color_today);
        d_today.setCircleColor(color_today);
        dataSets.add(d_today);

        // The labels are fixed as "0" through "23" whatever the data holds.
        LineData data = new LineData(xValus, dataSets);
        mAvgSpeedChart.setData(data);

        // The Y-axis formatter and label count are applied after setData. invalidate then redraws
        // with the new data and labels.
        YLabels y = mAvgSpeedChart.getYLabels();
        SpeedValueFormatter valueFormatter = new SpeedValueFormatter();
        y.setFormatter(valueFormatter);
        y.setLabelCount(3);

        mAvgSpeedChart.invalidate();
    }

    /**
     * Builds the chart from a map of epoch-second timestamps to items. Each key is written into
     * its item with setTimeStamp, and the items are then sorted in their natural order before the
     * split. Unlike the ubus chart, the x indices run on from yesterday into today instead of
     * restarting at 0. The items passed in are changed in place, and the DCDN history query then
     * caches those same map values.
     */
    private void updateDcdnDeviceHistorySpeedChart(Map<Integer, DcdnDeviceHistoryInfoItem> historyInfoMap) {
        List<DcdnDeviceHistoryInfoItem> historyInfoList = new ArrayList<>();
        double val;

        for (Integer key : historyInfoMap.keySet()) {
            Log.d(TAG, "key:" + key + " values:" + historyInfoMap.get(key));
            DcdnDeviceHistoryInfoItem item = historyInfoMap.get(key);
            item.setTimeStamp(key.intValue());
            historyInfoList.add(item);
        }
        // The split loop below stops at the first item on or after midnight, so it relies on this
        // sort to put timestamps in ascending order.
        Collections.sort(historyInfoList);

        // Seconds since epoch of today's midnight in UTC+8: the time is moved forward 28800 s (8 h),
        // cut to the start of its day and moved back again. Entries with timestamps before this go
        // to the yesterday line.
        long midnightEpoch = (System.currentTimeMillis() / 1000 + 28800) / 86400 * 86400 - 28800;

        // Worked example of the midnight formula: for now = 100000 s, adding 28800 gives 128800.
        // Dividing by 86400 gives 1, multiplying by 86400 gives 86400, and subtracting 28800 gives
        // 57600. That is 16:00 UTC of the previous UTC day, which is midnight in UTC+8.
        int i;

        ArrayList<String> xValus = new ArrayList<String>();
        // Each label is the two-digit hour of its item in the device's default time zone. The
        // multiply uses 1000L so the seconds value becomes a long before the product could
        // overflow int.
        for (i = 0; i < historyInfoList.size(); i++) {
            xValus.add(new SimpleDateFormat("HH").
                    format(new Date(historyInfoList.get(i).getTimeStamp() * 1000L)));
        }

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

        //yesterday
        ArrayList<Entry> yesterday_values = new ArrayList<Entry>();
        // Takes items while they are earlier than midnightEpoch. After the loop, i is the index of
        // the first item from today, or the list size if there is none.
        for (i = 0; i < historyInfoList.size(); i++) {
            if (historyInfoList.get(i).getTimeStamp() < midnightEpoch) {
                val = historyInfoList.get(i).getDeviceUploadSpeed();
                yesterday_values.add(new Entry((float) val, i));
            } else {
                break;
            }
        }
        // Example: sorted items at 22:00 and 23:00 yesterday and at 00:00 and 01:00 today. The
        // grey line gets x 0, 1 and 2, where x 2 reuses the 00:00 value. The blue line gets x 2
        // and 3, so the two lines meet at x 2.
        if (i < historyInfoList.size()) {
            //第一个0点数据作为前一天的数据点出现
            val = historyInfoList.get(i).getDeviceUploadSpeed();
        } else {
            // With no item from today, the extra grey point gets value 0 at x equal to the list
            // size, one step past the last label.
            val = 0;
        }
        yesterday_values.add(new Entry((float) val, i));
        LineDataSet d_yesterday = new LineDataSet(yesterday_values, "DS_Yesterday");
        d_yesterday.setLineWidth(2f);
        d_yesterday.setCircleSize(2f);
        d_yesterday.setHighLightColor(Color.BLUE);
        int color_yesterday = getResources().getColor(R.color.light_grey);
        d_yesterday.setColor(color_yesterday);
        d_yesterday.setCircleColor(color_yesterday);
        dataSets.add(d_yesterday);

        //today
        ArrayList<Entry> today_values = new ArrayList<Entry>();
        // Continues from the same i, so the first item of today appears in both lines at the same
        // x.
        for (; i < historyInfoList.size(); i++) {
            val = historyInfoList.get(i).getDeviceUploadSpeed();
            today_values.add(new Entry((float) val, i));
        }
        LineDataSet d_today = new LineDataSet(today_values, "DS_Today");
        d_today.setLineWidth(2f);
        d_today.setCircleSize(2f);
        d_today.setHighLightColor(Color.BLUE);
        int color_today = getResources().getColor(R.color.blue);
        d_today.setColor(color_today);
        d_today.setCircleColor(color_today);
        dataSets.add(d_today);

        LineData data = new LineData(xValus, dataSets);
        mAvgSpeedChart.setData(data);

        YLabels y = mAvgSpeedChart.getYLabels();
        SpeedValueFormatter valueFormatter = new SpeedValueFormatter();
        y.setFormatter(valueFormatter);
        y.setLabelCount(3);

        mAvgSpeedChart.invalidate();
    }

    /**
     * Non-miner devices use one DCDN query, which also triggers the crystal lookup. Miners send a
     * ubus status query and a separate crystal query, so their two parts of the row update
     * independently.
     */
    private void querySingleDeviceSummary() {
        if (mDeviceItem.getDeviceType() != Device.DEVICE_TYPE_MINER) {
            queryDcdnSingleDeviceSummary();
        } else {
            queryUbusSingleDevice();
            queryUbusSingleDeviceCrystal();
        }
    }

    /**
     * Used for users who are not blue. A result code of 0 is required; any other code is only
     * logged, and the counts keep their previous text. Transport failures are only logged too.
     */
    private void queryRedDcdnSingleDeviceCrystal(){
        RedDcdnRestClient.queryDeviceRedHistory(mDeviceDcdnId, 2, 0, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, "single device:" + mDeviceDcdnId + " red crystal resp:" + response.toString());
                RedDcdnQueryMineHistoryResp mineHistoryResp = GsonHelper.getGsonInstance()
                        .fromJson(response.toString(), RedDcdnQueryMineHistoryResp.class);

                if (mineHistoryResp.getResultCode() == 0) {
                    long historyCrystal;
                    long todayCrystal;
                    // An empty produce list shows both counts as 0, even though the response may
                    // carry a total.
                    if(mineHistoryResp.getProduceInfoList().isEmpty()){
                        historyCrystal = todayCrystal = 0;
                    } else {
                        historyCrystal = mineHistoryResp.getTotalCrystal();
                        // Today's date is formatted in the device's time zone and compared as text
                        // with the date of the first list item.
                        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                        //list 中最新产出数据日期如果不是今天，则今天就还末产出晶钻
                        if(mineHistoryResp.getProduceInfoList().get(0).getDate().equals(today)){
                            todayCrystal = mineHistoryResp.getProduceInfoList().get(0).getDayCrystal();
                        } else {
                            todayCrystal = 0;
                        }
                    }
                    // The long counts widen to double here, and updateCrystalSummary casts them
                    // back to int.
                    updateCrystalSummary(todayCrystal,historyCrystal);
                } else {
                    Log.e(TAG, "query single device red crystal failed: " + mineHistoryResp.getResultCode()
                            + " , message:" + mineHistoryResp.getResultMesaage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d(TAG, "single device red crystal, statusCode" + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "single device red crystal, statusCode" + statusCode + ", response:" + responseString);
            }
        });
    }

    /**
     * On success the summary row is refreshed from the DCDN reply. Blue users then take the
     * crystal counts from that same reply; other users trigger a second request to the red-crystal
     * service. Failures are logged and passed to the callback's default handling, which leaves the
     * row unchanged.
     */
    private void queryDcdnSingleDeviceSummary() {
        Log.d(TAG, "start query dcdn single device summary");

        DcdnRestClient.querySingleDevice(mDeviceDcdnId, new ResponseCallback<DcdnQuerySingleDeviceResp>() {
            @Override
            public void onSuccess(JSONObject responseBody, DcdnQuerySingleDeviceResp dcdnQueryPresp) {
                Log.d(TAG, dcdnQueryPresp.toString());
                updateDeviceSummary(dcdnQueryPresp.getHostName(),
                        dcdnQueryPresp.getDeviceStatus(),
                        dcdnQueryPresp.getCurUploadSpeed(),
                        dcdnQueryPresp.getCurDownloadSpeed());
                if(mDcdnType == Const.DCDN_TYPE_BLUE){
                    updateCrystalSummary(dcdnQueryPresp.getTodayCrystalNums(),
                            dcdnQueryPresp.getHistoryCrystalNums());
                } else {
                    queryRedDcdnSingleDeviceCrystal();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                Log.d(TAG, "onFailure " + statusCode + " " + throwable.getMessage());
                super.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Miners get their status from ubus but their crystal counts from the DCDN service keyed by
     * dcdnId. Blue users use the DCDN single-device query; all other users use the red-crystal
     * query.
     */
    private void queryUbusSingleDeviceCrystal() {
        Log.d(TAG, "start query single device crystal summary");
        if (mDcdnType == Const.DCDN_TYPE_BLUE) {
            DcdnRestClient.querySingleDevice(mDeviceDcdnId, new ResponseCallback<DcdnQuerySingleDeviceResp>() {
                @Override
                public void onSuccess(JSONObject responseBody, DcdnQuerySingleDeviceResp dcdnQueryPresp) {
                    Log.d(TAG, dcdnQueryPresp.toString());
                    updateCrystalSummary(dcdnQueryPresp.getTodayCrystalNums(),
                            dcdnQueryPresp.getHistoryCrystalNums());
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    Log.d(TAG, "onFailure " + statusCode + " " + throwable.getMessage());
                    super.onFailure(statusCode, throwable);
                }
            });
        } else {
            queryRedDcdnSingleDeviceCrystal();
        }
    }

    private void queryUbusSingleDevice() {
        Log.d(TAG, "query ubus device, deviceId:" + mDeviceItem.getDeviceId());
        RemoteUbusRestClient.queryDevice(mDeviceItem.getDeviceId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // parseCollection runs right after Gson parsing and before any getter is read.
                UbusQueryDeviceCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusQueryDeviceCmdResp.class);
                cmdResp.parseCollection();
                // Both the error code and the result code must be 0; otherwise the row keeps its
                // previous values.
                if (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    updateDeviceSummary(
                            cmdResp.getDeviceName(),
                            cmdResp.getDeviceStatus(),
                            cmdResp.getDcdnUploadSpeed(),
                            cmdResp.getDcdnDownloadSpeed());
                } else {
                    Log.e(TAG, "query ubus deviceid:" + mDeviceItem.getDcdnId()
                            + " failed, errCode:" + cmdResp.getErrCode() + ", resultCode:" + cmdResp.getResultCode()
                            + " , errMessage:" + cmdResp.getErrMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.d(TAG, "onFailure " + statusCode + " " + throwable.getMessage());
            }

        });

    }

    /**
     * On success with a non-null list, the chart is redrawn and the list is cached under the
     * deviceId. startUpdate reads that same cache key the next time the screen resumes.
     */
    private void queryUbusDeviceHistorySpeed() {
        Log.d(TAG, "query ubus device history speed, deviceId:" + mDeviceItem.getDeviceId());
        RemoteUbusRestClient.queryHistorySpeed(mDeviceItem.getDeviceId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                UbusDeviceHistorySpeedCmdResp cmdResp = GsonHelper.getGsonInstance()
                        .fromJson(response.toString(), UbusDeviceHistorySpeedCmdResp.class);
                cmdResp.parseCollection();
                if (cmdResp.getErrCode() == 0 &&
                        cmdResp.getResultCode() == 0 &&
                        cmdResp.getHistoryUploadSpeeds() != null) {
                    updateUbusDeviceHistorySpeedChart(cmdResp.getHistoryUploadSpeeds());
                    DeviceHistorySpeedCache.getInstance().updateUploadSpeeds(
                            mDeviceItem.getDeviceId(),
                            cmdResp.getHistoryUploadSpeeds()
                    );
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.d(TAG, "onFailure " + statusCode + " " + throwable.getMessage());
            }

        });
    }

    private void queryDcdnDeviceHistorySpeed() {
        Log.d(TAG, "query dcdn device history speed, dcdnId: " + mDeviceDcdnId);
        DcdnMonitorRestClient.queryHistorySpeed(mDeviceDcdnId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i(TAG, response.toString());

                // This Gson reads only fields marked @Expose. The reply's top-level keys are
                // parsed as Integer timestamps into the map type given by the TypeToken.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                        .enableComplexMapKeySerialization()
                        .serializeNulls().setDateFormat("yyyy-MM-dd hh:mm").create();
                // A parse failure or an exception while drawing is logged, and the cache is
                // skipped for that reply. The cache update comes after the chart update, so it
                // runs only when drawing succeeds.
                try {
                    Map<Integer, DcdnDeviceHistoryInfoItem> historyInfoItemMap = gson.fromJson(
                            response.toString(),
                            new TypeToken<Map<Integer, DcdnDeviceHistoryInfoItem>>() {
                            }.getType());
                    updateDcdnDeviceHistorySpeedChart(historyInfoItemMap);
                    DeviceHistorySpeedCache.getInstance().updateUploadSpeeds(mDeviceDcdnId,
                            historyInfoItemMap);
                } catch (Exception e) {
                    Log.e(TAG, "query Dcdn history speed failed. " + e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * 远程重启路由器
     */
    private void rebootRouter(String dcdnId) {
        // The caller shows the waiting dialog before this request, and both callbacks dismiss it.
        // Error code 0 opens the result dialog, whose button closes the screen. The not-supported
        // code gives a short toast; any other code gives a toast with the code and message. A
        // NullPointerException while reading the reply is logged instead of thrown.
        Log.d(TAG, "Reboot XL Router, dcdnId:" + dcdnId);
        RemoteRouterBrokerRestClient.rebootRouter(dcdnId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, "Reboot XL Router response:" + response);
                dismissWaitingDialog();

                RBrokerRebootResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(),
                        RBrokerRebootResp.class);
                try {
                    if (cmdResp.getErrorCode() == 0) {
                        showRebootResultDialog(getString(R.string.remote_router_broker_reboot_on_process),
                                getString(R.string.one_btn_dialog_i_know));

                    } else if (cmdResp.getErrorCode() == RBrokerRebootResp.ERR_NOT_SUPPORT) {
                        showToast(R.string.remote_router_broker_operation_not_support);

                    } else {
                        Log.e(TAG, "Reboot XL Router failed, errorCode:" + cmdResp.getErrorCode()
                                + ", errorMsg:" + cmdResp.getErrorMsg());
                        showToast("Error:" + cmdResp.getErrorCode() + " " + cmdResp.getErrorMsg());
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, "Reboot XL Router Null Pointer Exception:" + ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Log.e(TAG, "Reboot XL Router onFailure " + statusCode + " " + responseString +
                        " " + throwable.getMessage());

                // A transport failure also clears the waiting dialog before the toast, so the
                // screen does not stay blocked.
                dismissWaitingDialog();
                showToast(R.string.remote_broker_service_not_avail);
            }

        });
    }

    /**
     * The polling loop. Each run queries only the summary, then reposts itself, reading the
     * interval again each time so a changed interval applies from the next cycle.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            querySingleDeviceSummary();
            mUpdateHandler.postDelayed(this, GlobalConfig.getInstance().getUpdateDataInterval());
        }
    };

    //enable==true:enable
    private void setRebootBtnEnabled(boolean enable) {
        // A disabled row ignores clicks, and its text turns grey.
        ll_reboot_miner.setEnabled(enable);
        if (enable) {
            tv_reboot_miner.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_reboot_miner.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * The listeners and texts are set again on every call because the dialog object is reused. The
     * right button closes the dialog, shows the waiting dialog and then sends the reboot request
     * using the dcdnId from the Intent snapshot. The isShowing check stops a second tap from
     * showing it twice.
     */
    private void showRebootConfirmDialog() {
        if (mRebootConfirmDialog == null) {
            mRebootConfirmDialog = new XLTwoButtonDialog(this, 2);
        }
        mRebootConfirmDialog.setTitle(R.string.tips);
        mRebootConfirmDialog.setContent(getString(R.string.device_settings_confirm_reboot_miner));
        mRebootConfirmDialog.setRightBtnStr(getString(R.string.device_settings_reboot_miner2));

        mRebootConfirmDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mRebootConfirmDialog.setRightBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showWaitingDialog(R.string.waiting_for_process);
                rebootRouter(mDeviceItem.getDcdnId());
            }
        });

        if (!mRebootConfirmDialog.isShowing()) {
            mRebootConfirmDialog.show();
        }
    }

    /**
     * Reuses one dialog and replaces its text and listener on each call. Its single button closes
     * both the dialog and this screen.
     */
    private void showRebootResultDialog(String content, String btnText) {
        if (mRebootResultDialog == null) {
            mRebootResultDialog = new XLOneButtonDialog(this, 2);
        }
        mRebootResultDialog.setBottomBtnStr(btnText);
        mRebootResultDialog.setContent(content);
        mRebootResultDialog.setBottomBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        if (!mRebootResultDialog.isShowing())
            mRebootResultDialog.show();
    }

}
