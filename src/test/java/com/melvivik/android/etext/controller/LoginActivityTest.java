/*
 * Drives the login screen under Robolectric against the stub server held by StubServerRule, then
 * follows the intents it starts into the home screen and the reader. The static helpers work
 * together: login() builds a fresh LoginActivity, signIn() fills both fields, clicks submit and
 * builds the HomeActivity from the intent it started, and next() and waitFor() poll until a
 * background result reaches the main thread. The tests cover the bookshelf after sign-in, error
 * dialogs, saved and offline sign-in, deep links, the support link, sign-in with preference flags
 * written by setting(), and a web sign-in finished from a redirect URL.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.webservice.PearsonUrl;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Polls the condition up to 300 times. Each round sleeps 20 ms of real time so the app's
     * worker threads can run, then advances the paused main looper by 100 ms so what they posted
     * back runs. The worst case is about 6 s of wall time and 30 s of simulated time, after which
     * the final assertion fails the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent next(Activity activity) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued while polling; getNextStartedActivity
        // then removes it, so a later call on the same activity sees the next one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Types the user name and password on the login screen, signs in and opens the home screen it starts. */
    static HomeActivity signIn(LoginActivity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.login_usernameField)).setText(user);
        ((EditText) login.findViewById(R.id.login_passwordField)).setText(password);
        // The home screen intent only arrives after the stub server answers the sign-in, hence
        // next() rather than a direct read.
        login.findViewById(R.id.login_submitButton).performClick();
        Intent home = next(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume with the login's intent,
        // so any extras from a deep link reach the home screen.
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Writes the flag as true into the application's SETTINGS preferences; commit() writes
     * synchronously, so an activity built afterwards reads it in onCreate.
     */
    static void setting(String flag) {
        RuntimeEnvironment.getApplication().getSharedPreferences(PearsonApplication.SETTINGS, 0).edit()
                .putBoolean(flag, true).commit();
    }

    @Test
    public void signingInOpensTheBookshelfWithTheUsersBooksAndTheExpiredOneGreyed() throws Exception {
        HomeActivity home = signIn(login(), "student", "Reader1");

        GridView grid = home.findViewById(R.id.bookshelf_grid);
        // The adapter fills in only after the bookshelf request returns, so its count is polled
        // until all three books are in.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // A null convert view makes the adapter inflate a fresh cell for position i,
            // independent of what the grid has laid out.
            View cell = grid.getAdapter().getView(i, null, grid);
            String title = ((TextView) cell.findViewById(R.id.bookshelf_book_cell_title)).getText().toString();
            titles.add(title);
            ImageButton cover = cell.findViewById(R.id.bookshelf_book_cell_image);
            // The title doubles as the failure message; only the Basic Chemistry cover is expected
            // disabled, and every other cover enabled.
            assertEquals(title, !title.equals("Basic Chemistry"), cover.isEnabled());
        }
        // The list pins down the shelf's order as well as its contents.
        assertEquals(List.of("Basic Chemistry", "Introduction to Biology", "World History"), titles);
    }

    @Test
    public void aWrongPasswordAndAnEmptyFieldEachGiveTheirMessage() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.login_submitButton).performClick();
        // The empty-field dialog is already showing right after the click, so no wait is needed
        // here.
        assertEquals(login.getString(R.string.login_empty), message(ShadowAlertDialog.getLatestAlertDialog()));

        ((EditText) login.findViewById(R.id.login_usernameField)).setText("student");
        ((EditText) login.findViewById(R.id.login_passwordField)).setText("wrong");
        login.findViewById(R.id.login_submitButton).performClick();
        // A wrong password needs the server's reply, so the latest dialog is polled until it
        // carries the failure text; until then it is still the empty-field one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message(ShadowAlertDialog.getLatestAlertDialog()).equals(login.getString(R.string.login_failure)));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theSavedCredentialsSignInAgainAndOfflineWhenTheServerIsDown() throws Exception {
        // This sign-in saves the credentials that the next two login screens reuse.
        signIn(login(), "student", "Reader1");

        LoginActivity again = login();
        // No field is filled and no button clicked: the login screen starts the home screen by
        // itself from the saved sign-in.
        assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());
        PearsonApplication app = (PearsonApplication) again.getApplication();
        assertTrue(app.isUserLoggedInOnline());

        // the server goes down and the app starts afresh
        server.server().stop();
        app.setWebService(null);
        LoginActivity offline = login();
        assertEquals(HomeActivity.class.getName(), next(offline).getComponent().getClassName());
        // The home screen still opens, the data store is offline, and the user id 1001 from the
        // earlier sign-in is kept.
        assertTrue(app.getDataStore().isOffline());
        assertEquals(1001, app.getUserId());
    }

    @Test
    public void aDeepLinkOpensTheAppAtThatBookAndPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("etextreader://launch?globaluser=sms1001&book=101&pagenum=2"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        HomeActivity home = signIn(login, "student", "Reader1");

        Intent reader = next(home);
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        // The book id travels as a long extra and the page as a string extra; a getter of the
        // other type would return its default instead.
        assertEquals(101, reader.getLongExtra("bookid", 0));
        assertEquals("2", reader.getStringExtra("printedPageNumber"));
    }

    @Test
    public void aDeepLinkWhoseCourseIsNotANumberStillOpensTheBook() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("etextreader://launch?globaluser=sms1001&book=101&course=BIO-A"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertEquals(101, next(signIn(login, "student", "Reader1")).getLongExtra("bookid", 0));
    }

    @Test
    public void aDeepLinkForTheSavedUserSignsInByItselfAndOneForAnotherUserClearsTheSignIn() throws Exception {
        // Saves the student's credentials up front, so the login screen built below has them
        // without any typing.
        server.signIn("student", "reader1");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("etextreader://launch?globaluser=sms1001&book=101&pagenum=2"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        // The link's user matches the saved sign-in, so the login screen starts the home screen on
        // its own and the home screen goes on to the reader.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next(login)).setup().get();
        Intent reader = next(home);
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, reader.getLongExtra("bookid", 0));
        assertEquals("2", reader.getStringExtra("printedPageNumber"));

        link.setData(Uri.parse("etextreader://launch?globaluser=sms1002&book=101"));
        // The same intent carrying another global user gives a login screen with both fields
        // empty.
        LoginActivity other = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertEquals("", ((EditText) other.findViewById(R.id.login_usernameField)).getText().toString());
        assertEquals("", ((EditText) other.findViewById(R.id.login_passwordField)).getText().toString());
    }

    @Test
    public void theCustomerSupportLinkAsksBeforeLeavingTheApp() throws Exception {
        LoginActivity login = login();
        // The support button only raises a confirmation dialog; nothing is started until its
        // positive button is clicked.
        login.findViewById(R.id.login_supportButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.leaving_etext), shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser = next(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(login.getString(R.string.support_url), browser.getDataString());
    }

    @Test
    public void anECollegeDeepLinkSignsInWithGlobalUserAndSiteAndSignOutWarnsFirst() throws Exception {
        // With this flag on, the login screen hides the user name field and signs in from the
        // link's globaluser and siteid alone.
        setting("ecollege");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("etextreader://launch?globaluser=sms1001&siteid=42&book=102&pagenum=3"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.login_usernameField).getVisibility());

        Intent homeIntent = next(login);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        Intent reader = next(home);
        assertEquals(102, reader.getLongExtra("bookid", 0));
        // the shelf's loader may finish later and ask for the book again
        server.awaitBackgroundWork();
        // Each getNextStartedActivity call removes one queued intent, so the loop with an empty
        // body drains any reader intent started late, leaving the queue empty for the null check
        // after sign-out.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }

        // Sign-out first shows a warning; only its positive button returns to the login screen.
        shadowOf(home).clickMenuItem(R.id.bookshelf_toolbar_signout);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.logout_warning), message(warning));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void theSchoolWebSignInExchangesTheTicketOfTheRedirect() throws Exception {
        // Both flags are written before the login screen is built, so the button clicked below
        // brings up the school sign-in web view.
        setting("rumba");
        setting("powerschool");
        LoginActivity login = login();
        login.findViewById(R.id.pearson_connect).performClick();
        WebView page = login.findViewById(R.id.webView_school_login);
        // The stub server issues a ticket for the student, as if the web page had signed in.
        String ticket = server.server().signIn("student", "reader1");

        String service = PearsonUrl.newUrl("login").getOkUrlForLogin(true);
        // Calling the web view client with the login service URL plus the ticket acts as the page
        // redirecting there; the login screen takes the ticket from that URL and exchanges it with
        // the server.
        shadowOf(page).getWebViewClient().onPageFinished(page, service + "&ticket=" + ticket);

        assertEquals(HomeActivity.class.getName(), next(login).getComponent().getClassName());
        PearsonApplication app = (PearsonApplication) login.getApplication();
        assertEquals(1001, app.getUserId());
    }
}
