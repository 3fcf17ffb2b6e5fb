/*
 * List adapter that draws each Device as a row with its logo, its name, and either a grey speed or
 * status text or a coloured status banner. getView inflates a new row from the layout given to the
 * constructor on every call, without reusing convertView, and then picks what to show from the
 * device status.
 */
package com.cyvolio.miner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.util.ConvertUtil;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<Device> {
	/**
	 * Layout resource inflated for each row.
	 */
	private int resoureId;

	public DeviceAdapter(Context context, int textViewResourceId, List<Device> objects) {
		super(context, textViewResourceId, objects);
		resoureId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Device device = getItem(position);
		// Inflates a fresh row on every call with no parent, ignoring convertView.
		View view = LayoutInflater.from(getContext()).inflate(resoureId, null);
		ImageView iv_deviceLogo = (ImageView) view.findViewById(R.id.iv_device_logo_ico_id);
		TextView tv_deviceName = (TextView) view.findViewById(R.id.tv_device_name);
		TextView tv_deviceSpeed = (TextView) view.findViewById(R.id.tv_device_speed);
		LinearLayout deviceStatusLayout = (LinearLayout) view.findViewById(R.id.ll_device_status_hint);
		TextView tv_device_status_hint = (TextView) view.findViewById(R.id.tv_device_status_hint);
		iv_deviceLogo.setImageResource(device.getLogoId());
		tv_deviceName.setText(device.getDeviceName());
		// status codes: 1 online, 0 paused, 4 sleep, 2 offline, 3 abnormal
		if (device.getDeviceStatus() == Device.DEVICE_ONLINE) {
			// An online device with both speeds at 0 shows a preparing text. Otherwise only the
			// upload speed is formatted, as value and unit joined by a space.
			if ((device.getCurUploadSpeed() == 0) && (device.getCurDownloadSpeed() == 0)) {
				tv_deviceSpeed.setTextColor(android.graphics.Color.GRAY);
				tv_deviceSpeed.setText(R.string.device_status_preparing);
			} else {
				String[] speed_str = ConvertUtil.convertSpeedMinerRules(device.getCurUploadSpeed());
				tv_deviceSpeed.setTextColor(android.graphics.Color.GRAY);
				tv_deviceSpeed.setText(speed_str[0] + " " + speed_str[1]);
			}
			tv_deviceSpeed.setVisibility(View.VISIBLE);
			deviceStatusLayout.setVisibility(View.GONE);
		} else if (device.getDeviceStatus() == Device.DEVICE_PAUSE) {
			tv_deviceSpeed.setVisibility(View.VISIBLE);
			deviceStatusLayout.setVisibility(View.GONE);
			tv_deviceSpeed.setTextColor(android.graphics.Color.GRAY);
			tv_deviceSpeed.setText(R.string.device_status_paused);
		} else if (device.getDeviceStatus() == Device.DEVICE_SLEEP) {
			tv_deviceSpeed.setVisibility(View.VISIBLE);
			deviceStatusLayout.setVisibility(View.GONE);
			tv_deviceSpeed.setTextColor(android.graphics.Color.GRAY);
			tv_deviceSpeed.setText(R.string.device_status_sleep);
		} else {
			// The remaining statuses hide the speed text but keep its space, and show the banner.
			// For a status that is neither offline nor abnormal, the banner keeps the layout's own
			// colour and text.
			tv_deviceSpeed.setVisibility(View.INVISIBLE);
			switch (device.getDeviceStatus()) {
			case Device.DEVICE_OFFLINE:
				deviceStatusLayout.setBackgroundColor(view.getResources().getColor(R.color.device_offline_bg));
				tv_device_status_hint.setText(R.string.device_status_offline);
				break;
			case Device.DEVICE_ABNORMAL:
				deviceStatusLayout.setBackgroundColor(view.getResources().getColor(R.color.device_abnormal_bg));
				tv_device_status_hint.setText(R.string.device_status_abnormal);
				break;
			}
			deviceStatusLayout.setVisibility(View.VISIBLE);
		}
		return view;
	}
}
