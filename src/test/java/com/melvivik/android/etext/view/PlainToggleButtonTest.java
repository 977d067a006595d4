/*
 * Inflates the student roster settings layout in a Robolectric activity and checks its
 * PlainToggleButton. The button must start with the edit label, stay unchecked on a press, and on
 * release become checked and show a second string resource.
 */
package com.melvivik.android.etext.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.melvivik.android.etext.R;

@RunWith(RobolectricTestRunner.class)
public class PlainToggleButtonTest {

    @Test
    public void rosterToggleInflatesFromResourcesAndFlipsOnRelease() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.settings_student_roster_fragment, null);
        // the pinned id keeps its value in the generated R
        assertEquals(0x7f070196, R.id.student_roster_edit_togglebutton);
        // The view is looked up by the literal id, which the assert above ties to the generated R
        // value.
        PlainToggleButton toggle = (PlainToggleButton) root.findViewById(0x7f070196);
        assertEquals(activity.getString(R.string.edit), toggle.getText().toString());

        // A press alone must not toggle the button; the state flips only on ACTION_UP.
        toggle.onTouchEvent(event(MotionEvent.ACTION_DOWN));
        assertFalse(toggle.isChecked());
        toggle.onTouchEvent(event(MotionEvent.ACTION_UP));
        assertTrue(toggle.isChecked());
        assertEquals(activity.getString(0x7f0d008c), toggle.getText().toString());
    }

    private static MotionEvent event(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current time, at point (1, 1) with no meta keys.
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }
}
