/*
 * Describes an available app update as read from JSON by Gson: version name and code, supported OS
 * range, update type, download URL, size and MD5 checksum. There are no setters, so the fields get
 * their values from Gson deserialization. getApkName derives the download's file name from the
 * URL.
 */
package com.cyvolio.miner.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateSchema implements Serializable {

    @Expose
    @SerializedName("versionName")
    private String versionName;

    @Expose
    @SerializedName("versionCode")
    private int versionCode;

    @Expose
    @SerializedName("os")
    private String os;

    @Expose
    @SerializedName("miniOSVersion")
    private String miniOSVersion;

    @Expose
    @SerializedName("maxOSVersion")
    private String maxOSVersion;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("updateType")
    private int updateType;

    /**
     * The JSON key "size" maps to this field.
     */
    @Expose
    @SerializedName("size")
    private int apkSize;

    @Expose
    @SerializedName("md5")
    private String md5;


    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getOS() {
        return os;
    }

    public String getMiniOSVersion() {
        return miniOSVersion;
    }

    public String getMaxOSVersion() {
        return maxOSVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public int getUpdateType() {
        return updateType;
    }

    public int getApkSize() {
        return apkSize;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * Takes the text after the last slash: "a/b/miner.apk" gives "miner.apk", a URL ending in a
     * slash gives an empty string, and a null URL or one with no slash gives null.
     */
    public String getApkName() {
        String apkName = null;
        if (url != null) {
            int pos = url.lastIndexOf("/");
            if (pos != -1) {
                apkName = url.substring(pos + 1);
            }
        }

        return apkName;
    }

    @Override
    public String toString() {
        return "versionName:" + versionName + " versionCode:" + versionCode + " os:" + os + " miniOSVersion:" + miniOSVersion + " maxOSVersion:" + maxOSVersion + " description:" + description + " url:" + url + " updateType:" + updateType + " md5:" + md5;

    }
}
