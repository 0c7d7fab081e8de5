/*
 * Binds cursor rows to list item views and turns stored date, time, time-span, boolean and text
 * columns into localized display values. The constructor finds each configured column's cursor
 * index and pairs it with its target view id. swapCursor recomputes those indices by column name.
 * newView and newDropDownView store the target views in each view's tag, and bindView reads that
 * tag, so it depends on views made by those two methods. getView then sets alternating row
 * backgrounds by position.
 */
package de.briberix.android.worktime.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationEntry;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.base.TimeSpan;

import java.text.DateFormat;
import java.util.Date;

public class AdvancedCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Static formatters cover the long, medium and full time styles and the full date style. The
	 * short date and time and the long and medium date formats are taken from Android's
	 * context-aware formatters in the constructor.
	 */
	private final static DateFormat _TFlong = DateFormat.getTimeInstance(DateFormat.LONG);
	private final static DateFormat _TFmedium = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	private final static DateFormat _DFfull = DateFormat.getDateInstance(DateFormat.FULL);
	private final static DateFormat _TFfull = DateFormat.getTimeInstance(DateFormat.FULL);

	private DateFormat _DFshort = null;
	private DateFormat _TFshort = null;
	private DateFormat _DFlong = null;
	private DateFormat _DFmedium = null;

	private final Context _Context;
	/**
	 * _ColumnIndex[i] is the cursor column for _ColumnFormat[i], or -1 if no cursor was given.
	 * Both arrays hold _ColumnsIndexLenght entries in the order of the format list.
	 */
	private int[] _ColumnIndex = null;
	private ColumnFormatTranslationEntry[] _ColumnFormat = null;
	private int _ColumnsIndexLenght = -1;
	/**
	 * Holds the odd-row colour, then the even-row colour. getView picks one by position modulo 2.
	 */
	private final int[] _AltColours;

	public AdvancedCursorAdapter(Activity context, int layout, Cursor c, ColumnFormatTranslationList columnsWithFormat, int[] to, int flags) {
		super(
				context,
				layout,
				c,
				columnsWithFormat.getColumNames(),
				to,
				flags);

		_Context = context;
		_AltColours = new int[] { _Context.getResources().getColor(R.color.col_list_bg_odd), _Context.getResources().getColor(R.color.col_list_bg_even) };
		_DFshort = android.text.format.DateFormat.getDateFormat(_Context);
		_TFshort = android.text.format.DateFormat.getTimeFormat(_Context);
		_DFlong = android.text.format.DateFormat.getLongDateFormat(_Context);
		_DFmedium = android.text.format.DateFormat.getMediumDateFormat(_Context);

		// The to array must have at least as many elements as the format list, because to[i] is
		// read for every entry.
		_ColumnsIndexLenght = columnsWithFormat.size();
		_ColumnIndex = new int[_ColumnsIndexLenght];
		_ColumnFormat = new ColumnFormatTranslationEntry[_ColumnsIndexLenght];
		for (int i = 0; i < _ColumnsIndexLenght; i++) {
			ColumnFormatTranslationEntry curColFormat = columnsWithFormat.get(i);
			_ColumnIndex[i] = c != null ? c.getColumnIndex(curColFormat.ColumName) : -1;
			// The entry from get(i) gets its view id here and is kept, so generateViewHolder can
			// look views up later.
			curColFormat.ViewId = to[i];
			_ColumnFormat[i] = curColFormat;
		}
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// A null cursor keeps the old indices. Otherwise each index is looked up again by name, so
		// a new query may return the columns in any order.
		if (c != null) {
			// calculate new Index
			for (int i = 0; i < _ColumnsIndexLenght; i++) {
				_ColumnIndex[i] = c != null ? c.getColumnIndex(_ColumnFormat[i].ColumName) : -1;
			}
		}
		return super.swapCursor(c);
	}

	private View generateViewHolder(View v) {
		// Each configured view is found once per created view and cached in the tag. bindView
		// indexes this array in _ColumnFormat order, and ids not found stay null and are skipped
		// there.
		View[] to = new View[_ColumnsIndexLenght];
		for (int i = 0; i < _ColumnsIndexLenght; i++) {
			to[i] = v.findViewById(_ColumnFormat[i].ViewId);
		}

		v.setTag(to);
		return v;
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return generateViewHolder(super.newDropDownView(context, cursor, parent));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return generateViewHolder(super.newView(context, cursor, parent));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView may hand back a recycled view, so the colour is set every time to replace
		// the previous row's. For example, position 3 gives 3 % 2 = 1, the even colour.
		View returnValue = super.getView(position, convertView, parent);
		returnValue.setBackgroundColor(_AltColours[position % _AltColours.length]);
		return returnValue;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int len = _ColumnsIndexLenght;
		View[] to = (View[]) view.getTag();
		Date value;
		// These builders are reused for every column and cleared at the start of each pass.
		StringBuilder Formatted = new StringBuilder();
		StringBuilder dbValue = new StringBuilder();

		for (int i = 0; i < len; i++) {
			Formatted.delete(0, Formatted.length());
			boolean boolValue = false;
			dbValue.delete(0, dbValue.length());

			// A NULL value leaves Formatted empty and boolValue false, so a text view is cleared
			// and a checkbox unchecked.
			if (!cursor.isNull(_ColumnIndex[i])) {
				switch (_ColumnFormat[i].ColumnFormat) {
				// Each date-time case parses the stored string with DB_DATETIME_FROMAT, then
				// appends the local date, a space and the local time. An empty string or a parse
				// failure leaves the cell empty.
				case LongDateTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATETIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFlong.format(value)).append(" ").append(_TFlong.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case FullDateTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATETIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFfull.format(value)).append(" ").append(_TFfull.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case MediumDateTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATETIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFmedium.format(value)).append(" ").append(_TFmedium.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case ShortDateTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATETIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFshort.format(value)).append(" ").append(_TFshort.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				// Date-only cases parse with DB_DATE_FROMAT and append only the date in the chosen
				// style.
				case LongDate:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATE_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFlong.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case MediumDate:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATE_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFmedium.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case FullDate:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATE_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFfull.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case ShortDate:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_DATE_FROMAT.parse(dbValue.toString());
							Formatted.append(_DFshort.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				// Time-only cases parse with DB_TIME_FROMAT and append only the time in the chosen
				// style.
				case LongTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_TIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_TFlong.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case MediumTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_TIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_TFmedium.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case FullTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_TIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_TFfull.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case ShortTime:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					if (dbValue.length() > 0) {
						try {
							value = DbHelper.DB_TIME_FROMAT.parse(dbValue.toString());
							Formatted.append(_TFshort.format(value));
						} catch (Exception err) {
							;
						}
					}
					break;
				case DayHourMiunuteTimeSpan:
				case HourMinuteTimeSpan:
				case MinuteTimeSpan:
					// The stored number is treated as seconds and turned into milliseconds, so
					// 5400 becomes 5400000. The column's format value chooses which units are
					// shown.
					Formatted.append(TimeSpan.ToString.toString(cursor.getLong(_ColumnIndex[i]) * 1000, _ColumnFormat[i].ColumnFormat, true));

					break;
				case Bool:
					// Any non-zero short counts as true, so 0 is false and both 1 and -1 are true.
					boolValue = (!cursor.isNull(_ColumnIndex[i]) && cursor.getShort(_ColumnIndex[i]) != 0);
					break;
				case None:
					dbValue.append(cursor.getString(_ColumnIndex[i]));
					// Text columns are shown as stored, or first passed through
					// TextHelper.getTranslatedValue when the entry is marked translatable.
					if (_ColumnFormat[i].IsTranslatable) {
						Formatted.append(TextHelper.getTranslatedValue(_Context, dbValue.toString()));
					} else {
						Formatted.append(dbValue);
					}
					break;
				default:
					// Any other format value stops binding with a localized exception.
					throw new UnsupportedOperationException(context.getString(R.string.ex_unsupported_operation));
				}
			}

			if (to[i] != null) {
				// CheckBox is tested before TextView because a CheckBox is also a TextView.
				// Reversing the order would give checkboxes text instead of a checked state.
				if (to[i] instanceof CheckBox) {
					((CheckBox) to[i]).setChecked(boolValue);
				} else if (to[i] instanceof TextView) {
					((TextView) to[i]).setText(Formatted);
				}
			}
		}
	}

}
