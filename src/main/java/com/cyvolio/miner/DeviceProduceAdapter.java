/*
 * Adapter that draws each Device in a list row, showing its logo, name and today's count in grey.
 * The layout id given to the constructor is inflated for every row, and getView fills it from the
 * Device at that position.
 */
package com.cyvolio.miner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.miner.bean.Device;

import java.util.List;

public class DeviceProduceAdapter extends ArrayAdapter<Device>{
	
	/**
	 * Layout id inflated for each row; it must contain the logo, name and speed views looked up in
	 * getView.
	 */
	private int resoureId;

	public DeviceProduceAdapter(Context context, int textViewResourceId,
			List<Device> objects) {
		super(context, textViewResourceId, objects);
		resoureId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Device device = getItem(position);
		// A new row is inflated on every call, with no parent passed.
		View view = LayoutInflater.from(getContext()).inflate(resoureId,null);
		ImageView iv_deviceLogo = (ImageView)view.findViewById(R.id.iv_device_logo_ico_id);
		TextView tv_deviceName = (TextView)view.findViewById(R.id.tv_device_name);
		TextView tv_deviceSpeed = (TextView)view.findViewById(R.id.tv_device_speed);
		iv_deviceLogo.setImageResource(device.getLogoId());
		tv_deviceName.setText(device.getDeviceName());
		tv_deviceSpeed.setTextColor(view.getResources().getColor(R.color.grey));
		
		double today_produce =  device.getTodayCrystalNums();
		// The cast drops the fraction, so 12.9 is shown as "12".
		tv_deviceSpeed.setText(Integer.toString((int)today_produce));

		tv_deviceSpeed.setVisibility(View.VISIBLE);
		
		return view;
	}
}
