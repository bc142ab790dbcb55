/*
 * Lists the user's reports from a single unpaged request and, when a row is tapped, fetches that
 * report's details to either open IdentifyResultActivity or show a pending notice. loadReports
 * calls ServerApi.queryReport with a null code for the whole list, and onReportClick calls it with
 * the tapped row's query code. Both callbacks accept a reply only when its "code" field is "0000".
 * reportList is filled in place and shared with SearchReportAdapter, and showNoData is the one
 * switch to the empty state, used by clear, errors, bad replies and empty results.
 */
package com.priravo.preventfraud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.adapter.SearchReportAdapter;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.model.IdentifyResultInfo;
import com.priravo.preventfraud.model.SearchReportInfo;
import com.priravo.preventfraud.view.MyLineDivider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 查询结果所有记录
 */
public class SearchReportActivity extends BaseActivity implements View.OnClickListener, SearchReportAdapter.OnReportClickListener {
    private RecyclerView recyclerView;
    private SearchReportAdapter adapter;

    private LinearLayout dataLayout;
    private RelativeLayout noDataLayout;

    /**
     * loadReports appends to this list without clearing it, so each call adds its rows after any
     * already held.
     */
    private List<SearchReportInfo> reportList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_report);
        initViews();
        loadReports();
    }

    private void initViews() {
        findViewById(R.id.searchReport_backIcon).setOnClickListener(this);
        findViewById(R.id.searchReport_layout_clear).setOnClickListener(this);

        dataLayout = (LinearLayout)findViewById(R.id.searchReport_dataLayout);
        noDataLayout = (RelativeLayout)findViewById(R.id.searchReport_noDataLayout);

        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new MyLineDivider(LinearLayoutManager.VERTICAL, Color.parseColor("#3F4756")));
        adapter = new SearchReportAdapter(reportList, this);
        // Row taps come back to this activity through onReportClick.
        adapter.setOnReportClickListener(this);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchReport_backIcon:
                finish();
                break;
            case R.id.searchReport_layout_clear:
                // The callback is null, so the server result is not observed; the local list is
                // emptied and the empty state is shown immediately.
                ServerApi.cleanReport(null);
                reportList.clear();
                showNoData();
                break;
        }
    }

    public void loadReports() {
        // A null query code asks for the full list, unlike onReportClick, which passes one row's
        // code.
        ServerApi.queryReport(null, new RequestHelper.RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String error) {
                // On error any rows already in the list are hidden, not removed.
                LogUtil.e("获取举报列表失败:" + error);
                showNoData();
                Toast.makeText(SearchReportActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("code").equals("0000")) {
                        // Here "data" is the array itself, with no nested "list" object.
                        JSONArray jsonArray = jo.getJSONArray("data");
                        if (jsonArray.length() == 0) {
                            showNoData();
                        } else {
                            // One builder is reused for every row and emptied at the end of each
                            // pass.
                            StringBuilder stringBuilder = new StringBuilder();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                //遍历拿出数据，包装成对象加入List
                                SearchReportInfo reportInfo = new SearchReportInfo();
                                reportInfo.setQueryCode(jsonObject.getString("queryCode"));
                                reportInfo.setReportDate(jsonObject.getString("reportDate"));
                                // fraudType holds JSON array text inside a string, so it is parsed
                                // again; items with content "A" and "B" give "A,B" once the
                                // trailing comma is dropped.
                                JSONArray array = new JSONArray(jsonObject.getString("fraudType"));
                                for (int j = 0; j < array.length(); j++) {
                                    stringBuilder.append(array.getJSONObject(j).getString("content"));
                                    stringBuilder.append(",");
                                }
                                // The length check leaves an empty string when the array has no
                                // items, instead of deleting from an empty builder.
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length()-1);
                                }
                                reportInfo.setFraudType(stringBuilder.toString());
                                //加入List
                                reportList.add(reportInfo);
                                // Without this reset, each row's fraud type text would begin with
                                // the previous rows' text.
                                stringBuilder.delete(0, stringBuilder.length());
                            }
                            //刷新列表
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        showNoData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error shows the empty state even if some rows were already appended.
                    showNoData();
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void showNoData() {
        dataLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onReportClick(SearchReportInfo reportInfo) {
        // The loading dialog opened in onStart is closed in onFinished.
        ServerApi.queryReport(reportInfo.getQueryCode(), new RequestHelper.RequestCallback() {
            @Override
            public void onStart() {
                showLoadingDialog("正在查询...");
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SearchReportActivity.this, "查询出错", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("code").equals("0000")) {
                        // Only the first element of "data" is read; a "progress" of "1" opens the
                        // result screen, and any other value shows the pending dialog.
                        JSONObject report = jo.getJSONArray("data").getJSONObject(0);
                        //判断是否处理
                        if (report.getString("progress").equals("1")) {
                            //处理过:可跳转结果界面展示
                            Intent intent = new Intent(SearchReportActivity.this, IdentifyResultActivity.class);
                            ArrayList<IdentifyResultInfo> resultInfo = new ArrayList<>();

                            JSONArray ja = new JSONArray(report.getString("fraudType"));
                            for (int j = 0; j < ja.length(); j++) {
                                JSONObject item = ja.getJSONObject(j);
                                IdentifyResultInfo info = new IdentifyResultInfo();
                                info.setContent(item.getString("content"));
                                info.setResult(item.getString("result"));
                                // An item counts as fraud unless its result equals exactly
                                // "暂无发现高危内容" (no high-risk content found); any other text, even a
                                // similar wording, is flagged.
                                info.setFraud(!item.getString("result").equals("暂无发现高危内容"));
                                resultInfo.add(info);
                            }

                            // IdentifyResultActivity receives the list under the key "result" and
                            // the report date under "date"; putParcelableArrayListExtra requires
                            // IdentifyResultInfo to be Parcelable.
                            intent.putParcelableArrayListExtra("result", resultInfo);
                            intent.putExtra("date", report.getString("reportDate"));

                            startActivity(intent);
                        } else {
                            //未处理过
                            showMessageDialog("确定", "您的举报正在核实中,请耐心等待","查询结果",null);
                        }
                    } else {
                        // A reply code other than "0000" and a parse error both show the same
                        // toast.
                        Toast.makeText(SearchReportActivity.this, "查询结果异常", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SearchReportActivity.this, "查询结果异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinished() {
                // Closes the dialog opened in onStart, whatever the reply was.
                dismissLoadingDialog();
            }
        });
    }
}
