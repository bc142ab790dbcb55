/*
 * Shows a paged list of records fetched from the server in a pull-to-refresh, pull-to-load-more
 * list, switching between a data layout and an empty-state layout. onCreate builds the views and
 * requests page 1. The refresh and load-more listeners change the shared page counter and call
 * loadReports again. Its callback turns each JSON row into a ReportInfo, appends it to reportList
 * and tells the adapter what changed, while onFinished stops whichever swipe indicator is running.
 */
package com.priravo.preventfraud.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.adapter.ReportAdapter;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.model.ReportInfo;
import com.priravo.preventfraud.util.FraudTypeDictionary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地文件类型更新/上报记录
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener {
    private SwipeToLoadLayout swipeLayout;
    private RecyclerView recyclerView;
    private ReportAdapter adapter;

    private LinearLayout dataLayout;
    private RelativeLayout noDataLayout;

    /**
     * This same list object is handed to ReportAdapter and is only cleared or appended to here,
     * never replaced, so the adapter's notify calls refer to its current contents.
     */
    private List<ReportInfo> reportList = new ArrayList<>();
    /**
     * One-based page index. Refresh resets it to 1 and load-more increments it before loadReports,
     * which always asks for 20 rows per page. A failed later page takes it back, so the next
     * load-more asks for that page again.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        initViews();
        loadReports();
    }

    private void initViews() {
        findViewById(R.id.report_backIcon).setOnClickListener(this);
        findViewById(R.id.report_layout_clear).setOnClickListener(this);

        dataLayout = (LinearLayout)findViewById(R.id.report_dataLayout);
        noDataLayout = (RelativeLayout)findViewById(R.id.report_noDataLayout);

        swipeLayout = (SwipeToLoadLayout)findViewById(R.id.report_swipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ReportAdapter(reportList, this);
        recyclerView.setAdapter(adapter);

        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the page and emptying the list before the request means onSuccess
                // appends page 1 to an empty list, and the old rows vanish at once.
                page = 1;
                reportList.clear();
                adapter.notifyDataSetChanged();
                loadReports();
            }
        });

        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page is advanced before the request, so a failure must undo this step to
                // keep the counter on the last page that loaded.
                page++;
                loadReports();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_backIcon:
                finish();
                break;
            case R.id.report_layout_clear:
                // The callback is null, so the server result is never observed; the local list is
                // emptied and the empty-state layout is shown straight away.
                ServerApi.cleanRecords(null);
                reportList.clear();
                dataLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadReports() {
        // The page number and the fixed page size of 20 are sent as strings.
        ServerApi.listRecords(String.valueOf(page), "20", new RequestHelper.RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String error) {
                // A failed first page leaves nothing to show, so the empty-state layout replaces
                // the list.
                if (page == 1) {
                    dataLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    page--;
                }
                Toast.makeText(ReportActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // Only the code "0000" counts as success; any other code leaves the list
                    // unchanged and switches to the empty state only on page 1.
                    if ("0000".equals(jo.getString("code"))) {
                        JSONArray ja = jo.getJSONObject("data").getJSONArray("list");
                        // An empty later page keeps the data layout and the rows already loaded.
                        if (page == 1 && ja.length() == 0) {
                            dataLayout.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            dataLayout.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject info = (JSONObject) ja.get(i);
                                ReportInfo reportInfo = new ReportInfo();
                                reportInfo.setApkName(info.getString("apk_name"));
                                // The raw desc value is mapped through FraudTypeDictionary under
                                // the APK tag before display.
                                reportInfo.setDesc(FraudTypeDictionary.getFraudType(FraudTypeDictionary.TAG.TAG_APK, info.getString("desc")));
                                reportInfo.setAccessTime(formatDate(info.getString("access_time")));
                                reportInfo.setApkVersion(info.getString("apk_version"));
                                reportList.add(reportInfo);
                            }

                            // A refresh has already cleared the list, so the whole set is redrawn;
                            // otherwise only the new tail is inserted. For example, with 20 rows
                            // held and 20 received, size is 40 and the range starts at 40 - 20 =
                            // 20; on the first load from onCreate it starts at 0.
                            if (swipeLayout.isRefreshing()) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyItemRangeInserted(reportList.size() - ja.length(), ja.length());
                            }

                        }
                    } else {
                        if (page == 1) {
                            dataLayout.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // Rows appended before the failing field stay in reportList.
                    if (page > 1) {
                        page--;
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                // Stops whichever indicator the swipe layout is showing, since either a refresh or
                // a load-more may have started this request.
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
                if (swipeLayout.isLoadingMore()) {
                    swipeLayout.setLoadingMore(false);
                }
            }

            // Keeps the first ten characters and swaps dashes for slashes, so "YYYY-MM-DD hh:mm"
            // becomes "YYYY/MM/DD"; null or shorter values are returned unchanged.
            private String formatDate(String access_time) {
                if (null == access_time || access_time.length() < 10) {
                    return access_time;
                }
                return access_time.substring(0, 10).replaceAll("-","/");
            }
        });
    }
}
