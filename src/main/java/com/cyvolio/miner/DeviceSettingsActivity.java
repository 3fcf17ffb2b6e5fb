/*
 * Device settings screen for one miner. It takes a Device from the launching intent, shows its
 * name, firmware version, network type, schedule summary and SSH key entry, and lets the user
 * start or stop mining, open the rename, schedule, network and key screens, reboot, reset, detach,
 * or upgrade the firmware. Each remote action goes through RemoteUbusRestClient with a
 * JsonHttpResponseHandler, and Gson parses the reply into a Ubus response bean that counts as
 * success only when both its error code and result code are 0. onResume refreshes the device
 * state, and the callbacks write into mDeviceItem and the views. A firmware upgrade runs as a
 * chain: version check, confirm dialog, start command, then timed progress polling until a final
 * result.
 */
package com.cyvolio.miner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.bean.Ubus.UbusCheckFirmwareVersionCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusDeviceNetCfg;
import com.cyvolio.miner.bean.Ubus.UbusGetFirmwareUpgradeProgressCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusGetNefcfgCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusGetSSHKeyCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusQueryDeviceCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusRebootMinerCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusResetMinerCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusScheduleItem;
import com.cyvolio.miner.bean.Ubus.UbusSetAccountCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusStartFirmwareUpgradeCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusStartMinerCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusStopMinerCmdResp;
import com.cyvolio.miner.dialog.FirmwareUpgradeDialog;
import com.cyvolio.miner.dialog.XLOneButtonDialog;
import com.cyvolio.miner.dialog.XLTwoButtonDialog;
import com.cyvolio.miner.util.GsonHelper;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reboot, reset and detach each go through a two-button confirm dialog and then a waiting dialog.
 * Their reply callbacks dismiss the waiting dialog before acting on the result.
 */
public class DeviceSettingsActivity extends BaseActivity
{
    /**
     * The ll_ rows are the click targets. Each set...Enabled helper below pairs a row with a label
     * TextView whose color is black when enabled and grey when disabled, so the two are always
     * changed together.
     */
    private SwitchButton swb_miner_switch;
    private LinearLayout ll_miner_name;
    private LinearLayout ll_miner_netcfg;
    private LinearLayout ll_miner_sshkey;
    private LinearLayout ll_mine_schedule;
    private LinearLayout ll_reboot_miner;
    private LinearLayout ll_reset_miner;
    private LinearLayout ll_detach_miner;

    /**
     * Request code passed to startActivityForResult when the network config screen opens.
     * onActivityResult matches on it.
     */
    public static final int NETCFG_CHANGE_REQ_CODE = 1;
    /**
     * Custom result code, distinct from the platform RESULT_OK of -1. When the network screen
     * returns it, this screen finishes as well.
     */
    public static final int NETCFG_CHANGE_EXECUTED = 2;

    private LinearLayout  ll_firmware_version;
    private LinearLayout  ll_firmware_update_hint;
    private TextView tv_miner_name_title;
    private TextView tv_miner_name;
    private TextView tv_mine_schedule_title;
    private TextView tv_mine_schedule;
    private TextView tv_miner_netcfg;
    private TextView tv_miner_netcfg_type;
    /**
     * Shown while the SSH key has not loaded. getDeviceSSHkey swaps it for iv_ssh_key_arrow_right
     * once a key arrives.
     */
    private TextView tv_miner_ssh_key_pedding;
    private TextView tv_miner_switch;
    private TextView tv_reboot_miner;
    private TextView tv_reset_miner;
    private TextView tv_detach_miner;
    private TextView tv_firmware_version_title;
    private TextView tv_firmware_version;
    private ImageView iv_ssh_key_arrow_right;

    /**
     * Device read from the Device_Item extra. Query callbacks overwrite its name, status, version,
     * schedule and net config in place, and the row handlers pass this same object on to the child
     * screens.
     */
    private Device mDeviceItem;
    /**
     * Key from the last successful getDeviceSSHkey reply. It stays null before that, and the key
     * row stays disabled for as long as it is null.
     */
    private String mSSHKey;
    /**
     * Kept in a field so updateDeviceSummary can detach the listener around its setChecked calls
     * and then attach the same instance again.
     */
    private CompoundButton.OnCheckedChangeListener mMinerSwitchListener;

    /**
     * Each dialog is built on first use and then reused. Every show call sets its title, text and
     * listeners again, and skips show if the dialog is already visible.
     */
    private XLTwoButtonDialog mMinerSwitchConfirmDialog;
    private XLTwoButtonDialog mRebootConfirmDialog;
    private XLTwoButtonDialog mResetConfirmDialog;
    private XLTwoButtonDialog mDetachConfirmDialog;
    /**
     * Shared by the version check, the start command and progress polling. While an upgrade runs,
     * it switches from its confirm buttons to a progress button.
     */
    private FirmwareUpgradeDialog mFirmwareUpgradeConfirmDialog = null;
    private XLOneButtonDialog mFirmwareUpgradeResultDialog = null;

    /**
     * Built with the no-argument constructor while the activity is being constructed, so posted
     * runnables run on the main thread's looper and may update views.
     */
    private Handler mCheckFirmwareUpgradeHandler = new Handler();
    /**
     * The same delay is used for the first post in startFirmwareUpgrade and for every repost made
     * by the runnable.
     */
    private static int FIRMWARE_UPGRADE_CHECK_INTERVAL = 500;  //millisecond
    /**
     * Polls upgrade progress every FIRMWARE_UPGRADE_CHECK_INTERVAL ms by posting itself again
     * after each request. It stops when getFirmwareUpgradeProgress sees a success or failure
     * result, a refused or failed query, or when the screen is destroyed. Requests are not
     * serialized, so at 500 ms several can be in flight at once.
     */
    private Runnable mCheckFirmwareUpgradeRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "check upgrade progress...");
            getFirmwareUpgradeProgress(mDeviceItem.getDeviceId());
            // removeCallbacks cancels only the pending post, so a reply to a request already sent
            // can still arrive after polling has stopped.
            mCheckFirmwareUpgradeHandler.postDelayed(this, FIRMWARE_UPGRADE_CHECK_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content view is set before BaseActivity.onCreate runs. mTitleBar, which bindUI uses,
        // is a BaseActivity member.
        setContentView(R.layout.activity_device_settings);
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // bindUI reads mDeviceItem right away, so it must run after the device is taken from
            // the extras. bindEvent comes after bindUI because it attaches listeners to the views
            // bindUI looks up.
            mDeviceItem = (Device) bundle.getSerializable("Device_Item");
            bindUI();
            bindEvent();
        }
        Log.e(TAG, "device_id:"+mDeviceItem.getDeviceId());
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending progress poll when the screen goes away. If no upgrade was polling,
        // this call has nothing to remove.
        mCheckFirmwareUpgradeHandler.removeCallbacks(mCheckFirmwareUpgradeRunnable);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the network config screen is started for a result. Any other request code falls
        // through without action.
        switch(requestCode) {
            case NETCFG_CHANGE_REQ_CODE:
                if (resultCode == NETCFG_CHANGE_EXECUTED)
                    finish();
                break;
        }
    }

    protected void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
        // Runs on every resume, including returns from the rename, schedule, network and key
        // screens, so changes made there are fetched again. The requests run independently, and
        // their callbacks can arrive in any order.
        queryUbusSingleDevice(mDeviceItem.getDeviceId());
        queryMinerNetCfg(mDeviceItem.getDeviceId());
        checkFirmwareVersionBackground(mDeviceItem.getDeviceId());
        // Uses mDeviceItem's version as it stands at this moment. On the first resume that is the
        // intent's value; later it may be one a summary query has stored.
        if (sshKeyModuleEnabled(mDeviceItem.getSystemVersion())) {
            getDeviceSSHkey(mDeviceItem.getDeviceId());
        }
    }

    /**
     * Sets the initial state from the device as passed in, before any server reply. Status decides
     * which rows are active, the schedule and network rows start disabled until their queries
     * return, and the SSH key row shows its pending text.
     */
    private void bindUI()
    {
        mTitleBar.tvTitle.setText(R.string.title_device_settings);
        mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);

        boolean isEnabledBtns = false;

        swb_miner_switch = (SwitchButton) findViewById(R.id.swb_miner_switch);
        ll_miner_name = (LinearLayout) findViewById(R.id.ll_miner_name);
        ll_miner_netcfg = (LinearLayout) findViewById(R.id.ll_miner_netcfg);
        ll_miner_sshkey = (LinearLayout) findViewById(R.id.ll_miner_sshkey);
        ll_mine_schedule = (LinearLayout) findViewById(R.id.ll_mine_schedule);
        ll_reboot_miner = (LinearLayout) findViewById(R.id.ll_reboot_miner);
        ll_reset_miner = (LinearLayout) findViewById(R.id.ll_reset_miner);
        ll_detach_miner = (LinearLayout) findViewById(R.id.ll_detach_miner);
        ll_firmware_version = (LinearLayout) findViewById(R.id.ll_firmware_verison);
        ll_firmware_update_hint = (LinearLayout) findViewById(R.id.ll_firmware_update_hint);

        tv_miner_name_title = (TextView) findViewById(R.id.tv_miner_name_title);
        tv_miner_name = (TextView) findViewById(R.id.tv_miner_name);
        tv_mine_schedule_title = (TextView) findViewById(R.id.tv_mine_schedule_title);
        tv_mine_schedule = (TextView) findViewById(R.id.tv_mine_schedule);
        tv_miner_netcfg = (TextView) findViewById(R.id.tv_miner_netcfg);
        tv_miner_netcfg_type = (TextView) findViewById(R.id.tv_miner_netcfg_type);
        tv_miner_ssh_key_pedding = (TextView)findViewById(R.id.tv_miner_ssh_key_pedding);
        tv_miner_switch = (TextView) findViewById(R.id.tv_miner_switch);
        tv_reboot_miner = (TextView) findViewById(R.id.tv_reboot_miner);
        tv_reset_miner = (TextView) findViewById(R.id.tv_reset_miner);
        tv_detach_miner = (TextView) findViewById(R.id.tv_detach_miner);
        tv_firmware_version_title = (TextView) findViewById(R.id.tv_firmware_version_title);
        tv_firmware_version = (TextView) findViewById(R.id.tv_firmware_version);
        iv_ssh_key_arrow_right = (ImageView)findViewById(R.id.iv_ssh_key_arrow_right);

        tv_miner_ssh_key_pedding.setVisibility(View.VISIBLE);
        iv_ssh_key_arrow_right.setVisibility(View.GONE);

        tv_miner_name.setText(mDeviceItem.getDeviceName());
        // ONLINE, PAUSE and ABNORMAL enable the actions, and the switch is checked only for
        // ONLINE, so PAUSE gives an enabled but unchecked switch. SLEEP enables them with the
        // switch showing !isPaused. Any other status greys the label and leaves the switch's
        // checked state as it was, but disabled.
        if (mDeviceItem.getDeviceStatus() == Device.DEVICE_ONLINE ||
                mDeviceItem.getDeviceStatus() == Device.DEVICE_PAUSE ||
                mDeviceItem.getDeviceStatus() == Device.DEVICE_ABNORMAL) {
            isEnabledBtns = true;
            swb_miner_switch.setChecked(mDeviceItem.getDeviceStatus() == Device.DEVICE_ONLINE);
            tv_miner_switch.setTextColor(getResources().getColor(R.color.black));
        } else if (mDeviceItem.getDeviceStatus() == Device.DEVICE_SLEEP) {
            isEnabledBtns = true;
            swb_miner_switch.setChecked(!mDeviceItem.isPaused());
            tv_miner_switch.setTextColor(getResources().getColor(R.color.black));
        } else {
            isEnabledBtns = false;
            tv_miner_switch.setTextColor(getResources().getColor(R.color.grey));
        }
        // ABNORMAL keeps the other actions enabled but disables the switch, so mining cannot be
        // toggled in that state.
        if(mDeviceItem.getDeviceStatus() == Device.DEVICE_ABNORMAL) {
            swb_miner_switch.setEnabled(false);
        } else {
            swb_miner_switch.setEnabled(isEnabledBtns);
        }
        setChangeMinerNameEnabled(isEnabledBtns);
        setRebootBtnEnabled(isEnabledBtns);
        setResetBtnEnabled(isEnabledBtns);
        setDetachBtnEnabled(isEnabledBtns);
        setCheckFirmwareVersionBtnEnabled(isEnabledBtns);

        // The schedule and network rows stay disabled until updateDeviceSummary or updateNetCfg
        // decide their state from fresh server data.
        setMinerScheduleEnabled(false);
        setMinerNetcfgEnabled(false);
        tv_firmware_version.setText(mDeviceItem.getSystemVersion());
        // Visibility is decided only here, from the intent's version. Later summary refreshes
        // update the version text but do not run these checks again.
        if (netCfgModuleEnabled(mDeviceItem.getSystemVersion())) {
            ll_miner_netcfg.setVisibility(View.VISIBLE);
        } else {
            ll_miner_netcfg.setVisibility(View.GONE);
        }

        if (sshKeyModuleEnabled(mDeviceItem.getSystemVersion())) {
            ll_miner_sshkey.setVisibility(View.VISIBLE);
            // The row is visible but disabled until getDeviceSSHkey succeeds and enables it.
            ll_miner_sshkey.setEnabled(false);
        } else {
            ll_miner_sshkey.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches one listener per row. The switch listener is also stored in mMinerSwitchListener so
     * updateDeviceSummary can reattach it.
     */
    private void bindEvent()
    {
        swb_miner_switch.setOnCheckedChangeListener(mMinerSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In SLEEP the switch is read-only. A toggle that disagrees with isPaused shows a
                // toast, and in every case the switch slides back to !isPaused.
                if (mDeviceItem.getDeviceStatus() == Device.DEVICE_SLEEP) {
                    if (mDeviceItem.isPaused() && isChecked) {
                        showToast(R.string.device_settings_mine_switch_on_forbidden);
                    } else {
                        if (!mDeviceItem.isPaused() && !isChecked) {
                            showToast(R.string.device_settings_mine_switch_off_forbidden);
                        }
                    }
                    swb_miner_switch.slideToChecked(!mDeviceItem.isPaused());
                } else {
                    // For other statuses, toggling sends the start or stop command directly
                    // without the confirm dialog. The switch then reflects the device only after
                    // the follow-up query, which sets it with this listener taken off.
                    if (isChecked) {
                        startMiner(mDeviceItem.getDeviceId());
                    } else {
                        stopMiner(mDeviceItem.getDeviceId());
                    }
                }
            }
        });

        ll_miner_name.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // The device is passed on under the same Device_Item key that this screen reads in
                // onCreate.
                intent.putExtra("Device_Item", mDeviceItem);
                intent.setClass(DeviceSettingsActivity.this, ChangeMinerNameActivity.class);
                startActivity(intent);
            }
        });

        ll_mine_schedule.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.putExtra("Device_Item", mDeviceItem);
                intent.setClass(DeviceSettingsActivity.this, MinerScheduleActivity.class);
                startActivity(intent);
            }
        });

        ll_miner_netcfg.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.putExtra("Device_Item", mDeviceItem);
                intent.setClass(DeviceSettingsActivity.this , DeviceNetConfigActivity.class);
                // Started for a result so that a NETCFG_CHANGE_EXECUTED reply can close this
                // screen too.
                startActivityForResult(intent, NETCFG_CHANGE_REQ_CODE);
            }
        });

        ll_miner_sshkey.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // Passes the key from the last successful query. This row is clickable only after
                // mSSHKey has been set.
                intent.putExtra("SSH_KEY", mSSHKey);
                intent.setClass(DeviceSettingsActivity.this , DeviceSshKeyActivity.class);
                startActivity(intent);
            }
        });

        // The reboot, reset and detach rows only open their confirm dialogs. The command itself is
        // sent from the dialog's right button.
        ll_reboot_miner.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showRebootConfirmDialog();
            }
        });

        ll_reset_miner.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showResetConfirmDialog();
            }
        });

        ll_detach_miner.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDetachConfirmDialg();
            }
        });

        ll_firmware_version.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // checkFirmwareVersion's success and failure callbacks dismiss this waiting
                // dialog.
                showWaitingDialog(R.string.firmware_update_check);
                checkFirmwareVersion(mDeviceItem.getDeviceId());
            }
        });
    }

    /**
     * The helpers below share one pattern: set the row's enabled state, then color its label black
     * when enabled and grey otherwise.
     */
    private void setMinerScheduleEnabled(boolean enabled) {
        ll_mine_schedule.setEnabled(enabled);
        if (enabled) {
            tv_mine_schedule_title.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_mine_schedule_title.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void setChangeMinerNameEnabled(boolean enabled) {
        ll_miner_name.setEnabled(enabled);
        if (enabled) {
            tv_miner_name_title.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_miner_name_title.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Unlike the other helpers, this one colors the value text tv_miner_netcfg rather than a title
     * view.
     */
    private void setMinerNetcfgEnabled(boolean enabled) {
        ll_miner_netcfg.setEnabled(enabled);
        if (enabled) {
            tv_miner_netcfg.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_miner_netcfg.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void setRebootBtnEnabled(boolean enabled) {
        ll_reboot_miner.setEnabled(enabled);
        if (enabled) {
            tv_reboot_miner.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_reboot_miner.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void setResetBtnEnabled(boolean enabled) {
        ll_reset_miner.setEnabled(enabled);
        if (enabled) {
            tv_reset_miner.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_reset_miner.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void setDetachBtnEnabled(boolean enabled) {
        ll_detach_miner.setEnabled(enabled);
        if (enabled) {
            tv_detach_miner.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_detach_miner.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void setCheckFirmwareVersionBtnEnabled(boolean enabled) {
        ll_firmware_version.setEnabled(enabled);
        if (enabled) {
            tv_firmware_version_title.setTextColor(getResources().getColor(R.color.black));
        } else {
            tv_firmware_version_title.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void showMinerSwitchConfirmDialog() {
        if(mMinerSwitchConfirmDialog == null) {
            mMinerSwitchConfirmDialog = new XLTwoButtonDialog(DeviceSettingsActivity.this, 1);
        }
        mMinerSwitchConfirmDialog.setTitle(R.string.tips);
        if (mDeviceItem.getDeviceStatus() == Device.DEVICE_PAUSE) {
            mMinerSwitchConfirmDialog.setContent(getString(R.string.device_settings_confirm_start_miner));
            mMinerSwitchConfirmDialog.setRightBtnStr(getString(R.string.device_settings_confirm_start_miner2));
        } else {
            mMinerSwitchConfirmDialog.setContent(getString(R.string.device_settings_confirm_pause_miner));
            mMinerSwitchConfirmDialog.setRightBtnStr(getString(R.string.device_settings_confirm_pause_miner2));
        }
        mMinerSwitchConfirmDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        mMinerSwitchConfirmDialog.setRightBtnListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                showWaitingDialog(R.string.waiting_for_process);

                if (mDeviceItem.getDeviceStatus() == Device.DEVICE_PAUSE) {
                    startMiner(mDeviceItem.getDeviceId());
                } else if (mDeviceItem.getDeviceStatus() == Device.DEVICE_ONLINE){
                    stopMiner(mDeviceItem.getDeviceId());
                }
            }
        });
        if (!mMinerSwitchConfirmDialog.isShowing())
        {
            mMinerSwitchConfirmDialog.show();
        }
    }

    /**
     * The left button only closes the dialog. The right button closes it, shows a waiting dialog
     * and sends the reboot, and rebootMiner's callbacks dismiss that waiting dialog.
     */
    private void showRebootConfirmDialog() {
        if(mRebootConfirmDialog == null) {
            mRebootConfirmDialog = new XLTwoButtonDialog(DeviceSettingsActivity.this, 2);
        }
        mRebootConfirmDialog.setTitle(R.string.tips);
        mRebootConfirmDialog.setContent(getString(R.string.device_settings_confirm_reboot_miner));
        mRebootConfirmDialog.setRightBtnStr(getString(R.string.device_settings_reboot_miner2));
        mRebootConfirmDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        mRebootConfirmDialog.setRightBtnListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                showWaitingDialog(R.string.waiting_for_process);
                rebootMiner(mDeviceItem.getDeviceId());
            }
        });
        // The isShowing check keeps a second tap from calling show on a dialog that is already on
        // screen.
        if (!mRebootConfirmDialog.isShowing())
        {
            mRebootConfirmDialog.show();
        }
    }

    /**
     * Same flow as the reboot dialog. When the reset succeeds, resetMiner leaves this screen for
     * MainActivity.
     */
    private void showResetConfirmDialog() {
        if(mResetConfirmDialog == null) {
            mResetConfirmDialog = new XLTwoButtonDialog(DeviceSettingsActivity.this, 2);
        }
        mResetConfirmDialog.setTitle(R.string.tips);
        mResetConfirmDialog.setContent(getString(R.string.device_settings_confirm_reset_miner));
        mResetConfirmDialog.setRightBtnStr(getString(R.string.device_settings_reset_miner));
        mResetConfirmDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        mResetConfirmDialog.setRightBtnListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                showWaitingDialog(R.string.waiting_for_process);
                resetMiner(mDeviceItem.getDeviceId());
            }
        });
        if (!mResetConfirmDialog.isShowing())
        {
            mResetConfirmDialog.show();
        }
    }

    /**
     * Uses its own waiting text. detachMiner dismisses the dialog on every reply path, including
     * both failure overloads.
     */
    private void showDetachConfirmDialg() {
        if(mDetachConfirmDialog == null) {
            mDetachConfirmDialog = new XLTwoButtonDialog(DeviceSettingsActivity.this, 2);
        }
        mDetachConfirmDialog.setTitle(R.string.tips);
        mDetachConfirmDialog.setContent(getString(R.string.device_settings_confirm_detach));
        mDetachConfirmDialog.setRightBtnStr(getString(R.string.device_settings_detach_miner2));
        mDetachConfirmDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        mDetachConfirmDialog.setRightBtnListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                showWaitingDialog(R.string.detaching_miner);
                detachMiner(mDeviceItem.getDeviceId());
            }
        });
        if (!mDetachConfirmDialog.isShowing())
        {
            mDetachConfirmDialog.show();
        }
    }

    /**
     * Fetches the device's current summary and, only when both codes are 0, copies it into
     * mDeviceItem and the views through updateDeviceSummary. Refusals and failures only log, so
     * the screen keeps its previous state. Called from onResume, after a start or stop succeeds,
     * and after a finished upgrade.
     */
    private void queryUbusSingleDevice(String deviceId) {
        Log.d(TAG, "query ubus device, deviceId:" + deviceId);
        RemoteUbusRestClient.queryDevice(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());

                // Each Ubus reply in this class calls parseCollection before its codes are read.
                UbusQueryDeviceCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusQueryDeviceCmdResp.class);
                cmdResp.parseCollection();
                if(cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    updateDeviceSummary(cmdResp);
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
     * Copies the reply's net type, IP, netmask and gateway into a new UbusDeviceNetCfg stored on
     * mDeviceItem, so the network screen opened later receives them, then refreshes the row. On a
     * refused or failed query, the row keeps whatever state it had.
     */
    private void queryMinerNetCfg(String deviceId) {
        Log.d(TAG, "query miner netcfg, deviceId:" + deviceId);
        RemoteUbusRestClient.queryMinerNetCfg(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());

                UbusGetNefcfgCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusGetNefcfgCmdResp.class);
                cmdResp.parseCollection();
                if(cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    UbusDeviceNetCfg netCfg = new UbusDeviceNetCfg();
                    netCfg.setNetType(cmdResp.getNetType());
                    netCfg.setIp(cmdResp.getIp());
                    netCfg.setNetmask(cmdResp.getNetmask());
                    netCfg.setGateway(cmdResp.getGateway());
                    mDeviceItem.setNetCfg(netCfg);
                    updateNetCfg(netCfg);  //update ui
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e(TAG, "onFailure " + statusCode + " " + throwable.getMessage());
            }
        });
    }

    /**
     * On success this stores the key, enables the row and swaps the pending text for the arrow. A
     * refused reply logs the codes and leaves the row disabled. No failure handler is overridden,
     * so after a transport failure the row keeps its pending state.
     */
    public void getDeviceSSHkey(String deviceId) {
        Log.d(TAG, "get device ssh key, deviceId:" + deviceId);
        RemoteUbusRestClient.getSSHKey(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // the response carries the key itself, so only the status is logged
                Log.d(TAG, "get ssh key response, statusCode:" + statusCode);

                UbusGetSSHKeyCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusGetSSHKeyCmdResp.class);
                cmdResp.parseCollection();
                if (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    mSSHKey = cmdResp.getSshKey();
                    ll_miner_sshkey.setEnabled(true);
                    // INVISIBLE rather than GONE keeps the pending text's space in the row layout.
                    tv_miner_ssh_key_pedding.setVisibility(View.INVISIBLE);
                    iv_ssh_key_arrow_right.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "get ssh key failed. Error Code:" + cmdResp.getErrCode() + " Error Message:"
                            + cmdResp.getErrMessage() + " Ret Code:" + cmdResp.getResultCode());
                }
            }
        });
    }

    /**
     * Copies name, status, version and schedule from the reply into mDeviceItem, then recomputes
     * every control's enabled state from the new status. It uses the same status rules as bindUI
     * and adds the schedule row, which bindUI keeps disabled.
     */
    private void updateDeviceSummary(UbusQueryDeviceCmdResp cmdResp) {
        mDeviceItem.setDeviceName(cmdResp.getDeviceName());
        mDeviceItem.setDeviceStatus(cmdResp.getDeviceStatus());
        mDeviceItem.setSystemVersion(cmdResp.getSystemVersion());
        mDeviceItem.setScheduleList(cmdResp.getScheduleList());
        tv_miner_name.setText(mDeviceItem.getDeviceName());
        tv_firmware_version.setText(mDeviceItem.getSystemVersion());

        boolean isEnabledBtns = false;
        // The switch only shows the state just reported: its listener is off meanwhile, so the
        // refresh sends no start or stop of its own.
        swb_miner_switch.setOnCheckedChangeListener(null);
        if (mDeviceItem.getDeviceStatus() == Device.DEVICE_ONLINE ||
                mDeviceItem.getDeviceStatus() == Device.DEVICE_PAUSE ||
                mDeviceItem.getDeviceStatus() == Device.DEVICE_ABNORMAL) {
            isEnabledBtns = true;
            swb_miner_switch.setChecked(mDeviceItem.getDeviceStatus() == Device.DEVICE_ONLINE);
            tv_miner_switch.setTextColor(getResources().getColor(R.color.black));
        } else if (mDeviceItem.getDeviceStatus() == Device.DEVICE_SLEEP){
            isEnabledBtns = true;
            swb_miner_switch.setChecked(!mDeviceItem.isPaused());
            tv_miner_switch.setTextColor(getResources().getColor(R.color.black));
        } else {
            isEnabledBtns = false;
            tv_miner_switch.setTextColor(getResources().getColor(R.color.grey));
        }
        swb_miner_switch.setOnCheckedChangeListener(mMinerSwitchListener);
        if(mDeviceItem.getDeviceStatus() == Device.DEVICE_ABNORMAL) {
            swb_miner_switch.setEnabled(false);
        } else {
            swb_miner_switch.setEnabled(isEnabledBtns);
        }
        // The schedule row can become enabled here for the first time, since bindUI always starts
        // it disabled.
        setMinerScheduleEnabled(isEnabledBtns);
        setChangeMinerNameEnabled(isEnabledBtns);
        setRebootBtnEnabled(isEnabledBtns);
        setResetBtnEnabled(isEnabledBtns);
        setDetachBtnEnabled(isEnabledBtns);
        setCheckFirmwareVersionBtnEnabled(isEnabledBtns);

        // Schedule summary: with 3 items the text reads "3" followed by the
        // device_settings_mine_schedule2 string; with one item it shows that item's type name;
        // with none it keeps the previous text.
        if (mDeviceItem.getScheduleList().size() > 1) {
            int scheduleNums = mDeviceItem.getScheduleList().size();
            tv_mine_schedule.setText(String.format("%d%s", scheduleNums,
                    getResources().getString(R.string.device_settings_mine_schedule2)));
        } else if (mDeviceItem.getScheduleList().size() == 1) {
            UbusScheduleItem item = mDeviceItem.getScheduleList().get(0);
            tv_mine_schedule.setText(item.translateMineTypeName(item.getType()));
        }
    }

    /**
     * Sets the type label for "dhcp" or "static"; any other type leaves the label as it was. A
     * null config or a null type throws NullPointerException at the first equals, and the catch
     * then disables the row.
     */
    private void updateNetCfg(UbusDeviceNetCfg netCfg) {
        try {
            if (netCfg.getNetType().equals("dhcp")) {
                tv_miner_netcfg_type.setText(R.string.device_settings_netcfg_dhcp);
            } else if (netCfg.getNetType().equals("static")) {
                tv_miner_netcfg_type.setText(R.string.device_settings_netcfg_static);
            }

            // Every status that bindUI treats as active, SLEEP included, enables the network row.
            // Any other status disables it.
            if (mDeviceItem.getDeviceStatus() == Device.DEVICE_ONLINE ||
                    mDeviceItem.getDeviceStatus() == Device.DEVICE_PAUSE ||
                    mDeviceItem.getDeviceStatus() == Device.DEVICE_ABNORMAL ||
                    mDeviceItem.getDeviceStatus() == Device.DEVICE_SLEEP) {
                setMinerNetcfgEnabled(true);
            } else {
                setMinerNetcfgEnabled(false);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "update net cfg null poionter exception: " + e.getMessage());
            setMinerNetcfgEnabled(false);
        }
    }

    /**
     * Sends the stop command and, on success, queries the device again; that query moves the
     * switch to the reported state. A refusal toasts both codes, for example "ErrCode:0:1" for
     * error code 0 and result code 1. A failure toasts the service-unavailable text. In both cases
     * the switch keeps the position the user gave it until the next summary refresh.
     */
    private void stopMiner(String deviceId) {
        Log.d(TAG, "stop miner...");
        RemoteUbusRestClient.stopMiner(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                UbusStopMinerCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusStopMinerCmdResp.class);
                cmdResp.parseCollection();
                if(cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    queryUbusSingleDevice(mDeviceItem.getDeviceId());
                } else {
                    showToast("ErrCode:" + cmdResp.getErrCode() + ":" + cmdResp.getResultCode());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showToast(R.string.remote_broker_service_not_avail);
            }
        });
    }

    /**
     * Start command with the same success, refusal and failure handling as stopMiner.
     */
    private void startMiner(String deviceId) {
        Log.d(TAG, "start miner...");
        RemoteUbusRestClient.startMiner(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                UbusStartMinerCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusStartMinerCmdResp.class);
                cmdResp.parseCollection();
                if(cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    queryUbusSingleDevice(mDeviceItem.getDeviceId());
                } else {
                    showToast("ErrCode:" + cmdResp.getErrCode() + ":" + cmdResp.getResultCode());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showToast(R.string.remote_broker_service_not_avail);
            }
        });
    }

    /**
     * Dismisses the waiting dialog first on every reply. A confirmed reboot closes this screen
     * without any further query; a refusal toasts the codes and the screen stays open.
     */
    private void rebootMiner(String deviceId) {
        Log.d(TAG, "reboot miner...");
        RemoteUbusRestClient.rebootMiner(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismissWaitingDialog();
                UbusRebootMinerCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusRebootMinerCmdResp.class);
                cmdResp.parseCollection();
                if(cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    finish(); //quit myself after rebooting
                } else {
                    showToast("ErrCode:" + cmdResp.getErrCode() + ":" + cmdResp.getResultCode());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dismissWaitingDialog();
                showToast(R.string.remote_broker_service_not_avail);
            }
        });
    }

    /**
     * After a confirmed reset, this opens MainActivity with need_login set to false and finishes
     * this screen. A refusal or failure dismisses the waiting dialog and shows a toast.
     */
    private void resetMiner(String deviceId) {
        Log.d(TAG, "reset miner...");
        RemoteUbusRestClient.resetDevice(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismissWaitingDialog();
                UbusResetMinerCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusResetMinerCmdResp.class);
                cmdResp.parseCollection();
                if(cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("need_login", false);
                    intent.setClass(DeviceSettingsActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    showToast("ErrCode:" + cmdResp.getErrCode() + ":" + cmdResp.getResultCode());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dismissWaitingDialog();
                showToast(R.string.remote_broker_service_not_avail);
            }
        });
    }

    /**
     * The reply is parsed into UbusSetAccountCmdResp and checked with the usual two-code rule. A
     * refusal toasts the detach-failed text followed by a space and both codes, for example "
     * 2:0".
     */
    private void detachMiner(String deviceId) {
        Log.d(TAG, "detach miner...");
        RemoteUbusRestClient.detachDevice(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismissWaitingDialog();

                UbusSetAccountCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusSetAccountCmdResp.class);
                cmdResp.parseCollection();
                if(cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    // Only a detach the server confirms takes the device out of the local list.
                    DeviceManager.getInstance().removeDevice(mDeviceItem);
                    showToast(R.string.detach_miner_succ);

                    // Same exit as resetMiner: MainActivity with need_login false, then finish.
                    Intent intent = new Intent();
                    intent.putExtra("need_login", false);
                    intent.setClass(DeviceSettingsActivity.this, MainActivity.class);
                    startActivity(intent);

                    finish(); //quit myself
                } else {
                    String errMsg = getString(R.string.detach_miner_failed) + " " + cmdResp.getErrCode() + ":" + cmdResp.getResultCode();
                    showToast(errMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dismissWaitingDialog();
                showToast(R.string.detach_miner_failed);
            }

            // Sends the JSON-error overload to the String one. The (String) null cast picks that
            // overload, so both failure shapes dismiss the waiting dialog and show the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Silent version check that only shows or hides the update hint row, with no waiting dialog or
     * toast. A non-empty new version shows the hint and an empty one hides it. A null new version
     * throws at isEmpty and is caught, leaving the hint as it was, and a failure is not
     * overridden, so the hint also stays unchanged.
     */
    private void checkFirmwareVersionBackground(String deviceId) {
        Log.d(TAG, "check firmware version in Background ...");
        RemoteUbusRestClient.checkFirmwareVersion(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());

                UbusCheckFirmwareVersionCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusCheckFirmwareVersionCmdResp.class);
                cmdResp.parseCollection();
                try {
                    if (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                        String newVersion = cmdResp.getNewAppVersion();
                        if (newVersion.isEmpty()) {  //指示最新版本
                            ll_firmware_update_hint.setVisibility(View.INVISIBLE);
                        } else {
                            ll_firmware_update_hint.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "null pointer exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Version check started from the firmware row. It first dismisses the waiting dialog that the
     * click handler showed. An empty new version then toasts that the firmware is current, and a
     * non-empty one opens the upgrade confirm dialog with this reply. A refusal toasts both codes;
     * a null new version is caught and only logged.
     */
    private void checkFirmwareVersion(String deviceId) {
        Log.d(TAG, "check firmware version...");
        RemoteUbusRestClient.checkFirmwareVersion(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());
                dismissWaitingDialog();
                UbusCheckFirmwareVersionCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusCheckFirmwareVersionCmdResp.class);
                cmdResp.parseCollection();
                try {
                    if (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                        String newVersion = cmdResp.getNewAppVersion();
                        if (newVersion.isEmpty()) {  //指示最新版本
                            showToast(R.string.firmware_verison_newest);
                        } else {
                            showFirmwareUpgradeConfirmDialog(cmdResp);
                        }
                    } else {
                        showToast("ErrCode:" + cmdResp.getErrCode() + ":" + cmdResp.getResultCode());
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "null pointer exception:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "statusCode:" + statusCode + " errorResponse:" + errorResponse);
                dismissWaitingDialog();
                showToast(R.string.remote_broker_service_not_avail);
            }
        });
    }

    /**
     * Called from the confirm dialog's right button while the dialog stays open. On success the
     * dialog switches to progress mode, one progress query runs at once, and the runnable takes
     * over after FIRMWARE_UPGRADE_CHECK_INTERVAL, so the second query goes out at about 500 ms. A
     * refusal or failure closes the dialog and shows a toast.
     */
    private void startFirmwareUpgrade(final String deviceId) {
        Log.d(TAG, "start firmware upgrade...");
        RemoteUbusRestClient.startFirmwareUpgrade(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());

                UbusStartFirmwareUpgradeCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusStartFirmwareUpgradeCmdResp.class);
                cmdResp.parseCollection();
                if (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    firmwareUpgradeConfirmDialogInUpgradeStatus();
                    Log.d(TAG, "start to check progress!");
                    // An immediate first query shows progress without waiting out the first
                    // interval.
                    getFirmwareUpgradeProgress(deviceId);
                    mCheckFirmwareUpgradeHandler.postDelayed(mCheckFirmwareUpgradeRunnable, FIRMWARE_UPGRADE_CHECK_INTERVAL);
                } else {
                    dismissFirmwareUpgradeConfirmDialog();
                    showToast(R.string.firmware_upgrade_start_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "statusCode:" + statusCode + " errorResponse:" + errorResponse);
                dismissFirmwareUpgradeConfirmDialog();
                showToast(R.string.remote_broker_service_not_avail);
            }

            // The String-error overload passes a null body to the JSON one, so both failure shapes
            // are handled the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Each accepted reply is one of three cases. Success ends polling, refreshes the device and
     * the hint, and shows a result dialog that closes the screen when dismissed. Failure ends
     * polling and shows the reply message in a result dialog that leaves the screen open. Anything
     * else updates the progress text, and polling continues.
     */
    private void getFirmwareUpgradeProgress(String deviceId) {
        Log.d(TAG, "get firmware upgrade progress...");
        RemoteUbusRestClient.getFirmwareUpgradeProgress(deviceId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, response.toString());

                UbusGetFirmwareUpgradeProgressCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusGetFirmwareUpgradeProgressCmdResp.class);
                cmdResp.parseCollection();
                if (cmdResp.getErrCode() == 0 && cmdResp.getResultCode() == 0) {
                    if(cmdResp.upgradeSucc()) {
                        dismissFirmwareUpgradeConfirmDialog();
                        showFirmwareUpgradeResultDialog(getString(R.string.firmware_upgrade_succ),
                                getString(R.string.one_btn_dialog_i_know), 0);
                        // Fetches the device again so the status, version text and update hint
                        // reflect the new firmware.
                        queryUbusSingleDevice(mDeviceItem.getDeviceId());  //refresh device status and firmware version
                        checkFirmwareVersionBackground(mDeviceItem.getDeviceId());

                        Log.d(TAG, "stop check progress!");
                        // Polling stops here, in the failure branch below, and when the query is
                        // refused or fails.
                        mCheckFirmwareUpgradeHandler.removeCallbacks(mCheckFirmwareUpgradeRunnable);
                    } else if(cmdResp.upgradeFailed()) {
                        dismissFirmwareUpgradeConfirmDialog();
                        // The failure text and the reply's message are joined with no separator.
                        // Result -1 keeps the screen open once the dialog is dismissed.
                        showFirmwareUpgradeResultDialog(getString(R.string.firmware_upgrade_end_failed) + cmdResp.getMessage(),
                                getString(R.string.one_btn_dialog_i_know), -1);

                        Log.d(TAG, "stop check progress!");
                        mCheckFirmwareUpgradeHandler.removeCallbacks(mCheckFirmwareUpgradeRunnable);
                    } else {
                        // In-progress reply: the message is substituted into the
                        // firmware_upgrading_with_progress format string and shown on the progress
                        // button.
                        updateFirmwareUpgradeConfirmDialogWithUpgradeProgress(
                                String.format(getString(R.string.firmware_upgrading_with_progress), cmdResp.getMessage()));
                    }
                } else {
                    // A refused progress query also ends polling and closes the confirm dialog, so
                    // the upgrade view never stays up without polls behind it.
                    mCheckFirmwareUpgradeHandler.removeCallbacks(mCheckFirmwareUpgradeRunnable);
                    dismissFirmwareUpgradeConfirmDialog();
                    showToast("ErrCode:" + cmdResp.getErrCode() + ":" + cmdResp.getResultCode());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "statusCode:" + statusCode + " errorResponse:" + errorResponse);
                mCheckFirmwareUpgradeHandler.removeCallbacks(mCheckFirmwareUpgradeRunnable);
                dismissFirmwareUpgradeConfirmDialog();
                showToast(R.string.remote_broker_service_not_avail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Shows the new version as the title and the description as the body. A null description skips
     * setContent, so a reused dialog keeps the body from an earlier check. The right button does
     * not dismiss the dialog: startFirmwareUpgrade either turns it into a progress view or
     * dismisses it.
     */
    private void showFirmwareUpgradeConfirmDialog(UbusCheckFirmwareVersionCmdResp cmdResp) {
        if(mFirmwareUpgradeConfirmDialog == null) {
            mFirmwareUpgradeConfirmDialog = new FirmwareUpgradeDialog(DeviceSettingsActivity.this);
        }
        mFirmwareUpgradeConfirmDialog.setContentTitle(cmdResp.getNewAppVersion());
        String featureDesc = cmdResp.getDescription();
        if (null != featureDesc) {
            mFirmwareUpgradeConfirmDialog.setContent(featureDesc);
        }

        mFirmwareUpgradeConfirmDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        mFirmwareUpgradeConfirmDialog.setRightBtnListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startFirmwareUpgrade(mDeviceItem.getDeviceId());
            }
        });
        if (!mFirmwareUpgradeConfirmDialog.isShowing())
        {
            mFirmwareUpgradeConfirmDialog.show();
        }
    }

    /**
     * Switches the confirm dialog to a progress view that a touch outside cannot cancel, so it
     * stays up while polling runs. Does nothing if the dialog was never built.
     */
    private void firmwareUpgradeConfirmDialogInUpgradeStatus() {
        if (null != mFirmwareUpgradeConfirmDialog) {
            mFirmwareUpgradeConfirmDialog.hideLeftRightButtons();
            mFirmwareUpgradeConfirmDialog.showProgressButton();
            mFirmwareUpgradeConfirmDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Does nothing if the confirm dialog was never created.
     */
    private void updateFirmwareUpgradeConfirmDialogWithUpgradeProgress(String progress) {
        if (null != mFirmwareUpgradeConfirmDialog) {
            mFirmwareUpgradeConfirmDialog.updateProgressButton(progress);
        }
    }

    /**
     * Restores the buttons and outside-touch cancel before dismissing, so the reused dialog
     * appears as a normal confirm dialog on the next version check.
     */
    private void dismissFirmwareUpgradeConfirmDialog() {
        if (null != mFirmwareUpgradeConfirmDialog) {
            mFirmwareUpgradeConfirmDialog.hideProgressButton();
            mFirmwareUpgradeConfirmDialog.showLeftRightButtons();
            mFirmwareUpgradeConfirmDialog.setCanceledOnTouchOutside(true);
            mFirmwareUpgradeConfirmDialog.dismiss();
        }
    }

    /**
     * A result of 0 marks success, and the button then closes this screen as well as the dialog.
     * Any other value, such as -1 for a failed upgrade, closes only the dialog. The dialog is
     * built once, and its text and listener are set again on each call.
     */
    private void showFirmwareUpgradeResultDialog(String content, String btnText, final int result) {
        if (mFirmwareUpgradeResultDialog == null) {
            mFirmwareUpgradeResultDialog = new XLOneButtonDialog(this, 1);
        }

        mFirmwareUpgradeResultDialog.setBottomBtnStr(btnText);
        mFirmwareUpgradeResultDialog.setContent(content);
        mFirmwareUpgradeResultDialog.setBottomBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (result == 0) {
                    finish();
                }
            }
        });

        if (!mFirmwareUpgradeResultDialog.isShowing()) {
            mFirmwareUpgradeResultDialog.show();
        }
    }

    /**
     * Firmware versions are compared number by number (compareVersion), so "V1.0.600" and
     * "V1.0.1000" pass and "V1.0.571" does not. A null version always hides the network settings
     * entry.
     */
    private boolean netCfgModuleEnabled(String firmwareVer) {
        // A version equal to this minimum passes, because the check accepts a result of 0.
        String minFirmwareVer = "V1.0.572";

        if (firmwareVer != null && compareVersion(firmwareVer, minFirmwareVer) >= 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same comparison as netCfgModuleEnabled, against a higher minimum: "V1.0.608" or later
     * shows the SSH key entry. A null version hides it.
     */
    private boolean sshKeyModuleEnabled(String firmwareVer) {
        // "V1.0.607" fails: in the last group the lengths match, and "607".compareTo("608") is -1.
        String minFirmwareVer = "V1.0.608";

        if (firmwareVer != null && compareVersion(firmwareVer, minFirmwareVer) >= 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /** Compares two versions number by number; a number with more digits is the greater. */
    private static int compareVersion(String version, String other) {
        // Splitting on runs of non-digits keeps only the digit groups. A leading letter leaves an
        // empty first element, so "V1.0.600" gives ["", "1", "0", "600"]; when both sides have it,
        // that element compares equal.
        String[] parts = version.split("\\D+"), otherParts = other.split("\\D+");
        for (int i = 0; i < parts.length && i < otherParts.length; i++) {
            // Lengths are compared first, then the strings, so groups compare by numeric value
            // without parsing and cannot overflow int. For example, "1000" vs "600" gives 4 - 3 =
            // 1, and "600" vs "572" gives '6' - '5' = 1. Callers use only the sign.
            int diff = parts[i].length() != otherParts[i].length() ? parts[i].length() - otherParts[i].length() : parts[i].compareTo(otherParts[i]);
            if (diff != 0) {
                return diff;
            }
        }
        return parts.length - otherParts.length;
    }
}
