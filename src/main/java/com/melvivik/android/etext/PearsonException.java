package com.melvivik.android.etext;

/** Custom Exception carrying an error message. */
public class PearsonException extends Exception {

    /**
     * The message passes unchanged to Exception and is returned by getMessage.
     */
    public PearsonException(String msg) {
        super(msg);
    }

}
