/*
 * Creates the app's SQLite file under the name and version in Constants and defines its six tables
 * when the file is first created.
 */
package com.priravo.preventfraud.contentProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priravo.preventfraud.config.Constants;

/**
 * sqlite的一个开发工具类
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context){
        super(context, Constants.DB_NAME, null, Constants.DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not yet exist, and the if not exists
        // clauses make repeated statements harmless.
        db.execSQL("create table if not exists reservedVision(type TEXT primary key, version TEXT)");
        db.execSQL("create table if not exists blackApp(content TEXT primary key,fraudType TEXT)");
        db.execSQL("create table if not exists whiteApp(content TEXT primary key,fraudType TEXT)");
        db.execSQL("create table if not exists blackUrl(content TEXT primary key,fraudType TEXT)");
        db.execSQL("create table if not exists whiteUrl(content TEXT primary key,fraudType TEXT)");
        // id is the integer key that ContactManager fills with a millisecond timestamp.
        db.execSQL("create table if not exists whiteContacts(id INTEGER primary key,phone TEXT,name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
