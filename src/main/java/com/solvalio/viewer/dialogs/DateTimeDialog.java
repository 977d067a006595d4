/*
 * Builds a dialog with a date picker and a 24-hour time picker stacked above an OK button, all
 * inside a scroll view. The pickers start at the values passed in. OK reads both pickers back,
 * passes all five values to the listener in one call and then closes the dialog.
 */
package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

/**
 * Picks a date and a 24-hour time together; OK hands them to the listener, month 0-based.
 */
@SuppressWarnings("deprecation")
public class DateTimeDialog extends Dialog {
	public interface OnDateTimeChangedListener {
		void onDateTimeChanged(int year, int month, int day, int hour, int min);
	}

	public DateTimeDialog(Context context, final OnDateTimeChangedListener listener, int year, int month, int day,
			int hour, int min) {
		super(context);
		final DatePicker datePicker = new DatePicker(context);
		datePicker.updateDate(year, month, day);
		final TimePicker timePicker = new TimePicker(context);
		// The 24-hour view makes hour run from 0 to 23 both in and out, so 14 shows as 14:00 and
		// comes back as 14.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is called only from OK and before dismiss. Closing the dialog any
				// other way never reaches it.
				listener.onDateTimeChanged(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				dismiss();
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		layout.addView(ok);
		// The scroll view lets the stacked pickers and the button stay reachable when together
		// they are taller than the screen.
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);
		setContentView(scroll);
	}
}
