/*
 * Keeps dynamic values in one SQLCipher table, opened with a passphrase for each read and write.
 * storeDynamicValue inserts a batch in one transaction, and getDynamicValues reads a time window
 * back into GarlerexDynamicValue objects by column position.
 */
package com.garlerex.connector;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The connector's encrypted store of dynamic values (SQLCipher).
 */
final class GarlerexDBManager extends SQLiteOpenHelper {

    private static final String TABLE = "dynamic_values";
    private static final String PASSPHRASE = "garlerex-connector";

    GarlerexDBManager(Context context) {
        // The name and version come from GarlerexDBKt; a version change triggers onUpgrade.
        super(context, GarlerexDBKt.getDATABASE_NAME(), null, GarlerexDBKt.getDATABASE_VERSION());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (user_id TEXT, timestamp INTEGER, data_source_type INTEGER,"
                + " type INTEGER, value_type INTEGER, double_value REAL, long_value INTEGER,"
                + " boolean_value INTEGER, date_value INTEGER, string_value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so every stored value is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    synchronized void storeDynamicValue(List<GarlerexDynamicValue> values) {
        SQLiteDatabase db = getWritableDatabase(PASSPHRASE);
        // The batch is all or nothing: if anything throws, endTransaction runs without
        // setTransactionSuccessful and the rows roll back.
        db.beginTransaction();
        try {
            for (GarlerexDynamicValue value : values) {
                ContentValues row = new ContentValues();
                row.put("user_id", value.getUserId());
                row.put("timestamp", value.getTimestamp().getTime());
                row.put("data_source_type", value.getDataSourceType());
                row.put("type", value.getType());
                row.put("value_type", value.getValueType());
                row.put("double_value", value.getDoubleValue());
                row.put("long_value", value.getLongValue());
                // A Boolean goes into the INTEGER column as 1 or 0 and is read back below as
                // non-zero.
                row.put("boolean_value", value.getBooleanValue());
                row.put("date_value", value.getDateValue() != null ? value.getDateValue().getTime() : null);
                row.put("string_value", value.getStringValue());
                db.insert(TABLE, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // the values with from < timestamp <= to, oldest first
    synchronized List<GarlerexDynamicValue> getDynamicValues(long from, long to) {
        List<GarlerexDynamicValue> values = new ArrayList<>();
        // A null column list returns the columns in CREATE TABLE order, which the indexes 0 to 9
        // below rely on. For example, from 1000 and to 2000 match timestamps 1001 through 2000.
        Cursor cursor = getReadableDatabase(PASSPHRASE).query(TABLE, null, "timestamp > ? AND timestamp <= ?",
                new String[]{String.valueOf(from), String.valueOf(to)}, null, null, "timestamp");
        try {
            while (cursor.moveToNext()) {
                // Nullable columns become null rather than 0, so an absent field stays distinct
                // from zero.
                values.add(new GarlerexDynamicValue(cursor.getString(0), new Date(cursor.getLong(1)), cursor.getInt(2),
                        cursor.isNull(3) ? null : cursor.getInt(3),
                        cursor.isNull(4) ? null : cursor.getInt(4),
                        cursor.isNull(5) ? null : cursor.getDouble(5),
                        cursor.isNull(6) ? null : cursor.getLong(6),
                        cursor.isNull(7) ? null : cursor.getInt(7) != 0,
                        cursor.isNull(8) ? null : new Date(cursor.getLong(8)),
                        cursor.isNull(9) ? null : cursor.getString(9)));
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}
