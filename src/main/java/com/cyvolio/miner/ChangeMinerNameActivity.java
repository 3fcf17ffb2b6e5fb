/*
 * Screen for renaming one device, which is passed in the launching intent's extras under
 * "Device_Item". The Save button in the title bar is enabled only while the text differs from the
 * current name; pressing it with an empty field shows a red hint instead of sending. A non-empty
 * name goes to RemoteUbusRestClient.setDeviceName. The screen finishes only when both the error
 * code and the result code of the parsed response are 0; otherwise it shows the response message
 * or a service-unavailable toast.
 */
package com.cyvolio.miner;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.Ubus.UbusSetDeviceNameCmdResp;
import com.cyvolio.miner.util.GsonHelper;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChangeMinerNameActivity extends BaseActivity {
	private EditText minerNameEditText;
	private Button clearBtn;
	private Device mDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_change_miner_name);
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Without extras nothing is bound: mDevice stays null and no listeners are set.
		if (null != bundle) {
			mDevice = (Device) bundle.getSerializable("Device_Item");
			bindingUI();
			bindingEvent();
		}
	}

	private void bindingUI() {
		mTitleBar.tvTitle.setText(R.string.title_change_miner_name);

		mTitleBar.tvHeaderRight.setText(R.string.save);
		// Save starts disabled because the field begins with the current name.
		mTitleBar.setHeadRightEnabled(false);

		minerNameEditText = (EditText) findViewById(R.id.et_miner_name);
		clearBtn = (Button) findViewById(R.id.clearBtn);

		minerNameEditText.setText(mDevice.getDeviceName());
		minerNameEditText.requestFocus();
	}

	private void bindingEvent() {
		minerNameEditText.addTextChangedListener(new MinerNameTextWatcher(clearBtn));
		minerNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The clear button shows only while the field is focused and not empty.
					clearBtn.setVisibility(minerNameEditText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				} else {
					clearBtn.setVisibility(View.INVISIBLE);
				}

			}
		});
		clearBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing fires afterTextChanged, which hides the clear button and enables Save
				// unless the stored name is itself empty.
				minerNameEditText.setText("");
				minerNameEditText.requestFocus();
				showSoftInput();
			}
		});

		mTitleBar.tvHeaderRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = minerNameEditText.getText().toString();
				// An empty name is never sent; the field gets a red hint instead.
				if (TextUtils.isEmpty(newName)) {
					showContentEmptyTip();
				} else {
					hideSoftInput();
					showWaitingDialog(R.string.waiting_for_process);
					setDeviceName(mDevice.getDeviceId(), newName);
				}

			}
		});
	}

	private class MinerNameTextWatcher implements TextWatcher {
		Button mClearBtn;

		MinerNameTextWatcher(Button button) {
			mClearBtn = button;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			mClearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			// Resets the hint to grey after a red empty-name hint has been shown.
			minerNameEditText.setHintTextColor(Color.parseColor("#888888"));
			// Save is enabled only when the text differs from the device's name, so typing the
			// original name back disables it again.
			if (!mDevice.getDeviceName().equals(minerNameEditText.getText().toString())) {
				mTitleBar.setHeadRightEnabled(true);
			} else {
				mTitleBar.setHeadRightEnabled(false);
			}
		}
	}

	public void hideSoftInput() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(minerNameEditText.getWindowToken(), 0);
	}

	private void showSoftInput() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput switches the keyboard's visibility rather than only opening it.
		im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showContentEmptyTip() {
		// setText comes first because it fires afterTextChanged, which turns the hint grey;
		// setting the red colour afterwards makes it stay red.
		minerNameEditText.setText("");
		minerNameEditText.setHintTextColor(Color.parseColor("#e36767"));
		minerNameEditText.setHint(R.string.change_miner_name_hint);
		minerNameEditText.requestFocus();
	}

	private void setDeviceName(String deviceId, String newDeviceName) {
		Log.d(TAG, "change device name");
		RemoteUbusRestClient.setDeviceName(deviceId, newDeviceName, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				dismissWaitingDialog();
				UbusSetDeviceNameCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(),
						UbusSetDeviceNameCmdResp.class);
				cmdResp.parseCollection();
				// Success needs both codes to be 0; any other value keeps the screen open and
				// shows the server's message.
				if ((0 == cmdResp.getErrCode()) && (0 == cmdResp.getResultCode())) {
					// quit page
					finish();
				} else {
					showToast(cmdResp.getErrMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				dismissWaitingDialog();
				showToast(R.string.remote_broker_service_not_avail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// JSON failures go to the string failure handler with a null body, so both failure
				// paths dismiss the dialog and show the same toast.
				onFailure(statusCode, headers, (String) null, throwable);
			}
		});
	}

}
