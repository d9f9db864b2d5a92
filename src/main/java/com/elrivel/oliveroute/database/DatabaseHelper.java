/*
 * Wraps a SQLite file holding one table of cart lines. All values are stored as text, each row has
 * an autoincrement ID, and rows are looked up by the product id text in PID. Each method opens the
 * writable database itself. The query methods return open cursors that the caller must close, as
 * CONSTANTS.getCartCount does.
 */
package com.elrivel.oliveroute.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* The guest's cart, kept on the phone. Columns by index: 0 ID, 1 PID, 2 NAME, 3 PRICE, 4 QUANTITY, 5 WEIGHT, 6 IMAGE. */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "cart.db";
    public static final String TABLE_NAME = "cart_table";

    public DatabaseHelper(Context context) {
        // Raising this version number makes onUpgrade drop the table, which loses every stored
        // row.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // PID is not unique. Inserting the same product twice creates two rows, and updateData or
        // deleteData by that PID then affect both.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, PID TEXT, NAME TEXT, PRICE TEXT, QUANTITY TEXT, WEIGHT TEXT, IMAGE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean insertData(String pid, String name, String price, String quantity, String weight, String image) {
        ContentValues values = new ContentValues();
        values.put("PID", pid);
        values.put("NAME", name);
        values.put("PRICE", price);
        values.put("QUANTITY", quantity);
        values.put("WEIGHT", weight);
        values.put("IMAGE", image);
        // SQLite's insert returns -1 on failure, which this method turns into false.
        return getWritableDatabase().insert(TABLE_NAME, null, values) != -1;
    }

    public Cursor getAllData() {
        return getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    /**
     * The int is converted to text to compare with the TEXT column. So getProduct(12) matches PID
     * "12" but not "012".
     */
    public Cursor getProduct(int pid) {
        return getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE PID = ?", new String[]{String.valueOf(pid)});
    }

    /**
     * Returns true when at least one row with this PID had its quantity replaced, and false when
     * no row matches.
     */
    public boolean updateData(String pid, String quantity) {
        ContentValues values = new ContentValues();
        values.put("QUANTITY", quantity);
        return getWritableDatabase().update(TABLE_NAME, values, "PID = ?", new String[]{pid}) > 0;
    }

    /**
     * Returns how many rows were removed; the result is 0 if none had this PID.
     */
    public Integer deleteData(String pid) {
        return getWritableDatabase().delete(TABLE_NAME, "PID = ?", new String[]{pid});
    }

    /**
     * A null where-clause deletes every row. The table stays, and so does SQLite's AUTOINCREMENT
     * counter, so new IDs keep rising.
     */
    public void resetDatabase() {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }
}
