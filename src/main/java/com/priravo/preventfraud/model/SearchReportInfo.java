/*
 * One report submitted by the user, found by its query code and shown with its date and the
 * reported fraud types.
 */
package com.priravo.preventfraud.model;

/**
 * 一条用户举报
 */
public class SearchReportInfo {
    private String queryCode;//查询码
    private String reportDate;//举报时间
    private String fraudType;//举报的诈骗类型,逗号分隔

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String queryCode) {
        this.queryCode = queryCode;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getFraudType() {
        return fraudType;
    }

    public void setFraudType(String fraudType) {
        this.fraudType = fraudType;
    }
}
