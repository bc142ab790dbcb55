package com.priravo.preventfraud.api;

import com.priravo.preventfraud.contentProvider.PreferenceHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xutils.http.RequestParams;

public class ServerApi {
    private final static String SERVER_URL = "http://203.0.113.10:8889";

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    public static void fetchVersionCode(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/setting/v/vesion_code");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        RequestHelper.send(requestParams, callback);
    }

    public static void fetchDatas(String type, String version, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/setting/v/datas");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("type", type);
        requestParams.b("version", version);
        RequestHelper.send(requestParams, callback);
    }

    public static void queryFraudInfo(String type, String urls, String apks, String phoneNumbers, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/data/v/queries");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("type", type);
        requestParams.b("urls", urls);
        requestParams.b("apks", apks);
        requestParams.b("phone_numbers", phoneNumbers);
        RequestHelper.send(requestParams, callback);
    }

    public static void addRecord(String type, String url, String serverIp, String apkMd5, String apkPackage, String apkName,
                                 String apkVersion, String phoneNumber, String desc, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/record/v/add");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("type", type);
        requestParams.b("url", url);
        requestParams.b("server_ip", serverIp);
        requestParams.b("apk_md5", apkMd5);
        requestParams.b("apk_package", apkPackage);
        requestParams.b("apk_name", apkName);
        requestParams.b("apk_version", apkVersion);
        requestParams.b("phone_number", phoneNumber);
        requestParams.b("accsess_time", dateFormat.format(new Date()));
        requestParams.b("desc", desc);
        RequestHelper.send(requestParams, callback);
    }

    public static void listRecords(String page, String pageSize, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/record/v/list");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("page", page);
        requestParams.b("page_size", pageSize);
        RequestHelper.send(requestParams, callback);
    }

    public static void listNews(String type, String page, String pageSize, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/news/v/list");
        requestParams.b("type", type);
        requestParams.b("page", page);
        requestParams.b("page_size", pageSize);
        RequestHelper.send(requestParams, callback);
    }

    public static void cleanRecords(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/record/v/clean");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        RequestHelper.send(requestParams, callback);
    }

    public static void fetchAppVersion(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/system/v/app_version");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("channel", "xiaomi");
        RequestHelper.send(requestParams, callback);
    }

    public static void addUseTime(String apkMd5, String apkPackage, String apkName,
                                  String apkVersion, long time, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/user/v/addUseTime");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("time", String.valueOf(time));
        requestParams.b("apk_md5", apkMd5);
        requestParams.b("apk_package", apkPackage);
        requestParams.b("apk_name", apkName);
        requestParams.b("apk_version", apkVersion);
        RequestHelper.send(requestParams, callback);
    }

    public static void addReport(String fraudState, String fraudTime, String fraudMoney, String fraudProcess,
                                 String otherInfo, String reporterTel, String code, String fraudType, List<File> images,
                                 RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/report/v/addReport");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("fraudState", fraudState);
        requestParams.b("fraudTime", fraudTime);
        requestParams.b("fraudMoney", fraudMoney);
        requestParams.b("fraudProcess", fraudProcess);
        requestParams.b("otherInfo", otherInfo);
        requestParams.b("reporterTel", reporterTel);
        requestParams.b("code", code);
        requestParams.b("fraudType", fraudType);
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                requestParams.a("file", images.get(i));
            }
        }
        RequestHelper.send(requestParams, callback);
    }

    public static void queryReport(String queryCode, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/report/v/queryReport");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("queryCode", queryCode);
        RequestHelper.send(requestParams, callback);
    }

    public static void cleanReport(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/report/v/cleanReport");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        RequestHelper.send(requestParams, callback);
    }

    public static void addProblemFeedback(String describe, String code, String contactInfo, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/problem/v/addProblemFeedback");
        requestParams.b("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.b("describe", describe);
        requestParams.b("contactInfo", contactInfo);
        requestParams.b("code", code);
        RequestHelper.send(requestParams, callback);
    }
}
