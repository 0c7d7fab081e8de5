package de.briberix.android.worktime.base;

/**
 * enumeration for formatting values
 */
public enum FormatTypeEnum {
	/** no formatting (default) */
	None,
	/** full date format */
	FullDate,
	/** long date */
	LongDate,
	/** medium date */
	MediumDate,
	/** short date */
	ShortDate,
	/** full time format */
	FullTime,
	/** long time */
	LongTime,
	/** medium time */
	MediumTime,
	/** short time */
	ShortTime,
	/** full date and time */
	FullDateTime,
	/** long date and time */
	LongDateTime,
	/** medium date and time */
	MediumDateTime,
	/** short date and time */
	ShortDateTime,
	/** day hour and minute time span */
	DayHourMiunuteTimeSpan,
	/** overall hour and minute time span */
	HourMinuteTimeSpan,
	/** overall minute time span */
	MinuteTimeSpan,
	/** currency format */
	CurrencyDecimal,
	/** no decimal places */
	Decimal0,
	/** two decimal places */
	Decimal2,
	/** three decimal places */
	Decimal3,
	/** four decimal places */
	Decimal4,
	/** boolean */
	Bool
}
