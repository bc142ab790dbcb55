/*
 * Label management screen with six fixed category icons and count badges above a list of the other
 * labels, all read from LabelStore. Loading waits until the main-thread queue is idle. The idle
 * handler then splits built-in labels, which are counted into the badges, from the rest, which are
 * shown in the list, and only then creates the adapter, so labels and adapter stay null until it
 * runs. A row click opens InterceptLabelItemActivity, and a row's menu button opens a popup with
 * edit and delete; each edit writes to the store, then to the list, then notifies the adapter.
 * Results from the item screen refresh the badges for the built-in label ids it returns.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.callIntercept.LabelStore;
import com.priravo.preventfraud.callIntercept.adapter.InterceptLabelAdapter;
import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.view.CommonDialog;
import com.priravo.preventfraud.view.MyLineDivider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 标记拦截系统
 */
public class InterceptLabelActivity extends BaseActivity implements View.OnClickListener
        , InterceptLabelAdapter.LabelActionListener {
    /**
     * These arrays run parallel, in the order of the first six LabelStore.DEFAULT_LABELS entries;
     * bindCategoryCounts and onActivityResult use the same index for both.
     */
    private ImageView[] categoryIcons;
    private TextView[] categoryCounts;

    private RecyclerView recyclerView;

    private LabelStore labelStore;
    private ArrayList<Label> labels;
    private InterceptLabelAdapter adapter;

    private PopupWindow managePopup;
    /**
     * The row the popup acts on; onMenuClick sets it before the popup shows, and a delete resets
     * it to -1.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_label);
        labelStore = new LabelStore();
        // Views are set up before the idle handler is queued so the handler can bind into them.
        setupViews();

        // 待界面显示后才加载数据,数据加载完UI可更新
        Looper.myQueue().addIdleHandler(new LabelLoadIdleHandler());
    }

    private void setupViews() {
        findViewById(R.id.backIcon).setOnClickListener(this);
        findViewById(R.id.interceptLabel_addCustomLabel).setOnClickListener(this);

        // Index i here must match DEFAULT_LABELS[i], because the badge binding pairs them by
        // position.
        categoryIcons = new ImageView[]{
                (ImageView) findViewById(R.id.interceptLabel_img_fraud),
                (ImageView) findViewById(R.id.interceptLabel_img_harass),
                (ImageView) findViewById(R.id.interceptLabel_img_advert),
                (ImageView) findViewById(R.id.interceptLabel_img_hunter),
                (ImageView) findViewById(R.id.interceptLabel_img_insurance),
                (ImageView) findViewById(R.id.interceptLabel_img_agents)
        };

        categoryCounts = new TextView[]{
                (TextView) findViewById(R.id.interceptLabel_count_fraud),
                (TextView) findViewById(R.id.interceptLabel_count_harass),
                (TextView) findViewById(R.id.interceptLabel_count_advert),
                (TextView) findViewById(R.id.interceptLabel_count_hunter),
                (TextView) findViewById(R.id.interceptLabel_count_insurance),
                (TextView) findViewById(R.id.interceptLabel_count_agents)
        };

        recyclerView = (RecyclerView) findViewById(R.id.interceptLabel_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        int lineColor = Color.GRAY;
        MyLineDivider itemDecoration = new MyLineDivider(LinearLayoutManager.VERTICAL, lineColor);
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.interceptLabel_addCustomLabel:
                showInputDialog("确定", "取消", "输入标记名称", null, new CommonDialog.ResultListener() {
                    @Override
                    public void onResult(Dialog dialog, boolean ifConfirm, String input) {
                        // A cancelled dialog or empty input adds nothing.
                        if (ifConfirm && input.length() > 0) {
                            // The store returns the new label's id, or null when the
                            // add fails. The typed text is kept as the name.
                            String labelId = labelStore.addLabel(input);
                            if (labelId != null) {
                                Label label = new Label();
                                label.setName(input);
                                label.setId(labelId);
                                labels.add(label);
                                // New labels go to the end of the list, so only the last position
                                // is notified.
                                adapter.notifyItemInserted(labels.size() - 1);
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onLabelClick(int position) {
        Intent intent = new Intent(this, InterceptLabelItemActivity.class);
        Label label = labels.get(position);
        intent.putExtra("labelId", label.getId());
        intent.putExtra("labelName", label.getName());
        // Request code 1 is used here and 0 for category icons, but onActivityResult does not
        // check which one came back.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onMenuClick(View v, int position) {
        // The index is kept in a field because the popup's listeners are built once and read it at
        // click time, so a reused popup acts on the most recent row.
        selectedIndex = position;
        showManagePopup(v);
    }

    private class CategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(InterceptLabelActivity.this, InterceptLabelItemActivity.class);
            // The label id and name were set as view tags in bindCategoryCounts.
            intent.putExtra("labelId", (String) v.getTag(R.id.tag_0));
            intent.putExtra("labelName", (String) v.getTag(R.id.tag_1));
            startActivityForResult(intent, 0);
        }
    }

    private class LabelLoadIdleHandler implements MessageQueue.IdleHandler {
        @Override
        public boolean queueIdle() {
            // Labels flagged by isBuiltIn are counted for the category badges and removed,
            // so the list shows only the remaining labels.
            labels = labelStore.getAllLabels();
            Iterator<Label> iterator = labels.iterator();
            Map<String, Integer> categoryCount = new HashMap<>();
            while (iterator.hasNext()) {
                Label label = iterator.next();
                if (label.isBuiltIn()) {
                    // A built-in label's badge value is how many numbers the store holds for it.
                    categoryCount.put(label.getId(), labelStore.getNumbersForLabel(label.getId()).size());
                    iterator.remove();
                }
            }
            bindCategoryCounts(categoryCount);
            setupAdapter();
            // Returning false removes the handler after one run, so loading happens once per
            // onCreate.
            return false;
        }
    }

    private void bindCategoryCounts(Map<String, Integer> categoryCounts) {
        View.OnClickListener categoryClickListener = new CategoryClickListener();
        // The loop is fixed at six to match the icon and count arrays; a category whose id is
        // missing from the map gets 0, which hides its badge.
        for (int i = 0; i < 6; i++) {
            String labelId = LabelStore.DEFAULT_LABELS[i][0];
            Integer count = categoryCounts.get(labelId);
            categoryIcons[i].setOnClickListener(categoryClickListener);
            categoryIcons[i].setTag(R.id.tag_0, labelId);
            categoryIcons[i].setTag(R.id.tag_1, LabelStore.DEFAULT_LABELS[i][1]);
            setCountText(this.categoryCounts[i], count == null ? 0 : count);
        }
    }

    private void setupAdapter() {
        // labels now holds only the non-built-in labels, and it is the list that the add, rename
        // and delete paths edit in place.
        adapter = new InterceptLabelAdapter(labels, this);
        adapter.setActionListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void setCountText(TextView textView, int count) {
        // Zero hides the badge; any other value is capped at 99, so 150 shows as 99.
        if (count == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(Math.min(99, count)));
        }
    }


    private void showManagePopup(View anchorView) {
        // The popup is built once, and later calls only reshow it under the new anchor and dim the
        // window again.
        if (managePopup != null) {
            managePopup.showAsDropDown(anchorView, 0, 0);
            setWindowAlpha(0.6f);
            return;
        }
        managePopup = new PopupWindow(this);
        View popupView = View.inflate(this, R.layout.popup_label_manage, null);
        popupView.findViewById(R.id.popup_labelManage_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managePopup.dismiss();
                final Label label = labels.get(selectedIndex);
                showInputDialog("确定", "取消", "编辑标记类型", label.getName(), new CommonDialog.ResultListener() {
                    @Override
                    public void onResult(Dialog dialog, boolean ifConfirm, String input) {
                        // Nothing is written when the dialog is cancelled or the name is
                        // unchanged; the store is renamed before the in-memory label.
                        if (ifConfirm && !input.equals(label.getName())) {
                            labelStore.renameLabel(label.getId(), input);
                            label.setName(input);
                            adapter.notifyItemChanged(selectedIndex);
                        }
                    }
                });
            }
        });
        popupView.findViewById(R.id.popup_labelManage_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managePopup.dismiss();
                // The store delete reads the id before the row is removed from the list.
                labelStore.deleteLabel(labels.get(selectedIndex).getId());
                labels.remove(selectedIndex);
                // Rows after the removed one shift up, so they are rebound: with 5 labels and
                // index 1 deleted, the size is 4 and positions 1 to 3 (count 3) change. When the
                // last row was removed, selectedIndex equals the new size and no rows follow it.
                adapter.notifyItemRemoved(selectedIndex);
                if (selectedIndex != labels.size())
                    adapter.notifyItemRangeChanged(selectedIndex, labels.size() - selectedIndex);
                selectedIndex = -1;
            }
        });
        managePopup.setContentView(popupView);
        managePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        managePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        managePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Being focusable and outside-touchable with a background lets a touch outside close the
        // popup, which fires the dismiss listener below.
        managePopup.setFocusable(true);
        managePopup.setTouchable(true);
        managePopup.setOutsideTouchable(true);
        managePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity after any dismissal, including those the edit and delete
                // buttons trigger.
                setWindowAlpha(1f);
            }
        });
        managePopup.showAsDropDown(anchorView, 0, 0);
        setWindowAlpha(0.6f);
    }

    private void setWindowAlpha(float ratio) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = ratio;
        // Alpha 1 clears the dim flag and any other value sets it, so 0.6 dims the activity while
        // the popup is open.
        if (ratio == 1f) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;
        // Only ids that match a DEFAULT_LABELS entry refresh a badge, and the inner break stops at
        // the first match; other ids, or a missing array, change nothing here.
        String[] labelIds = data.getStringArrayExtra("labelIds");
        if (labelIds != null) {
            for (int i = 0; i < labelIds.length; i++) {
                String labelId = labelIds[i];
                for (int j = 0; j < LabelStore.DEFAULT_LABELS.length; j++) {
                    if (LabelStore.DEFAULT_LABELS[j][0].equals(labelId)) {
                        // The count is read again from the store rather than taken from the
                        // result.
                        setCountText(categoryCounts[j], labelStore.getNumbersForLabel(labelId).size());
                        break;
                    }
                }
            }
        }
    }


}
