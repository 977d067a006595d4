/*
 * Told whether the login succeeded once the login process completes.
 */
package com.melvivik.android.etext.webservice.callbacks;

public abstract class LoginProcessCallback {
    public abstract void loginProcessCompleted(boolean success);
}
