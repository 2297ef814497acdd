/*
 * SQLite open helper for the code table. onCreate builds the table from CodeItem's annotations,
 * and a change in the version constant makes the platform call onUpgrade. onUpgrade runs each
 * statement in allSql in order and rethrows database errors unchecked. The DAO is created on first
 * request and then cached. cleanDb removes all rows and keeps the table.
 */
package com.garvofen.ralvenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "ralvenia.sqlite";

    /**
     * Raising this makes onUpgrade run on existing databases, with the old and new numbers as
     * arguments.
     */
    private static final int DATABASE_VERSION = 12;

    private Dao<CodeItem, Integer> codeItems = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, CodeItem.class);
        } catch(android.database.SQLException e) {
            throw new RuntimeException(e);
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        List<String> allSql = new ArrayList<>();

        try {
            for(String sql : allSql){
                database.execSQL(sql);
            }
        } catch(android.database.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached after the first successful lookup; if getDao throws, null is returned and the next
     * call tries again.
     */
    public Dao<CodeItem, Integer> getCodeItemDao(){
        if(codeItems == null){
            try {
                codeItems = getDao(CodeItem.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return codeItems;
    }
   
    public void cleanDb(){
        try {
            TableUtils.clearTable(getConnectionSource(), CodeItem.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
