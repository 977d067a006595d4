/*
 * Checks that the help screen first loads help.html from the app's raw resources and that its back
 * and forward toolbar buttons step through the pages visited. Robolectric's web view neither
 * follows links nor keeps history by itself, so the test takes the first page's first link from
 * the resource, asks the web view client whether it would load it, and pushes each page into the
 * shadow's history by hand.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.melvivik.android.etext.R;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void helpOpensOnItsFirstPageAndBackAndForwardMoveThroughThePagesVisited() throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView help = activity.findViewById(R.id.help_fragment);
        ShadowWebView engine = shadowOf(help);
        String first = "file:///android_res/raw/help.html";
        assertEquals(first, engine.getLastLoadedUrl());
        // The shadow records the load but adds no history entry, so back and forward would have
        // nothing to move between without this.
        engine.pushEntryToHistory(first);

        // A tap on the first page's link loads its page in the help view, which records it.
        String second;
        try (InputStream page = activity.getResources().openRawResource(R.raw.help)) {
            // Takes the first href naming a plain word followed by .html; group 1 is that word,
            // which must also name a raw resource.
            Matcher link = Pattern.compile("href=\"(\\w+)\\.html\"").matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            assertTrue(activity.getResources().getIdentifier(link.group(1), "raw", activity.getPackageName()) != 0);
            second = "file:///android_res/raw/" + link.group(1) + ".html";
        }
        // False means the client leaves the load to the web view, so the linked page opens inside
        // the help view.
        assertFalse(engine.getWebViewClient().shouldOverrideUrlLoading(help, second));
        engine.pushEntryToHistory(second);

        activity.findViewById(R.id.help_toolbar_back).performClick();
        assertEquals(first, help.getUrl());
        activity.findViewById(R.id.help_toolbar_forward).performClick();
        assertEquals(second, help.getUrl());
    }
}
