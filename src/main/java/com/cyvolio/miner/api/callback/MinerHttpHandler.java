/*
 * Turns JSON replies from the async HTTP client into instances of T with Gson and passes them, or
 * any failure, to a ResponseCallback. The constructor reads T's class from the generic superclass,
 * so the handler has to be created as a subclass that fixes T, such as new
 * MinerHttpHandler<Foo>(cb) {}. An array reply is mapped element by element into a list, and an
 * object reply is mapped to a single T. The three HTTP failure forms are passed on unchanged,
 * while a body that cannot be mapped is reported through onFailure(0, exception).
 */
package com.cyvolio.miner.api.callback;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.util.GsonHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinerHttpHandler<T> extends JsonHttpResponseHandler {

    private String TAG = "MinerHttpHandler";

    private Gson gson;

    private ResponseCallback<T> callback;

    /**
     * Gson needs a runtime class to build T, and erased generics give none, so the class is
     * captured once here and reused for every reply.
     */
    private Class<T> entityClass;

    @SuppressWarnings("unchecked")
    public MinerHttpHandler(ResponseCallback<T> c) {
        this.callback = c;
        this.gson = GsonHelper.getGsonInstance();
        // the entity type comes from the type argument of the concrete subclass
        Type superClass = getClass().getGenericSuperclass();
        // Index 0 is the subclass's only type argument, so new MinerHttpHandler<Foo>(cb) {} yields
        // Foo.class; a parameterized argument such as List<Foo> is not a Class, and this cast then
        // throws.
        this.entityClass = (Class<T>) ((ParameterizedType) superClass)
                .getActualTypeArguments()[0];
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
        this.callback.onFailure(statusCode, headers, responseString, throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONArray errorResponse) {
        this.callback.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONObject errorResponse) {
        this.callback.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          JSONArray responseBody) {
        super.onSuccess(statusCode, headers, responseBody);
        Log.d("HTTP", "ResponseCode:" + statusCode + " BODY:\n" + responseBody.toString());

        try {
            // The list keeps array order, so [{…},{…}] gives two items and [] gives an empty list;
            // an element that is not an object, as in [1,2], makes getJSONObject throw, and the
            // partial list is dropped.
            int arrayLength = responseBody.length();
            ArrayList<T> items = new ArrayList<T>();
            for (int index = 0; index < arrayLength; index++) {
                T typeObj = parseToType(responseBody.getJSONObject(index));
                items.add(typeObj);
            }
            this.callback.onSuccess(responseBody, items);
        } catch (JSONException e1) {
            e1.printStackTrace();
            // Status 0 here marks a local parse failure, not an HTTP status, and the callback
            // receives the exception instead of a body.
            this.callback.onFailure(0, e1);
        } catch (JsonSyntaxException e2) {
            e2.printStackTrace();
            // An element that Gson cannot map to T fails the whole reply the same way.
            this.callback.onFailure(0, e2);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          JSONObject responseBody) {
        super.onSuccess(statusCode, headers, responseBody);
        Log.d("HTTP", "ResponseCode:" + statusCode + " BODY:\n" + responseBody.toString());
        try {
            // Only Gson mapping errors can arise here, because the object has already been parsed
            // as JSON by the client library.
            this.callback.onSuccess(responseBody, parseToType(responseBody));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            this.callback.onFailure(0, e);
        }

    }

    /**
     * Gson is fed the object's JSON text because it does not read org.json trees; the method is
     * protected so a subclass can replace the mapping.
     */
    protected T parseToType(JSONObject json) throws JsonSyntaxException {
        return gson.fromJson(json.toString(), this.entityClass);
    }
}
