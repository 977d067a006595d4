package com.melvivik.android.etext;

import android.os.AsyncTask;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.webservice.PearsonUrl;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.stubserver.StubServer;

/**
 * Starts the stub web service on a free port of this machine and points the app's server
 * setting at it, as PearsonApplication does at start with the configured base URL.
 */
public class StubServerRule extends ExternalResource {
    private final StubServer server = new StubServer();

    @Override
    protected void before() throws Throwable {
        server.start(0);
        String baseUrl = server.getBaseUrl();
        PearsonUrl.setBaseUrl(baseUrl);
        PearsonUrl.setLoginUrl(baseUrl + "ebook/ipad/login");
        PearsonUrl.setLogoutUrl(baseUrl + "ebook/ipad/logout");
    }

    /** The running stub; it answers one request at a time while holding its own lock. */
    public StubServer server() {
        return server;
    }

    @Override
    protected void after() {
        awaitBackgroundWork();
        server.stop();
    }

    /**
     * Runs the main looper until the app's background tasks and image downloads have been quiet
     * for a while. Robolectric takes the application away once a test ends, and a task still
     * running then fails for want of it.
     */
    public void awaitBackgroundWork() {
        List<ThreadPoolExecutor> pools = List.of((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR,
                ReflectionHelpers.getStaticField(roboguice.util.SafeAsyncTask.class, "DEFAULT_EXECUTOR"),
                ReflectionHelpers.getField(SimpleImageDownloader.getInstance(), "executor"));
        for (int quiet = 0, i = 0; quiet < 20 && i < 2000; i++) {
            boolean idle = pools.stream().allMatch(p -> p.getActiveCount() == 0 && p.getQueue().isEmpty());
            quiet = idle ? quiet + 1 : 0;
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Signs the user in through the app's DataStore, as the login screen does, and waits for the stub to accept. */
    public void signIn(String login, String password) throws Exception {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        Boolean[] done = { null };
        app.getDataStore().loginUser(login, md5(password), new LoginProcessCallback() {
            @Override
            public void loginProcessCompleted(boolean success) {
                done[0] = success;
            }
        }, null);
        for (int i = 0; i < 1000 && done[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Boolean.TRUE, done[0]);
    }

    /** The hex MD5 of the lower-cased password, as the login screen sends it. */
    public static String md5(String password) throws Exception {
        return new Encrypter("MD5").encryptToHexString(password.toLowerCase());
    }
}
