/*
 * Talks to a fixed HTTPS login host through two steps built on get and post. The first is a GET to
 * "check" with the username. The second is a form-encoded POST to "sec2login" with the verify
 * code, password, username and a business type. That POST can carry a caller-supplied cookie, so
 * the cookie from the first step can be passed on. Each request uses a new client, and responses
 * go raw to the caller's handler.
 */
package com.cyvolio.miner.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvolio.miner.app.MinerApplication;
import com.cyvolio.miner.constant.Const;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class XLWebLoginRestClient {
    private final static String TAG = "XLWebLoginRestClient";
    private static final String BASE_URL = "https://login.example/";

    public static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        // The logged params include whatever the caller passed, such as the username.
        Log.d(TAG, "url:" + getAbsoluteUrl(url));
        Log.d(TAG, "params:" + params);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, String cookie, HttpEntity entity, AsyncHttpResponseHandler responseHandler)
    {
        Context context = MinerApplication.getInstance().getApplicationContext();
        AsyncHttpClient client = new AsyncHttpClient();

        // The Cookie header is optional; with null, the POST goes out without one.
        if (cookie != null)
            client.addHeader("Cookie", cookie);

        client.post(context, getAbsoluteUrl(url), entity, "text/html", responseHandler);
    }

    public static void peekVerifyCode(String username, AsyncHttpResponseHandler responseHandler)
    {
        RequestParams params = new RequestParams();
        // The username travels in the query string under the key u.
        params.put("u", username);
        XLWebLoginRestClient.get("check", params, responseHandler);
    }

    public static void peekLongSession(String username, String passwd, String cookie, String verifyCode, AsyncHttpResponseHandler responseHandler){
        String cmd_body = null;
        try {
                // Each user value is URL-encoded, so "a@b" becomes "a%40b", while login_enable is
                // fixed at 0 and business_type comes from Const. A null verifyCode, passwd or
                // username makes URLEncoder.encode throw a NullPointerException, which is not
                // caught.
                cmd_body = String.format("verifycode=%s&p=%s&u=%s&login_enable=0&business_type=%d",
                        URLEncoder.encode(verifyCode, "utf-8"), URLEncoder.encode(passwd, "utf-8"), URLEncoder.encode(username, "utf-8"),
                        Const.MONITOR_BUSSNISS_TYPE);
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the body stays null, so the StringEntity constructor below
            // throws IllegalArgumentException and the method returns without posting.
            Log.e(TAG, e.getMessage());
        }

        StringEntity entity;
        try {
            // UTF-8 is set explicitly here, matching the charset named in the Content-Type header.
            entity = new StringEntity(cmd_body, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "StringEntity: IllegalArgumentException");
            return;
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "StringEntity: UnsupportedEncodingException");
            return;
        }

        XLWebLoginRestClient.post("sec2login", cookie, entity, responseHandler);
    }

}
