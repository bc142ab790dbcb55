package com.priravo.preventfraud.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.priravo.preventfraud.contentProvider.SPHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xutils.http.RequestParams;

public class HttpService {
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    /**
     * 查询保留数据版本号
     */
    public static void checkReservedVersion(@NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/setting/v/vesion_code");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        HttpUtil.post(params, callback);
    }

    /**
     * 更新保留数据
     *
     * @param type     数据类型
     * @param version  保留数据版本号
     */
    public static void updateReserved(@NonNull String type, @NonNull String version, @NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/setting/v/datas");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        params.addBodyParameter("type", type);
        params.addBodyParameter("version", version);
        HttpUtil.post(params, callback);
    }

    /**
     * 用程序主动查询更多反诈信息
     *
     * @param type           数据类型
     * @param urls           url数据
     * @param apks           apk md5信息
     * @param telPhone       电话号码
     */
    public static void checkByProgram(@NonNull String type, @Nullable String urls, @Nullable String apks, @Nullable String telPhone, @NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/data/v/queries");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        params.addBodyParameter("type", type);
        params.addBodyParameter("urls", urls);
        params.addBodyParameter("apks", apks);
        params.addBodyParameter("phone_numbers", telPhone);
        HttpUtil.post(params, callback);
    }

    /**
     * 用户上传诈骗信息
     *
     * @param type      数据类型
     * @param url       URL
     * @param ip        目标主机IP地址
     * @param signature 应用签名
     */
    public static void uploadFraud(@NonNull String type, @Nullable String url, @Nullable String ip, @Nullable String signature, @Nullable String packageName, @Nullable String apkName, @Nullable String versionName, @Nullable String telPhone, @NonNull String desc, @Nullable HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/record/v/add");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        params.addBodyParameter("type", type);
        params.addBodyParameter("url", url);
        params.addBodyParameter("server_ip", ip);
        params.addBodyParameter("apk_md5", signature);
        params.addBodyParameter("apk_package", packageName);
        params.addBodyParameter("apk_name", apkName);
        params.addBodyParameter("apk_version", versionName);
        params.addBodyParameter("phone_number", telPhone);
        params.addBodyParameter("accsess_time", sdf.format(new Date()));
        params.addBodyParameter("desc", desc);
        HttpUtil.post(params, callback);
    }

    /**
     * 获取拦截记录
     */
    public static void getFraudHistory(@NonNull String page, @NonNull String pageSize, @NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/record/v/list");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        params.addBodyParameter("page", page);
        params.addBodyParameter("page_size", pageSize);
        HttpUtil.post(params, callback);
    }

    /**
     * 获取防诈新闻
     */
    public static void getNews(@NonNull String type, @NonNull String page, @NonNull String pageSize, @NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/news/v/list");
        params.addBodyParameter("type", type);
        params.addBodyParameter("page", page);
        params.addBodyParameter("page_size", pageSize);
        HttpUtil.post(params, callback);
    }

    /**
     * 清空拦截记录
     */
    public static void clearHistory(@Nullable HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/record/v/clean");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        HttpUtil.post(params, callback);
    }

    /**
     * 检查版本更新
     */
    public static void checkVersion(@NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/system/v/app_version");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        HttpUtil.post(params, callback);
    }

    /**
     * 上传使用时长
     */
    public static void uploadOpenDuration(@NonNull String signature, @NonNull String packageName, @NonNull String apkName, @NonNull String versionName, @NonNull long time, @Nullable HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/user/v/addUseTime");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        params.addBodyParameter("time", String.valueOf(time));
        params.addBodyParameter("apk_md5", signature);
        params.addBodyParameter("apk_package", packageName);
        params.addBodyParameter("apk_name", apkName);
        params.addBodyParameter("apk_version", versionName);
        HttpUtil.post(params, callback);
    }

    /**
     * 举报诈骗信息
     */
    public static void uploadReport(@NonNull String fraudState, @Nullable String fraudTime, @Nullable String fraudMoney,
                                    @NonNull String fraudProcess, @Nullable String otherInfo, @NonNull String reporterTel,
                                    @NonNull String fraudType, @Nullable List<File> files, @NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/report/v/addReport");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        params.addBodyParameter("fraudState", fraudState);
        params.addBodyParameter("fraudTime", fraudTime);
        params.addBodyParameter("fraudMoney", fraudMoney);
        params.addBodyParameter("fraudProcess", fraudProcess);
        params.addBodyParameter("otherInfo", otherInfo);
        params.addBodyParameter("reporterTel", reporterTel);
        params.addBodyParameter("fraudType", fraudType);
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                params.addBodyParameter("file", files.get(i));
            }
        }
        HttpUtil.post(params, callback);
    }

    /**
     * 获取举报历史信息
     */
    public static void getReportHistory(@NonNull String queryCode, @NonNull HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/report/v/queryReport");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        params.addBodyParameter("queryCode", queryCode);
        HttpUtil.post(params, callback);
    }

    /**
     * 清空举报历史
     */
    public static void clearReportHistory(@Nullable HttpUtil.RequestListener callback) {
        RequestParams params = new RequestParams("https://203.0.113.1:2889/report/v/cleanReport");
        String imei = SPHelper.get("imei", "string");
        params.addBodyParameter("imei", imei);     //设备IMEI码
        HttpUtil.post(params, callback);
    }
}
