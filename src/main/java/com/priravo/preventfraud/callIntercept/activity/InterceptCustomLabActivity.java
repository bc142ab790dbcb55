/*
 * Lists the labels passed in the "labels" extra as checkable rows and saves each check change
 * through LabelStore. With no labels it hides the list and shows the empty-state layout instead.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.callIntercept.LabelStore;
import com.priravo.preventfraud.callIntercept.adapter.CustomLabelAdapter;
import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.view.MyLineDivider;

import java.util.ArrayList;

/**
 * 自定义拦截系统,选择标记
 */
public class InterceptCustomLabActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_custom_label);
        setupViews();
    }

    private void setupViews() {
        // The back icon only closes the screen and sets no result.
        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.interceptLabel_recyclerView);
        LinearLayout noDataLayout = (LinearLayout) findViewById(R.id.interceptLabel_noDataLayout);

        // This is final so the check listener below can index into the same list the adapter
        // shows.
        final ArrayList<Label> labels = getIntent().getParcelableArrayListExtra("labels");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        int lineColor = Color.parseColor("#3D4555");
        MyLineDivider itemDecoration = new MyLineDivider(LinearLayoutManager.VERTICAL, lineColor);
        recyclerView.addItemDecoration(itemDecoration);

        // A null extra and an empty list are treated alike, and no adapter is set in that case.
        if (labels == null || labels.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            CustomLabelAdapter adapter = new CustomLabelAdapter(this, labels);
            adapter.setCheckListener(new CustomLabelAdapter.LabelCheckListener() {
                // One LabelStore is created with the listener and reused for every check event.
                private LabelStore labelStore = new LabelStore();
                @Override
                public void onLabelChecked(int position, boolean ifChecked) {
                    // The in-memory label is updated as well as the store, so the adapter's data
                    // matches what was saved. The store is keyed by the label id.
                    labels.get(position).setInterceptState(ifChecked);
                    labelStore.setInterceptState(labels.get(position).getId(), ifChecked);
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }
}
