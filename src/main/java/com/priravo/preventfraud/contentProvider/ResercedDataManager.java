/*
 * Reads and writes the preset fraud lists (black and white apps and URLs) and their stored version
 * strings in the shared database. Each method that touches the database opens it through
 * DatabaseManager and closes it afterwards, which keeps the reference count balanced. TYPE maps
 * short codes to table names. queryFraudItems does exact or substring lookups, and
 * replaceFraudItems swaps out a whole list inside one transaction.
 */
package com.priravo.preventfraud.contentProvider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.util.LogUtil;

public class ResercedDataManager {
    private DatabaseManager dbManager;
    private SQLiteDatabase database;
    private String versionTableName = "reservedVision";//存储预置数据的版本表名称

    public ResercedDataManager() {
        dbManager = DatabaseManager.getInstance();
    }

    /**
     * Returns an empty string when no row exists for type; otherwise it returns the stored version
     * text.
     */
    public String getVersion(String type) {
        database = dbManager.openDatabase();
        String version = "";
        Cursor cursor = database.rawQuery("select version from " + versionTableName + " where type=?", new String[]{type});

        if (cursor.moveToFirst()) {
            version = cursor.getString(cursor.getColumnIndex("version"));
        }
        cursor.close();
        dbManager.closeDatabase();
        return version;
    }

    public void saveVersion(String type, String version) {
        try {
            database = dbManager.openDatabase();
            // Because type is the table's primary key, "replace into" overwrites any existing row
            // for the same type, so each type keeps a single version.
            String sql = "replace into " + versionTableName + " values(?,?)";
            database.execSQL(sql, new Object[]{type, version});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbManager.closeDatabase();
        }
    }

    public enum TYPE {
        BLACK_APP("ab", "blackApp"),
        WHITE_APP("aw", "whiteApp"),
        BLACK_URL("ub", "blackUrl"),
        WHITE_URL("uw", "whiteUrl");

        private String code;
        private String tableName;

        TYPE(String code, String tableName) {
            this.code = code;
            this.tableName = tableName;
        }

        public String getTableName() {
            return tableName;
        }

        //根据code获取枚举
        public static TYPE fromCode(String code) {
            // Null and unknown codes both give null, and the comparison is exact and
            // case-sensitive.
            if (code == null) {
                return null;
            }

            if (BLACK_APP.code.equals(code)) {
                return BLACK_APP;
            }

            if (WHITE_APP.code.equals(code)) {
                return WHITE_APP;
            }

            if (BLACK_URL.code.equals(code)) {
                return BLACK_URL;
            }

            if (WHITE_URL.code.equals(code)) {
                return WHITE_URL;
            }

            return null;
        }
    }

    /***
     * 查找对应的内容是否为预置信息
     *
     * @param type       参数的类型
     * @param param      参数
     * @param fuzzyQuery 是否模糊查询
     * @return 预置的信息
     */
    public List<FraudItem> queryFraudItems(TYPE type, String param, boolean fuzzyQuery) {
        List<FraudItem> fraudItems = new ArrayList<>();
        // A null param returns an empty list without opening the database.
        if (param == null) {
            return fraudItems;
        }

        String tableName = type.getTableName();

        String sql;
        String[] selectionArgs;

        if (fuzzyQuery) {
            if (type == TYPE.BLACK_URL || type == TYPE.WHITE_URL) {
                Matcher matcher = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+")
                        .matcher(param);
                if (matcher.find()) {
                    param = matcher.group();
                }
            }
            // The surrounding % signs make this a substring match, so "bank" matches stored
            // content "fakebank.com".
            sql = "select * from " + tableName + " where content like ?";
            selectionArgs = new String[]{"%" + param + "%"};
        } else {
            sql = "select * from " + tableName + " where content=?";
            selectionArgs = new String[]{param};
        }

        database = dbManager.openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String fraudType = cursor.getString(cursor.getColumnIndex("fraudType"));
                FraudItem item = new FraudItem(content, fraudType);
                fraudItems.add(item);
            }
        } catch (Exception ex) {
            LogUtil.e("本地查询诈骗异常:" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbManager.closeDatabase();
        }
        return fraudItems;
    }

    /**
     * Empties the table for type and inserts each item, all in one transaction, so an empty
     * collection leaves the table empty. A row whose content repeats fails on its own without
     * throwing, because insert reports constraint errors through its return value.
     */
    public void replaceFraudItems(TYPE type, Collection<FraudItem> collection) {
        String tableName = type.getTableName();
        database = dbManager.openDatabase();
        database.beginTransaction();
        try {
            // Inside the transaction, so a rollback brings the deleted rows back.
            database.execSQL("delete from " + tableName);
            for (FraudItem item : collection) {
                ContentValues values = new ContentValues();
                values.put("content", item.content);
                values.put("fraudType", item.fraudType);
                database.insert(tableName, null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            LogUtil.e("更新本地预置数据异常:" + ex.getMessage());
        } finally {
            // Runs even after an exception, commits only if setTransactionSuccessful was reached,
            // and then releases the shared connection.
            database.endTransaction();
            dbManager.closeDatabase();
        }
    }

    /**
     * Holds the value pair for one preset row. Its fields are package-visible so that
     * replaceFraudItems can read them directly, and the constructor turns null into an empty
     * string.
     */
    public static class FraudItem {
        String content;
        String fraudType;

        public FraudItem(String content, String fraudType) {
            this.content = content == null ? "" : content;
            this.fraudType = fraudType == null ? "" : fraudType;
        }

        public String getFraudType() {
            return fraudType;
        }
    }
}
