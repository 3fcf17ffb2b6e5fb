/*
 * Shows an SSH key string passed in the intent extras under "SSH_KEY" on a single read-only
 * screen, with the title bar's right-hand button hidden.
 */
package com.cyvolio.miner;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.miner.app.BaseActivity;

public class DeviceSshKeyActivity extends BaseActivity {

	private String mSSHKey;

	private TextView tv_ssh_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_ssh_key);
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// With no extras the key stays null when the text view is filled.
			mSSHKey = bundle.getString("SSH_KEY");
		}

		bindUI();
	}

	private void bindUI() {
		// 设置Title Bar
		mTitleBar.tvTitle.setText(R.string.title_miner_ssh_key);
		// INVISIBLE hides the button but keeps its space, so the title keeps its place in the bar.
		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);
		
		tv_ssh_key = (TextView) findViewById(R.id.tv_ssh_key);
		tv_ssh_key.setText(mSSHKey);
	}
	
}
