package com.melvivik.android.etext.datastore;

public class UnknownAssetResult {
    /**
     * Always fails: throw null raises a NullPointerException, whatever the input.
     */
    public void processResult(String responseJson) {
        throw null;
    }
}
