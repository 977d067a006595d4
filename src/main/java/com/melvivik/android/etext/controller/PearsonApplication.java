/*
 * At start it points the URL holder at the server set in resources, makes the notification
 * channel, starts analytics and builds the DataStore. Other code then reads and sets the shared
 * session, book and flags through its getters. User details come from the live web session when
 * there is one, and otherwise from the saved login preferences. It also wraps cached-page streams
 * in AES-CTR encryption, using a per-install key kept in preferences and a random IV at the head
 * of each file.
 */
package com.melvivik.android.etext.controller;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.client.BasicCookieStore;

import roboguice.application.RoboApplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.webservice.PearsonUrl;
import com.melvivik.android.etext.webservice.PearsonWebService;

/**
 * The app-wide state: the one DataStore, the signed-in web client, the open book and the
 * product flags, which are read from the "PearsonSettings" preferences and are off by default.
 */
public class PearsonApplication extends RoboApplication {
    public static final String SETTINGS = "PearsonSettings";

    private DataStore dataStore;
    private ActiveBook currentBook;
    private PearsonWebService webService;
    private boolean powerRumba;
    private BasicCookieStore powerSchoolCookieStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // RoboAsyncTask's context provider is injected when the injector is made.
        getInjector();
        // The login and logout URLs are the base URL with a path appended, so the configured base
        // must end in a slash; for example, base B gives B followed by ebook/ipad/login.
        String baseUrl = getString(R.string.server_base_url);
        PearsonUrl.setBaseUrl(baseUrl);
        PearsonUrl.setLoginUrl(baseUrl + "ebook/ipad/login");
        PearsonUrl.setLogoutUrl(baseUrl + "ebook/ipad/logout");
        // Channels exist only from Android O on; HomeActivity starts the keep-alive service in the
        // foreground there, and the channel is made here at start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("NOTIFICATION_CHANNEL_KEEP_ALIVE_SERVICE",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        GAManager.initilize(this, "");
        dataStore = new DataStore(this);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public ActiveBook getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(ActiveBook currentBook) {
        this.currentBook = currentBook;
    }

    public PearsonWebService getWebService() {
        return webService;
    }

    public void setWebService(PearsonWebService webService) {
        this.webService = webService;
    }

    /**
     * Online means a web client has been set and holds a session.
     */
    public boolean isUserLoggedInOnline() {
        return webService != null && webService.getCurrentSession() != null;
    }

    /**
     * The live session's user id comes first; otherwise the id saved in the login credentials
     * preferences is used, or 0 when none was saved.
     */
    public int getUserId() {
        if (isUserLoggedInOnline()) {
            return webService.getCurrentSession().getUser().getId();
        }
        return credentials().getInt("userid", 0);
    }

    /**
     * The role is kept in a preferences file named after the user id, so user 42 reads file "42".
     * A missing or zero role falls back to the role id held by the URL holder.
     */
    public int getUserRoleId() {
        int roleId = getSharedPreferences(Integer.toString(getUserId()), MODE_PRIVATE).getInt("roletypeid", 0);
        return roleId != 0 ? roleId : PearsonUrl.getRoleId();
    }

    /**
     * Role id 3 is the only one treated as instructor here; with no saved role, the answer depends
     * on the fallback above.
     */
    public boolean isInstructor() {
        return getUserRoleId() == 3;
    }

    /**
     * Follows the same online-then-saved order as getUserId, with an empty string when nothing was
     * saved.
     */
    public String getSMSUserId() {
        if (isUserLoggedInOnline()) {
            return webService.getCurrentSession().getUser().getSMSUserId();
        }
        return credentials().getString("smsuserid", "");
    }

    /**
     * Read only from saved credentials, never from the live session, and empty when unset.
     */
    public String getContentUrl() {
        return credentials().getString("contenturl", "");
    }

    private SharedPreferences credentials() {
        return getSharedPreferences("PearsonLoginCredentials", 0);
    }

    /**
     * An unknown package yields an empty string rather than an exception.
     */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Every flag below reads this one file and is false until set to true.
     */
    private boolean setting(String name) {
        return getSharedPreferences(SETTINGS, MODE_PRIVATE).getBoolean(name, false);
    }

    public boolean isProduction() {
        return setting("production");
    }

    public boolean isRumba() {
        return setting("rumba");
    }

    public boolean isPowerSchoolMode() {
        return setting("powerschool");
    }

    public boolean isEcollege() {
        return setting("ecollege");
    }

    public boolean isCanadian() {
        return setting("canadian");
    }

    /**
     * Unlike the other flags, this one lives only in memory and is false again after the process
     * restarts.
     */
    public boolean isPowerRumba() {
        return powerRumba;
    }

    public void setPowerRumba(boolean powerRumba) {
        this.powerRumba = powerRumba;
    }

    public BasicCookieStore getPowerSchoolCookieStore() {
        return powerSchoolCookieStore;
    }

    public void setPowerSchoolCookieStore(BasicCookieStore powerSchoolCookieStore) {
        this.powerSchoolCookieStore = powerSchoolCookieStore;
    }

    /**
     * True only when the book loaded successfully and its user book has the given id; a null book
     * or a null user book gives false.
     */
    public boolean isActiveBookValid(ActiveBook book, int userBookId) {
        return book != null && book.isSuccess() && book.getUserBook() != null
                && book.getUserBook().getUserBookId() == userBookId;
    }

    /** Cached pages are kept encrypted with a key made for this installation; each file starts with its IV. */
    public OutputStream getEncryptionOutputStream(FileOutputStream out) {
        try {
            // CTR mode needs a fresh IV per file, since reusing one with the same key would repeat
            // the keystream.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            // The IV is written in clear before any ciphertext, so the reader takes it from the
            // first 16 bytes.
            out.write(iv);
            return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream getDecryptionInputStream(FileInputStream in) {
        try {
            byte[] iv = new byte[16];
            // A read that returns fewer than 16 bytes, as with a shorter file, fails here rather
            // than decrypting with a partial IV.
            if (in.read(iv) != iv.length) {
                throw new IOException("cached file too short");
            }
            // The stream is left just past the IV, so the cipher sees only the ciphertext.
            return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Synchronized, so that pages cached at once by several threads all get the one key made first. */
    private synchronized Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // The key lives in its own preferences file, apart from the login and flag files.
        SharedPreferences prefs = getSharedPreferences("PearsonPageCache", MODE_PRIVATE);
        String key = prefs.getString("key", null);
        // First use makes a 16-byte random key (AES-128), stored as Base64 with no line breaks;
        // commit writes it before returning, so later calls and later processes read the same key.
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString("key", key).commit();
        }
        // CTR needs no padding, so a cached file is 16 bytes of IV plus exactly as many bytes as
        // the page.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // Decoding uses the same NO_WRAP flag as the encoding above, and the same key and IV
        // rebuild the same keystream for either mode.
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
