package com.cyvolio.miner.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The shared Gson for the replies: like the beans' own parsers it maps only @Expose fields.
 */
public class GsonHelper {
    private static final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .create();

    public static Gson getGsonInstance() {
        return mGson;
    }
}
