/*
 * Checks PearsonWebClient against the stub server. A good login opens a session for user 1001
 * whose bookshelf lists three books, and a wrong password is refused with the server's
 * LOGIN_FAILED reason and no bookshelf. An XML error reply becomes an exception whose message
 * carries the error code and the reason.
 */
package com.melvivik.android.etext.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.webservice.PearsonWebService.LoginResult;

@RunWith(RobolectricTestRunner.class)
public class PearsonWebClientTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void loginOpensASessionAndTheBookshelfListsTheUsersBooks() throws Exception {
        PearsonWebClient client = new PearsonWebClient();
        LoginResult result = client.login("student", StubServerRule.md5("Reader1"), "1.0");

        assertTrue(result.success);
        assertEquals(1001, client.getCurrentSession().getUser().getId());
        List<String> titles = new ArrayList<String>();
        for (UserBook userBook : client.fetchBookshelf().getUserBooks()) {
            titles.add(userBook.getBook().getTitle());
        }
        assertEquals(3, titles.size());
        assertTrue(titles.contains("Introduction to Biology"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersReason() throws Exception {
        PearsonWebClient client = new PearsonWebClient();
        LoginResult result = client.login("student", StubServerRule.md5("wrong"), "1.0");

        assertFalse(result.success);
        // A refusal is a reply from the server rather than a failure to reach it, so no exception
        // is recorded and the reason arrives in error.
        assertNull(result.exception);
        assertTrue(result.error, result.error.contains("LOGIN_FAILED"));
        // With no session, the bookshelf fetch gives null.
        assertNull(client.fetchBookshelf());
    }

    @Test
    public void anErrorReplyIsReadAsTheServersCodeAndReason() throws Exception {
        String reply = "<response status=\"failure\"><error code=\"E1\" reason=\"broken\"/></response>";
        try {
            // The reply has a failure status and an error element instead of bookshelf data, so
            // parsing must throw; reaching fail() means it parsed.
            XmlDerivedObject.readFromXml(UserBook.UserBookList.class, new StringReader(reply));
            fail("an error reply must not parse as a bookshelf");
        } catch (Exception e) {
            assertEquals("Pearson web service returned error E1: broken", e.getMessage());
        }
    }
}
