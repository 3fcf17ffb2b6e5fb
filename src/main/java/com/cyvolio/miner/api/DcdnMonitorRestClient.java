/*
 * Requests the day trend for one device id from a fixed HTTPS monitor host with a GET. It builds
 * the same cookie pair as the other monitor client, from the web session id and user id in
 * PreferenceHelper, and marks the call with an X-Requested-With header. The raw response is handed
 * to the caller's handler.
 */
package com.cyvolio.miner.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

public class DcdnMonitorRestClient {

    private static final String TAG = DcdnMonitorRestClient.class.getSimpleName();
    private static final String BASE_URL = "https://monitor.crystal.example/";
    private static final String PUBLIC_HEADER_NAME = "X-Requested-With";
    private static final String PUBLIC_HEADER_VALUE = "XMLHttpRequest";

    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static void queryHistorySpeed(String dcdnId, AsyncHttpResponseHandler responseHandler)
    {
        // The id is concatenated without URL encoding, so "abc" gives
        // monitor/singleTrend/type/day/dcdnid/abc.html, and any reserved character in it changes
        // the path.
        String url = "monitor/singleTrend/type/day/dcdnid/" + dcdnId + ".html";
        String sessionid = PreferenceHelper.getInstance().getString(Const.USER_WEB_SESSION_ID,
                null);
        String userid = PreferenceHelper.getInstance().getString(Const.USER_ID, null);
        String cookie = String.format("sessionid=%s; userid=%s; shuijing_sessionid=%s; shuijing_userid=%s",
                sessionid, userid, sessionid, userid);

        RequestParams params = new RequestParams();
        // The ajax flag goes in the query string, since the client sends RequestParams as query
        // parameters on a GET.
        params.put("ajax", "true");
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader(PUBLIC_HEADER_NAME, PUBLIC_HEADER_VALUE);
        client.addHeader("Cookie", cookie);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }
}
