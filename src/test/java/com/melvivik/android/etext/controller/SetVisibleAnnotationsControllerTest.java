package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.baskets.ContentListActivity;

/** The reader's View menu: ContentListActivity type 3 with the current settings, as BookFragment starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetVisibleAnnotationsControllerTest {

    @Test
    public void theTogglesShowTheSettingsAndBroadcastEachChange() {
        Bundle shown = new Bundle();
        shown.putBoolean("Show Links", true);
        shown.putBoolean("Show Notes", false);
        shown.putBoolean("Show Highlights", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentListActivity.class)
                .putExtra("ContentListController:CollectionType", 3).putExtra("FragmentViewControllerExtras", shown);
        ContentListActivity view = Robolectric.buildActivity(ContentListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("View", ((TextView) view.findViewById(R.id.navigation_controller_title)).getText().toString());
        CheckBox links = view.findViewById(R.id.view_control_links), notes = view.findViewById(R.id.view_control_notes),
                highlights = view.findViewById(R.id.view_control_highlights);
        assertTrue(links.isChecked());
        assertFalse(notes.isChecked());
        assertTrue(highlights.isChecked());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        notes.performClick();
        highlights.performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("Annotation Visibility Changed", sent.get(0).getAction());
        assertEquals(1, sent.get(0).getExtras().size());
        assertTrue(sent.get(0).getBooleanExtra("Show Notes", false));
        assertEquals(1, sent.get(1).getExtras().size());
        assertFalse(sent.get(1).getBooleanExtra("Show Highlights", true));
    }
}
