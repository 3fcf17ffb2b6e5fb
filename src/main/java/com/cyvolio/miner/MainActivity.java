/*
 * Home screen that lists the user's devices and crystal counts. onCreate either logs in again with
 * saved credentials or treats the user as already logged in. Polling starts once the activity is
 * both logged in and resumed, and stops on pause. Each poll runs a chain of requests (ubus
 * devices, then DCDN devices, then either the crystal query or, for the red DCDN type, the red
 * summary) that feeds DeviceManager and the views. The latest figures are kept in fields so the
 * click handlers can pass them to detail pages.
 */
package com.cyvolio.miner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.miner.api.DcdnRestClient;
import com.cyvolio.miner.api.RedDcdnRestClient;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.api.callback.ResponseCallback;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Dcdn.DcdnQueryAllDevicesResp;
import com.cyvolio.miner.bean.Dcdn.DcdnQueryCrystalResp;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.bean.DeviceStatusComparator;
import com.cyvolio.miner.bean.RedDcdn.RedDcdnQueryMineSummaryResp;
import com.cyvolio.miner.bean.Ubus.UbusQueryAllDevicesCmdResp;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.scanner.ScannerActivity;
import com.cyvolio.miner.util.GsonHelper;
import com.cyvolio.miner.util.LoginHelper;
import com.cyvolio.miner.util.PreferenceHelper;
import com.cyvolio.miner.util.XLLongSessionPeeker;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 首页：用户的设备列表和水晶产量
 */
public class MainActivity extends BaseActivity {

    private TextView tv_nickname;
    private TextView tv_devices_nums;
    private TextView tv_today_produce;
    private TextView tv_left_crystal;
    private TextView tv_no_device;
    private View ll_buy;
    private DeviceAdapter deviceAdapter;
    /**
     * This is the same list object the adapter was built with; showDevices refills it in place
     * rather than replacing it.
     */
    private List<Device> deviceList = new ArrayList<Device>();
    /**
     * Read once in onCreate; it decides the title text, which crystal query runs and which page
     * the history row opens.
     */
    private int mDcdnType;
    /**
     * Stays -1 until a reply sets it, so a detail page opened before then receives -1.
     */
    private double today_produce = -1;
    private double yesterday_produce = -1;
    private double left_crystal = -1;
    private long ungather_crystal;
    /**
     * Polling needs both flags, so onLogined and onResume each start it when the other flag is
     * already set.
     */
    private boolean mLogined = false;
    private boolean mResumed = false;
    /**
     * Time, in milliseconds, of the last back press that showed the exit toast.
     */
    private long exitTime = 0;
    private Handler mUpdateHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        // Read before bindingUI, because the title text set there depends on it.
        mDcdnType = PreferenceHelper.getInstance().getInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);
        bindingUI();
        bindingEvent();
        // When need_login is set, the saved credentials are used to log in; otherwise the login is
        // treated as already done.
        if (getIntent().getBooleanExtra("need_login", false)) {
            relogin();
        } else {
            onLogined();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mLogined) {
            startUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        // Cancels the next scheduled poll; requests already sent still finish and update the
        // views.
        mUpdateHandler.removeCallbacks(mRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press within 2000 ms exits. Example: a first press at t=10000 shows the
            // toast; another press at 11500 (gap 1500) finishes, while one at 12500 (gap 2500)
            // shows the toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                showToast(R.string.exit_app);
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Consumes the back key, so the default handling does not close the activity on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void bindingUI() {
        tv_nickname = (TextView) findViewById(R.id.tv_fg_devices_user_nickname);
        tv_devices_nums = (TextView) findViewById(R.id.tv_fg_devices_nums);
        tv_today_produce = (TextView) findViewById(R.id.tv_my_crystal_today_produce);
        tv_left_crystal = (TextView) findViewById(R.id.tv_my_crystal_history_produce);
        tv_no_device = (TextView) findViewById(R.id.tv_hud_device_msg);
        ll_buy = findViewById(R.id.ll_add_new_miner_other);
        ((TextView) findViewById(R.id.tv_my_produce_title)).setText(
                mDcdnType == Const.DCDN_TYPE_RED ? R.string.crystal_ungather : R.string.crystal_left_produce);
        deviceAdapter = new DeviceAdapter(this, R.layout.device_item, deviceList);
        ((ListView) findViewById(R.id.lv_devices)).setAdapter(deviceAdapter);
    }

    private void bindingEvent() {
        ((ListView) findViewById(R.id.lv_devices)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, DeviceMain.class);
                // position indexes deviceList, which holds what the list shows after showDevices.
                intent.putExtra("Device_Item", deviceList.get(position));
                startActivity(intent);
            }
        });
        findViewById(R.id.ll_today_produce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TotalTodayProduce.class);
                // Passes the current values, which are -1 if no crystal reply has arrived yet.
                intent.putExtra("today_produce", today_produce);
                intent.putExtra("yesterday_produce", yesterday_produce);
                startActivity(intent);
            }
        });
        findViewById(R.id.ll_history_produce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The red type opens the ungathered-count page; other types open the history page
                // with the remaining crystal.
                if (mDcdnType == Const.DCDN_TYPE_RED) {
                    intent.setClass(MainActivity.this, GatherRedCrystalActivity.class);
                    intent.putExtra("ungather_crystal", ungather_crystal);
                } else {
                    intent.setClass(MainActivity.this, HistoryProduce.class);
                    intent.putExtra("left_crystal", left_crystal);
                }
                startActivity(intent);
            }
        });
        findViewById(R.id.ll_main_scan_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ScannerActivity.class));
            }
        });
        findViewById(R.id.iv_common_settings_ico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AppSettingsActivity.class));
            }
        });
        ll_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebBrowserActivity.class);
                intent.putExtra("load_url", Const.MINER_BUYING_URL);
                startActivity(intent);
            }
        });
    }

    /**
     * 用保存的账号和加密密码重新登录，失败则回到登录页
     */
    private void relogin() {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        showWaitingDialog(R.string.logining);
        // Logs in with the stored account, encrypted password and check number.
        XLUserUtil.getInstance().userLogin(prefs.getString(Const.USER_ACCOUNT, ""), false,
                prefs.getString(Const.USER_ENCRYTED_PASSWD, null),
                prefs.getString(Const.PWD_CHECK_NUM, null), null, null, new XLOnUserListener() {
                    @Override
                    public boolean onUserLogin(int errorCode, XLUserInfo userInfo, Object userdata, String errorDesc) {
                        Log.i(TAG, "relogin errorCode:" + errorCode);
                        dismissWaitingDialog();
                        // On success the login info is saved, keep-alive is turned on and polling
                        // can begin. On failure the user is sent to the login page and this
                        // activity closes.
                        if (errorCode == 0) {
                            LoginHelper.getInstance().storeLoginInfo();
                            XLUserUtil.getInstance().setKeepAlive(true, -1);
                            onLogined();
                        } else {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                        return true;
                    }
                }, null);
    }

    private void onLogined() {
        mLogined = true;
        // The nickname comes from preferences, not from the login reply.
        tv_nickname.setText(getString(R.string.whoes_device,
                PreferenceHelper.getInstance().getString(Const.NICK_NAME, "")));
        // 水晶历史页面要用网页登录态
        XLLongSessionPeeker.getInstance().getVerifyCode();
        // If onResume has already run, polling starts now; otherwise onResume starts it later.
        if (mResumed) {
            startUpdate();
        }
    }

    private void startUpdate() {
        // Removes any pending run first so only one poll loop is scheduled, then polls at once.
        mUpdateHandler.removeCallbacks(mRunnable);
        mRunnable.run();
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            queryUbusDevices();
            // Reschedules itself after the configured interval whether or not the requests
            // succeed.
            mUpdateHandler.postDelayed(this, GlobalConfig.getInstance().getUpdateDataInterval());
        }
    };

    /**
     * 先取矿机列表，再取DCDN设备列表，最后取水晶
     */
    private void queryUbusDevices() {
        RemoteUbusRestClient.queryAllDevices(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                UbusQueryAllDevicesCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(),
                        UbusQueryAllDevicesCmdResp.class);
                cmdResp.parseCollection();
                // Both codes must be 0; otherwise the stored ubus devices are left as they are and
                // the failure is only logged.
                if (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    DeviceManager.getInstance().updateUbusDevices(cmdResp.getDevicesList());
                } else {
                    Log.e(TAG, "query all devices failed, errCode:" + cmdResp.getErrCode()
                            + ", resultCode:" + cmdResp.getResultCode());
                }
                // Called in both branches, so the DCDN query runs even when the ubus query reports
                // an error. The handler overrides only onSuccess, so an HTTP failure ends this
                // round's chain until the next scheduled poll.
                queryDcdnDevices();
            }
        });
    }

    private void queryDcdnDevices() {
        DcdnRestClient.queryDevice(new ResponseCallback<DcdnQueryAllDevicesResp>() {
            @Override
            public void onSuccess(JSONObject responseBody, DcdnQueryAllDevicesResp resp) {
                DeviceManager.getInstance().updateDcdnDevices(resp.getDevicesList(), mDcdnType);
                // Devices are shown now. On the red path they are shown again once the summary has
                // updated today's per-device crystal.
                showDevices();
                if (mDcdnType == Const.DCDN_TYPE_RED) {
                    queryRedSummary();
                } else {
                    // Stored before queryCrystal so that its handler displays the new value.
                    left_crystal = resp.getUserLeftCrystalNums();
                    queryCrystal();
                }
            }
        });
    }

    private void queryCrystal() {
        DcdnRestClient.queryCrystal(new ResponseCallback<DcdnQueryCrystalResp>() {
            @Override
            public void onSuccess(JSONObject responseBody, DcdnQueryCrystalResp resp) {
                today_produce = resp.getToday_crystal_nums();
                yesterday_produce = resp.getYesterday_crystal_nums();
                // The cast truncates, so 12.7 is displayed as 12.
                tv_today_produce.setText(Integer.toString((int) today_produce));
                tv_left_crystal.setText(Integer.toString((int) left_crystal));
            }
        });
    }

    private void queryRedSummary() {
        RedDcdnRestClient.queryAllDeviceRedSummary(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                RedDcdnQueryMineSummaryResp resp = GsonHelper.getGsonInstance().fromJson(response.toString(),
                        RedDcdnQueryMineSummaryResp.class);
                if (resp.getResultCode() != 0) {
                    Log.e(TAG, "query red summary failed: " + resp.getResultCode() + ", " + resp.getResultMesaage());
                    // On a nonzero result code, the counts and the device list stay as they were.
                    return;
                }
                DeviceManager.getInstance().updateDeviceRedTodayCrystal(resp.getRedCrystalTodayInfoList());
                // Today's total is the sum over devices; for example, 1.5 and 2.25 give 3.75,
                // which is displayed as 3.
                today_produce = 0;
                for (RedDcdnQueryMineSummaryResp.RedCrystalTodayInfo info : resp.getRedCrystalTodayInfoList()) {
                    today_produce += info.getTodayCrystal();
                }
                ungather_crystal = resp.getUnGetCrystal();
                tv_today_produce.setText(Integer.toString((int) today_produce));
                tv_left_crystal.setText(Long.toString(ungather_crystal));
                showDevices();
            }
        });
    }

    private void showDevices() {
        // Refills the adapter's list with every device from DeviceManager, ordered by
        // DeviceStatusComparator.
        deviceList.clear();
        DeviceManager.getInstance().dump(deviceList, new DeviceStatusComparator());
        deviceAdapter.notifyDataSetChanged();
        tv_devices_nums.setText(getString(R.string.single_device, deviceList.size()));
        // The no-device hint and the buy entry appear only when the list is empty.
        int hint = deviceList.isEmpty() ? View.VISIBLE : View.GONE;
        tv_no_device.setVisibility(hint);
        ll_buy.setVisibility(hint);
    }
}
