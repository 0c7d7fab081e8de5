/*
 * Three kinds of work time, each fixed to an integer code and a string that getEnumCode and
 * getTranslate return unchanged.
 */
package de.briberix.android.worktime.base;

/** Dieses Enum unterscheidet verschiedene Arten von Zeiten */
public enum WorkTimeType {
	
	/**
	 * Codes are not ordinal positions: Day's code is -1 while its ordinal is 0.
	 */
	Day(-1, "wt_type_day"),
	Week(7, "wt_type_week"),
	WeekDay(1, "wt_type_weekday");
	
	private int _EnumCode;
	private String _EnumTranslate;
	
	WorkTimeType(int enumCode, String enumTranslate) {
		_EnumCode = enumCode;
		_EnumTranslate = enumTranslate;
	}
	
	public int getEnumCode() {
		return _EnumCode;
	}
	
	public String getTranslate() {
		return _EnumTranslate;
	}
	
}
