/*
 * Shows read-only details of one Device taken from the "Device_Item" serializable extra. bindingUI
 * runs only when extras are present; it looks up each text view and fills it, converting raw
 * values with ConvertUtil. The IP address is converted from a long value, and the cache sizes and
 * upload speed are turned into display strings.
 */
package com.cyvolio.miner;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.util.ConvertUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceDetail extends BaseActivity {
	private TextView mTvDeviceName;
	private TextView mTvDcdnId;
	private TextView mTvIpAddr;
	private TextView mTvMaxCacheSize;
	private TextView mTvUsedCacheSize;
	private TextView mTvCachePath;
	private TextView mTvCacheSpeed;
	private TextView mTvMaxUploadSpeed;
	private TextView mTvDeviceOnlineTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_detail);
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Device device = (Device) bundle.getSerializable("Device_Item");
			// Without extras neither the title nor any field is set, so the views keep their
			// layout defaults.
			bindingUI(device);
		}

	}

	private void bindingUI(Device device) {
		mTitleBar.tvTitle.setText(R.string.title_device_detail);
		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);

		mTvDeviceName = (TextView) findViewById(R.id.tv_device_name);
		mTvDcdnId = (TextView) findViewById(R.id.tv_device_dcdnid);
		mTvIpAddr = (TextView) findViewById(R.id.tv_device_ip);
		mTvMaxCacheSize = (TextView) findViewById(R.id.tv_device_max_cache);
		mTvUsedCacheSize = (TextView) findViewById(R.id.tv_device_used_cache);
		mTvCachePath = (TextView) findViewById(R.id.tv_device_cache_path);
		mTvCacheSpeed = (TextView) findViewById(R.id.tv_device_cache_speed);
		mTvMaxUploadSpeed = (TextView) findViewById(R.id.tv_device_max_upload_speed);
		mTvDeviceOnlineTime = (TextView) findViewById(R.id.tv_device_online_time);

		mTvDeviceName.setText(device.getDeviceName());
		mTvDcdnId.setText(device.getDcdnId());
		mTvIpAddr.setText(ConvertUtil.longToIP(device.getExternalIP()));
		mTvMaxCacheSize.setText(ConvertUtil.convertFileSize(device.getCacheUpperDiskSizeLimit(), 2));
		mTvUsedCacheSize.setText(ConvertUtil.convertFileSize(device.getCachedUsedDiskSize(), 2));
		mTvCachePath.setText(device.getCacheDir());
		// The returned array's first two entries are joined with a space for display.
		String[] speed_str = ConvertUtil.convertSpeedMinerRules(device.getMaxUploadSpeed());
		mTvMaxUploadSpeed.setText(speed_str[0] + " "+ speed_str[1]);
		// The login time is treated as seconds and scaled to milliseconds. The L suffix makes the
		// product a long even if the getter returns an int, so 2,000,000,000 seconds becomes
		// 2,000,000,000,000 ms without wrapping. The text is formatted in the device's default
		// time zone.
		mTvDeviceOnlineTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(device.getLoginTime() * 1000L)));
	}
}
