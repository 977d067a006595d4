/*
 * Receives the web service's logout result, with its success flag and error.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.webservice.PearsonWebService;

public abstract class LogoutUserCallback {
    public abstract void logoutCompleted(PearsonWebService.LogoutResult result);
}
