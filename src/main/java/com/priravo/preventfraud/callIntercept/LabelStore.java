/*
 * Manages call labels in interceptLabel and the links from numbers to labels in
 * interceptLabelContact. A label row holds an id, a name, an interceptState flag and a state
 * column. interceptState 1 blocks numbers tagged with the label. state is 0 for the six built-in
 * labels and 1 for labels added by the user. Each method opens the shared database through
 * DatabaseManager and closes it before returning. getLabelsForNumber supplies the label check in
 * CallInterceptManager.judgeIncomingCall.
 */
package com.priravo.preventfraud.callIntercept;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.contentProvider.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class LabelStore {

    // 默认标签，写入时 state 为 0
    public static final String[][] DEFAULT_LABELS = {
            {"default01","疑似欺诈"},
            {"default02","骚扰电话"},
            {"default03","广告推销"},
            {"default04","招聘猎头"},
            {"default05","保险理财"},
            {"default06","房产中介"}};
    /**
     * Reassigned by each method and used only between its open and close calls.
     */
    private SQLiteDatabase db;
    private String labelTable = "interceptLabel";
    private String labelContactTable = "interceptLabelContact";

    /**
     * The id is the current time in milliseconds, as text. New labels start with blocking off and
     * state 1, which marks them as user-made. The method returns null for an empty name or when
     * insert reports -1.
     */
    public String addLabel(String name) {
        String id = null;
        if (name == null || name.length() == 0) {
            return id;
        }
        id = String.valueOf(System.currentTimeMillis());
        db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("interceptState", 0);
        values.put("state", 1);
        long rowId = db.insert(labelTable, null, values);
        DatabaseManager.getInstance().closeDatabase();
        if (rowId == -1) {
            id = null;
        }
        return id;
    }

    /**
     * An empty or null new name is ignored. The id is written back unchanged along with the new
     * name.
     */
    public void renameLabel(String id,String newName) {
        if (newName == null || newName.length() == 0) {
            return;
        }
        db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", newName);
        db.update(labelTable, values, "id=?", new String[]{id});
        DatabaseManager.getInstance().closeDatabase();
    }

    public void setInterceptState(String id, boolean interceptState) {
        db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("id", id);
        // The flag is stored as 1 or 0, the form that getAllLabels and getLabelsForNumber compare
        // against.
        values.put("interceptState", interceptState ? 1 : 0);
        db.update(labelTable, values, "id=?", new String[]{id});
        DatabaseManager.getInstance().closeDatabase();
    }

    public void deleteLabel(String id) {
        db = DatabaseManager.getInstance().openDatabase();
        db.delete(labelTable, "id=?", new String[]{id});
        // The label's links are removed too, so getNumbersForLabel returns nothing for a deleted
        // label.
        db.delete(labelContactTable, "labelId=?", new String[]{id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Inserts a built-in label only when no row with its id exists. Repeat calls therefore leave
     * renamed or re-flagged defaults as they are.
     */
    public void insertDefaultLabels() {
        db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < DEFAULT_LABELS.length; i++) {
            String id = DEFAULT_LABELS[i][0];
            Cursor cursor = db.rawQuery("select * from " + labelTable + " where id=?", new String[]{id});
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("name", DEFAULT_LABELS[i][1]);
                values.put("interceptState", 0);
                values.put("state", 0);
                db.insert(labelTable, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    public ArrayList<Label> getAllLabels() {
        ArrayList<Label> labels = new ArrayList<>();
        db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select * from " + labelTable, null);
        while (cursor.moveToNext()) {
            Label label = new Label();
            label.setId(cursor.getString(cursor.getColumnIndex("id")));
            label.setName(cursor.getString(cursor.getColumnIndex("name")));
            // Column state 0 marks a built-in label, and column interceptState 1 the blocking flag.
            label.setBuiltIn(cursor.getInt(cursor.getColumnIndex("state")) == 0);
            label.setInterceptState(cursor.getInt(cursor.getColumnIndex("interceptState")) == 1);
            labels.add(label);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return labels;
    }

    /**
     * Each link row is resolved to its label with a second query, and links whose label row is
     * gone are skipped. A number linked twice to the same label gets that label twice.
     */
    public ArrayList<Label> getLabelsForNumber(String number) {
        ArrayList<Label> labels = new ArrayList<>();
        db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select * from " + labelContactTable + " where number=?",
                new String[]{number});
        while (cursor.moveToNext()) {
            String labelId = cursor.getString(cursor.getColumnIndex("labelId"));
            Cursor c = db.rawQuery("select * from " + labelTable + " where id=?", new String[]{labelId});
            if (c.getCount() > 0) {
                c.moveToFirst();
                Label label = new Label();
                label.setId(labelId);
                label.setName(c.getString(c.getColumnIndex("name")));
                label.setBuiltIn(c.getInt(c.getColumnIndex("state")) == 0);
                label.setInterceptState(c.getInt(c.getColumnIndex("interceptState")) == 1);
                labels.add(label);
            }
            c.close();
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return labels;
    }

    /**
     * Returns one entry per link row for the label, so a duplicated link yields the number twice.
     */
    public ArrayList<String> getNumbersForLabel(String labelId) {
        ArrayList<String> labels = new ArrayList<>();
        db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select number from " + labelContactTable + " where labelId=?",
                new String[]{labelId});
        while (cursor.moveToNext()) {
            String number = cursor.getString(0);
            labels.add(number);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return labels;
    }

    /**
     * Null lists are skipped, and adds run before removes, so an id in both lists ends up
     * unlinked. Adding does not check for an existing link, so repeating an id creates duplicate
     * rows.
     */
    public void updateLabelsForNumber(String number, List<String> addLabelIds, List<String> removeLabelIds) {
        db = DatabaseManager.getInstance().openDatabase();
        if(addLabelIds != null){
            for (int i = 0; i < addLabelIds.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("number", number);
                values.put("labelId", addLabelIds.get(i));
                db.insert(labelContactTable, null, values);
            }
        }
        if(removeLabelIds != null){
            for (int i = 0; i < removeLabelIds.size(); i++) {
                db.delete(labelContactTable, "labelId=? and number=?",
                        new String[]{String.valueOf(removeLabelIds.get(i)), String.valueOf(number)});
            }
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
