/*
 * Edits a date/time form widget with a dialog chosen from the field's format. DATE, TIME and
 * DATETIME get a date, time or combined picker. Otherwise a script-driven picker is used when the
 * document has a JavaScript handler and the value has JavaScript, and a plain text entry dialog
 * when it does not. The picker callbacks on this same object write the chosen parts back into the
 * widget's date/time value, and each one reports a PDFException through the viewer's error
 * display.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.DateTimeWidget;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.form.DateTimeField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.TextField.FormatType;
import com.solvalio.viewer.dialogs.DateTimeDialog;
import com.solvalio.viewer.dialogs.TextEntryDialog;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Calendar;

public class DateTimeComponent extends AnnotEditorComponent implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DateTimeDialog.OnDateTimeChangedListener{

	public DateTimeComponent(BaseAnnotation2 a, PDFPageView pageView) {
		super(a, pageView);
	}

	/**
	 * Returns the field's calendar, or the current date and time when the field has none, so the
	 * pickers open on a real date.
	 */
	private Calendar getCalendar(DateTimeWidget bw) {
		DateTimeField f = (DateTimeField) bw.getField();

		Calendar c = f.getCalendar();
		if (c == null)
			return Calendar.getInstance();

		return c;
	}

	/**
	 * The picker's month is passed on unchanged, in day, month, year order, with the time parts
	 * set to zero.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		try {
			((DateTimeWidget) getAnnot()).getDateTimeValue().setDateTime(dayOfMonth, monthOfYear, year, 0, 0, 0);
		} catch (PDFException e) {
			ViewerUtils.showError(getViewer().getActivity(), e);
		}
	}
	
	@Override
	public void onDateTimeChanged(int year, int month, int day, int hour, int minute) {
		try {
			((DateTimeWidget) getAnnot()).getDateTimeValue().setDateTime(day, month, year, hour, minute, 0);
		} catch (PDFException e) {
			ViewerUtils.showError(getViewer().getActivity(), e);
		}	
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			((DateTimeWidget) getAnnot()).getDateTimeValue().setDateTime(0, 0, 0, hourOfDay, minute, 0);
		} catch (PDFException e) {
			ViewerUtils.showError(getViewer().getActivity(), e);
		}
	}

	@Override
	protected void showEditor() {
		DateTimeWidget bw = (DateTimeWidget) getAnnot();
		Dialog d = null;

		// parseDate runs before getCalendar reads the field's calendar below.
		TextField.FormatType fType = ((DateTimeField) bw.getField()).getDateTimeFormat();
		((DateTimeField) bw.getField()).parseDate();

		if (fType == FormatType.DATE || fType == FormatType.TIME || fType == FormatType.DATETIME) {
			Calendar c = getCalendar(bw);

			// Calendar.HOUR is the 12-hour value, so PM adds 12 to get the 24-hour hour the
			// pickers receive: 3 PM gives 3 + 12 = 15, and 12 PM gives 0 + 12 = 12.
			int hour = c.get(Calendar.HOUR);
			if (c.get(Calendar.AM_PM) == Calendar.PM) {
				hour += 12;
			}

			try {
				if (fType == FormatType.DATE) {
					d = new DatePickerDialog(getContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				} else if (fType == FormatType.TIME) {
					d = new TimePickerDialog(getContext(), this, hour, c.get(Calendar.MINUTE), false);
				} else if (fType == FormatType.DATETIME) {
					d = new DateTimeDialog(getContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, c.get(Calendar.MINUTE));
					
				}

				if (d != null)
					d.show();

				return;
			} catch (Throwable ex) {
				// If building or showing a picker throws, the error is logged and the text entry
				// dialog created here is shown instead by the final show call.
				Log.e("error", Log.getStackTraceString(ex));
				d = new TextEntryDialog(getContext(), bw, this);
			}

		} else {
			// check if JS is available
			if (bw.getDateTimeValue().getForm().getDocument().getJSHandler() != null && bw.getDateTimeValue().hasJavaScript()) {
				com.solvalio.notes.dialogs.DateTimePicker dtp = new com.solvalio.notes.dialogs.DateTimePicker(bw.getDateTimeValue(), getContext());
				dtp.showDateTimePickerDialog(null);
				return;
			}

			d = new TextEntryDialog(getContext(), bw, this);
		}

		d.show();
	}
}
