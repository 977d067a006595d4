package com.melvivik.android.etext.datastore;

public class UnknownAssetResult {
    /**
     * Does nothing here; callers override it to handle the result.
     */
    public void processResult(String responseJson) {
    }
}
