/*
 * Default receiver for MinerHttpHandler results, in which every method only writes to the log, so
 * callers subclass it and override the outcomes they care about. The failure overloads mirror the
 * client library's three HTTP failure forms, plus a two-argument form used for parse errors
 * reported with status 0. Success arrives either as a list for array replies or as a single object
 * for object replies, each together with the raw JSON.
 */
package com.cyvolio.miner.api.callback;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseCallback<T> {

    private static final String TAG = "ResponseCallback";

    /**
     * Held weakly so a pending request does not keep the Context from being garbage-collected;
     * this field stays null when the no-argument constructor is used.
     */
    private WeakReference<Context> context;

    public ResponseCallback() {

    }

    public ResponseCallback(Context cxt) {
        this.context = new WeakReference<Context>(cxt);
    }

    public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
        Log.e(TAG, "onFailure with status code: " + statusCode + "\n"
                + "responseString: " + responseString + "\n" + "error: "
                + throwable.getMessage());
    }

    public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONArray errorResponse) {
        Log.e(TAG, "onFailure with status code: " + statusCode + "\n"
                + "error: " + throwable.getMessage());
    }

    public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONObject errorResponse) {
        Log.e(TAG, "onFailure with status code: " + statusCode + "\n"
                + "error: " + throwable.getMessage());
    }

    /**
     * MinerHttpHandler calls this form with status 0 when a reply cannot be mapped, because there
     * are no headers or body to report then.
     */
    public void onFailure(int statusCode, Throwable throwable) {
        Log.e(TAG, "onFailure with status code: " + statusCode
                + " and error: " + throwable.getMessage());
    }

    public void onSuccess(JSONArray responseBody, List<T> object) {
        // MinerHttpHandler always passes a built list, which is empty for an empty array, so
        // size() here is at least zero.
        Log.d(TAG, "onSuccess with object list returned: " + object.size());
    }

    public void onSuccess(JSONObject responseBody, T object) {
        Log.d(TAG, "onSuccess with object returned");
    }
}
