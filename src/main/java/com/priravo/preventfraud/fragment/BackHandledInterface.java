package com.priravo.preventfraud.fragment;

public interface BackHandledInterface {
    void setSelectedFragment(BackHandledFragment selectedFragment);
}
