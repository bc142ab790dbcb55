/*
 * Central values shared across the app: preference keys and the type tags read by SPHelper,
 * database and preference file names, cache directories on external storage, local broadcast
 * action strings and server endpoint URLs. Every endpoint is HOST followed by a path, so changing
 * HOST redirects all of them.
 */
package com.priravo.preventfraud.config;

import android.os.Environment;

public class Constants {
    public static final String DIALOG_AVAILABLE = "dialogRemindAvailable";
    public static final String VOICE_AVAILABLE = "voiceRemindAvailable";
    public static final boolean LOG_TOGGLE = true;
    /**
     * Type tags passed to SPHelper.get to choose which typed getter runs; they are compared
     * ignoring case.
     */
    public static final String TYPE_STRING = "string";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_INT = "int";
    public static final String TYPE_FLOAT = "float";
    public static final String TYPE_LONG = "long";
    public static final String DB_NAME = "preventFraud.db";
    public static final String SP_NAME = "com.priravo.preventFraud";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on databases already installed.
     */
    public static final int DB_VERSION=1;
    public static final String HOST = "https://203.0.113.38:2889";
    /**
     * Evaluated once, when the class loads, from the external storage root at that moment.
     */
    public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/preventFraud/cache";
    /**
     * Cache folders end with a slash so a file name can be appended directly.
     */
    public static final String IMAGE_CACHE = CACHE_PATH+"/images/";
    public static final String APK_CACHE = CACHE_PATH+"/apk/";
    public static final String ICON_CACHE = CACHE_PATH+"/icon/";
    //悬浮窗广播
    public static final String ACTION_INIT_FLOAT = "fraud.intent.action.INIT_FLOAT";
    public static final String ACTION_SHOW_FLOAT = "fraud.intent.action.SHOW_FLOAT";
    public static final String ACTION_HIND_FLOAT = "fraud.intent.action.HIND_FLOAT";
    //语音骚扰提示广播
    public static final String ACTION_VOICE_PLAY = "fraud.intent.action.VOICE_PLAY";
    public static final String ACTION_DESTORY_VOICE = "fraud.intent.action.DESTORY_VOICE";
    //威胁提示广播
    public static final String ACTION_HINT_THREAT = "fraud.intent.action.HINT_THREAT";

    public static final String UPLOAD_FRAUD = HOST+"/record/v/add";
    public static final String GET_FRAUD_HIS = HOST+"/record/v/list";
    public static final String CLEAN_HIS = HOST+"/record/v/clean";

    public static final String UPLOAD_REPORT = HOST+"/report/v/addReport";
    public static final String GET_REPORT_HIS = HOST+"/report/v/queryReport";
    public static final String CLEAN_REPORT_HIS = HOST+"/report/v/cleanReport";
    public static final String UPLOAD_OPEN_DURATION = HOST+"/user/v/addUseTime";

    public static final String RESERVED_UPDATE = HOST+"/setting/v/datas";
    public static final String RESERVED_VERSION = HOST+"/setting/v/vesion_code";
    public static final String CHECK_PROGRAM = HOST+"/data/v/queries";
    public static final String CHECK_VERSION = HOST+"/system/v/app_version";

    public static final String GET_NEWS = HOST+"/news/v/list";

    public static final String QQ_ID = "123456789";
    public static final String WX_ID = "123456789";
}
