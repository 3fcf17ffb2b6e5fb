/*
 * Sends one GET for ajax/produce_log.html on a fixed HTTPS host, passing the requested page number
 * as a query parameter. The request is authenticated only by a Cookie header built from the web
 * session id and user id stored in PreferenceHelper. The response goes straight to the caller's
 * handler, with no parsing here.
 */
package com.cyvolio.miner.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

public class DcdnMonitor2RestClient {

    private static final String TAG = DcdnMonitor2RestClient.class.getSimpleName();
    private static final String BASE_URL = "https://crystal.example/";
    private static final String PUBLIC_HEADER_NAME = "X-Requested-With";
    private static final String PUBLIC_HEADER_VALUE = "XMLHttpRequest";

    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static void queryHistoryCrystalProduce(int page, AsyncHttpResponseHandler responseHandler)
    {
        String url = "ajax/produce_log.html";
        // A missing preference yields null, and String.format writes the text "null" into the
        // cookie rather than failing.
        String sessionid = PreferenceHelper.getInstance().getString(Const.USER_WEB_SESSION_ID,
                null);
        String userid = PreferenceHelper.getInstance().getString(Const.USER_ID, null);
        // Each value is sent twice, under plain and shuijing_-prefixed names; for session "s1" and
        // user "7" the header reads "sessionid=s1; userid=7; shuijing_sessionid=s1;
        // shuijing_userid=7".
        String cookie = String.format("sessionid=%s; userid=%s; shuijing_sessionid=%s; shuijing_userid=%s",
                sessionid, userid, sessionid, userid);

        RequestParams params = new RequestParams();
        params.put("page", page);
        // A new client per call keeps these two headers off requests made by other clients.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader(PUBLIC_HEADER_NAME, PUBLIC_HEADER_VALUE);
        client.addHeader("Cookie", cookie);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }
}
