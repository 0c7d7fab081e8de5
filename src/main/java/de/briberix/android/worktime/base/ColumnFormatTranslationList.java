package de.briberix.android.worktime.base;

import java.util.ArrayList;

/**
 * The ordered columns an adapter binds or an export writes.
 */
public class ColumnFormatTranslationList extends ArrayList<ColumnFormatTranslationEntry> {
	private static final long serialVersionUID = 1L;

	public boolean add(String columName, FormatTypeEnum columnFormat, boolean isTranslatable) {
		return add(new ColumnFormatTranslationEntry(columName, columnFormat, isTranslatable));
	}

	public boolean add(String columName, String columnDisplayName, FormatTypeEnum columnFormat, boolean isTranslatable) {
		return add(new ColumnFormatTranslationEntry(columName, columnDisplayName, columnFormat, isTranslatable));
	}

	/**
	 * @return the column names in list order
	 */
	public String[] getColumNames() {
		String[] names = new String[size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = get(i).ColumName;
		}
		return names;
	}
}
