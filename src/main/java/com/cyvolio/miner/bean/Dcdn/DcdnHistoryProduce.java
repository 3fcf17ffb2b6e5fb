/*
 * Holds one page of a history response read by Gson: paging counts, a result string and a list of
 * per-date entries whose date and crystal values stay as strings.
 */
package com.cyvolio.miner.bean.Dcdn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DcdnHistoryProduce implements Serializable {
    private static final long serialVersionUID = 4389295497101180646L;

    @SerializedName("total")
    @Expose
    private int totalHistoryItemNums;

    @SerializedName("page")
    @Expose
    private int page;

    @SerializedName("result")
    @Expose
    private String result;

    /**
     * Starts as an empty list, so when the items key is missing, callers get an empty list rather
     * than null. The getter returns this same list, so changes made through it show up here.
     */
    @SerializedName("items")
    @Expose
    private List<DcdnDayProduce> dcdnDayProduceList = new ArrayList<>();

    public int getTotalHistoryItemNums() {
        return totalHistoryItemNums;
    }

    public int getPage() {
        return page;
    }

    public String getResult() {
        return result;
    }

    public List<DcdnDayProduce> getDcdnDayProduceList() {
        return dcdnDayProduceList;
    }

    public class DcdnDayProduce implements Serializable {
        private static final long serialVersionUID = 6503572922972257896L;

        @SerializedName("date")
        @Expose
        public String date;

        @SerializedName("crystal")
        @Expose
        public String crystal;
    }
}
