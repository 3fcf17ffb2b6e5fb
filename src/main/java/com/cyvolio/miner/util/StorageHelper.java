package com.cyvolio.miner.util;

import com.cyvolio.miner.app.MinerApplication;

import java.io.File;

/**
 * The folders for downloaded updates and other downloads, under the app's external files.
 */
public class StorageHelper {
    private static final StorageHelper mInstance = new StorageHelper();

    public static StorageHelper getInstance() {
        return mInstance;
    }

    /** Null while external storage is not available. */
    private String getDirPath(String name) {
        // Null while external storage is unmounted. Folders here are removed with the app and need
        // no storage permission.
        File base = MinerApplication.getInstance().getExternalFilesDir(null);
        return base == null ? null : new File(base, name).getPath();
    }

    /** Creates the folder if needed; false when external storage can't hold it. */
    private boolean prepareDir(String path) {
        // mkdirs() returns false for a folder that already exists, so isDirectory() is checked
        // first. A plain file with the same name makes this false.
        return path != null && (new File(path).isDirectory() || new File(path).mkdirs());
    }

    public String getUpdateDirPath() {
        return getDirPath("update");
    }

    public String getDownloadDirPath() {
        return getDirPath("download");
    }

    public boolean prepareUpdateDir() {
        return prepareDir(getUpdateDirPath());
    }

    public boolean prepareDownloadDir() {
        return prepareDir(getDownloadDirPath());
    }
}
