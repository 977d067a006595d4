package com.melvivik.android.etext;

import org.junit.rules.ExternalResource;

import com.melvivik.android.etext.webservice.PearsonUrl;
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

    @Override
    protected void after() {
        server.stop();
    }

    public StubServer stub() {
        return server;
    }

    /** The hex MD5 of the lower-cased password, as the login screen sends it. */
    public static String md5(String password) throws Exception {
        return new Encrypter("MD5").encryptToHexString(password.toLowerCase());
    }
}
