/*
 * Manages a white list of contacts kept in the local SQLite table whiteContacts, whose rows hold
 * id, phone and name. Entries come from the system contact picker: getContactFromSys starts the
 * picker, and the Intent it returns is passed to saveWhiteContact(Intent). That method reads the
 * name and first phone number and hands them to the two-argument overload, which checks for
 * duplicates and inserts. Other methods list, update, delete and look up rows. Each database
 * method gets a connection from DatabaseManager's openDatabase, stores it in the shared db field
 * and calls closeDatabase when done.
 */
package com.priravo.preventfraud.contentProvider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.priravo.preventfraud.config.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 联系人管理工具类
 */
public class ContactManager {
    /**
     * Table created by DBOpenHelper with the columns id, phone and name.
     */
    private String whiteTable = "whiteContacts";
    private DatabaseManager dbManager;
    /**
     * Holds whichever connection the latest call opened.
     */
    private SQLiteDatabase db;

    public ContactManager(){
        dbManager = DatabaseManager.getInstance();
    }
    //打开系统通讯录选择联系人
    public void getContactFromSys(Activity activity,int requestCode){
        // The picked contact's URI comes back as the result Intent's data, which
        // saveWhiteContact(Intent) queries.
        Intent intent =new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    //从本地数据库获取所有白名单
    public List<ContactInfo> getContactsFromDB(){
        List<ContactInfo> list = new ArrayList<>();
        db = dbManager.openDatabase();
        Cursor cursor = null;
        try {
            // Rows are sorted by name; on any error the rows read so far are returned and the
            // failure is only logged.
            cursor = db.rawQuery("select * from "
                    + whiteTable + " order by " + "name", null);
            while (cursor.moveToNext()) {
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
                contactInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                contactInfo.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone")));
                list.add(contactInfo);
            }
        } catch (Exception e) {
            LogUtil.e("获取本地储存的白名单联系人异常:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs even after an error, so the open above is matched by a close.
            dbManager.closeDatabase();
        }
        return list;
    }

    //保存系统联系人的信息至本地数据库
    public void saveWhiteContact(Intent data) throws Exception{
        String contactName = null;
        String phoneNum = null;
        if(data == null){
            throw new Exception("不能保存空数据");
        }
        ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
        Uri uri = data.getData();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        // An empty cursor leaves both values null, which makes the overload below throw.
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String contactId = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts._ID));
            // Looks up the phone rows for that contact id; only the first number is kept, so a
            // contact with several numbers adds just one.
            Cursor phone = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
                            + contactId, null, null);
            if (phone.moveToFirst()) {
                phoneNum = phone.getString(phone
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            phone.close();
        }
        cursor.close();
        // Example: a picked contact with a name but no phone number reaches here with phoneNum
        // null, and the overload throws.
        saveWhiteContact(contactName,phoneNum);
    }

    //保存系统联系人的信息至本地数据库
    public void saveWhiteContact(String contactName,String phoneNum) throws Exception{
        if(contactName == null || phoneNum == null){
            throw new Exception("姓名或电话不存在");
        }else {
            db = dbManager.openDatabase();
            // Duplicates are judged on the phone and name pair, so the same number under a
            // different name is still inserted.
            Cursor cursor = db.rawQuery("select * from " + whiteTable + " where phone=? and name=?",new String[]{phoneNum,contactName});
            if(cursor.getCount() != 0){
                cursor.close();
                // Closed before throwing, to match the open above.
                dbManager.closeDatabase();
                throw new Exception("该联系人已存在于白名单中");
            }else {
                cursor.close();
                ContentValues values = new ContentValues();
                // The current time in milliseconds becomes the integer primary key of the new row.
                values.put("id",System.currentTimeMillis());
                values.put("phone",phoneNum);
                values.put("name",contactName);
                db.insert(whiteTable,null,values);
                dbManager.closeDatabase();
            }
        }
    }

    //删除本地数据库中的白名单
    public void deleteWhiteContact(String number,String name){
        db = dbManager.openDatabase();
        // Removes only rows that match both the number and the name.
        db.delete(whiteTable,"phone=? and name=?",new String[]{number,name});
        dbManager.closeDatabase();
    }

    public void deleteCallLog(){
    }

    public void updateWhiteContact(long id,String phone,String name){
        // An empty string counts as absent: only non-empty fields are written, and when both are
        // empty nothing is opened or changed.
        if(TextUtils.isEmpty(phone)&&TextUtils.isEmpty(name)){
            return;
        }else {
            db = dbManager.openDatabase();
            ContentValues values = new ContentValues();
            if(!TextUtils.isEmpty(phone)){
                values.put("phone",phone);
            }
            if(!TextUtils.isEmpty(name)){
                values.put("name",name);
            }
            // Rows are matched by id, the timestamp assigned when the contact was saved.
            db.update(whiteTable,values,"id=?",new String[]{String.valueOf(id)});
            dbManager.closeDatabase();
        }
    }

    public boolean inWhiteContact(String phone){
        db = dbManager.openDatabase();
        // Matches on phone alone, unlike the save and delete methods, which need both phone and
        // name.
        Cursor cursor = db.rawQuery("select phone from "+whiteTable+" where phone=?",new String[]{phone});
        int count = cursor.getCount();
        cursor.close();
        dbManager.closeDatabase();
        return count>0 ? true:false;
    }

    public static class ContactInfo implements Parcelable{
        private long id;
        private String name;
        private String phoneNumber;

        /**
         * Reads the fields in the order writeToParcel writes them (id, name, phone); changing one
         * order without the other mixes up the values.
         */
        protected ContactInfo(Parcel in) {
            id = in.readLong();
            name = in.readString();
            phoneNumber = in.readString();
        }

        public ContactInfo(){}

        public static final Parcelable.Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
            @Override
            public ContactInfo createFromParcel(Parcel source) {
                return new ContactInfo(source);
            }
            @Override
            public ContactInfo[] newArray(int size) {
                return new ContactInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(name);
            dest.writeString(phoneNumber);
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }
}
