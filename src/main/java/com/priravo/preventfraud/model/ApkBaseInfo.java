package com.priravo.preventfraud.model;

/**
 * 已安装APP的基本信息
 */
public class ApkBaseInfo {
    private String appName;//应用名称
    private String packageName;//包名
    private String versionName;//版本名
    private String signatureMd5;//签名的MD5
    private String publisher;//发行商
    private String apkPath;//安装包路径,用于加载图标

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getSignatureMd5() {
        return signatureMd5;
    }

    public void setSignatureMd5(String signatureMd5) {
        this.signatureMd5 = signatureMd5;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getApkPath() {
        return apkPath;
    }
}
