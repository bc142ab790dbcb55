/*
 * The result of scanning one app, as shown in a result list: name, version, publisher, result
 * label and the package path used to load its icon.
 */
package com.priravo.preventfraud.model;

/**
 * 一个APP的扫描结果
 */
public class ScanResultInfo {
    private String name;//应用名称
    private String version;//版本名
    private String publisher;//发行商
    private String label;//检测结果标签
    private String apkPath;//安装包路径,用于加载图标

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Publisher is only written here, never read back through this class.
     */
    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }
}
