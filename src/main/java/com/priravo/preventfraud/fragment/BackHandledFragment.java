/*
 * Fragment base that tells its host activity, through FragmentCallback, that it is the visible
 * fragment whenever it starts while shown or is un-hidden. The activity can then route the back
 * key to that fragment's onBackPressed.
 */
package com.priravo.preventfraud.fragment;

import android.support.v4.app.Fragment;

/**
 * 可处理后退键的Fragment: 显示时通过FragmentCallback告知所在的Activity
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * 返回true表示已处理后退键
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        // In a show/hide setup, several fragments start together; only the one that isn't hidden
        // may claim selection.
        if (!isHidden()) {
            select();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            select();
        }
    }

    private void select() {
        if (getActivity() instanceof FragmentCallback) {
            ((FragmentCallback) getActivity()).onFragmentSelected(this);
        }
    }
}
