/*
 * Callback with a single no-argument method that signals an action has happened.
 */
package com.priravo.preventfraud.activity;

public interface ActionCallback {
    void onAction();
}
