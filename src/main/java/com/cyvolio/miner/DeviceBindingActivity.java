/*
 * Shows a miner device's binding state, passed in through the launching intent, and lets the
 * signed-in user bind that device to their account. onCreate reads the device status and a binding
 * key from the extras. bindingUI then picks one of three screen states by comparing the device's
 * account id with the stored user id, and bindingEvent wires the clicks. Tapping the bind row
 * sends the key and a product id to RemoteUbusRestClient; the JSON reply is checked for errCode,
 * then resultCode. On success the UI is switched, bindSucc is set, and a dialog leads on to
 * MainActivity.
 */
package com.cyvolio.miner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.ErrorCode.UbusErrorCode;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.Ubus.UbusBingdingDevcieCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusQueryDeviceCmdResp;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.constant.DcdnConst;
import com.cyvolio.miner.dialog.XLOneButtonDialog;
import com.cyvolio.miner.util.GsonHelper;
import com.cyvolio.miner.util.PreferenceHelper;

import org.apache.http.Header;
import org.json.JSONObject;

public class DeviceBindingActivity extends BaseActivity {

	private LinearLayout mLlDeviceBinding;
	private TextView mTvMinerStatus;
	private TextView mTvMinerName;
	private TextView mTvMinerDesc1;
	private TextView mTvMinerDesc2;
	private TextView mTvServiceTel;
	private TextView mTvMinerSN;
	private TextView mTvDeviceBind;

	private XLOneButtonDialog mBindSuccDialog;
	private XLOneButtonDialog mBindFailedDialog;

	/**
	 * Comes from the "fakeBinding_key" extra and is passed unchanged to bindingDevice on each bind
	 * attempt.
	 */
	private String mFakeBingdingKey;

	/**
	 * Stays false until the server reply carries zero for both errCode and resultCode. After that,
	 * a tap on the bind row navigates to MainActivity instead of sending another bind request.
	 */
	private boolean bindSucc = false;
	
	/**
	 * Deserialized from the "device_status" extra; bindingUI and the changeUI2 state methods read
	 * its error code, account id, name, id and status.
	 */
	private UbusQueryDeviceCmdResp mDeviceStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_binding);
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mDeviceStatus = (UbusQueryDeviceCmdResp) bundle.getSerializable("device_status");
			mFakeBingdingKey = bundle.getString("fakeBinding_key");
		}
		bindingUI();
		bindingEvent();
	}

	private void bindingUI() {
		// titlebar
		mTitleBar.tvTitle.setText(getString(R.string.title_device_binding));

		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);

		mLlDeviceBinding = (LinearLayout) findViewById(R.id.ll_device_binding);
		mTvMinerStatus = (TextView) findViewById(R.id.tv_miner_status);
		mTvMinerName = (TextView) findViewById(R.id.tv_miner_name);
		mTvMinerDesc1 = (TextView) findViewById(R.id.tv_miner_desc1);
		mTvMinerDesc2 = (TextView) findViewById(R.id.tv_miner_desc2);
		mTvServiceTel = (TextView) findViewById(R.id.tv_service_tel);
		mTvMinerSN = (TextView) findViewById(R.id.tv_miner_serial_number);
		mTvDeviceBind = (TextView) findViewById(R.id.tv_device_bind);

		// Returns null when no user id is stored, and equals(null) is false, so such a user always
		// sees the unbound, bindable state.
		String user_id = PreferenceHelper.getInstance().getString(Const.USER_ID, null);

		// A NO_PREVILEGE error takes priority: name and serial number are only filled in when the
		// query did not report that error.
		if (mDeviceStatus.getErrCode() == UbusErrorCode.NO_PREVILEGE) {
			changeUI2NoPrevilegeState();
		} else {
			Log.e(TAG, "get:" + mDeviceStatus.getAccountId() + " stored:" + user_id);
			mTvMinerName.setText(mDeviceStatus.getDeviceName());
			mTvMinerSN.setText("SN:" + mDeviceStatus.getDeviceId());
			// A match means the device already belongs to this account, so the bind row is hidden.
			// Any other account id offers binding.
			if (mDeviceStatus.getAccountId().equals(user_id)) {
				changeUI2BoundState();
			} else {
				changeUI2UnbindingState();
			}
		}

	}

	private void bindingEvent() {
		mLlDeviceBinding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		mTvServiceTel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL opens the dialer with the service number filled in but does not
				// place the call.
				intent.setData(Uri.parse("tel:" + DeviceBindingActivity.this.getResources().getString(R.string.service_tel_number)));
				DeviceBindingActivity.this.startActivity(intent);
			}
		});
		
		// Setting a listener on the same view replaces the earlier one, so this handler is the one
		// that runs.
		mLlDeviceBinding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (!bindSucc) {
					showWaitingDialog(R.string.device_binding);
					int dcdnType = PreferenceHelper.getInstance().getInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_UNKNOWN);

					// product id depends on the user's DCDN type
					int productId = 0;
					// Only DCDN_TYPE_RED maps to DEVICE_RED_MINER. Any other value, including the
					// DCDN_TYPE_UNKNOWN default for a missing preference, uses DEVICE_MINER.
					if (dcdnType == Const.DCDN_TYPE_RED)
						productId = DcdnConst.DEVICE_RED_MINER;
					else
						productId = DcdnConst.DEVICE_MINER;
					bindingDevice(mFakeBingdingKey, productId);
				} else {
					Intent intent = new Intent();
					intent.putExtra("need_login", false);
					intent.setClass(DeviceBindingActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}

		});

	}

	private void bindingDevice(String fakeBindingKey, int productId) {
		Log.d(TAG, "binding device, fake key:" + fakeBindingKey);
		RemoteUbusRestClient.bindingDevice(fakeBindingKey, productId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// 成功获得返回数据

				dismissWaitingDialog();
				UbusBingdingDevcieCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusBingdingDevcieCmdResp.class);
				cmdResp.parseCollection();

				// errCode is checked first and resultCode only when errCode is zero. The nonzero
				// code is appended to the failure text, e.g. errCode 5 shows the
				// device_bind_failed string followed by "5".
				if (cmdResp.getErrCode() != 0) {
					String content = DeviceBindingActivity.this.getResources().getString(R.string.device_bind_failed);
					content += cmdResp.getErrCode();
					showBindFailedDialg(content);
				} else if (cmdResp.getResultCode() != 0) {
					String content = DeviceBindingActivity.this.getResources().getString(R.string.device_bind_failed);
					content += cmdResp.getResultCode();
					showBindFailedDialg(content);
				} else {
					// The UI switches before bindSucc is set and before the dialog opens; the row
					// stays enabled and is relabeled done.
					changeUI2BoundSuccState();
					bindSucc = true;
					showBindSuccDialog(getResources().getString(R.string.device_bind_succ));
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissWaitingDialog();
				super.onFailure(statusCode, headers, responseString, throwable);
				showToast(R.string.remote_broker_service_not_avail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The cast to String picks the other onFailure overload, so JSON error replies get
				// the same dismissal and toast as plain-text ones.
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});
	}

	/**
	 * The dialog is created once and reused. Text, button label and listener are reset on each
	 * call, and show runs only when it is not already visible, so a repeat failure updates the
	 * open dialog in place.
	 */
	void showBindFailedDialg(String content) {
		if (mBindFailedDialog == null) {
			mBindFailedDialog = new XLOneButtonDialog(this, 3);
		}
		mBindFailedDialog.setBottomBtnStr(getString(R.string.one_btn_dialog_default_text));
		mBindFailedDialog.setContent(content);
		mBindFailedDialog.setBottomBtnListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		if (!mBindFailedDialog.isShowing()) {
			mBindFailedDialog.show();
		}
	}

	/**
	 * Its button closes the dialog, opens MainActivity with need_login false and finishes this
	 * activity, so Back does not return to the binding screen.
	 */
	void showBindSuccDialog(String content) {
		if (mBindSuccDialog == null) {
			mBindSuccDialog = new XLOneButtonDialog(this, 2);
		}
		mBindSuccDialog.setBottomBtnStr(getString(R.string.one_btn_dialog_default_text));
		mBindSuccDialog.setContent(content);
		mBindSuccDialog.setBottomBtnListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("need_login", false);
				intent.setClass(DeviceBindingActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		if (!mBindSuccDialog.isShowing()) {
			mBindSuccDialog.show();
		}
	}

	/**
	 * Puts the user's stored nick name after the description text, hides the bound-state help
	 * lines and enables the bind row.
	 */
	void changeUI2UnbindingState() {
		String desc = getResources().getString(R.string.device_binding_desc_ok) + " "
				+ PreferenceHelper.getInstance().getString(Const.NICK_NAME, null);
		mTvMinerDesc1.setText(desc);
		mTvMinerDesc1.setVisibility(View.VISIBLE);
		mTvMinerDesc2.setVisibility(View.INVISIBLE);
		mTvServiceTel.setVisibility(View.INVISIBLE);
		mLlDeviceBinding.setEnabled(true);
	}

	/**
	 * Status text is set only for online and offline; any other value leaves the layout's text as
	 * it is. The error description and the dialable service number are shown.
	 */
	void changeUI2BoundState() {
		mLlDeviceBinding.setVisibility(View.INVISIBLE);
		switch (mDeviceStatus.getDeviceStatus()) {
		case Device.DEVICE_ONLINE:
			mTvMinerStatus.setText(R.string.device_status_online);
			break;
		case Device.DEVICE_OFFLINE:
			mTvMinerStatus.setText(R.string.device_status_offline);
			break;
		default:
			break;
		}
		mTvMinerDesc1.setText(R.string.device_binding_desc_error1);
		mTvMinerDesc2.setText(R.string.device_binding_desc_error2);
		mTvServiceTel.setText(R.string.service_tel_number);
		mTvMinerDesc1.setVisibility(View.VISIBLE);
		mTvMinerDesc2.setVisibility(View.VISIBLE);
		mTvServiceTel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unlike changeUI2BoundState, this also maps DEVICE_SLEEP. The row stays visible and enabled,
	 * because its click handler now leads to MainActivity.
	 */
	void changeUI2BoundSuccState() {
		mLlDeviceBinding.setEnabled(true);
		switch (mDeviceStatus.getDeviceStatus()) {
		case Device.DEVICE_ONLINE:
			mTvMinerStatus.setText(R.string.device_status_online);
			break;
		case Device.DEVICE_OFFLINE:
			mTvMinerStatus.setText(R.string.device_status_offline);
			break;
		case Device.DEVICE_SLEEP:
			mTvMinerStatus.setText(R.string.device_status_sleep);
			break;
		default:
			break;
		}
		mTvDeviceBind.setText(R.string.done);
		mTvMinerDesc1.setVisibility(View.INVISIBLE);
		mTvMinerDesc2.setVisibility(View.INVISIBLE);
		mTvServiceTel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the bind row, serial number and status, and puts a grey not-yours message in place of
	 * the device name.
	 */
	void changeUI2NoPrevilegeState() {
		mLlDeviceBinding.setVisibility(View.INVISIBLE);
		mTvMinerName.setText(getResources().getString(R.string.device_not_yours));
		mTvMinerName.setTextColor(getResources().getColor(R.color.grey));
		mTvMinerSN.setVisibility(View.INVISIBLE);
		mTvMinerStatus.setVisibility(View.INVISIBLE);
	}
	
}
