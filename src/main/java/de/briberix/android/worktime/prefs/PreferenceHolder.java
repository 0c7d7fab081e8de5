/*
 * Gives one shared object for reading and writing the app's shared preferences, plus the app and
 * database version numbers. Getters return fixed defaults when a key is missing. Per-item keys are
 * built by adding a chart number or a caller name to a fixed prefix. migrateDurationFormat turns
 * an old numeric duration setting into a FormatTypeEnum name. Every write is committed at once.
 */
package de.briberix.android.worktime.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;

import java.util.Locale;

/**
 * Singleton-Helper für Einstellungen
 */
public final class PreferenceHolder {
	
	public static final String DURATION_FORMAT = "duration_format";
	public static final String EXPORT_PATH = "str_export_path";
	public static final String LAST_OPEN_VERSION = "last_open_version";
	

	private static final String _LAST_SELECTED_PREFIX = "last_selected_";
	private static final String _STARTISTIC_REPORT_PREF = "stat_report_";
	private static final String _CURRENT_LANGUAGE = "current_language";

	/**
	 * Set by the constructor; because it is static, the Context passed on the first call is kept
	 * for as long as the class is loaded.
	 */
	private static PreferenceHolder _Instance = null;
	private final SharedPreferences _Prefs;
	private final Context _Context;

	private PreferenceHolder(Context context) {
		_Context = context;
		_Prefs = AppPreferenceActivity.getAppPreferences(_Context);
		_Instance = this;
	}

	/**
	 * The constructor assigns _Instance itself, so the first call creates the object and every
	 * later call returns it and ignores its own context; the method is not synchronized.
	 */
	public static PreferenceHolder getInstance(Context context) {
		return (_Instance == null)
				? new PreferenceHolder(context)
				: _Instance;
	}

	public String getExportPath() {
		return _Prefs.getString(EXPORT_PATH, "export/briberix");
	}

	public String getDurationFormatString() {
		return _Prefs.getString(DURATION_FORMAT, "");
	}
	
	/**
	 * Reads the old "duration_display_format" key (default "1"), always removes it, then maps "0",
	 * "1" and "2" to enum names. For example, with no old value stored, "1" writes
	 * HourMinuteTimeSpan over DURATION_FORMAT. Any other value writes nothing.
	 */
	public void migrateDurationFormat() {
		String oldFormat = _Prefs.getString("duration_display_format", "1");
		_Prefs.edit().remove("duration_display_format").commit();
		if(!TextHelper.isNullWhiteSpaceOrEmpty(oldFormat)) {
			if(oldFormat.equals("0"))
				_Prefs.edit().putString(DURATION_FORMAT, FormatTypeEnum.DayHourMiunuteTimeSpan.name()).commit();
			else if(oldFormat.equals("1"))
				_Prefs.edit().putString(DURATION_FORMAT, FormatTypeEnum.HourMinuteTimeSpan.name()).commit();
			else if(oldFormat.equals("2"))
				_Prefs.edit().putString(DURATION_FORMAT, FormatTypeEnum.MinuteTimeSpan.name()).commit();
		}
	}
	
	/**
	 * valueOf needs a stored enum name; an empty or unknown string makes it throw
	 * IllegalArgumentException, and a missing key gives DayHourMiunuteTimeSpan.
	 */
	public FormatTypeEnum getDurationFormatEnum(){
		return FormatTypeEnum.valueOf(_Prefs.getString(DURATION_FORMAT, FormatTypeEnum.DayHourMiunuteTimeSpan.toString()));
	}
	
	/**
	 * With no stored value this returns one less than the current build, for example 11 for build
	 * 12, so the stored value looks older than the running build.
	 */
	public int getLastOpenVersion() {
		return _Prefs.getInt(LAST_OPEN_VERSION, getCurrentBuildVersion() - 1);
	}
	
	public void setLastOpenVersion() {
		_Prefs.edit().putInt(LAST_OPEN_VERSION, getCurrentBuildVersion()).commit();
	}
	
	/**
	 * Returns 0 if the package lookup fails.
	 */
	public int getCurrentBuildVersion() {
		int versionCode = 0;
		try {
			versionCode = _Context.getPackageManager().getPackageInfo(_Context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}
	
	public String getCurrentVersionName() {
		String versionName = "";
		try {
			versionName = _Context.getPackageManager().getPackageInfo(_Context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * Opens a readable database only to read its schema version, then closes the helper.
	 */
	public int getCurrentDBVersion() {
		DbHelper dbHlp = new DbHelper(_Context);
		int version = dbHlp.getReadableDatabase().getVersion();
		dbHlp.close();
		return version;
	}
	
	public int getCurrentReportingVersion() {
		ReportingDBHelper dbHlp = new ReportingDBHelper(_Context);
		int version = dbHlp.getReadableDatabase().getVersion();
		dbHlp.close();
		return version;
	}
	
	/**
	 * The key has the chart number added, for example "stat_report_3" for chart 3; returns -1 when
	 * nothing is stored.
	 */
	public long getStatisticReportId(int chartNumber) {
		return _Prefs.getLong(_STARTISTIC_REPORT_PREF + String.valueOf(chartNumber), -1);
	}
	
	public void setStatisticReportId(int chartNumber, long reportId) {
		_Prefs.edit().putLong(_STARTISTIC_REPORT_PREF + String.valueOf(chartNumber), reportId).commit();
	}
	
	public void deleteStatisticReportId(int chartNumber) {
		_Prefs.edit().remove(_STARTISTIC_REPORT_PREF + String.valueOf(chartNumber)).commit();
	}
	
	/**
	 * Compares the stored locale display name with the current default locale's display name, as
	 * saved by persistCurrentLanguage.
	 */
	public boolean isSameLanguage(){
		String currentLanguage = _Prefs.getString(_CURRENT_LANGUAGE, "");
		return currentLanguage.equals(Locale.getDefault().getDisplayName());
	}
	
	public void persistCurrentLanguage(){
		_Prefs.edit().putString(_CURRENT_LANGUAGE, Locale.getDefault().getDisplayName()).commit();
	}
	
	/**
	 * The key is "last_selected_" followed by the caller name; returns -1 when nothing is stored.
	 */
	public long getLastSelected(String from){
		return _Prefs.getLong(_LAST_SELECTED_PREFIX + from, -1);
	}
	
	public void setLastSelected(String from, long id){
		_Prefs.edit().putLong(_LAST_SELECTED_PREFIX +  from, id).commit();
	}
}
