package de.briberix.android.worktime.base;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A read-only field holding a date and a time, edited only through a DatePickerDialog opened on
 * touch and the 24-hour TimePickerDialog that follows it. It holds null until a value is set.
 */
public class DateTimeEditText extends EditText implements View.OnTouchListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	private DatePickerDialog _DP;
	private TimePickerDialog _TP;

	private Date _DateTime = null;

	public DateTimeEditText(Context context) {
		super(context);
		init();
	}

	public DateTimeEditText(Context context, AttributeSet attributSet) {
		super(context, attributSet);
		init();
	}

	public DateTimeEditText(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}

	private void init() {
		this.setOnTouchListener(this);
		// Without a key listener the keyboard cannot change the text, so the pickers are the only
		// input.
		this.setKeyListener(null);
	}

	/**
	 * @return the currently set date and time, or null if none is set
	 */
	public Date getDateTime() {
		return _DateTime;
	}

	/**
	 * set the date and time; null clears the field
	 * @param dateTime the date and time to show
	 */
	public void setDateTime(Date dateTime) {
		_DateTime = dateTime;

		if (_DateTime == null) {
			setText("");
		} else {
			setText(android.text.format.DateFormat.getDateFormat(getContext()).format(_DateTime) + " "
					+ android.text.format.DateFormat.getTimeFormat(getContext()).format(_DateTime));
		}
	}

	private Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		if (_DateTime != null)
			cal.setTime(_DateTime);
		return cal;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// This avoids stacking a second dialog while one is showing. The picker opens at the
		// current value, or now if none is set.
		if ((_DP == null || !_DP.isShowing()) && (_TP == null || !_TP.isShowing())) {
			Calendar cal = getCalendar();
			_DP = new DatePickerDialog(getContext(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			_DP.show();
		}

		// Returning true consumes the touch event.
		return true;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = getCalendar();
		cal.set(year, monthOfYear, dayOfMonth);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		setDateTime(cal.getTime());

		// The time is picked right after the date.
		_TP = new TimePickerDialog(getContext(), this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
		_TP.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar cal = getCalendar();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		setDateTime(cal.getTime());
	}
}
