/*
 * Callback that receives an installed item's content, fraud type and check type.
 */
package com.priravo.preventfraud.activity;

public interface OnNewFraudInstallListener {
    void onNewFraudInstalled(String content,String fraudType,String checkType);
}
