/*
 * Callback pair a dialog invokes when the user confirms or cancels.
 */
package com.priravo.preventfraud.activity;

/**
 * 对话框接口
 */

public interface DialogOperator {
    void onConfirm();
    void onCancel();
}
