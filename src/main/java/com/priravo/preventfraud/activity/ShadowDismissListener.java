/*
 * Single no-argument callback invoked when a dismissal occurs.
 */
package com.priravo.preventfraud.activity;

public interface ShadowDismissListener {
    void onDismiss();
}
