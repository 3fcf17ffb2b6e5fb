/*
 * Decodes the response to a schedule query. The inherited collection goes through Gson into a JSON
 * array, and element 0 gives the status code. Only when that code is 0 is element 1 mapped into an
 * entity, whose "hours" list becomes the schedule. getScheduleList depends on parseCollection
 * having run first.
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
import java.util.List;

public class UbusGetScheduleCmdResp extends UbusBaseCmdResp implements Serializable {
    private static final long serialVersionUID = -2550140320190970542L;
    /**
     * Holds a null list until a successful parse replaces it, so callers must handle null from
     * getScheduleList.
     */
    private ResultEntity resultEntity = new ResultEntity();

    @Override
    public void parseCollection() {
        super.parseCollection();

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
            // Element 0 is the status code; a nonzero code leaves the entity untouched and element
            // 1 unread.
            resultCode = gson.fromJson(jsonResultCollection.get(0), int.class);
            if (resultCode == 0) {
                resultEntity = gson.fromJson(jsonResultCollection.get(1), ResultEntity.class);
            }
        }
    }

    public List<UbusScheduleItem> getScheduleList() {
        return resultEntity.getScheduleList();
    }

    private class ResultEntity implements Serializable {
        private static final long serialVersionUID = -1514824242776524930L;

        @Expose
        @SerializedName("hours")
        private List<UbusScheduleItem> scheduleList;

        List<UbusScheduleItem> getScheduleList() {
            return scheduleList;
        }
    }
}
