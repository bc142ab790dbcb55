/*
 * Declares a single callback method that receives a BackHandledFragment.
 */
package com.priravo.preventfraud.fragment;

public interface FragmentCallback {
    void onFragmentSelected(BackHandledFragment fragment);

}
