/*
 * Callback that receives three strings in one call, in a fixed order.
 */
package com.priravo.preventfraud.activity;

public interface StringTripleCallback {
    void onTriple(String first, String second, String third);
}
