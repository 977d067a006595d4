/*
 * Logs the user out through the web service unless offline, and falls back to a locally built
 * successful result whenever the server call is skipped or fails. As a result, the callback
 * receives a result with success set whenever call() does not throw.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;

import roboguice.util.RoboAsyncTask;

public class LogoutUser extends RoboAsyncTask<PearsonWebService.LogoutResult> {

    private PearsonWebService webService;
    private LogoutUserCallback callback;
    private boolean offline;

    public LogoutUser(PearsonWebService webService,
            LogoutUserCallback callback, boolean offline) {

        super();
        this.webService = webService;
        this.callback = callback;
        this.offline = offline;
    }

    @Override
    public PearsonWebService.LogoutResult call() throws Exception {

        Log.d("Datastore: Logout User", "Started logout process");
        PearsonWebService.LogoutResult result = null;
        // The server is contacted only when a web service is present and the task is not offline;
        // otherwise result stays null.
        if (this.webService != null && !this.offline) {
            result = this.webService.logout();
        }
        if (result != null) {
            if (result.success) {
                return result;
            } else {
                // A server-side failure is only logged; control falls through to the local logout
                // below.
                Log.d("Datastore: Logout User", "Logout Error: " + result.error);
            }
        }

        // Forget about the web service and report a successful local logout.
        webService = null;
        // Reached when offline, when there is no web service, or after a failed server logout such
        // as success false with an error message; the user is still logged out locally.
        PearsonWebService.LogoutResult localLogoutResult = new PearsonWebService.LogoutResult();
        localLogoutResult.success = true;
        return localLogoutResult;
    }

    @Override
    protected void onSuccess(PearsonWebService.LogoutResult result) {

        // Given call(), this is true on every path; the field is dropped so the task holds no web
        // service after logout.
        if (result.success) {
            this.webService = null;
        }
        this.callback.logoutCompleted(result);
    }
}
