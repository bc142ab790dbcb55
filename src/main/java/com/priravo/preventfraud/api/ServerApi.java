/*
 * Builds one POST request per server endpoint and hands it to RequestHelper.send. Each method
 * appends a fixed path to SERVER_URL and adds form body parameters. Every method returns at once,
 * and the outcome arrives later on the caller's RequestCallback as the raw response string or an
 * error message. All methods but listNews first attach the value stored under the "imei"
 * preference key. The cancel handle returned by send is dropped, so callers cannot cancel these
 * requests. Apart from the time, the timestamp and the image files, arguments are sent as given,
 * with no checks.
 */
package com.priravo.preventfraud.api;

import com.priravo.preventfraud.contentProvider.PreferenceHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xutils.http.RequestParams;

public class ServerApi {
    // A system property points the app at another server, e.g. a loopback replacement in tests.
    public final static String SERVER_URL = System.getProperty("preventfraud.server", "https://203.0.113.10:8889");

    /**
     * Shared by every addRecord call. The pattern separates the time fields with hyphens, so a
     * clock time of 14:05:09 is sent as "14-05-09". The device's default time zone is used.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    /**
     * Sends nothing but the stored imei value; how the reply is read is left to the callback.
     */
    public static void fetchVersionCode(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/setting/v/vesion_code");
        // The preference is read again on each call, so a newly stored value is used by the next
        // request without any restart.
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        RequestHelper.send(requestParams, callback);
    }

    /**
     * type and version are forwarded unchanged; the code puts no limits on their values.
     */
    public static void fetchDatas(String type, String version, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/setting/v/datas");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.addBodyParameter("type", type);
        requestParams.addBodyParameter("version", version);
        RequestHelper.send(requestParams, callback);
    }

    /**
     * urls, apks and phoneNumbers are each one string, so any joining of several entries into one
     * value is up to the caller.
     */
    public static void queryFraudInfo(String type, String urls, String apks, String phoneNumbers, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/data/v/queries");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.addBodyParameter("type", type);
        requestParams.addBodyParameter("urls", urls);
        requestParams.addBodyParameter("apks", apks);
        requestParams.addBodyParameter("phone_numbers", phoneNumbers);
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Carries both the caller's fields and a timestamp that this method adds itself.
     */
    public static void addRecord(String type, String url, String serverIp, String apkMd5, String apkPackage, String apkName,
                                 String apkVersion, String phoneNumber, String desc, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/record/v/add");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.addBodyParameter("type", type);
        requestParams.addBodyParameter("url", url);
        requestParams.addBodyParameter("server_ip", serverIp);
        requestParams.addBodyParameter("apk_md5", apkMd5);
        requestParams.addBodyParameter("apk_package", apkPackage);
        requestParams.addBodyParameter("apk_name", apkName);
        requestParams.addBodyParameter("apk_version", apkVersion);
        requestParams.addBodyParameter("phone_number", phoneNumber);
        // The timestamp is the device clock at the moment the request is built, not a time given
        // by the caller.
        requestParams.addBodyParameter("accsess_time", dateFormat.format(new Date()));
        requestParams.addBodyParameter("desc", desc);
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Paging values are passed as strings, so the caller converts any numbers, e.g. page 2 of 20
     * is sent as "2" and "20".
     */
    public static void listRecords(String page, String pageSize, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/record/v/list");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.addBodyParameter("page", page);
        requestParams.addBodyParameter("page_size", pageSize);
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Unlike the other requests, this one sends no imei.
     */
    public static void listNews(String type, String page, String pageSize, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/news/v/list");
        requestParams.addBodyParameter("type", type);
        requestParams.addBodyParameter("page", page);
        requestParams.addBodyParameter("page_size", pageSize);
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Sends only the imei.
     */
    public static void cleanRecords(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/record/v/clean");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        RequestHelper.send(requestParams, callback);
    }

    public static void fetchAppVersion(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/system/v/app_version");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        // The channel is a constant, so every build of this code reports the same channel.
        requestParams.addBodyParameter("channel", "xiaomi");
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Sends the caller's time value next to the apk fields; the code does not fix the time unit.
     */
    public static void addUseTime(String apkMd5, String apkPackage, String apkName,
                                  String apkVersion, long time, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/user/v/addUseTime");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        // String.valueOf turns the long into decimal text, e.g. 1500 is sent as "1500".
        requestParams.addBodyParameter("time", String.valueOf(time));
        requestParams.addBodyParameter("apk_md5", apkMd5);
        requestParams.addBodyParameter("apk_package", apkPackage);
        requestParams.addBodyParameter("apk_name", apkName);
        requestParams.addBodyParameter("apk_version", apkVersion);
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Adds the report text fields and then any attached image files.
     */
    public static void addReport(String fraudState, String fraudTime, String fraudMoney, String fraudProcess,
                                 String otherInfo, String reporterTel, String code, String fraudType, List<File> images,
                                 RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/report/v/addReport");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.addBodyParameter("fraudState", fraudState);
        requestParams.addBodyParameter("fraudTime", fraudTime);
        requestParams.addBodyParameter("fraudMoney", fraudMoney);
        requestParams.addBodyParameter("fraudProcess", fraudProcess);
        requestParams.addBodyParameter("otherInfo", otherInfo);
        requestParams.addBodyParameter("reporterTel", reporterTel);
        requestParams.addBodyParameter("code", code);
        requestParams.addBodyParameter("fraudType", fraudType);
        // A null list adds no files, and so does an empty list. Otherwise each file goes under the
        // same "file" key in list order, so the server receives one "file" entry per image.
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                requestParams.addBodyParameter("file", images.get(i));
            }
        }
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Sends the imei together with the caller's query code.
     */
    public static void queryReport(String queryCode, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/report/v/queryReport");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.addBodyParameter("queryCode", queryCode);
        RequestHelper.send(requestParams, callback);
    }

    /**
     * Sends only the imei.
     */
    public static void cleanReport(RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/report/v/cleanReport");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        RequestHelper.send(requestParams, callback);
    }

    /**
     * code is sent next to describe and contactInfo; the order in which body parameters are added
     * does not matter to this method.
     */
    public static void addProblemFeedback(String describe, String code, String contactInfo, RequestHelper.RequestCallback callback) {
        RequestParams requestParams = new RequestParams(SERVER_URL + "/problem/v/addProblemFeedback");
        requestParams.addBodyParameter("imei", PreferenceHelper.getValueAsString("imei", "string"));
        requestParams.addBodyParameter("describe", describe);
        requestParams.addBodyParameter("contactInfo", contactInfo);
        requestParams.addBodyParameter("code", code);
        RequestHelper.send(requestParams, callback);
    }
}
