package de.briberix.android.worktime.base;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers plus an instance type that turn millisecond values into totals or calendar
 * fields. Spans are read on a GMT calendar counted from the epoch; single dates are read in the
 * local zone.
 */
public class TimeSpan {
	
	//########################
	// Konstanten
	//########################
	public static final int MS_SECOND_DEVIDER = 1000;
	/**
	 * Derived divisors are 60,000 ms per minute, 3,600,000 per hour, 86,400,000 per day and
	 * 604,800,000 per week. All fit in an int, and dividing a long by them yields a long.
	 */
	public static final int MS_MINUTE_DEVIDER = MS_SECOND_DEVIDER * 60;
	public static final int MS_HOUR_DEVIDER = MS_MINUTE_DEVIDER * 60;
	public static final int MS_DAY_DEVIDER = MS_HOUR_DEVIDER * 24;
	public static final int MS_WEEK_DEVIDER = MS_DAY_DEVIDER * 7;
	/**
	 * Second-based divisors are 60, 3,600, 86,400 and 604,800.
	 */
	public static final int SEC_MINUTE_DEVIDER = 60;
	public static final int SEC_HOUR_DEVIDER = SEC_MINUTE_DEVIDER * 60;
	public static final int SEC_DAY_DEVIDER = SEC_HOUR_DEVIDER * 24;
	public static final int SEC_WEEK_DEVIDER = SEC_DAY_DEVIDER * 7;
	/**
	 * Month and weekday values are Calendar's own, so months run 0 to 11 and weekdays run 1
	 * (Sunday) to 7 (Saturday).
	 */
	public static final int JANUARY = Calendar.JANUARY;
	public static final int FEBRUARY = Calendar.FEBRUARY;
	public static final int MARCH = Calendar.MARCH;
	public static final int APRIL = Calendar.APRIL;
	public static final int MAY = Calendar.MAY;
	public static final int JUNE = Calendar.JUNE;
	public static final int JULY = Calendar.JULY;
	public static final int AUGUST = Calendar.AUGUST;
	public static final int SEPTEMBER = Calendar.SEPTEMBER;
	public static final int OCTOBER = Calendar.OCTOBER;
	public static final int NOVEMBER = Calendar.NOVEMBER;
	public static final int DECEMBER = Calendar.DECEMBER;
	public static final int MONDAY = Calendar.MONDAY;
	public static final int TUESDAY = Calendar.TUESDAY;
	public static final int WEDNESDAY = Calendar.WEDNESDAY;
	public static final int THURSDAY = Calendar.THURSDAY;
	public static final int FRIDAY = Calendar.FRIDAY;
	public static final int SATURDAY = Calendar.SATURDAY;
	public static final int SUNDAY = Calendar.SUNDAY;
	/**
	 * GMT has no offset or daylight shift, so a span set on this zone maps 0 ms to 01.01.1970
	 * 00:00:00.000 and each field reads as the elapsed part.
	 */
	private static final TimeZone _DIFF_TIMEZONE = TimeZone.getTimeZone("GMT");
	/**
	 * Every static call shares both calendars. Each call sets the time and reads its field at
	 * once, so nothing may come between setTimeInMillis and get.
	 */
	private static final Calendar _CAL = Calendar.getInstance();
	private static final Calendar _DIFF_CAL = Calendar.getInstance(_DIFF_TIMEZONE);
	
	/**
	 * Conversions of a raw millisecond count. The total methods divide, and the field methods read
	 * one calendar field.
	 */
	public static class Milliseconds {
		
		//########################
		// Die Milliseconds-Klasse bietet verschiedene Methoden zum konvertieren
		// von Millisekunden in Stunden, Minuten etc. die Klasse ist statisch
		// so das dass instanzieren dieser Klasse nicht nötig ist, da die 
		// Methoden alle statisch sind.
		//########################
		
		//########################
		// Getter
		//########################
		
		/** Diese Methode liefert die Millisekunden in Sekunden */
		public static final long getTotalSeconds(long milliseconds) {
			// Integer division truncates toward zero, so 1,999 ms gives 1 and -1,999 ms gives -1.
			return milliseconds / MS_SECOND_DEVIDER;
		}
		
		/** Diese Methode liefert die Millisekunden in Minuten */
		public static final long getTotalMinutes(long milliseconds) {
			return milliseconds / MS_MINUTE_DEVIDER;
		}
		
		/** Diese Methode liefert die Millisekunden in Stunden */
		public static final long getTotalHours(long milliseconds) {
			return milliseconds / MS_HOUR_DEVIDER;
		}
		
		/** Diese Methode liefert die Millisekunden in Tagen */
		public static final long getTotalDays(long milliseconds) {
			// Days are fixed blocks of 86,400,000 ms, independent of any time zone or daylight
			// shift.
			return milliseconds / MS_DAY_DEVIDER;
		}
		
		/** Diese Methode liefert die Millisekunden in Wochen */
		public static final long getTotalWeeks(long milliseconds) {
			return milliseconds / MS_WEEK_DEVIDER;
		}
		
		public static final Date getDate(long milliseconds) {
			return new Date(milliseconds);
		}
		
		/**
		 * With diffTime the value is treated as a span: the sign is dropped and the field is read
		 * from the GMT calendar. Without it the value is an instant read in the local zone.
		 */
		public static final int getMilliseconds(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				// Negative spans are mirrored, so -1,250 and 1,250 both give 250, and callers must
				// carry the sign themselves.
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.MILLISECOND);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.MILLISECOND);
			}
			
			return value;
		}
		
		public static final int getSeconds(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.SECOND);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.SECOND);
			}
			
			return value;
		}
		
		public static final int getMinutes(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.MINUTE);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.MINUTE);
			}
			
			return value;
		}
		
		public static final int getHours(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.HOUR_OF_DAY);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.HOUR_OF_DAY);
			}
			
			return value;
		}
		
		/**
		 * For a span the day counts from the 1st, so a zero span gives 1 and a span of 17 days 20
		 * hours gives 18.
		 */
		public static final int getDay(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.DAY_OF_MONTH);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.DAY_OF_MONTH);
			}
			
			return value;
		}
		
		/**
		 * A zero span falls on 01.01.1970, a Thursday, so it returns Calendar.THURSDAY (5) rather
		 * than a count of days.
		 */
		public static final int getDayOfWeek(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.DAY_OF_WEEK);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.DAY_OF_WEEK);
			}
			
			return value;
		}
		
		/**
		 * One-based like getDay, so a zero span gives 1.
		 */
		public static final int getDayOfYear(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.DAY_OF_YEAR);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.DAY_OF_YEAR);
			}
			
			return value;
		}
		
		public static final int getWeek(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.WEEK_OF_YEAR);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.WEEK_OF_YEAR);
			}
			
			return value;
		}
		
		/**
		 * Zero-based, so a span shorter than 31 days gives 0.
		 */
		public static final int getMonth(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				value = _DIFF_CAL.get(Calendar.MONTH);
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.MONTH);
			}
			
			return value;
		}
		
		/**
		 * For a span the epoch year is subtracted, giving whole elapsed years: 63,072,000,000 ms
		 * (730 days) lands on 01.01.1972 and gives 2. For an instant the result is the local
		 * calendar year.
		 */
		public static final int getYear(long milliseconds, boolean diffTime) {
			int value = 0;
			
			if (diffTime) {
				if (milliseconds >= 0) {
					_DIFF_CAL.setTimeInMillis(milliseconds);
				} else {
					_DIFF_CAL.setTimeInMillis(-1 * milliseconds);
				}
				
				// Subtracting 1970 yields elapsed years only because _DIFF_CAL is GMT and the
				// value was made non-negative above.
				value = _DIFF_CAL.get(Calendar.YEAR) - 1970;
			} else {
				_CAL.setTimeInMillis(milliseconds);
				value = _CAL.get(Calendar.YEAR);
			}
			
			return value;
		}
		
	}
	
	/**
	 * Every method reduces two dates to one millisecond span via getTotalMilliseconds and then
	 * reads it as a span on the GMT calendar.
	 */
	public static class DateDifference {
		
		//########################
		// Die DateDifference-Klasse bietet verschiedene Methoden zum wandeln
		// der Differenz zwischen zwei Datumswerten in die Einzelteile eines
		// Datums (z.B. Stunden, Minuten, usw.) Die Klasse ist ausschließlich
		// statische Methoden so das die Klasse nicht instanziert werden muss!
		//########################
		
		//########################
		// Getter
		//########################

		/** Diese Methode liefert die Differenz zwischen zwei Zeitwerten in Milli-Sekunden */
		public static final long getTotalMilliseconds(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			long millisDiff = 0;
			
			// A null start or end throws NullPointerException here. Equal dates go to the else
			// branch and give 0 either way.
			if (endDate.after(startDate)) {
				millisDiff = endDate.getTime() - startDate.getTime();
			} else {
				// Only with allowNegativeTimeDiff can the result be negative. Otherwise it is the
				// absolute distance, so swapping the dates gives the same value.
				if (allowNegativeTimeDiff) {
					millisDiff = endDate.getTime() - startDate.getTime();
				} else {
					millisDiff = startDate.getTime() - endDate.getTime();
				}
			}
			
			return millisDiff;
		}
		
		/** Diese Methode liefert die Gesamtzahl in Sekunden die zwischen den */
		/** Übergebenen Datumswerten liegen */
		public static final long getTotalSeconds(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getTotalSeconds(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff));
		}

		/** Diese Methode liefert die Gesamtzahl in Minuten die zwischen den  */
		/** Übergebenen Datumswerten liegen */
		public static final long getTotalMinutes(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getTotalMinutes(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff));
		}

		/** Diese Methode liefert die Gesamtzahl in Stunden die zwischen den  */
		/** Übergebenen Datumswerten liegen */
		public static final long getTotalHours(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getTotalHours(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff));
		}

		/** Diese Methode liefert die Gesamtzahl in Tagen die zwischen den  */
		/** Übergebenen Datumswerten liegen */
		public static final long getTotalDays(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getTotalDays(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff));
		}

		/** Diese Methode liefert die Gesamtzahl in Wochen die zwischen den  */
		/** Übergebenen Datumswerten liegen */
		public static final long getTotalWeeks(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getTotalWeeks(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff));	
		}

		/** Diese Methode liefert (sofern vorhanden) den Anteil an Milli-Sekunden der übrig bleibt */
		/** wenn alle Sekunden zwischen den Beiden übergebenen Datumswerten abgezogen werden */
		/** z.B. Start-Datum: 01.01.2011 01:00:01.250 Ende-Datum: 15.01.2011 12:30:00.000 */
		/** hier bleibt eine Differenz von 750 Milli-Sekunden übrig die auch zurückgegeben werden */
		public static final int getMilliseconds(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			// The field methods pass true, so the sign of a negative span is lost: a span of
			// -1,250 ms still yields 250.
			return Milliseconds.getMilliseconds(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert (sofern vorhanden) den Anteil an Sekunden der übrig bleibt */
		/** wenn alle Minuten zwischen den Beiden übergebenen Datumswerten abgezogen werden */
		/** z.B. Start-Datum: 01.01.2011 01:30:04.000 Ende-Datum: 15.01.2011 12:30:00.000 */
		/** hier bleiben 56 Sekunden übrig die auch zurückgegeben werden */
		public static final int getSeconds(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getSeconds(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert (sofern vorhanden) den Anteil an Minuten der übrig bleibt */
		/** wenn alle Stunden zwischen den Beiden übergebenen Datumswerten abgezogen werden */
		/** z.B. Start-Datum: 01.01.2011 01:30:04.000 Ende-Datum: 15.01.2011 12:00:00.000 */
		/** hier bleiben 29 Minuten übrig die auch zurückgegeben werden */
		public static final int getMinutes(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getMinutes(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert (sofern vorhanden) den Anteil an Stunden der übrig bleibt */
		/** wenn alle Tage zwischen den Beiden übergebenen Datumswerten abgezogen werden */
		/** z.B. Start-Datum: 01.01.2011 01:30:04.000 Ende-Datum: 15.01.2011 22:00:00.000 */
		/** hier bleiben 20 Stunden übrig die auch zurückgegeben werden */
		public static final int getHours(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getHours(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert den Tag im Monat der Differenz, gezählt ab dem 01.01.1970 (GMT) */
		/** z.B. Start-Datum: 01.01.2011 01:30:04.000 Ende-Datum: 18.01.2011 22:00:00.000 */
		/** hier wird 18 zurückgegeben */
		public static final int getDay(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getDay(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert den Wochentag (Calendar.DAY_OF_WEEK) der Differenz, */
		/** gezählt ab dem 01.01.1970 (GMT) */
		/** z.B. Start-Datum: 01.01.2011 01:30:04.000 Ende-Datum: 21.01.2011 22:00:00.000 */
		/** hier wird 4 zurückgegeben */
		public static final int getDayOfWeek(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getDayOfWeek(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert den Tag im Jahr der Differenz, gezählt ab dem 01.01.1970 (GMT) */
		/** z.B. Start-Datum: 01.01.2011 01:30:04.000 Ende-Datum: 21.05.2011 10:01:00.000 */
		/** hier wird 141 zurückgegeben */
		public static final int getDayOfYear(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getDayOfYear(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert die Kalenderwoche (Calendar.WEEK_OF_YEAR) der Differenz, */
		/** gezählt ab dem 01.01.1970 (GMT) */
		public static final int getWeek(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getWeek(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert (sofern vorhanden) den Anteil an Monaten der übrig bleibt */
		/** wenn alle Jahre zwischen den Beiden übergebenen Datumswerten abgezogen werden */
		/** z.B. Start-Datum: 01.01.2011 01:30:04.000 Ende-Datum: 21.05.2011 10:01:00.000 */
		/** hier bleiben 4 Monate übrig die auch zurückgegeben werden */
		public static final int getMonth(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getMonth(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

		/** Diese Methode liefert die Anzahl ganzer Jahre zwischen den Beiden übergebenen Datumswerten */
		/** z.B. Start-Datum: 01.01.2009 01:30:04.000 Ende-Datum: 01.01.2011 10:01:00.000 */
		/** hier bleiben 2 Jahre übrig die auch zurückgegeben werden */
		public static final int getYear(Date startDate, Date endDate, boolean allowNegativeTimeDiff) {
			return Milliseconds.getYear(getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), true);
		}

	}
	
	/**
	 * Reads the fields of one instant in the device's local zone. The totals count from the epoch
	 * and ignore the zone.
	 */
	public static class SingleDate {
		
		//########################
		// Die SingleDate-Klasse bietet verschiedene Methoden zum wandeln
		// eines einzelnen Datumswertes in die Einzelteile eines
		// Datums (z.B. Stunden, Minuten, usw.) Die Klasse ist ausschließlich
		// statische Methoden so das die Klasse nicht instanziert werden muss!
		//########################
		
		//########################
		// Getter
		//########################
		
		/** Diese Methode liefert den Datumswert einfach in Millisekunden zurück */
		public static long getTotalMilliseconds(Date date) {
			// A null date throws NullPointerException, and this holds for every method of this
			// class.
			return date.getTime();	
		}

		/** Diese Methode liefert die Gesamtzahl in Sekunden des übergebenen */
		/** Datumswertes */
		public static final long getTotalSeconds(Date date) {
			return Milliseconds.getTotalSeconds(date.getTime());
		}

		/** Diese Methode liefert die Gesamtzahl in Minuten des übergebenen */
		/** Datumswertes */
		public static final long getTotalMinutes(Date date) {
			return Milliseconds.getTotalMinutes(date.getTime());
		}

		/** Diese Methode liefert die Gesamtzahl in Stunden des übergebenen */
		/** Datumswertes */
		public static final long getTotalHours(Date date) {
			return Milliseconds.getTotalHours(date.getTime());
		}

		/** Diese Methode liefert die Gesamtzahl in Tagen des übergebenen */
		/** Datumswertes */
		public static final long getTotalDays(Date date) {
			return Milliseconds.getTotalDays(date.getTime());
		}

		/** Diese Methode liefert die Gesamtzahl in Wochen des übergebenen */
		/** Datumswertes */
		public static final long getTotalWeeks(Date date) {
			return Milliseconds.getTotalWeeks(date.getTime());
		}

		/** Diese Methode liefert den Anteil an Milli-Sekunden im Datum */
		/** z.B. 02.01.2011 14:22:03.250 -> 250 Milli-Sekunden */
		public static final int getMilliseconds(Date date) {
			return Milliseconds.getMilliseconds(date.getTime(), false);
		}

		/** Diese Methode liefert den Anteil an Sekunden im Datum */
		/** z.B. 01.01.2011 16:07:25.000 -> 25 Sekunden */
		public static final int getSeconds(Date date) {
			return Milliseconds.getSeconds(date.getTime(), false);
		}

		/** Diese Methode liefert den Anteil an Minuten im Datum */
		/** z.B. 01.01.2011 12:57:16.000 -> 57 Minuten */
		public static final int getMinutes(Date date) {
			return Milliseconds.getMinutes(date.getTime(), false);
		}

		/** Diese Methode liefert den Anteil an Stunden im Datum */
		/** z.B. 01.01.2011 22:00:00.000 -> 22 Stunden */
		public static final int getHours(Date date) {
			return Milliseconds.getHours(date.getTime(), false);
		}

		/** Diese Methode liefert den Anteil an Tagen im Datum */
		/** z.B. 04.01.2011 00:00:00.000 -> 4 Tage */
		public static final int getDay(Date date) {
			return Milliseconds.getDay(date.getTime(), false);
		}

		/** Diese Methode liefert den Anteil an Wochentagen im Datum */
		/** z.B. 23.11.2010 00:00:00.000 Dienstag -> Dienstag = 3 Wochentag */
		public static final int getDayOfWeek(Date date) {
			return Milliseconds.getDayOfWeek(date.getTime(), false);
		}

		/** Diese Methode liefert den Tag des Jahres */
		/** z.B. 07.03.2011 00:00:00.000 -> 66 Tage im Jahr */
		public static final int getDayOfYear(Date date) {
			return Milliseconds.getDayOfYear(date.getTime(), false);
		}

		/** Diese Methode liefert die Kalenderwoche (Calendar.WEEK_OF_YEAR) im Datum */
		public static final int getWeek(Date date) {
			return Milliseconds.getWeek(date.getTime(), false);
		}

		/** Diese Methode liefert den Monat im Datum (0-basiert) */
		/** z.B. 07.05.2011 00:00:00.000 -> 4 Monat */
		public static final int getMonth(Date date) {
			return Milliseconds.getMonth(date.getTime(), false);
		}

		/** Diese Methode liefert das Jahr im Datum */
		/** z.B. 01.01.2011 00:00:00.000 -> 2011 Jahr */
		public static final int getYear(Date date) {
			return Milliseconds.getYear(date.getTime(), false);
		}

	}
	
	/**
	 * Formats millisecond values. Only the four formats handled in the switch are accepted.
	 */
	public static class ToString {
		
		//########################
		// Die ToString-Klasse bietet verschiedene Methoden zum umwandeln
		// von Datums- und/oder Zeitdaten in einen String.
		//########################
		
		//########################
		// Getter
		//########################
		
		/** Diese Methode erzeugt einen String aus den angegebenen Millisekunden */
		/** Je nach angegebenem Format wird eine Anzahl an Millisekunden in */
		/** Stunden, Minuten, Tage, usw. umgewandelt. Im timeDiff-Parameter läßt */
		/** sich festlegen ob die Stunden und Minuten als Zeitdifferenz (GMT) */
		/** oder in der lokalen Zeitzone ermittelt werden */
		public static final String toString(long milliseconds, FormatTypeEnum format, boolean timeDiff) 
		throws UnsupportedOperationException {
			//StringBuilder für besseres Handling
			StringBuilder returnValue = new StringBuilder();
			// Fields are read from the absolute value, and the sign is written once as a "- "
			// prefix.
			long absMilliseconds = Math.abs(milliseconds);
			
			//Format bestimmen
			switch (format) {
				// Any format without its own case ends up here; placing default first does not
				// change which case matches.
				default:
					throw new UnsupportedOperationException("Der Format " + format.toString() + " wird von dieser Klasse nicht unterstützt!");
				case DayHourMiunuteTimeSpan:
					// Output is total days plus the hours and minutes within the day. With
					// timeDiff, 90,061,000 ms gives "1 01:01" and -90,061,000 gives "- 1 01:01".
					returnValue.append(milliseconds >= 0 ? "" : "- ").append(Milliseconds.getTotalDays(absMilliseconds)).append(' ');
					
					// With timeDiff false these are the local clock hours and minutes of that
					// instant rather than the GMT remainder.
					int hours = Milliseconds.getHours(absMilliseconds, timeDiff);
					int hMinutes = Milliseconds.getMinutes(absMilliseconds, timeDiff);
					
					//HH: 00 - 09
					if (hours >= 0 && hours < 10)
						returnValue.append("0");
					
					//HH
					returnValue.append(hours).append(':');
					
					//MM: 00 - 09
					if (hMinutes >= 0 && hMinutes < 10)
						returnValue.append("0");
					
					//MM
					returnValue.append(hMinutes);
				break;
				
				case HourMinuteTimeSpan:
					// Hours are not capped at 24, so 93,780,000 ms gives "26:03".
					returnValue.append(milliseconds >= 0 ? "" : "- ").append(Milliseconds.getTotalHours(absMilliseconds)).append(':');
					
					// The same zone rule applies: timeDiff picks GMT or the local zone for the
					// minutes.
					int minutes = Milliseconds.getMinutes(absMilliseconds, timeDiff);
					
					if (minutes >= 0 && minutes < 10)
						returnValue.append("0");
					
					returnValue.append(minutes);
				break;
					
				case MinuteTimeSpan:
					returnValue.append(milliseconds >= 0 ? "" : "- ").append(Milliseconds.getTotalMinutes(absMilliseconds));
				break;
				
				case None:
					// Prints the raw absolute milliseconds with the sign prefix, so -1,500 gives
					// "- 1500".
					returnValue.append(milliseconds >= 0 ? "" : "- ").append(absMilliseconds);
				break;
			}
			
			return returnValue.toString();
		}
		
		/** Diese Methode erzeugt einen String aus dem übergebeneen Datum */
		/** Je nach angegebenem Format wird ein Datum in HH:mm, MM:mm, usw. umgewandelt */
		public static final String toString(Date date, FormatTypeEnum format) 
		throws UnsupportedOperationException {
			// A single date is formatted as an instant in the local zone, so its hour and minute
			// parts are its local clock time.
			return toString(date.getTime(), format, false);
		}
		
		/** Diese Methode erzeugt einen String aus dem Start- und Enddatum */
		/** Je nach angegebenem Format wird das Zeitintervall in MM:mm, HH:mm, usw. */
		/** umgewandelt. */
		public static final String toString(Date startDate, Date endDate, boolean allowNegativeTimeDiff, FormatTypeEnum format) 
		throws UnsupportedOperationException {
			// A date pair is formatted as a span on the GMT calendar.
			return toString(DateDifference.getTotalMilliseconds(startDate, endDate, allowNegativeTimeDiff), format, true);
		}
		
	}
	
	//########################
	// Variablen
	//########################
	
	//#####
	// Instanz-Variablen
	//#####
	
	/** Diese Variable hält die Gesamtsumme der Millisekunden die in diesem */
	/** Objekt gespeichert sind. Diese Summe ist entweder die Differenz zwischen */
	/** Start- und Enddatum oder der Zeitwert des im Konstruktor übergebenen Datums. */
	private long _Milliseconds = Long.MIN_VALUE;
	
	/** Diese Variable bestimmt ob der gespeicherte Wert eine Zeitdifferenz darstellt. */
	/** Ist dieses Flag gesetzt, so wird mit einem GMT-Kalender gerechnet und */
	/** vom Jahr 1970 abgezogen. */
	private final boolean _IsTimeDiff;
	
	/** Diese Variable hält eine Instanz eines dynamischen Kalenders. */
	/** Bei einer Zeitdifferenz ist dessen TimeZone GMT, sodass der Kalender */
	/** ab 01.01.1970 00:00:00.000 = 0 gezählt wird, sonst die lokale Zeitzone. */
	/** Aus diesem dynamischen Kalender werden dann alle Daten des Objektes extrahiert */
	/** und das Objekt ist in der Lage diese weiterzuleiten! */
	private Calendar _DynCalendar;
	
	
	//########################
	// Konstruktoren
	//########################
	
	/** Dieser Konstruktor nutzt einen millisekunden-Wert um ein echtes Datum zu erzeugen */
	public TimeSpan(long milliseconds, boolean timeDiff) {
		// The initial Long.MIN_VALUE is always replaced here. Each instance owns its calendar, so
		// its getters never touch the shared static calendars.
		_Milliseconds = milliseconds;
		// The zone must be chosen before setTimeInMillis, since the calendar fields are computed
		// in that zone.
		_IsTimeDiff = timeDiff;
		
		//Dynamischen Calendar erzeugen, ist TimeDiff-Flag gesetzt dann is der Calendar
		//auf GMT zu stellen sonst ruhig auf eine beliebige Zeitzone!
		if (timeDiff)
			_DynCalendar = Calendar.getInstance(_DIFF_TIMEZONE);
		else
			_DynCalendar = Calendar.getInstance();
		
		//Millisekunden, die in diesem Objekt gespeichert sind
		//als neues Datum im Kalender registrieren
		// A negative span is read by its absolute value, as in the static field methods.
		_DynCalendar.setTimeInMillis(timeDiff ? Math.abs(_Milliseconds) : _Milliseconds);
	}
	
	/** Dieser Konstruktor nimmt das Einfache Datum entgegen und erzeugt intern */
	/** die Differenz zwischen dem Datum und 01.01.1970 00:00:00.000 */
	public TimeSpan(Date date) 
	throws NullPointerException {
		// A single date is stored as an instant, not a span, so getYear returns the calendar year
		// and the fields follow the local zone.
		this(date.getTime(), false);
	}
	
	/** Dieser Konstruktor nutzt die Differenz zwischen dem angegebenen Enddatum */
	/** und dem angegebenen Startdatum um ein Datum zu erstellen */
	public TimeSpan(Date startDate, Date endDate, boolean allowNegativeTimeDiff) 
	throws NullPointerException {
		// Follows the same rule as DateDifference.getTotalMilliseconds: the value is negative only
		// with allowNegativeTimeDiff, and it is always stored as a span on GMT. Null dates throw
		// NullPointerException.
		this(
			endDate.after(startDate) ? 
				endDate.getTime() - startDate.getTime() : 
				allowNegativeTimeDiff ? 
					endDate.getTime() - startDate.getTime() : 
					startDate.getTime() - endDate.getTime(), 
			true
		);
	}
	
	//########################
	// Getter
	//########################
	
	/** Diese Methode liefert die Gesamtsumme der Millisekunden die in diesem Objekt gespeichert sind */
	public long getTotalMilliseconds() {
		// For a span this may be negative. The calendar getters below read its absolute value, as
		// the static field methods do.
		return _Milliseconds;
	}
	
	/** Diese Methode liefert die Gesamtsumme der Sekunden die in diesem Objekt gespeichert sind */
	public long getTotalSeconds() {
		return Milliseconds.getTotalSeconds(_Milliseconds);	
	}
	
	/** Diese Methode liefert die Gesamtsumme der Minuten die in diesem Objekt gespeichert sind */
	public long getTotalMinutes() {
		return Milliseconds.getTotalMinutes(_Milliseconds);	
	}
	
	/** Diese Methode liefert die Gesamtsumme der Stunden die in diesem Objekt gespeichert sind */
	public long getTotalHours() {
		return Milliseconds.getTotalHours(_Milliseconds);	
	}
	
	/** Diese Methode liefert die Gesamtsumme der Tage die in diesem Objekt gespeichert sind */
	public long getTotalDays() {
		return Milliseconds.getTotalDays(_Milliseconds);	
	}
	
	/** Diese Methode liefert die Gesamtsumme der Wochen die in diesem Objekt gespeichert sind */
	public long getTotalWeeks() {
		return Milliseconds.getTotalWeeks(_Milliseconds);	
	}
	
	/** Diese Methode liefert die Milli-Sekunden des Datums dieses TimeSpan-Objektes */
	/** z.B. 01.01.2011 01:00:00.240, so wäre 240 die Millisekunden */
	public int getMilliseconds() {
		return _DynCalendar.get(Calendar.MILLISECOND);
	}
	
	/** Diese Methode liefert die Sekunden des Datums dieses TimeSpan-Objektes */
	/** z.B. 01.01.2011 18:10:43.000, so wären 43 die Sekunden */
	public int getSeconds() {
		return _DynCalendar.get(Calendar.SECOND);
	}
	
	/** Diese Methode liefert die Minuten des Datums dieses TimeSpan-Objektes */
	/** z.B. 01.01.2011 08:15:00.000, so wären 15 die Minuten */
	public int getMinutes() {
		return _DynCalendar.get(Calendar.MINUTE);
	}

	/** Diese Methode liefert die Stunden des Datums dieses TimeSpan-Objektes */
	/** z.B. 01.01.2011 19:00:00.000, so wären 19 die Stunden */
	public int getHours() {
		return _DynCalendar.get(Calendar.HOUR_OF_DAY);
	}
	
	/** Diese Methode liefert den Tag des Datums dieses TimeSpan-Objektes */
	/** z.B. 15.01.2011 17:00:00.000, so wäre der 15 der Tag */
	public int getDay() {
		// One-based for spans, so a zero span gives 1.
		return _DynCalendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/** Diese Methode liefert den Wochentag des Datums dieses TimeSpan-Objektes */
	/** z.B. 17.01.2011 inkl. beliebiger Zeit: 17.01.2011 Montag -> 2 (Calendar.MONDAY) */
	public int getDayOfWeek() {
		// For a span this is a weekday, not a count: a zero span gives Calendar.THURSDAY.
		return _DynCalendar.get(Calendar.DAY_OF_WEEK);
	}
	
	/** Diese Methode liefert den 'Tag des Jahres' des Datums dieses TimeSpan-Objektes */
	/** z.B. 01.01.2011 -> 1 */
	public int getDayOfYear() {
		return _DynCalendar.get(Calendar.DAY_OF_YEAR);
	}

	/** Diese Methode liefert das WEEK_OF_YEAR des Datums dieses TimeSpan-Objektes */
	public int getWeek() {
		return _DynCalendar.get(Calendar.WEEK_OF_YEAR);
	}

	/** Diese Methode liefert den Monat (0-basiert) des Datums dieses TimeSpan-Objektes */
	/** z.B. 15.05.2011 17:00:00.000, so wäre 4 der Monat */
	public int getMonth() {
		// Zero-based, so 4 stands for May.
		return _DynCalendar.get(Calendar.MONTH);
	}
	
	/** Diese Methode liefert das Jahr des Datums dieses TimeSpan-Objektes */
	/** z.B. 15.05.2011 17:00:00.000, so wäre das 2011 das Jahr */
	public int getYear() {
		//stellt das Objekt eine Zeitdifferenz dar, so beginnt
		//der Kalender beim 01.01.1970, daher wird 1970 abgezogen
		return _IsTimeDiff ? (_DynCalendar.get(Calendar.YEAR) - 1970) : _DynCalendar.get(Calendar.YEAR);
	}
	
}
