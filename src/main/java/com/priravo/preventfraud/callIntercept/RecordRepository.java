/*
 * Reads and writes the records shown by the call-interception screens. Interception records live
 * in a local SQLite table; each operation opens the database through DatabaseManager and closes it
 * again before returning. Recent calls and SMS come from the system call log and SMS providers one
 * page at a time, selected by offset and limit, and each row gets a contact name from
 * lookupContactName. Without READ_CALL_LOG or READ_SMS permission the matching method returns an
 * empty list and runs no query. Without READ_CONTACTS every name becomes the stranger label.
 */
package com.priravo.preventfraud.callIntercept;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.priravo.preventfraud.callIntercept.model.BaseRecord;
import com.priravo.preventfraud.callIntercept.model.CallRecord;
import com.priravo.preventfraud.callIntercept.model.SmsRecord;
import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.contentProvider.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class RecordRepository
{
    /**
     * Every method reassigns this from DatabaseManager, and it is only used between that method's
     * open and close calls.
     */
    private SQLiteDatabase database;

    /**
     * 来电拦截记录的表名
     */
    private String tableName = "interceptRecord";

    /**
     * 插入来电拦截记录(存储在本地数据库中)
     */
    public void insertRecord(String number, String cause)
    {
        // Each open is paired with a closeDatabase call at the end of the same method.
        database = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("number", number);
        // The time is stored in milliseconds since the epoch at the moment of insertion, and
        // getInterceptRecords reads it back as the timestamp.
        cv.put("time", System.currentTimeMillis());
        cv.put("cause", cause);
        database.insert(tableName, null, cv);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * 根据id删除来电拦截记录中的某条记录
     */
    public void deleteRecord(int id)
    {
        database = DatabaseManager.getInstance().openDatabase();
        // An id with no matching row deletes nothing.
        database.delete(tableName, "id=" + id, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * 清空来电拦截记录
     */
    public void clearRecords()
    {
        database = DatabaseManager.getInstance().openDatabase();
        // Removes every row but keeps the table.
        database.execSQL("delete from " + tableName);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * 获取本地数据库来电拦截记录
     */
    public List<BaseRecord> getInterceptRecords()
    {
        List<BaseRecord> records = new ArrayList<>();
        database = DatabaseManager.getInstance().openDatabase();
        // Sorted by id in descending order, so higher ids come first. An empty table gives an
        // empty list.
        Cursor cursor = database.rawQuery("select * from " + tableName + " order by id desc", null);
        while (cursor.moveToNext())
        {
            BaseRecord record = new BaseRecord();
            record.setId(cursor.getInt(cursor.getColumnIndex("id")));
            record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
            record.setCause(cursor.getString(cursor.getColumnIndex("cause")));
            record.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
            records.add(record);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return records;
    }

    /**
     * 获取最近通话记录
     *
     * @param offset "数据偏移量"
     * @param limit  "返回的数据条数"
     * @return "通话记录列表"
     */
    public ArrayList<CallRecord> getCallRecords(int offset, int limit)
    {
        ArrayList<CallRecord> callRecords = new ArrayList<>();
        int permission = ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_CALL_LOG);
        if (permission != PackageManager.PERMISSION_GRANTED) return callRecords;
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        String[] columns = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        // Limit and offset are appended after the provider's default order, because the query call
        // takes only a sort string. For example, offset 40 with limit 20 returns rows 41 to 60,
        // the third page of 20.
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER + " limit " + limit + " offset " + offset;
        // The query may return null, in which case the empty list is returned.
        Cursor callLogCursor = resolver.query(CallLog.Calls.CONTENT_URI, columns, null, null, sortOrder);
        if (callLogCursor != null)
        {
            while (callLogCursor.moveToNext())
            {
                CallRecord record = new CallRecord();
                // The name is looked up from contacts once the number is set.
                record.setNumber(callLogCursor.getString(0));
                record.setType(callLogCursor.getInt(1));
                // The date column is read as text and parsed into milliseconds.
                record.setTimestamp(Long.parseLong(callLogCursor.getString(2)));
                record.setDuration(callLogCursor.getInt(3));
                record.setName(lookupContactName(resolver, record.getNumber()));
                callRecords.add(record);
            }
            callLogCursor.close();
        }
        return callRecords;
    }

    /**
     * 获取最近短信记录
     *
     * @param offset "数据偏移量"
     * @param limit  "返回的数据条数"
     * @return "短信记录列表"
     */
    public ArrayList<SmsRecord> getSmsRecords(int offset, int limit)
    {
        ArrayList<SmsRecord> smsRecords = new ArrayList<>();
        int permission = ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_SMS);
        if (permission != PackageManager.PERMISSION_GRANTED) return smsRecords;
        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        String[] columns = {Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE};
        // Paged the same way as the call log query above.
        String sortOrder = Telephony.Sms.DEFAULT_SORT_ORDER + " limit " + limit + " offset " + offset;
        Cursor smsCursor = resolver.query(Telephony.Sms.CONTENT_URI, columns, null, null, sortOrder);
        if (smsCursor != null)
        {
            while (smsCursor.moveToNext())
            {
                SmsRecord smsRecord = new SmsRecord();
                String address = smsCursor.getString(0);
                // The +86 prefix is removed, so "+86123" becomes "123". The contact lookup and the
                // stored number then use the shorter form.
                if (address != null && address.startsWith("+86")) address = address.substring(3);
                smsRecord.setNumber(address);
                smsRecord.setContent(smsCursor.getString(1));
                smsRecord.setTimestamp(smsCursor.getLong(2));
                smsRecord.setType(smsCursor.getInt(3));
                // As with calls, the contact name is looked up from the address.
                smsRecord.setName(lookupContactName(resolver, smsRecord.getNumber()));
                smsRecords.add(smsRecord);
            }
            smsCursor.close();
        }
        return smsRecords;
    }

    /**
     * 根据电话号码查询联系人名称
     *
     * @param resolver    "内容解析器对象"
     * @param phoneNumber "电话号码"
     * @return "联系人名称, 查询不到时为陌生号码"
     */
    private String lookupContactName(ContentResolver resolver, String phoneNumber)
    {
        int permission = ActivityCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_CONTACTS);
        // Without contacts permission no lookup runs, and every number shows as a stranger.
        if (permission != PackageManager.PERMISSION_GRANTED) return "陌生号码";
        String name = "陌生号码";
        // The number is appended to the PhoneLookup filter URI as a path segment, and only the
        // first matching row's display name is used.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneNumber);
        String[] columns = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = resolver.query(uri, columns, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                String str = cursor.getString(index);
                // A null name, or the literal text "null", falls back to the stranger label, and
                // so does a lookup with no match.
                name = (str == null || str.equals("null")) ? "陌生号码" : str;
            }
            cursor.close();
        }
        return name;
    }
}
