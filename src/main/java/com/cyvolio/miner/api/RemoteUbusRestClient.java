/*
 * Sends remote management commands for miner devices as JSON POST bodies to a single ubus endpoint
 * over HTTPS, using one shared asynchronous HTTP client. Each command method, from queryDevice
 * through getSSHKey, follows the same path: it restarts the static UrlParamsBuilder with the
 * "ubus" head, appends the stored session id and, depending on the call, the user id, nickname and
 * device id as query parameters, logs that query with the session masked, fills a command bean
 * with a module and function name, serializes it through buildPostBody and passes URL and body to
 * post. The builder keeps one static string shared by every method, so head, parameters and dump
 * must run in that order inside one call before another call starts building. Results reach the
 * caller only through its AsyncHttpResponseHandler; no method returns a value.
 */
package com.cyvolio.miner.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvolio.miner.app.MinerApplication;
import com.cyvolio.miner.bean.Ubus.UbusBaseCmd;
import com.cyvolio.miner.bean.Ubus.UbusBindingDevcieCmd;
import com.cyvolio.miner.bean.Ubus.UbusCheckFirmwareVersionCmd;
import com.cyvolio.miner.bean.Ubus.UbusDeviceHistorySpeedCmd;
import com.cyvolio.miner.bean.Ubus.UbusDeviceNetCfg;
import com.cyvolio.miner.bean.Ubus.UbusGetFirmwareUpgradeProgressCmd;
import com.cyvolio.miner.bean.Ubus.UbusGetNefcfgCmd;
import com.cyvolio.miner.bean.Ubus.UbusGetSSHKeyCmd;
import com.cyvolio.miner.bean.Ubus.UbusGetScheduleCmd;
import com.cyvolio.miner.bean.Ubus.UbusQueryAllDevicesCmd;
import com.cyvolio.miner.bean.Ubus.UbusQueryDeviceCmd;
import com.cyvolio.miner.bean.Ubus.UbusRebootMinerCmd;
import com.cyvolio.miner.bean.Ubus.UbusResetMinerCmd;
import com.cyvolio.miner.bean.Ubus.UbusScheduleItem;
import com.cyvolio.miner.bean.Ubus.UbusSetAccountCmd;
import com.cyvolio.miner.bean.Ubus.UbusSetDeviceNameCmd;
import com.cyvolio.miner.bean.Ubus.UbusSetNefcfgCmd;
import com.cyvolio.miner.bean.Ubus.UbusSetScheduleCmd;
import com.cyvolio.miner.bean.Ubus.UbusStartFirmwareUpgradeCmd;
import com.cyvolio.miner.bean.Ubus.UbusStartMinerCmd;
import com.cyvolio.miner.bean.Ubus.UbusStopMinerCmd;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * All members are static, so callers never create an instance; every request goes through the same
 * shared client and the same shared URL builder.
 */
public class RemoteUbusRestClient {

	/**
	 * Builds the relative URL of the next request as text in three steps: addUrlHead once,
	 * addUrlParams for every parameter but the last, then addUrlLastParams, which adds no trailing
	 * ampersand.
	 */
	public static class UrlParamsBuilder {
		/**
		 * Shared by all callers and null until addUrlHead first runs, so dump returns null before
		 * that, and appending first would start the text with the literal word null.
		 */
		private static String url = null;

		/**
		 * Discards whatever the previous request built, which is why every command method calls
		 * this first.
		 */
		public static void addUrlHead(String h) {
			url = h + "?";
		}

		/**
		 * Only the value is percent-encoded, not the key. Example: after addUrlHead("ubus") the
		 * text is "ubus?"; addUrlParams("a", "x y") makes it "ubus?a=x%20y&". A null value becomes
		 * the text "null", since Uri.encode returns null for null and string concatenation prints
		 * it.
		 */
		public static void addUrlParams(String k, String v) {
			url += k + "=" + Uri.encode(v) + "&";
		}

		/**
		 * Continuing the example, addUrlLastParams("b", "7") yields "ubus?a=x%20y&b=7"; using
		 * addUrlParams for the last pair would instead leave a trailing ampersand.
		 */
		public static void addUrlLastParams(String k, String v) {
			url += k + "=" + Uri.encode(v);
		}

		/**
		 * Returns the built text without clearing it, so the same string can be read once for
		 * logging and again for the request.
		 */
		public static String dump() {
			return url;
		}
	}

	protected static final String TAG = "RemoteUbusRestClient";
	/**
	 * Every relative URL is appended directly after this base, which already ends with a slash.
	 */
	private static final String BASE_URL = "https://api.miner.example:5171/";
	/**
	 * Used as the URL head, so every command posts to the ubus path under the base URL.
	 */
	private static final String HEADER = "ubus";
	/**
	 * One client instance sends every request from this class.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Plain concatenation: "ubus?a=1" becomes the base followed by "ubus?a=1"; a relative URL
	 * starting with a slash would produce a double slash.
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	/**
	 * Sends params as a query string through the shared client; the logging runs after the request
	 * is handed to the client, and the absolute URL is built a second time only for the log line.
	 */
	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
		Log.d(TAG, "url:" + getAbsoluteUrl(url));
		Log.d(TAG, "params:" + params);
	}

	public static void post(String url, HttpEntity entity,
			AsyncHttpResponseHandler responseHandler) {
		// The application context comes from the MinerApplication singleton, so callers need not
		// supply one; loopj groups requests by the context passed here.
		Context context = MinerApplication.getInstance().getApplicationContext();
		// The entity from buildPostBody already carries a JSON content type; the same type is
		// given here as the request's content type.
		client.post(context, getAbsoluteUrl(url), entity,
				"application/json", responseHandler);
	}

	/*
	 * 查询设备 ubus?sessionid=${sessionid}&uid=${uid}
	 */
	public static void queryDevice(String device_id,
			AsyncHttpResponseHandler responseHandler) {
		// Session id and user id come from stored preferences; for this call the device id does
		// not go into the URL but into the command body.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlLastParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));

		// The masked copy goes only to the log; post below still receives the unmasked text from
		// dump.
		Log.d(TAG, "query device url params:" + loggableUrlParams());
		UbusQueryDeviceCmd cmd = new UbusQueryDeviceCmd();
		// The body's own session id is left empty; the session travels only as a URL parameter,
		// and the same holds for every command in this class.
		cmd.setSessionId("");
		cmd.setModuleName("server");
		cmd.setFunctionName("get_device");
		cmd.setDeviceId(device_id);
		// Each method sets the command's specific fields first and calls setParams last; a new
		// command should keep that order.
		cmd.setParams();

		// On an encoding failure buildPostBody logs a warning and yields null, which goes to post
		// as is.
		StringEntity stringEntity = buildPostBody(cmd);
		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 绑定设备 ubus?sessionid=${sessionid}&uname=${uname}&uid=${uid}
	 */
	public static void bindingDevice(String device_id, int product_id,
			AsyncHttpResponseHandler responseHandler) {
		// Unlike queryDevice, the nickname is added before the user id, so the user id stays the
		// last parameter and takes no trailing ampersand.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));

		Log.d(TAG, "binding device url params:" + loggableUrlParams());
		UbusBindingDevcieCmd cmd = new UbusBindingDevcieCmd();
		cmd.setSessionId("");
		cmd.setModuleName("server");
		cmd.setFunctionName("binding_device");
		cmd.setDeviceId(device_id);
		// The product id goes into the body alongside the device id; both are set before
		// setParams.
		cmd.setProductId(product_id);
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 解绑设备，清空设备上的账号
	 */
	public static void detachDevice(String device_id,
			AsyncHttpResponseHandler responseHandler) {
		// The device id goes into the URL under MINER_BINDING_URL_PARAM_FAKE_DEVICEID, not the
		// MINER_URL_PARAM_DEVICEID key used by reset, start and stop, and no nickname is sent.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(Const.MINER_BINDING_URL_PARAM_UID,
				PreferenceHelper.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlLastParams(
				Const.MINER_BINDING_URL_PARAM_FAKE_DEVICEID, device_id);

		Log.d(TAG, "detach device url params:" + loggableUrlParams());
		UbusSetAccountCmd cmd = new UbusSetAccountCmd();
		cmd.setSessionId("");
		cmd.setModuleName("dcdn");
		cmd.setFunctionName("set_account");
		// The command is a dcdn set_account call whose account name and account id are both empty
		// strings.
		cmd.setAccountName("");
		cmd.setAccountId("");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 恢复出厂设置
	 */
	public static void resetDevice(String device_id,
			AsyncHttpResponseHandler responseHandler) {
		// Carries session, user id and nickname, then the device id under MINER_URL_PARAM_DEVICEID
		// as the last parameter; the mnt reset body gets no device id here, so the URL is the only
		// place the device is named.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				device_id);

		Log.d(TAG, "reset miner url params:" + loggableUrlParams());
		UbusResetMinerCmd cmd = new UbusResetMinerCmd();
		cmd.setSessionId("");
		cmd.setModuleName("mnt");
		cmd.setFunctionName("reset");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 查询设备历史波形
	 */
	public static void queryHistorySpeed(String device_id,
			AsyncHttpResponseHandler responseHandler) {
		// Same parameter set as resetDevice, except that the device id uses the FAKE_DEVICEID key,
		// as in detachDevice.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(
				Const.MINER_BINDING_URL_PARAM_FAKE_DEVICEID, device_id);

		Log.d(TAG, "query history speed url params:" + loggableUrlParams());
		UbusDeviceHistorySpeedCmd cmd = new UbusDeviceHistorySpeedCmd();
		cmd.setSessionId("");
		cmd.setModuleName("dcdn");
		cmd.setFunctionName("get_speed_history");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 查询所有设备
	 */
	public static void queryAllDevices(
			AsyncHttpResponseHandler responseHandler) {
		// No device id appears anywhere: the request carries only session, nickname and user id,
		// with the user id last.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));

		Log.d(TAG, "query all devices url params:" + loggableUrlParams());
		UbusQueryAllDevicesCmd cmd = new UbusQueryAllDevicesCmd();
		cmd.setSessionId("");
		cmd.setModuleName("server");
		cmd.setFunctionName("get_devices");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 修改设备名字
	 */
	public static void setDeviceName(String deviceId, String deviceName,
			AsyncHttpResponseHandler responseHandler) {
		// Only session and user id go into the URL; the target device id and the new name travel
		// in the body.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlLastParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));

		Log.d(TAG, "set device name url params:" + loggableUrlParams());
		UbusSetDeviceNameCmd cmd = new UbusSetDeviceNameCmd();
		cmd.setSessionId("");
		cmd.setModuleName("server");
		cmd.setFunctionName("set_device_name");
		cmd.setDeviceId(deviceId);
		cmd.setDeviceName(deviceName);
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * Stop miner.
	 */
	public static void stopMiner(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		// From here on, each command sends the same four URL parameters in the same order,
		// session, user id, nickname and device id last, and differs only in the command bean,
		// module and function.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "stop miner url params:" + loggableUrlParams());
		UbusStopMinerCmd cmd = new UbusStopMinerCmd();
		cmd.setSessionId("");
		cmd.setModuleName("dcdn");
		cmd.setFunctionName("stop");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * Start miner.
	 */
	public static void startMiner(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "start miner url params:" + loggableUrlParams());
		// Differs from stopMiner only in the bean type and the dcdn function name.
		UbusStartMinerCmd cmd = new UbusStartMinerCmd();
		cmd.setSessionId("");
		cmd.setModuleName("dcdn");
		cmd.setFunctionName("start");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * Reboot miner.
	 */
	public static void rebootMiner(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "reboot miner url params:" + loggableUrlParams());
		UbusRebootMinerCmd cmd = new UbusRebootMinerCmd();
		cmd.setSessionId("");
		// Reboot goes to the mnt module, like resetDevice, rather than dcdn.
		cmd.setModuleName("mnt");
		cmd.setFunctionName("reboot");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 获取矿机工作时间段
	 */
	public static void getMinerSchedule(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "get miner url params:" + loggableUrlParams());
		UbusGetScheduleCmd cmd = new UbusGetScheduleCmd();
		cmd.setSessionId("");
		// Schedules are read and written through the xqos module.
		cmd.setModuleName("xqos");
		cmd.setFunctionName("get_schedule");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 设置矿机工作时间段
	 */
	public static void setMinerSchedule(String deviceId,
			List<UbusScheduleItem> itemList,
			AsyncHttpResponseHandler responseHandler) {
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "set miner schedule url params:" + loggableUrlParams());
		UbusSetScheduleCmd cmd = new UbusSetScheduleCmd();
		cmd.setSessionId("");
		cmd.setModuleName("xqos");
		cmd.setFunctionName("set_schedule");
		// The item list is set on the bean before setParams, like the single-value fields in other
		// commands.
		cmd.setScheduleList(itemList);
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 获取矿机上网方式
	 */
	public static void queryMinerNetCfg(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "query miner netcfg url params:" + loggableUrlParams());
		UbusGetNefcfgCmd cmd = new UbusGetNefcfgCmd();
		cmd.setSessionId("");
		// Network configuration is read here with get_network and written by setMinerNetCfg with
		// set_network, both in the netcfg module.
		cmd.setModuleName("netcfg");
		cmd.setFunctionName("get_network");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 设置矿机上网方式
	 */
	public static void setMinerNetCfg(String deviceId,
			UbusDeviceNetCfg cfg, AsyncHttpResponseHandler responseHandler) {
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "set miner netcfg url params:" + loggableUrlParams());
		UbusSetNefcfgCmd cmd = new UbusSetNefcfgCmd();
		cmd.setSessionId("");
		cmd.setModuleName("netcfg");
		cmd.setFunctionName("set_network");
		// The configuration object is passed through setFunctionParams rather than a dedicated
		// setter, and is set before setParams as elsewhere.
		cmd.setFunctionParams(cfg);
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 检查版本升级
	 */
	public static void checkFirmwareVersion(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		// The three upgrade-module calls, check, start and get_progress, are separate requests;
		// this class keeps no state between them, so any polling for progress is up to the caller.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "check firmware version url params:" + loggableUrlParams());
		UbusCheckFirmwareVersionCmd cmd = new UbusCheckFirmwareVersionCmd();
		cmd.setSessionId("");
		cmd.setModuleName("upgrade");
		cmd.setFunctionName("check");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 开始升级版本
	 */
	public static void startFirmwareUpgrade(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		// Same URL as checkFirmwareVersion; only the function name start differs.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "start firmware upgrade url params:" + loggableUrlParams());
		UbusStartFirmwareUpgradeCmd cmd = new UbusStartFirmwareUpgradeCmd();
		cmd.setSessionId("");
		cmd.setModuleName("upgrade");
		cmd.setFunctionName("start");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 升级版本进度
	 */
	public static void getFirmwareUpgradeProgress(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		// Sends a single get_progress request; nothing in this class repeats it.
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "get firmware upgrade progress url params:" + loggableUrlParams());
		UbusGetFirmwareUpgradeProgressCmd cmd = new UbusGetFirmwareUpgradeProgressCmd();
		cmd.setSessionId("");
		cmd.setModuleName("upgrade");
		cmd.setFunctionName("get_progress");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	/**
	 * 获取ssh key
	 */
	public static void getSSHKey(String deviceId,
			AsyncHttpResponseHandler responseHandler) {
		UrlParamsBuilder.addUrlHead(HEADER);
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_SESSIONID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_SESSION_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UID, PreferenceHelper
						.getInstance()
						.getString(Const.USER_ID, null));
		UrlParamsBuilder.addUrlParams(
				Const.MINER_BINDING_URL_PARAM_UNAME, PreferenceHelper
						.getInstance()
						.getString(Const.NICK_NAME, null));
		UrlParamsBuilder.addUrlLastParams(Const.MINER_URL_PARAM_DEVICEID,
				deviceId);

		Log.d(TAG, "query miner ssh key url params:" + loggableUrlParams());
		UbusGetSSHKeyCmd cmd = new UbusGetSSHKeyCmd();
		cmd.setSessionId("");
		// The key is requested from the netcfg module through its get_password function.
		cmd.setModuleName("netcfg");
		cmd.setFunctionName("get_password");
		cmd.setParams();

		StringEntity stringEntity = buildPostBody(cmd);

		post(UrlParamsBuilder.dump(), stringEntity, responseHandler);
	}

	// Current url params for logging, with the session id masked
	private static String loggableUrlParams() {
		// Reads the URL built most recently, which is the current request's only while no other
		// call has restarted the builder in between.
		String params = UrlParamsBuilder.dump();
		// Read again from preferences; it matches the value placed in the URL as long as the
		// stored value has not changed since.
		String sessionId = PreferenceHelper.getInstance().getString(
				Const.USER_SESSION_ID, null);
		// Returns the text unchanged when there is nothing to mask; the empty check matters
		// because replacing an empty string would insert the mask between every character.
		if (params == null || sessionId == null || sessionId.length() == 0) {
			return params;
		}
		// Replaces every occurrence, e.g. "ubus?s=abc&u=7" with session "abc" becomes
		// "ubus?s=***&u=7".
		return params.replace(sessionId, "***");
	}

	/**
	 * Serializes a command into a UTF-8 JSON request entity, or returns null if the entity cannot
	 * be created.
	 */
	private static StringEntity buildPostBody(UbusBaseCmd cmd) {

		// With excludeFieldsWithoutExposeAnnotation, only fields marked @Expose in the command
		// classes reach the JSON, and unannotated fields are dropped without error; a new Gson is
		// built on every call.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();

		String cmd_body = gson.toJson(cmd);

		Log.i(TAG, "cmd_body:" + cmd_body);

		StringEntity stringEntity = null;
		try {
			// The charset is given explicitly so non-ASCII values, such as a device name, are sent
			// as UTF-8 bytes.
			stringEntity = new StringEntity(cmd_body, "UTF-8");
			stringEntity.setContentType(new BasicHeader("Content-Type",
					"application/json"));
		} catch (IllegalArgumentException e) {
			// StringEntity rejects a null string with IllegalArgumentException; each failure is
			// logged as a warning and turned into a null result.
			Log.w(TAG, "StringEntity: IllegalArgumentException");
			return null;
		} catch (UnsupportedEncodingException e) {

			// UTF-8 is a charset every Java platform must support, so this branch exists only to
			// satisfy the checked exception.
			Log.w(TAG, "StringEntity: UnsupportedEncodingException");

			return null;
		}
		return stringEntity;
	}

}
