/*
 * Lets the user switch a device between automatic (DHCP) and static network settings and send the
 * change to it. onCreate takes the Device from the intent extras; bindUI fills the screen from its
 * current config (netCfg) and copies that into newNetCfg; bindEvent wires the switch, the three
 * address fields and the Save button. The text watchers only validate, while newNetCfg takes the
 * field values when the switch is turned off and again just before sending. Save opens a confirm
 * dialog, whose right button calls setMinerNetcfg, and a successful reply ends the activity with a
 * result code.
 */
package com.cyvolio.miner;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.Ubus.UbusDeviceNetCfg;
import com.cyvolio.miner.bean.Ubus.UbusSetNefcfgCmdResp;
import com.cyvolio.miner.dialog.XLTwoButtonDialog;
import com.cyvolio.miner.util.GsonHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class DeviceNetConfigActivity extends BaseActivity {

	/**
	 * Device passed in the extras under "Device_Item"; bindUI reads its network config, so it must
	 * be set before bindUI runs.
	 */
	private Device mDevice;
	private XLTwoButtonDialog mNetCfgChangeConfirmDialog;

	private SwitchButton swb_netcfg_auto;

	private LinearLayout ll_netcfg_desc;
	private LinearLayout ll_netcfg_addr;
	private LinearLayout ll_netcfg_netmask;
	private LinearLayout ll_netcfg_gateway;

	private TextView tv_netcfg_desc;
	private TextView tv_netcfg_addr_title;
	private TextView tv_netcfg_netmask_title;
	private TextView tv_netcfg_gateway_title;

	private EditText et_netcfg_addr;
	private EditText et_netcfg_netmask;
	private EditText et_netcfg_gateway;

	UbusDeviceNetCfg netCfg;		// 当前设备网络配置
	/**
	 * Working copy that the switch and the fields edit; comparing it with netCfg decides whether
	 * there is anything to save.
	 */
	private UbusDeviceNetCfg newNetCfg = new UbusDeviceNetCfg(); // 新的设备网络配置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_net_config);
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mDevice = (Device) bundle.getSerializable("Device_Item");
		}

		bindUI();
		bindEvent();
	}

	private void bindUI() {

		// 设置Title Bar
		mTitleBar.tvTitle.setText(R.string.title_miner_net_config);
		mTitleBar.tvHeaderRight.setText(R.string.save);
		// Save stays disabled until a listener finds a change or three valid addresses.
		mTitleBar.setHeadRightEnabled(false);

		// 自动获取网络配置按键
		swb_netcfg_auto = (SwitchButton) findViewById(R.id.swb_netcfg_auto);

		// 网络配置说明和配置内容布局
		ll_netcfg_desc = (LinearLayout) findViewById(R.id.ll_netcfg_desc);
		ll_netcfg_addr = (LinearLayout) findViewById(R.id.ll_netcfg_addr);
		ll_netcfg_netmask = (LinearLayout) findViewById(R.id.ll_netcfg_netmask);
		ll_netcfg_gateway = (LinearLayout) findViewById(R.id.ll_netcfg_gateway);

		// 网络配置说明和配置内容
		tv_netcfg_desc = (TextView) findViewById(R.id.tv_netcfg_desc);
		tv_netcfg_addr_title = (TextView) findViewById(R.id.tv_netcfg_addr_title);
		tv_netcfg_netmask_title = (TextView) findViewById(R.id.tv_netcfg_netmask_title);
		tv_netcfg_gateway_title = (TextView) findViewById(R.id.tv_netcfg_gateway_title);

		et_netcfg_addr = (EditText) findViewById(R.id.et_netcfg_addr);
		et_netcfg_netmask = (EditText) findViewById(R.id.et_netcfg_netmask);
		et_netcfg_gateway = (EditText) findViewById(R.id.et_netcfg_gateway);

		// 获取设备当前网络配置
		netCfg = (UbusDeviceNetCfg) mDevice.getNetCfg();
		// Starting the copy from the current values means an untouched screen compares equal to
		// netCfg.
		netCfg.copyTo(newNetCfg);
		// Only the exact type "dhcp" counts as automatic; any other type opens the fields for
		// editing.
		if (netCfg.getNetType().equals("dhcp")) {
			swb_netcfg_auto.setChecked(true);
			setChangeCfgEnabled(false);
		} else {
			swb_netcfg_auto.setChecked(false);
			setChangeCfgEnabled(true);
		}
		et_netcfg_addr.setText(netCfg.getIp());
		et_netcfg_netmask.setText(netCfg.getNetmask());
		et_netcfg_gateway.setText(netCfg.getGateway());
	}

	private void bindEvent() {

		// Title Bar按键事件
		mTitleBar.tvHeaderRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput();
				showNetCfgChangeConfirmDialog();
			}
		});

		// 设置是否自动获取网络配置
		swb_netcfg_auto
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The switch means automatic, so the fields are editable only while it is
						// off.
						setChangeCfgEnabled(!isChecked);

						if (isChecked) {
							setChangeCfgVisible(View.GONE);
							newNetCfg.setNetType("dhcp");
						} else {
							setChangeCfgVisible(View.VISIBLE);
							newNetCfg.setNetType("static");
							// the fields' edits count too, including those made before a switch to DHCP
							readNetCfgFields();
						}
						
						//if setting changed from dhcp -> static, also compare setting; a static
						//setting needs three valid addresses
						IPAddrTextWatcher validator = new IPAddrTextWatcher();
						// Save is enabled only when newNetCfg differs from netCfg and, for static,
						// all three addresses pass the IPv4 check; e.g. switching a static device
						// to DHCP enables it at once, while switching to static with an empty
						// gateway leaves it disabled.
						if (!newNetCfg.equals(netCfg) && (isChecked || validator.validate(newNetCfg.getIp())
								&& validator.validate(newNetCfg.getNetmask()) && validator.validate(newNetCfg.getGateway()))) {
							mTitleBar.setHeadRightEnabled(true);
						} else {
							mTitleBar.setHeadRightEnabled(false);
						}
					}
				});

		// IP地址文本编辑框事件
		et_netcfg_addr.addTextChangedListener(new IPAddrTextWatcher());
		et_netcfg_addr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// focus without keyboard
				et_netcfg_addr.requestFocus();
			}
		});
		// Black marks the focused field and grey the rest; the same rule is repeated for the
		// netmask and gateway fields.
		et_netcfg_addr.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus)
					et_netcfg_addr.setTextColor(getResources().getColor(
							R.color.black));
				else
					et_netcfg_addr.setTextColor(getResources().getColor(
							R.color.grey));
			}
		});

		// 子网掩码文本编辑框事件
		et_netcfg_netmask.addTextChangedListener(new IPAddrTextWatcher());
		et_netcfg_netmask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// focus without keyboard
				et_netcfg_netmask.requestFocus();
			}
		});
		et_netcfg_netmask.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus)
					et_netcfg_netmask.setTextColor(getResources().getColor(
							R.color.black));
				else
					et_netcfg_netmask.setTextColor(getResources().getColor(
							R.color.grey));
			}
		});

		// 网关文本编辑框事件
		et_netcfg_gateway.addTextChangedListener(new IPAddrTextWatcher());
		et_netcfg_gateway.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// focus without keyboard
				et_netcfg_gateway.requestFocus();
			}
		});
		et_netcfg_gateway.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus)
					et_netcfg_gateway.setTextColor(getResources().getColor(
							R.color.black));
				else
					et_netcfg_gateway.setTextColor(getResources().getColor(
							R.color.grey));
			}
		});
	}

	/**
	 * One instance per field; each edit rechecks all three fields, not only the one being typed
	 * in.
	 */
	private class IPAddrTextWatcher implements TextWatcher {

		private static final String IPV4_PATTERN = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// An invalid field disables Save at once, without checking the other two.
			if (!validate(s.toString())) {
				mTitleBar.setHeadRightEnabled(false);
				return;
			}

			// This branch depends only on the three fields being valid, not on whether they differ
			// from netCfg.
			if (validate(et_netcfg_addr.getText().toString())
					&& validate(et_netcfg_netmask.getText().toString())
					&& validate(et_netcfg_gateway.getText().toString())) {
				mTitleBar.setHeadRightEnabled(true);
			} else {
				mTitleBar.setHeadRightEnabled(false);
			}
		}

		// Validate ipv4 with regular expression
		private boolean validate(final String ip) {

			// The pattern is compiled again on every call, including once for each keystroke in
			// each field.
			Pattern pattern = Pattern.compile(IPV4_PATTERN);
			Matcher matcher = pattern.matcher(ip);
			return matcher.matches();
		}
	};

	/**
	 * Toggles the three fields between editable and locked, along with the description text and
	 * the title colours.
	 */
	private void setChangeCfgEnabled(boolean enabled) {

		if (enabled)
			tv_netcfg_desc.setText(R.string.device_netcfg_manual);
		else
			tv_netcfg_desc.setText(R.string.device_netcfg_allocated);

		// setFocusable(false) also clears touch-mode focus, but setFocusable(true) does not
		// restore it, so both calls are needed for a tap to reopen editing.
		et_netcfg_addr.setFocusable(enabled);
		et_netcfg_addr.setFocusableInTouchMode(enabled);

		et_netcfg_netmask.setFocusable(enabled);
		et_netcfg_netmask.setFocusableInTouchMode(enabled);

		et_netcfg_gateway.setFocusable(enabled);
		et_netcfg_gateway.setFocusableInTouchMode(enabled);

		if (enabled) {
			tv_netcfg_addr_title.setTextColor(getResources().getColor(
					R.color.black));
			tv_netcfg_netmask_title.setTextColor(getResources().getColor(
					R.color.black));
			tv_netcfg_gateway_title.setTextColor(getResources().getColor(
					R.color.black));
		} else {
			tv_netcfg_addr_title.setTextColor(getResources().getColor(
					R.color.grey));
			tv_netcfg_netmask_title.setTextColor(getResources().getColor(
					R.color.grey));
			tv_netcfg_gateway_title.setTextColor(getResources().getColor(
					R.color.grey));

			// Locking the fields also closes any keyboard still open for them.
			hideSoftInput();
		}
	}

	/**
	 * GONE removes the description and all three rows from the layout, while VISIBLE brings them
	 * back.
	 */
	private void setChangeCfgVisible(int visiable) {

		ll_netcfg_desc.setVisibility(visiable);
		ll_netcfg_addr.setVisibility(visiable);
		ll_netcfg_netmask.setVisibility(visiable);
		ll_netcfg_gateway.setVisibility(visiable);
	}

	private void readNetCfgFields() {
		newNetCfg.setIp(et_netcfg_addr.getText().toString().trim());
		newNetCfg.setNetmask(et_netcfg_netmask.getText().toString().trim());
		newNetCfg.setGateway(et_netcfg_gateway.getText().toString().trim());
	}

	private void setMinerNetcfg() {

		// Reading the fields here picks up edits typed after the switch was last changed.
		readNetCfgFields();

		RemoteUbusRestClient.setMinerNetCfg(mDevice.getDeviceId(), newNetCfg,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject jsonObject) {

						// The waiting dialog comes from the confirm button; both callbacks close
						// it before anything else.
						dismissWaitingDialog();

						UbusSetNefcfgCmdResp cmdResp = GsonHelper
								.getGsonInstance().fromJson(
										jsonObject.toString(),
										UbusSetNefcfgCmdResp.class);
						cmdResp.parseCollection();

						// Success needs both the error code and the result code to be 0; otherwise
						// a toast such as "ErrCode:0:3" shows both.
						if (cmdResp.getErrCode() == 0
								&& cmdResp.getResultCode() == 0) {
							// Tells the calling screen that the change was sent before this screen
							// closes.
							setResult(DeviceSettingsActivity.NETCFG_CHANGE_EXECUTED);
							finish();
						} else {
							showToast("ErrCode:" + cmdResp.getErrCode() + ":"
									+ cmdResp.getResultCode());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// throwable may be null for some failures, so it is logged as it is.
						super.onFailure(statusCode, headers, responseString,
								throwable);

						dismissWaitingDialog();
						Log.e(TAG,
								"onFailure " + statusCode + " "
										+ throwable);
						showToast(R.string.remote_broker_service_not_avail);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Sends the JSON-body failure through the string version with a null body,
						// so both share the dismissal, log and toast.
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
	}

	private void hideSoftInput() {

		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding for each field's window token closes the keyboard whichever field opened it.
		im.hideSoftInputFromWindow(et_netcfg_addr.getWindowToken(), 0);
		im.hideSoftInputFromWindow(et_netcfg_netmask.getWindowToken(), 0);
		im.hideSoftInputFromWindow(et_netcfg_gateway.getWindowToken(), 0);
	}

	private void showNetCfgChangeConfirmDialog() {
		// The dialog is built once and reused, but its text and listeners are set again on every
		// call.
		if (mNetCfgChangeConfirmDialog == null) {
			mNetCfgChangeConfirmDialog = new XLTwoButtonDialog(this, 2);
		}

		mNetCfgChangeConfirmDialog.setTitle(getString(R.string.warn_tips));
		mNetCfgChangeConfirmDialog
				.setContent(getString(R.string.device_netcfg_change_confirm));

		mNetCfgChangeConfirmDialog.setRightBtnStr(getString(R.string.device_netcfg_change_yes));
		mNetCfgChangeConfirmDialog
				.setLeftBtnListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mNetCfgChangeConfirmDialog
				.setRightBtnListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closes the confirm dialog before the waiting dialog appears, then sends
						// the settings.
						dialog.dismiss();

						// change miner network settings
						showWaitingDialog(R.string.device_netcfg_changing);
						setMinerNetcfg();
					}
				});
		// Repeated taps on Save do not show the dialog a second time while it is open.
		if (!mNetCfgChangeConfirmDialog.isShowing()) {
			mNetCfgChangeConfirmDialog.show();
		}
	}
}
