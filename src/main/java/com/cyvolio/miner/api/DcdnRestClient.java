/*
 * Wraps GET and POST calls to a fixed plain-HTTP host, and offers four typed queries that share
 * one static AsyncHttpClient. Each query builds RequestParams with the stored user id, plus an
 * account type or device id where needed. It then calls get with a relative endpoint name.
 * Responses arrive through a MinerHttpHandler created for the expected response bean, which is
 * handed the caller's ResponseCallback.
 */
package com.cyvolio.miner.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvolio.miner.api.callback.MinerHttpHandler;
import com.cyvolio.miner.api.callback.ResponseCallback;
import com.cyvolio.miner.bean.Dcdn.DcdnQueryAllDevicesResp;
import com.cyvolio.miner.bean.Dcdn.DcdnQueryCrystalResp;
import com.cyvolio.miner.bean.Dcdn.DcdnQuerySingleDeviceResp;
import com.cyvolio.miner.bean.Dcdn.DcdnQueryWhiteResp;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

public class DcdnRestClient {

    /**
     * One client instance serves every request from this class, so any header or setting added to
     * it would apply to all later calls.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private final static String TAG = "DcdnRestClient";

    private static final String BASE_URL = "http://webmonitor.dcdn.example/";
    private static final String PARAM_KEY_USER_ID = "USERID";
    private static final String PARAM_KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    private static final String PARAM_KEY_SESSION_ID = "SESSIONID";
    private static final String PARAM_KEY_CLIENT_TYPE = "CLIENT_TYPE";
    private static final String PARAM_VALUE_CLIENT_TYPE = "0";
    private static final String PARAM_KEY_DCDN_ID = "DCDNID";

    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * The request is dispatched before logging, and the URL is rebuilt from BASE_URL each time, so
     * relative names such as "query_white" become BASE_URL plus that name.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        client.get(getAbsoluteUrl(url), params, responseHandler);
        Log.d(TAG, "url:" + getAbsoluteUrl(url));
        Log.d(TAG, "params:" + params);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Sends USERID from preferences and ACCOUNT_TYPE from dcdnType; if no user id is stored, the
     * USERID value is null.
     */
    public static void queryWhite(int dcdnType,
                                  ResponseCallback<DcdnQueryWhiteResp> responseCallback) {
        RequestParams params = new RequestParams();
        params.put(PARAM_KEY_USER_ID,
                PreferenceHelper.getInstance().getString(Const.USER_ID, null));
        params.put(PARAM_KEY_ACCOUNT_TYPE, dcdnType);
        get("query_white", params,
                new MinerHttpHandler<DcdnQueryWhiteResp>(responseCallback) {
                });
    }

    /**
     * Sends only USERID to query_cryst; the handler is typed for DcdnQueryCrystalResp.
     */
    public static void queryCrystal(ResponseCallback<DcdnQueryCrystalResp> responseCallback) {
        RequestParams params = new RequestParams();
        params.put(PARAM_KEY_USER_ID,
                PreferenceHelper.getInstance().getString(Const.USER_ID, null));
        get("query_cryst", params,
                new MinerHttpHandler<DcdnQueryCrystalResp>(responseCallback) {
                });
    }

    /**
     * Same single USERID parameter as queryCrystal, sent to query_device with an all-devices
     * response type.
     */
    public static void queryDevice(ResponseCallback<DcdnQueryAllDevicesResp> responseCallback) {
        RequestParams params = new RequestParams();
        params.put(PARAM_KEY_USER_ID,
                PreferenceHelper.getInstance().getString(Const.USER_ID, null));
        get("query_device", params, new MinerHttpHandler<DcdnQueryAllDevicesResp>(responseCallback) {
        });
    }

    public static void querySingleDevice(String deviceId,
                                         ResponseCallback<DcdnQuerySingleDeviceResp> responseCallback) {
        RequestParams params = new RequestParams();
        params.put(PARAM_KEY_USER_ID,
                PreferenceHelper.getInstance().getString(Const.USER_ID, null));
        // Adds the device id under DCDNID, alongside USERID, so the server can select one device.
        params.put(PARAM_KEY_DCDN_ID, deviceId);
        get("query_single_device", params, new MinerHttpHandler<DcdnQuerySingleDeviceResp>(responseCallback)
        {});
    }
}
