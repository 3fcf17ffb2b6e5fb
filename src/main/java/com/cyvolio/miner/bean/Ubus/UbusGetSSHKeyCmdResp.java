/*
 * Decodes the response to an SSH-key request. After the inherited parsing fills resultCollection,
 * the collection becomes a JSON array whose first element is a status code. Only when that code is
 * zero is the second element mapped into a private entity that holds the key. getSshKey reads that
 * entity, so it is meaningful only after parseCollection has run and succeeded.
 */
package com.cyvolio.miner.bean.Ubus;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UbusGetSSHKeyCmdResp extends UbusBaseCmdResp implements Serializable {

    private static final long serialVersionUID = -6151965498089164116L;
    /**
     * Starts as an empty entity, so getSshKey returns null before parsing, on an empty collection,
     * or when the code is nonzero.
     */
    private ResultEntity resultEntity = new ResultEntity();

    @Override
    public void parseCollection() {
        super.parseCollection();

        if (resultCollection.isEmpty()) {
            Log.w(TAG, "Empty collection can not be parsed.");
        } else {
            // Only @Expose fields are mapped, so any new entity field needs that annotation to be
            // read.
            Gson gson = new GsonBuilder()   // for constructing json object
                    .excludeFieldsWithoutExposeAnnotation() // keep fields with @Expose Annotation only
                    .enableComplexMapKeySerialization() // enable key of complex Map can be serialized to object
                    .serializeNulls() // enable properties(fields) with null values are serialized
                    .setDateFormat("yyyy-MM-dd hh:mm") // set customized Data Format
                    .create();
            String resultCollectionJson = gson.toJson(resultCollection);
            JsonParser jsonParser = new JsonParser();

            JsonArray jsonResultCollection = jsonParser.parse(resultCollectionJson).getAsJsonArray();
            resultCode = gson.fromJson(jsonResultCollection.get(0), int.class);
            if (resultCode == 0) {
                resultEntity = gson.fromJson(jsonResultCollection.get(1), ResultEntity.class);
            }
        }
    }

    public String getSshKey() {
        return resultEntity.getSshKey();
    }

    private class ResultEntity implements Serializable {
        private static final long serialVersionUID = 3719746895595270433L;

        @Expose
        @SerializedName("password")
        private String sshKey;

        public String getSshKey() {
            return sshKey;
        }
    }
}
