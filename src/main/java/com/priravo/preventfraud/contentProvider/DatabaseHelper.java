/*
 * Creates and upgrades the app's SQLite schema, which is now at version 2. The schema has a
 * version table for preset data, black and white tables for apps and URLs keyed by content, and
 * four interception tables for labels, label-number links, contacts and records. onCreate builds
 * every table on a fresh install. onUpgrade runs only the four interception-table statements, and
 * only when moving from version 1 to 2.
 */
package com.priravo.preventfraud.contentProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Raising this number makes onUpgrade run on existing installs. Its only branch handles 1
        // to 2, so any other jump leaves the schema unchanged.
        super(context, "preventFraud.db", null, 2);
    }

    /**
     * Runs only when the database file does not exist yet. Label names are unique, so inserting a
     * second label with an existing name fails. The label-number table's composite key lets a
     * number carry many labels but stores each pair only once. interceptRecord ids keep increasing
     * and are not reused after deletes.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //存储版本
        sqLiteDatabase.execSQL("create table if not exists reservedVision(type TEXT primary key, version TEXT)");
        //应用预置表
        sqLiteDatabase.execSQL("create table if not exists blackApp(content TEXT primary key,fraudType TEXT)");
        // The black and white tables share one shape: content is the primary key, so each app or
        // URL appears at most once per list.
        sqLiteDatabase.execSQL("create table if not exists whiteApp(content TEXT primary key,fraudType TEXT)");
        //链接预置表
        sqLiteDatabase.execSQL("create table if not exists blackUrl(content TEXT primary key,fraudType TEXT)");
        sqLiteDatabase.execSQL("create table if not exists whiteUrl(content TEXT primary key,fraudType TEXT)");

        //标签
        sqLiteDatabase.execSQL("create table if not exists interceptLabel(id TEXT primary key," +
                "name TEXT unique," +
                "interceptState INTEGER," +
                "state INTEGER)");

        //标签与号码关系表
        sqLiteDatabase.execSQL("create table if not exists interceptLabelContact(" +
                "labelId TEXT," +
                "number TEXT," +
                "constraint pk_id primary key (labelId,number))");

        //联系人表
        sqLiteDatabase.execSQL("create table if not exists interceptContact(" +
                "number TEXT primary key,name TEXT,state INTEGER)");

        //拦截记录表
        sqLiteDatabase.execSQL("create table if not exists interceptRecord(" +
                "id INTEGER primary key autoincrement,number TEXT,time INTEGER,cause TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Every statement uses "if not exists", so a table that is already present is left as it
        // is.
        if (newVersion == 2 && oldVersion == 1) {
            //标签
            sqLiteDatabase.execSQL("create table if not exists interceptLabel(id TEXT primary key," +
                    "name TEXT unique," +
                    "interceptState INTEGER," +
                    "state INTEGER)");

            //标签与号码关系表
            sqLiteDatabase.execSQL("create table if not exists interceptLabelContact(" +
                    "labelId TEXT," +
                    "number TEXT," +
                    "constraint pk_id primary key (labelId,number))");

            //联系人表
            sqLiteDatabase.execSQL("create table if not exists interceptContact(" +
                    "number TEXT primary key,name TEXT,state INTEGER)");

            //拦截记录表
            sqLiteDatabase.execSQL("create table if not exists interceptRecord(" +
                    "id INTEGER primary key autoincrement,number TEXT,time INTEGER,cause TEXT)");
        }
    }
}
