/*
 * One record of an app check, as listed for the user: app name, fraud type, check time and
 * version.
 */
package com.priravo.preventfraud.model;

/**
 * 一条APP检测记录
 */
public class ReportInfo {
    private String apkName;//应用名称
    /**
     * Holds a fraud-type code; FraudTypeDictionary turns it into display text.
     */
    private String desc;//诈骗类型
    private String accessTime;//检测时间
    private String apkVersion;//版本名

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(String accessTime) {
        this.accessTime = accessTime;
    }

    public String getApkVersion() {
        return apkVersion;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }
}
