package de.briberix.android.worktime.base;

/**
 * A cursor column with the format its value is shown in, whether the value is a translation key,
 * the name its header is shown under, and the view it is bound to (set by AdvancedCursorAdapter).
 */
public class ColumnFormatTranslationEntry {
	public final String ColumName;
	public final String ColumnDisplayName;
	public final FormatTypeEnum ColumnFormat;
	public final boolean IsTranslatable;
	public int ViewId = 0;

	public ColumnFormatTranslationEntry(String columName, FormatTypeEnum columnFormat, boolean isTranslatable) {
		this(columName, columName, columnFormat, isTranslatable);
	}

	public ColumnFormatTranslationEntry(String columName, String columnDisplayName, FormatTypeEnum columnFormat, boolean isTranslatable) {
		ColumName = columName;
		ColumnDisplayName = columnDisplayName;
		ColumnFormat = columnFormat;
		IsTranslatable = isTranslatable;
	}
}
