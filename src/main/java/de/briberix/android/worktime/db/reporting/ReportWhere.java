/*
 * Builds one SQL condition snippet for a report from rows of the reporting database. Either
 * constructor sets the known ids and values, then initReportWhere reads the where row, the column
 * name, the condition template and up to two dynamic values, closes the database and calls
 * generateWhereSQL. That method puts the values into the templates and stores the result, which
 * getSql returns. Nothing is recomputed later, so each instance keeps the data as it was read at
 * construction.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.briberix.android.worktime.base.TextHelper;

/**
 * Helper class to parse the where parts of a report.
 */
public class ReportWhere {

    /**
     * -1000 marks an unset id. initReportWhere also stores it for a NULL dynamic value id, so that
     * later lookup matches no row unless a row has _id -1000.
     */
    private long _WhereId = -1000;
    private long _WhereReportColumnId = -1000;
    private String _WhereColumnName = null;
    private long _WhereConditionId = -1000;
    private String _WhereConditionSQL = null;
    private long _DynamicValueId_1 = -1000;
    private String _DynamicValueSQL_1 = null;
    /**
     * When true, the dynamic value SQL is a complete condition, so generateWhereSQL leaves out
     * both the column name and the condition template.
     */
    private boolean _ReadyDynamicValueCondition_1 = false;
    private long _DynamicValueId_2 = -1000;
    private String _DynamicValueSQL_2 = null;
    private boolean _ReadyDynamicValueCondition_2 = false;
    private String _Value_1 = null;
    private String _Value_2 = null;
    /**
     * Stays null when the column name is missing or blank, so getSql then returns null.
     */
    private String _WhereSQL = null;
    private final Context _CONTEXT;

    /**
     * Instantiates a new ReportWhere.
     *
     * @param context the application context
     * @param whereId the primary key
     */
    public ReportWhere(Context context, long whereId) {
        this._CONTEXT = context;
        // The remaining ids and values are filled from the report_where row with this id, if one
        // exists.
        this._WhereId = whereId;
        initReportWhere();
    }

    /**
     * Instantiates a new ReportWhere.
     *
     * @param context          the application context
     * @param reportId         the id of the report (not used)
     * @param reportColumnId   the id of the report column
     * @param whereConditionId the id of the where condition
     * @param dynamicValueId_1 the id of the first dynamic value
     * @param dynamicValueId_2 the id of the second dynamic value
     * @param value_1          the first value
     * @param value_2          the second value
     */
    public ReportWhere(Context context, long reportId, long reportColumnId, long whereConditionId, long dynamicValueId_1, long dynamicValueId_2, String value_1, String value_2) {
        this._CONTEXT = context;
        // _WhereId keeps -1000 here, so initReportWhere keeps these ids and values unless a
        // report_where row has _id -1000.
        this._WhereReportColumnId = reportColumnId;
        this._WhereConditionId = whereConditionId;
        this._DynamicValueId_1 = dynamicValueId_1;
        this._DynamicValueId_2 = dynamicValueId_2;
        this._Value_1 = value_1;
        this._Value_2 = value_2;
        this.initReportWhere();
    }

    /**
     * Generates the where condition SQL snippet
     */
    private void generateWhereSQL() {
        StringBuilder sql = new StringBuilder();
        // Without a column name, no SQL is built at all.
        if (!TextHelper.isNullWhiteSpaceOrEmpty(this._WhereColumnName)) {
            if (!_ReadyDynamicValueCondition_1 && !_ReadyDynamicValueCondition_2) {
                sql.append(this._WhereColumnName);
            }
            String value_1 = null;
            // A dynamic value template takes its value at the placeholder ?1. With no value, the
            // template is used unchanged, and with no template the plain value is used. The second
            // value follows the same rule and also uses ?1, not ?2.
            if (!TextHelper.isNullWhiteSpaceOrEmpty(this._DynamicValueSQL_1)) {
                if (TextHelper.isNullWhiteSpaceOrEmpty(this._Value_1)) {
                    value_1 = this._DynamicValueSQL_1;
                } else {
                    value_1 = this._DynamicValueSQL_1.replace("?1", this._Value_1);
                }
            } else {
                value_1 = this._Value_1;
            }
            String value_2 = null;
            if (!TextHelper.isNullWhiteSpaceOrEmpty(this._DynamicValueSQL_2)) {
                if (TextHelper.isNullWhiteSpaceOrEmpty(this._Value_2)) {
                    value_2 = this._DynamicValueSQL_2;
                } else {
                    value_2 = this._DynamicValueSQL_2.replace("?1", this._Value_2);
                }
            } else {
                value_2 = this._Value_2;
            }
            if (!_ReadyDynamicValueCondition_1 && !_ReadyDynamicValueCondition_2) {
                // In the normal case the condition template gets value_1 at ?1 and value_2 at ?2,
                // with blank values becoming empty strings. It is appended directly after the
                // column name with no space, so the template carries its own spacing: column 'c',
                // template ' = ?1' and value '1' give 'c = 1'.
                sql.append(this._WhereConditionSQL.replace("?1", TextHelper.isNullWhiteSpaceOrEmpty(value_1) ? "" : value_1).replace("?2", TextHelper.isNullWhiteSpaceOrEmpty(value_2) ? "" : value_2));
            } else {
                // In the ready case the two substituted values are joined by one space, and the
                // space is dropped when value_2 is blank: value_1 'x' with no value_2 gives 'x'.
                sql.append(TextHelper.isNullWhiteSpaceOrEmpty(value_1) ? "" : value_1).append(TextHelper.isNullWhiteSpaceOrEmpty(value_2) ? "" : " " + value_2);
            }
            this._WhereSQL = sql.toString();
        }
    }

    /**
     * Gets columnName.
     *
     * @return the name of the where column
     */
    public String getColumnName() {
        return this._WhereColumnName;
    }

    /**
     * Gets the id.
     *
     * @return the primary key
     */
    public long getId() {
        return this._WhereId;
    }

    /**
     * Gets the whereSQL.
     *
     * @return the where SQL
     */
    public String getSql() {
        return this._WhereSQL;
    }

    /**
     * Initialize the report where details.
     */
    private void initReportWhere() {
        ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Where Data
        Cursor whereData = db.query(ReportWhereTable.TABLE_NAME, null, "_id =?", new String[]{String.valueOf(_WhereId)}, null, null, null);
        if (whereData.moveToFirst()) {
            _WhereReportColumnId = whereData.getLong(whereData.getColumnIndex(ReportWhereTable.COLUMN_REPORT_COLUMN_ID));
            _WhereConditionId = whereData.getLong(whereData.getColumnIndex(ReportWhereTable.COLUMN_WHERE_CONDITION_ID));
            // NULL ids become -1000 and NULL values become null, and generateWhereSQL treats both
            // as absent.
            if (!whereData.isNull(whereData.getColumnIndex(ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_1))) {
                _DynamicValueId_1 = whereData.getLong(whereData.getColumnIndex(ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_1));
            } else {
                _DynamicValueId_1 = -1000;
            }
            if (!whereData.isNull(whereData.getColumnIndex(ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_2))) {
                _DynamicValueId_2 = whereData.getLong(whereData.getColumnIndex(ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_2));
            } else {
                _DynamicValueId_2 = -1000;
            }
            if (!whereData.isNull(whereData.getColumnIndex(ReportWhereTable.COLUMN_VALUE_1))) {
                _Value_1 = whereData.getString(whereData.getColumnIndex(ReportWhereTable.COLUMN_VALUE_1));
            } else {
                _Value_1 = null;
            }
            if (!whereData.isNull(whereData.getColumnIndex(ReportWhereTable.COLUMN_VALUE_2))) {
                _Value_2 = whereData.getString(whereData.getColumnIndex(ReportWhereTable.COLUMN_VALUE_2));
            } else {
                _Value_2 = null;
            }
        }
        // Column Name
        Cursor columnData = db.query("report_column", new String[]{"rc_column_name"}, "_id =?", new String[]{String.valueOf(_WhereReportColumnId)}, null, null, null);
        if (columnData.moveToFirst()) {
            _WhereColumnName = columnData.getString(columnData.getColumnIndex("rc_column_name"));
        }
        // Where condition
        Cursor conditionData = db.query("where_condition", new String[]{"wc_sql"}, "_id =?", new String[]{String.valueOf(_WhereConditionId)}, null, null, null);
        if (conditionData.moveToFirst()) {
            _WhereConditionSQL = conditionData.getString(conditionData.getColumnIndex("wc_sql"));
        }
        // Only a stored 1 marks a ready condition; any other number gives false.
        Cursor dynValueData_1 = db.query("dynamic_value", new String[]{"dv_sql", "dv_ready_condition"}, "_id =?", new String[]{String.valueOf(_DynamicValueId_1)}, null, null, null);
        if (dynValueData_1.moveToFirst()) {
            _DynamicValueSQL_1 = dynValueData_1.getString(dynValueData_1.getColumnIndex("dv_sql"));
            _ReadyDynamicValueCondition_1 = dynValueData_1.getInt(dynValueData_1.getColumnIndex("dv_ready_condition")) == 1;
        }
        Cursor dynValueData_2 = db.query("dynamic_value", new String[]{"dv_sql", "dv_ready_condition"}, "_id =?", new String[]{String.valueOf(_DynamicValueId_2)}, null, null, null);
        if (dynValueData_2.moveToFirst()) {
            _DynamicValueSQL_2 = dynValueData_2.getString(dynValueData_2.getColumnIndex("dv_sql"));
            _ReadyDynamicValueCondition_2 = dynValueData_2.getInt(dynValueData_2.getColumnIndex("dv_ready_condition")) == 1;
        }
        // Close all
        columnData.close();
        conditionData.close();
        dynValueData_1.close();
        dynValueData_2.close();
        whereData.close();
        db.close();
        dbHelper.close();
        this.generateWhereSQL();
    }
}
