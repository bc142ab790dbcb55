/*
 * Reads and writes the app's white and black lists of phone numbers in the interceptContact table,
 * and reads the device contacts. Each database method opens the shared database through
 * DatabaseManager and closes it before returning. The state column holds 0 for whitelisted numbers
 * and 1 for blacklisted ones, and getInterceptState reports -1 for a number with no row. Without
 * READ_CONTACTS, getSystemContacts returns an empty list and isStranger reports true.
 */
package com.priravo.preventfraud.callIntercept;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.priravo.preventfraud.callIntercept.model.ContactInfo;
import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.contentProvider.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class ContactInterceptStore {

    /**
     * Reassigned by each database method and used only between its open and close calls.
     */
    private SQLiteDatabase db;
    private String tableName = "interceptContact";

    /**
     * Builds one entry per phone number, so a contact with two numbers appears twice under the
     * same name. Spaces are removed from each number, so "138 0000 0000" becomes "13800000000".
     */
    public List<ContactInfo> getSystemContacts(){
        List<ContactInfo> contactInfoList = new ArrayList<>();
        int permissionCheck = ActivityCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.READ_CONTACTS);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            return contactInfoList;
        }
        ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME},
                null,null,null);
        if(cursor != null){
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                // A second query per contact, filtered by its contact ID, fetches all of that
                // contact's numbers.
                Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
                if(phoneCursor != null){
                    while (phoneCursor.moveToNext()){
                        ContactInfo contactInfo = new ContactInfo();
                        String number = phoneCursor.getString(0);
                        contactInfo.setNumber(number.replaceAll(" ",""));
                        contactInfo.setName(name);
                        contactInfoList.add(contactInfo);
                    }
                    phoneCursor.close();
                }
            }
            cursor.close();
        }
        return contactInfoList;
    }

    public List<ContactInfo> getInterceptList(int interceptState){
        List<ContactInfo> contactInfoList = new ArrayList<>();
        db = DatabaseManager.getInstance().openDatabase();
        String sql;
        // A value of 0 or 1 returns only that list; any other value, such as -1, returns both
        // lists together.
        if (interceptState != 0 && interceptState != 1) {
            sql = "select * from " + tableName;
        } else {
            sql = "select * from " + tableName + " where state=" + interceptState;
        }
        Cursor cursor = db.rawQuery(sql, null);
        // Only number and name are read, so each row's state is not carried into ContactInfo.
        while (cursor.moveToNext()) {
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setNumber(cursor.getString(cursor.getColumnIndex("number")));
            contactInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            contactInfoList.add(contactInfo);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return contactInfoList;
    }

    /**
     * A null or empty name or number is rejected before the database is opened. whiteContact true
     * stores state 0 and false stores 1. The method returns false when insert reports -1.
     */
    public boolean addInterceptContact(boolean whiteContact,String name,String number){
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(number)){
            return false;
        }
        db = DatabaseManager.getInstance().openDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name",name);
        contentValues.put("number",number);
        int state = whiteContact ? 0 : 1;
        contentValues.put("state",state);
        long id = db.insert(tableName, null, contentValues);
        DatabaseManager.getInstance().closeDatabase();
        return id != -1;
    }

    /**
     * Deletes every row with this number, whichever list it is on.
     */
    public void removeInterceptContact(String number){
        db = DatabaseManager.getInstance().openDatabase();
        db.delete(tableName,"number=?",new String[]{number});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * @return -1 不在名单中 0 白名单 1 黑名单
     */
    public int getInterceptState(String number){
        db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select state from " + tableName + " where number=?",
                new String[]{number});
        // Stays -1 when no row matches. If several rows share the number, the first row's state
        // wins.
        int state = -1;
        if(cursor.moveToFirst()){
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return state;
    }

    /**
     * Treats the number as a stranger when permission is missing, when the query returns no
     * cursor, or when the PhoneLookup query finds no contact.
     */
    public boolean isStranger(String number){
        boolean stranger = true;
        int permissionCheck = ActivityCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.READ_CONTACTS);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            return stranger;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
        Cursor cursor = MyApplication.getInstance().getContentResolver().query(lookupUri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if(cursor == null){
            return stranger;
        }
        stranger = cursor.getCount() > 0 ? false : true;
        cursor.close();
        return stranger;
    }
}
