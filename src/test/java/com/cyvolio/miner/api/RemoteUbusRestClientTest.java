package com.cyvolio.miner.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RemoteUbusRestClientTest {

    /** Catches what RemoteUbusRestClient posts instead of sending it. */
    static class CapturingClient extends AsyncHttpClient {
        String url;
        String body;

        @Override
        public RequestHandle post(Context context, String url, HttpEntity entity,
                String contentType, ResponseHandlerInterface responseHandler) {
            this.url = url;
            try {
                body = EntityUtils.toString(entity, "UTF-8");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        }
    }

    @Test
    public void setDeviceNameSendsModuleFunctionAndParams() throws Exception {
        PreferenceHelper.getInstance().setString(Const.USER_SESSION_ID, "S1");
        PreferenceHelper.getInstance().setString(Const.USER_ID, "42");
        CapturingClient client = new CapturingClient();
        Field field = RemoteUbusRestClient.class.getDeclaredField("client");
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, client);
        try {
            RemoteUbusRestClient.setDeviceName("dev-1", "书房", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, byte[] body) {
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] body, Throwable e) {
                }
            });
        } finally {
            field.set(null, old);
        }

        assertEquals("http://api.miner.example:5171/ubus?session_id=S1&account_id=42", client.url);
        JsonObject json = new JsonParser().parse(client.body).getAsJsonObject();
        assertEquals("2.0", json.get("jsonrpc").getAsString());
        assertEquals("call", json.get("method").getAsString());
        JsonArray params = json.getAsJsonArray("params");
        assertEquals(4, params.size());
        assertEquals("", params.get(0).getAsString());
        assertEquals("server", params.get(1).getAsString());
        assertEquals("set_device_name", params.get(2).getAsString());
        JsonObject args = params.get(3).getAsJsonObject();
        assertEquals("dev-1", args.get("device_id").getAsString());
        assertEquals("书房", args.get("device_name").getAsString());
        assertEquals(2, args.size());
    }
}
