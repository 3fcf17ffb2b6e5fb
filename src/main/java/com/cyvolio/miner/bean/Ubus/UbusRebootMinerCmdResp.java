package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;

public class UbusRebootMinerCmdResp extends UbusBaseCmdResp implements Serializable {

    private static final long serialVersionUID = -6612144167062530365L;

    @Override
    public void parseCollection() {
        super.parseCollection();

        // An empty collection leaves resultCode as the base class set it.
        if (resultCollection.isEmpty())
            Log.w(TAG, "Empty collection can not be parsed.");
        else {
            Gson gson = new GsonBuilder()   // for constructing json object
                    .excludeFieldsWithoutExposeAnnotation() // keep fields with @Expose Annotation only
                    .enableComplexMapKeySerialization() // enable key of complex Map can be serialized to object
                    .serializeNulls() // enable properties(fields) with null values are serialized
                    .setDateFormat("yyyy-MM-dd hh:mm") // set customized Data Format
                    .create();
            String resultCollectionJson = gson.toJson(resultCollection);
            Log.d(TAG, "collection:" + resultCollectionJson);
            JsonParser jsonParser = new JsonParser();

            JsonArray jsonResultCollection = jsonParser.parse(resultCollectionJson).getAsJsonArray();
            // The only payload on success is ["0"], so only the code is read; a non-zero code
            // means failure.
            resultCode = gson.fromJson(jsonResultCollection.get(0), int.class);
        }
    }
}
