/*
 * Tells callers whether files can be written to external storage now, by comparing the current
 * storage state with the mounted-for-read-and-write state.
 */
package com.rentabex.techwolvessongs;

import android.os.Environment;

/**
 * Checks on the external storage that holds the downloaded files.
 */
public class StorageUtils {

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
