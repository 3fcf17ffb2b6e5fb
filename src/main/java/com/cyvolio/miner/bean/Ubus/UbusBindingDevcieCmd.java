/*
 * Builds a command whose parameter object carries a device id and a product id. The public setters
 * write into that object, and setParams runs the base step and then appends the object to params.
 * The object is added by reference, so a setter called after setParams still changes what params
 * holds.
 */
package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UbusBindingDevcieCmd extends UbusBaseCmd {

	public class FunctionParams {
		@SerializedName("device_id")
		@Expose
		private String deviceId;

		@SerializedName("product_id")
		@Expose
		private int productId;

		void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}
		
		void setProductId(int productId) {
			this.productId = productId;
		}
	}

	/**
	 * One instance per command; both setters write into it.
	 */
	private FunctionParams functionParams = new FunctionParams();

	public void setDeviceId(String deviceId) {
		functionParams.setDeviceId(deviceId);
	}

	public void setProductId(int productId) {
		functionParams.setProductId(productId);
	}

	@Override
	public void setParams() {
		super.setParams();
		params.add(functionParams);
	}
}
