package de.briberix.android.worktime.base;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Date;

/**
 * A read-only field holding a time in seconds, edited only through a 24-hour TimePickerDialog
 * opened on touch.
 */
public class TimeEditText extends EditText implements View.OnTouchListener,
		TimePickerDialog.OnTimeSetListener {
	
	private TimePickerDialog _TP;

    private int _Time = 0;
    private int _Hours = 0;
    private int _Minutes = 0;

	public TimeEditText(Context context) {
		super(context);
		init();
	}

	public TimeEditText(Context context, AttributeSet attributSet) {
		super(context, attributSet);
		init();
	}

	public TimeEditText(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}
	
	private void init() {
	    this.setOnTouchListener(this);
	    // Without a key listener the keyboard cannot change the text, so the picker is the only
	    // input.
	    this.setKeyListener(null);

        // The conversion to milliseconds uses int arithmetic, so values above 2147483 seconds
        // overflow.
        setText(TimeSpan.ToString.toString(_Time*TimeSpan.MS_SECOND_DEVIDER, FormatTypeEnum.HourMinuteTimeSpan, true));
	}

    /**
     * @return returns the currently set Time in Seconds
     */
    public int getTime() {
	    return _Time;
	}

    /**
     * @return returns the Hours of the currently set Time
     */
    public int getHours() {
        return _Hours;
    }

    /**
     * @return returns the Minutes of the currently set Time
     */
    public int getMinutes() {
        return _Minutes;
    }

    /**
     * set the Time (in secunds)
     * @param time the time in secunds
     */
    public void setTime(int time) {
        _Time = time;
        
        _Hours = TimeSpan.Milliseconds.getHours(time*TimeSpan.MS_SECOND_DEVIDER, true);
        _Minutes = TimeSpan.Milliseconds.getMinutes(time*TimeSpan.MS_SECOND_DEVIDER, true);
        
        setText(TimeSpan.ToString.toString(_Time*TimeSpan.MS_SECOND_DEVIDER, FormatTypeEnum.HourMinuteTimeSpan, true));
    }

    /**
     * set the Time
     * @param hoursOfDay hours between 0-24 
     * @param minutes minutes between 0-59
     * @throws IndexOutOfBoundsException Hours or Minutes are greater than 24/59 or less than 0 
     */
    public void setTime(int hoursOfDay, int minutes)
            throws IndexOutOfBoundsException {
        // 24 is accepted, so 24:00 is allowed and gives 86400 seconds.
        if(hoursOfDay > 24 || minutes > 59 || hoursOfDay < 0 || minutes < 0)
            throw new IndexOutOfBoundsException("Hours between 0-24 and Minutes between 0-59!");
        
        _Hours = hoursOfDay;
        _Minutes = minutes;

        // For example, 8:30 gives 8*3600 + 30*60 = 30600 seconds.
        _Time = hoursOfDay * TimeSpan.SEC_HOUR_DEVIDER + minutes * TimeSpan.SEC_MINUTE_DEVIDER;

        setText(TimeSpan.ToString.toString(_Time*TimeSpan.MS_SECOND_DEVIDER, FormatTypeEnum.HourMinuteTimeSpan, true));
    }

    /**
     * set the Time
     * @param date the Date where to gets Hours and Minutes
     */
    public void setTime(Date date) {
        _Time = TimeSpan.Milliseconds.getSeconds(date.getTime(), false);
        
        _Hours = TimeSpan.Milliseconds.getHours(date.getTime(), false);
        _Minutes = TimeSpan.Milliseconds.getMinutes(date.getTime(), false);
        
        setText(TimeSpan.ToString.toString(_Time*TimeSpan.MS_SECOND_DEVIDER, FormatTypeEnum.HourMinuteTimeSpan, true));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This avoids stacking a second dialog while one is showing. The picker opens at the
        // current hours and minutes.
        if(_TP == null || !_TP.isShowing())
        {
            _TP = new TimePickerDialog(getContext(), this, _Hours, _Minutes, true);
            _TP.show();
        }
        
        // Returning true consumes the touch event.
        return true;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        _Hours = hourOfDay;
        _Minutes = minute;
        
        _Time = _Hours * TimeSpan.SEC_HOUR_DEVIDER + minute * TimeSpan.SEC_MINUTE_DEVIDER;
        setText(TimeSpan.ToString.toString(_Time*TimeSpan.MS_SECOND_DEVIDER, FormatTypeEnum.HourMinuteTimeSpan, true));
    }
}
