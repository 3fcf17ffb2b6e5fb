/*
 * Posts form-encoded bodies to a fixed HTTPS host, whose base URL ends in a route query parameter,
 * so endpoint names are appended to it. Every call creates its own AsyncHttpClient. Each one
 * carries a Cookie header with the user id and session id from PreferenceHelper and the
 * RED_DCDN_SERVICE_ORIGIN constant. The two query methods build a StringEntity body and pass it to
 * post. If building the body fails, they log and return, and the handler is never called.
 */
package com.cyvolio.miner.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvolio.miner.app.MinerApplication;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class RedDcdnRestClient {
    protected static final String TAG = "RedDcdnRestClient";
    /**
     * Because the base already holds "index.php?r=client/", getAbsoluteUrl("mineSummary") yields a
     * URL whose route value is client/mineSummary.
     */
    private static final String BASE_URL = "https://router.red.example/index.php?r=client/";

    public static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static void post(String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        Context context = MinerApplication.getInstance().getApplicationContext();
        AsyncHttpClient client = new AsyncHttpClient();

        String sessionid = PreferenceHelper.getInstance().getString(Const.USER_SESSION_ID, null);
        String userid = PreferenceHelper.getInstance().getString(Const.USER_ID, null);

        // origin is formatted with %d, so it must stay an int; user id 7, session "s1" and origin
        // 3 give "userid=7; sessionid=s1; origin=3".
        int origin = Const.RED_DCDN_SERVICE_ORIGIN;

        String cookie = String.format("userid=%s; sessionid=%s; origin=%d",userid,sessionid,origin);
        client.addHeader("Cookie", cookie);

        // The response handler receives the raw body; nothing here checks status or content.
        client.post(context, getAbsoluteUrl(url), entity, "text/html", responseHandler);
    }


    public static void queryAllDeviceRedSummary(AsyncHttpResponseHandler responseHandler){
        // The summary request carries no form fields; it is identified only by the cookie and the
        // route.
        String cmd_body = "";
        StringEntity entity;
        try {
            entity = new StringEntity(cmd_body);
            entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "StringEntity: IllegalArgumentException");
            return;
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "StringEntity: UnsupportedEncodingException");
            return;
        }
        RedDcdnRestClient.post("mineSummary", entity, responseHandler);
    }

    public static void queryDeviceRedHistory(String dcdnid, int ps, int p, AsyncHttpResponseHandler responseHandler){
        String cmd_body = null;
        try {
            // Only dcdnid needs encoding, because ps and p are integers; dcdnid "a b" with ps 10
            // and p 1 gives "dcdnid=a+b&ps=10&p=1". A null dcdnid makes URLEncoder.encode throw a
            // NullPointerException, which is not caught here.
            cmd_body = String.format("dcdnid=%s&ps=%d&p=%d",URLEncoder.encode(dcdnid, "utf-8"),ps,p);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, cmd_body stays null, and the StringEntity constructor below
            // rejects it, so the method returns without sending.
            Log.e(TAG, e.getMessage());
        }

        Log.d(TAG, "cmd_body:[" + cmd_body + "]");

        StringEntity entity;
        try {
            // After URL encoding the body is plain ASCII, so this constructor's default charset
            // leaves its bytes unchanged.
            entity = new StringEntity(cmd_body);
            entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "StringEntity: IllegalArgumentException");
            return;
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "StringEntity: UnsupportedEncodingException");
            return;
        }

        RedDcdnRestClient.post("mineHistory", entity, responseHandler);
    }

}
