/*
 * Opens the picker dialog that fits a field's FormatType and writes the chosen date or time back
 * to the field. The dialog starts at the given calendar, or else at the field's current value
 * parsed with that type's SimpleDateFormat. Each callback passes the field both text and a
 * Calendar. A PDFException from the field is shown as a message only when the context is an
 * Activity.
 */
package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.notes.javascript.FormatField;
import com.solvalio.notes.javascript.FormatField.FormatType;
import com.solvalio.viewer.dialogs.DateTimeDialog;
import com.solvalio.viewer.util.ViewerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePicker implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DateTimeDialog.OnDateTimeChangedListener{

	private FormatField field;
	private Context context;

	
	public DateTimePicker(FormatField field, Context context) {
		this.field = field;
		this.context = context;
	}
	
	/**
	 * These patterns parse the field text written by the callbacks below; NUMERIC and NORMAL get
	 * null.
	 */
	private SimpleDateFormat getDateFormat(FormatType type) {
		switch (type) {
			case DATE_MDY:
				 return new SimpleDateFormat("MM/dd/yyyy");
			case DATE_DMY:
				 return new SimpleDateFormat("dd/MM/yyyy");
			case DATE_YMD:
				return new SimpleDateFormat("yyyy/MM/dd");
			case DATETIME:
				return new SimpleDateFormat("MM/dd/yyyy HH:mm");
			case DATE_MY:
				return new SimpleDateFormat("MM/yyyy");
			case DATE_DM:
				return new SimpleDateFormat("dd/MM");
			case DATE_MD:
				return new SimpleDateFormat("MM/dd");
			case TIME:
				return new SimpleDateFormat("HH:mm");
		}
		
		return null;
	}
	
	/**
	 * Falls back to now when the value is null, the type has no pattern, or parsing fails.
	 */
	private Calendar currentCalendar() {
		Calendar calendar = Calendar.getInstance();
		String value = field.getValue();
		SimpleDateFormat formatter = getDateFormat(field.getFormatType());
		if (value != null && formatter != null) {
			System.out.println(value);
			try {
				calendar.setTime(formatter.parse(value));
			} catch (ParseException e) {}
		}
		
		return calendar;
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int month, int day) {
		
		// DatePicker months are zero-based, so one is added for the text, while calendar.set takes
		// the month unchanged.
		String customDate = DateFormats.formatDate(field.getFormatType(), year, month + 1, day);
		
		try {
			Calendar calendar = Calendar.getInstance();
			// Only the date fields are set, so the calendar keeps the current time of day.
			calendar.set(year, month, day);
			field.setValue(customDate, calendar);
		} catch (PDFException e) {
			if (context instanceof Activity) {
				ViewerUtils.showMessage((Activity) context, e.getMessage());
			}
		}
	
	}

	@Override
	public void onDateTimeChanged(int year, int month, int day, int hour, int min) {
		try {
			Calendar calendar = Calendar.getInstance();	
			calendar.set(year, month, day, hour, min, 0);
				
			// The text is always month/day/year hour:minute, unpadded, so hour 9 and minute 5 give
			// "9:5".
			field.setValue(month + 1 + "/" + day + "/" + year + " " + hour + ":" + min, calendar);
		} catch ( PDFException e) {
			if (context instanceof Activity) {
				ViewerUtils.showMessage((Activity) context, e.getMessage());
			}
		}
	}

	@Override
	public void onTimeSet(TimePicker picker, int hour, int min) {
		try {
			Calendar calendar = Calendar.getInstance();
			// Year, month and day are set to zero; the text holds only hour and minute.
			calendar.set(0, 0, 0, hour, min);
			field.setValue(hour + ":" + min, calendar);
		} catch (PDFException e) {
			if (context instanceof Activity) {
				ViewerUtils.showMessage((Activity) context, e.getMessage());
			}
		}
	}
	
	public void showDateTimePickerDialog(Calendar calendar) {
		Calendar customCalendar = calendar;
		if (customCalendar == null) {
			customCalendar = currentCalendar();
		}
		
		// HOUR runs 0 to 11, so adding 12 after noon gives a 0 to 23 hour: 3 pm becomes 15.
		int hour = customCalendar.get(Calendar.HOUR);
		if (customCalendar.get(Calendar.AM_PM) == Calendar.PM) {
			hour += 12;
		}
		
		if (field.getFormatType().equals(FormatType.DATETIME)) {
			new DateTimeDialog(context, this, customCalendar.get(Calendar.YEAR), customCalendar.get(Calendar.MONTH), customCalendar.get(Calendar.DATE), hour, customCalendar.get(Calendar.MINUTE)).show();
		} else if (field.getFormatType().equals(FormatType.TIME)) {
			// The final true requests a 24-hour clock, matching the hour above.
			TimePickerDialog dialog = new TimePickerDialog(context, this, hour, customCalendar.get(Calendar.MINUTE), true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else {
			// Calendar.MONTH is zero-based, as DatePickerDialog expects.
			new DatePickerDialog(context, this, customCalendar.get(Calendar.YEAR), customCalendar.get(Calendar.MONTH), customCalendar.get(Calendar.DATE)).show();
		}
	}

}
