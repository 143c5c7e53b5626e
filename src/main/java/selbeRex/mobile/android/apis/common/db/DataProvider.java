/*
 * Opens the local SQLite database and, on first open, builds it from a schema script shipped in
 * the assets. Callers read through query, getCursor and executeScalar and write through execute.
 * Each of these asks the helper for the writable connection, so the database is only opened by the
 * first such call. tableIsExist and columnIsExist look into SQLite's own catalogue.
 */
package selbeRex.mobile.android.apis.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地数据库访问
 * 
 * The schema version is fixed, so the database opens the same whatever version the caller passes
 * (App uses 1, GlobalInfo the app's version). query and execute run on the connection that
 * getWritableDatabase returns, so they join any transaction opened on it.
 */
public class DataProvider extends SQLiteOpenHelper {
    private static final String DB_NAME = "sfa.db";
    private static final int DB_VERSION = 1;
    private static final String SCHEMA_FILE = "schema.sql";

    private Context context;

    public DataProvider(Context context, int version) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * 建表：执行assets中schema.sql的每条语句
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String schema;
        try {
            InputStream in = context.getAssets().open(SCHEMA_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Copies the whole asset into memory, 4096 bytes per read, before any statement runs.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            schema = out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable script is rethrown as an unchecked exception, so opening the
            // database fails instead of going on without tables.
            throw new RuntimeException(e);
        }

        // execSQL runs one statement at a time, so the script is split at each ';'. Pieces that
        // are only whitespace, such as the text after the last statement, are skipped.
        for (String sql : schema.split(";")) {
            if (sql.trim().length() > 0) {
                db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteCursor query(String sql) {
        // The caller owns the returned cursor and must close it.
        return (SQLiteCursor) getWritableDatabase().rawQuery(sql, null);
    }

    public void execute(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    public void execute(String sql, Object[] bindArgs) {
        // bindArgs fill the ? placeholders in order, as CrashHandler does with its three values.
        getWritableDatabase().execSQL(sql, bindArgs);
    }

    /**
     * 返回第一行第一列的值，没有记录时返回null
     */
    public String executeScalar(String sql, String[] selectionArgs) {
        String result = null;
        Cursor cursor = getWritableDatabase().rawQuery(sql, selectionArgs);
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public Cursor getCursor(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * 表是否存在（不区分大小写）
     */
    public boolean tableIsExist(String tableName) {
        // count(*) always yields one row, so the result is a number string; any count other than
        // "0" means the table exists.
        String count = executeScalar("select count(*) from sqlite_master where type='table' and lower(name)=lower(?)", new String[] { tableName });
        return !"0".equals(count);
    }

    /**
     * 表中字段是否存在（不区分大小写）
     */
    public boolean columnIsExist(String columnName, String tableName) {
        boolean exist = false;
        Cursor cursor = getWritableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
        while (cursor.moveToNext()) {
            if (columnName.equalsIgnoreCase(cursor.getString(1))) {
                exist = true;
            }
        }
        cursor.close();
        return exist;
    }
}
