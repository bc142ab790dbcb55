/*
 * Runs one page load for a SysRecordActivity away from the main thread. It shows a loading dialog
 * first, then calls the activity's loadNextPage in the background. Afterwards it shows the data
 * layout if needed and calls stopLoadMore.
 */
package com.priravo.preventfraud.callIntercept;

import android.os.AsyncTask;

import com.priravo.preventfraud.callIntercept.activity.SysRecordActivity;

import java.lang.ref.WeakReference;

public class RecordQueryTask<T extends SysRecordActivity> extends AsyncTask<Void, Integer, Boolean>
{
    /**
     * The activity is held weakly so a running task does not keep a closed activity alive. Each
     * step checks for null, and once the activity is collected it does nothing or reports no new
     * data.
     */
    private WeakReference<T> activityRef;

    /**
     * 是否为加载更多操作, 加载更多时不需要进行布局替换
     */
    private boolean loadMore = false;

    public RecordQueryTask(T activity, boolean loadMore)
    {
        activityRef = new WeakReference<>(activity);
        this.loadMore = loadMore;
    }

    @Override
    protected void onPreExecute()
    {
        T activity = activityRef.get();
        if (activity != null) activity.showLoadingDialog("数据查询中...");
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        T activity = activityRef.get();
        if (activity != null) return activity.loadNextPage();
        else return false;
    }

    @Override
    protected void onPostExecute(Boolean hasNewData)
    {
        T activity = activityRef.get();
        if (activity != null)
        {
            // The data layout is shown only on a first load that found records, while stopLoadMore
            // runs in every case.
            if (loadMore == false && hasNewData == true)
                activity.showDataLayout();
            activity.stopLoadMore();
        }
    }
}
