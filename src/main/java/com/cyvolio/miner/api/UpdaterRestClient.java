/*
 * Fetches the update configuration file with a GET, from either a stable or a test host. The host
 * is chosen on each call from the DEVELOP_USE preference. One static client carries every request,
 * and responses go unparsed to the caller's handler.
 */
package com.cyvolio.miner.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvolio.miner.app.MinerApplication;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

import org.apache.http.HttpEntity;

public class UpdaterRestClient {

    /**
     * Shared by get and post, so client-level settings apply to both.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private final static String TAG = "UpdaterRestClient";

    private static final String STABLE_VERSION_URL = "https://update.example/conf/miner/";
    private static final String DEVELOP_VERSION_URL = "https://test.update.example/static/test_update/";

    /**
     * The flag is read on every call and defaults to false, so the stable host is used unless
     * DEVELOP_USE is set to true; with true, checkUpdate fetches android_update.conf from the test
     * host.
     */
    public static String getAbsoluteUrl(String relativeUrl) {
        String BASE_URL = (PreferenceHelper.getInstance().getBoolean(Const.DEVELOP_USE, false))?
                DEVELOP_VERSION_URL : STABLE_VERSION_URL;
        return BASE_URL + relativeUrl;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        Log.d(TAG, "url:" + getAbsoluteUrl(url));
        Log.d(TAG, "params:" + params);

        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url,  HttpEntity entity, AsyncHttpResponseHandler responseHandler)
    {
        Context context = MinerApplication.getInstance().getApplicationContext();

        // Posts a ready-made entity with a JSON content type; the caller must build the body.
        client.post(context, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    public static void checkUpdate( AsyncHttpResponseHandler responseHandler){
        // Null params send the GET with no query string.
        UpdaterRestClient.get("android_update.conf", null, responseHandler);
    }

}
