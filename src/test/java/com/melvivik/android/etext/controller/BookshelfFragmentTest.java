/*
 * Robolectric tests of the bookshelf screen reached by signing in through the login helpers shared
 * with LoginActivityTest, with the stub server rule answering the app's requests. One test flips
 * the expired-books toggle and watches the grid count and the button label change together.
 * Another signs out from the toolbar menu and checks the next screen and the stored credentials. A
 * third exercises the progress dialog helper on a bare activity.
 */
package com.melvivik.android.etext.controller;

import static com.melvivik.android.etext.controller.LoginActivityTest.login;
import static com.melvivik.android.etext.controller.LoginActivityTest.next;
import static com.melvivik.android.etext.controller.LoginActivityTest.signIn;
import static com.melvivik.android.etext.controller.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.view.DialogHelper;

@RunWith(RobolectricTestRunner.class)
public class BookshelfFragmentTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void theExpiredBooksCanBeHiddenAndShownAgain() throws Exception {
        HomeActivity home = signIn(login(), "student", "Reader1");
        GridView grid = home.findViewById(R.id.bookshelf_grid);
        Button toggle = home.findViewById(R.id.bookshelf_hide_expired);
        // The test expects three books on this account's shelf, one of them expired, so hiding
        // drops the count to two and showing brings it back to three.
        waitFor(() -> grid.getAdapter().getCount() == 3 && toggle.isShown());
        assertEquals(home.getString(R.string.bookshelf_hide_expired), toggle.getText().toString());

        // Each click flips both the grid's contents and the button label between the hide and show
        // strings.
        toggle.performClick();
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(home.getString(R.string.bookshelf_show_expired), toggle.getText().toString());

        toggle.performClick();
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals(home.getString(R.string.bookshelf_hide_expired), toggle.getText().toString());
    }

    @Test
    public void signingOutReturnsToTheLoginScreenAndForgetsTheCredentials() throws Exception {
        HomeActivity home = signIn(login(), "student", "Reader1");
        PearsonApplication app = (PearsonApplication) home.getApplication();

        // The shadow clicks the toolbar's sign-out item as if picked from the options menu.
        shadowOf(home).clickMenuItem(R.id.bookshelf_toolbar_signout);

        Intent login = next(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The first stored credential must read as empty after sign-out.
        assertEquals("", app.getDataStore().getUserCredentials()[0]);
    }

    @Test
    public void aProgressDialogHiddenRightAfterItIsShownDoesNotStay() {
        // A plain activity with none of the app's screens, so only the dialog helper acts on its
        // fragment manager.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogHelper.showDialog(activity.getFragmentManager());
        DialogHelper.hideDialog(activity.getFragmentManager());
        // Show and hide are both issued before the looper runs, so this checks that once the
        // queued work runs no dialog is left under its tag.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("progressDialog"));
    }
}
