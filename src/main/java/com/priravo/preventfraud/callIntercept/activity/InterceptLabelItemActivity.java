/*
 * Shows the phone numbers filed under one label, whose id and name come from the launching intent,
 * and lets the user add a number, remove it from the label, or move it to another label. The
 * LabelStore is created in an idle handler after the screen is first laid out. That handler also
 * fills the numbers list and the list of the other labels. Each edit calls
 * LabelStore.updateLabelsForNumber, updates the numbers list and its adapter to match, and records
 * the affected label ids in changedLabelIds. On leaving, a non-empty changedLabelIds is returned
 * to the caller as a string array extra.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.callIntercept.LabelStore;
import com.priravo.preventfraud.callIntercept.adapter.InterceptNumberAdapter;
import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.view.CommonDialog;
import com.priravo.preventfraud.view.MyLineDivider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InterceptLabelItemActivity extends BaseActivity implements View.OnClickListener, InterceptNumberAdapter.NumberActionListener{

    /**
     * Id of the label being shown. When the intent carries none it is null, and nothing is loaded.
     */
    private String labelId;
    private TextView dataCountView;
    private LinearLayout dataLayout;
    private LinearLayout noDataLayout;
    private RecyclerView recyclerView;
    private InterceptNumberAdapter numberAdapter;

    /**
     * numberAdapter holds this same list. It is changed in place and the adapter is then notified,
     * so it must not be replaced by a new list.
     */
    private List<String> numbers;
    /**
     * Only LabelDataLoader creates this, so it is null until the first idle pass has run.
     */
    private LabelStore labelStore;
    /**
     * Every label except the one shown, offered as choices in the move dialog. It is null until
     * loaded.
     */
    private List<Label> labels;
    /**
     * Built on first use and shown again on later uses.
     */
    private Dialog labelDialog;
    /**
     * Built on first use and shown again on later uses.
     */
    private PopupWindow popupWindow;
    /**
     * Adapter position of the number whose menu was opened, or -1 when none is selected. The popup
     * and dialog callbacks read it because they are not given a position.
     */
    private int selectedPosition = -1;
    /**
     * Ids of labels whose numbers changed while this screen was open. They are returned to the
     * caller on exit.
     */
    private List<String> changedLabelIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_label_item);

        // Created before any click can fire, because every edit path adds to it.
        changedLabelIds = new ArrayList<>();

        initViews();

        // The idle handler runs once the main queue has no pending messages, so the first frame is
        // drawn before the store is queried.
        if(labelId != null)
            Looper.myQueue().addIdleHandler(new LabelDataLoader());
    }

    private void initViews() {
        Intent intent = getIntent();
        // Read here, before onCreate checks it, so the loader is queued only when an id was
        // passed.
        labelId = intent.getStringExtra("labelId");
        ((TextView)findViewById(R.id.interceptLabelItem_title)).setText(intent.getStringExtra("labelName"));
        findViewById(R.id.backIcon).setOnClickListener(this);
        findViewById(R.id.interceptLabelItem_addNumber).setOnClickListener(this);

        dataLayout = findViewById(R.id.interceptLabelItem_dataLayout);
        noDataLayout = findViewById(R.id.interceptLabelItem_noDataLayout);
        dataCountView = findViewById(R.id.interceptLabelItem_dataCount);
        //recyclerView
        recyclerView = findViewById(R.id.interceptLabelItem_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new MyLineDivider(1, Color.GRAY));
        // The adapter keeps this same list, so later additions and removals only need a notify
        // call.
        numbers = new ArrayList<>();
        numberAdapter = new InterceptNumberAdapter(numbers, this);
        numberAdapter.setActionListener(this);
        recyclerView.setAdapter(numberAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.backIcon:
                finishWithLabelIds();
                break;
            case R.id.interceptLabelItem_addNumber:
                showInputDialog("确定", "取消", "请输入电话号码", null, new CommonDialog.ResultListener() {
                    @Override
                    public void onResult(Dialog dialog, boolean isPositive, String editString) {
                        if(isPositive){
                            // Empty input is rejected. Any other text is used exactly as typed.
                            if(editString.length() > 0){
                                // Duplicates are checked only against the numbers already shown
                                // under this label.
                                if(numbers.contains(editString))
                                    showToast("不能重复添加");
                                else{
                                    List<String> ids = new ArrayList<>();
                                    ids.add(labelId);
                                    // Passes this label as the one to add and null for the labels
                                    // to remove.
                                    labelStore.updateLabelsForNumber(editString, ids, null);
                                    numbers.add(editString);
                                    // The new number is appended, so only the last position is
                                    // reported as inserted.
                                    numberAdapter.notifyItemInserted(numbers.size() - 1);
                                    updateEmptyState();
                                    if(!changedLabelIds.contains(labelId))
                                        changedLabelIds.add(labelId);
                                }
                            }else{
                                showToast("号码不能为空");
                            }
                        }
                    }
                });
                break;
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMenuClick(View view, int position) {
        // Stored before the popup opens, because the popup's actions act on this position.
        selectedPosition = position;
        showItemPopup(view);
    }

    private void showItemPopup(View anchorView){
        // The popup and its click listeners are built only once. Reusing them works because the
        // listeners read selectedPosition at click time.
        if(popupWindow != null){
            popupWindow.showAsDropDown(anchorView, 0, 0);
            setWindowAlpha(0.6f);
            return;
        }
        popupWindow = new PopupWindow(this);
        View contentView = View.inflate(this, R.layout.popup_label_manage, null);
        TextView moveView = contentView.findViewById(R.id.popup_labelManage_edit);
        TextView removeView = contentView.findViewById(R.id.popup_labelManage_delete);
        moveView.setText("移动至其他标记");
        removeView.setText("移出当前标记");
        moveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showLabelDialog();
            }
        });
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                removeNumberFromLabel(null);
            }
        });
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background together with outside touchability lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Restores full opacity however the popup is closed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        popupWindow.showAsDropDown(anchorView, 0, 0);
        setWindowAlpha(0.6f);
    }

    /**
     * Dims the activity window while a popup is open, or restores it. Only exactly 1f restores;
     * any other value turns on FLAG_DIM_BEHIND. Callers pass the literals 0.6f and 1f, so the
     * exact float comparison holds.
     */
    private void setWindowAlpha(float alpha){

        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.alpha = alpha;
        if(alpha == 1f)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);

    }

    /**
     * Takes the number at selectedPosition out of this label. When newLabel is non-null, the same
     * store call also adds the number to those labels, so a move is a single update.
     * selectedPosition must be valid on entry, and it is reset to -1 afterwards.
     */
    private void removeNumberFromLabel(List<String> newLabel){
        List<String> labelRemove = new ArrayList<>();
        labelRemove.add(labelId);
        // The number is read before it is removed from the list.
        labelStore.updateLabelsForNumber(numbers.get(selectedPosition), newLabel, labelRemove);
        numbers.remove(selectedPosition);
        numberAdapter.notifyItemRemoved(selectedPosition);
        if(!changedLabelIds.contains(labelId))
            changedLabelIds.add(labelId);
        // Rows after the removed one move up by one, so they are rebound with their new positions.
        // Example: with five numbers, removing index 1 leaves four, so rows 1 to 3 (count 3) are
        // refreshed. Removing the last row skips this step.
        if(selectedPosition != numbers.size())
            numberAdapter.notifyItemRangeChanged(selectedPosition, numbers.size() - selectedPosition);
        selectedPosition = -1;
        updateEmptyState();
    }

    private void showLabelDialog() {
        if(labelDialog != null)
            labelDialog.show();
        else{
            // Sized to 80% of screen width and 40% of screen height; a 1080x1920 display gives
            // 864x768 pixels.
            labelDialog = new Dialog(this, R.style.common_login_dialog);
            View contentView = View.inflate(this, R.layout.dialog_all_label_name, null);
            RecyclerView rv = contentView.findViewById(R.id.label_recycler);
            rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            rv.addItemDecoration(new MyLineDivider(1, Color.GRAY));
            // The adapter reads the labels field on every bind, so it shows whatever the loader
            // stored.
            LabelListAdapter adapter = new LabelListAdapter();
            rv.setAdapter(adapter);
            labelDialog.setContentView(contentView);
            labelDialog.setCanceledOnTouchOutside(true);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager.LayoutParams params = labelDialog.getWindow().getAttributes();
            params.height = (int)(metrics.heightPixels * 0.4);
            params.width = (int)(metrics.widthPixels * 0.8);
            labelDialog.getWindow().setAttributes(params);
            labelDialog.show();
        }
    }

    private class LabelListAdapter extends RecyclerView.Adapter<LabelListAdapter.LabelViewHolder>{

        @Override
        public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LabelViewHolder(getLayoutInflater().inflate(R.layout.item_label_choose, parent, false));
        }

        @Override
        public void onBindViewHolder(LabelViewHolder holder, final int position) {
            // position is final so the click handler below can use it.
            holder.labelNameView.setText(labels.get(position).getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    labelDialog.dismiss();
                    // The label's id, the same field the loader matches against labelId.
                    String targetLabelId = labels.get(position).getId();
                    List<String> targetLabelIds = new ArrayList<>();
                    targetLabelIds.add(targetLabelId);
                    // Moves the number from this label to the chosen one in a single store update.
                    removeNumberFromLabel(targetLabelIds);
                    changedLabelIds.add(targetLabelId);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Shows an empty list while labels has not been loaded yet.
            return labels == null ? 0 : labels.size();
        }

        class LabelViewHolder extends RecyclerView.ViewHolder {
            TextView labelNameView;
            public LabelViewHolder(View itemView) {
                super(itemView);
                labelNameView = itemView.findViewById(R.id.item_labelChoose_name);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key and the back icon share one exit path, so the changed ids are returned
        // either way.
        finishWithLabelIds();
    }

    // Returns the ids of the labels whose numbers changed, if any.
    private void finishWithLabelIds() {
        // With no changes, the base class's back handling closes the screen. super is called
        // directly because this class's onBackPressed leads back here.
        if(changedLabelIds.size() == 0)
            super.onBackPressed();
        else {
            String[] array = changedLabelIds.toArray(new String[changedLabelIds.size()]);
            // The ids are put on the launching intent itself, which is sent back as result data
            // under labelIds.
            setResult(RESULT_OK, getIntent().putExtra("labelIds", array));
            finish();
        }
    }

    // Loads the label's numbers and the other labels once the UI is idle.
    private class LabelDataLoader implements MessageQueue.IdleHandler{
        @Override
        public boolean queueIdle() {
            labelStore = new LabelStore();
            // Appends to the list the adapter already holds, then refreshes all rows.
            numbers.addAll(labelStore.getNumbersForLabel(labelId));
            numberAdapter.notifyDataSetChanged();
            labels = labelStore.getAllLabels();
            // The shown label is removed through the iterator, so the list is not changed behind
            // the loop. The loop stops at the first match.
            for(Iterator<Label> it = labels.iterator(); it.hasNext();){
                if(it.next().getId().equals(labelId)){
                    it.remove();
                    break;
                }
            }
            updateEmptyState();
            // Returning false removes this handler, so loading runs only once.
            return false;
        }
    }

    /**
     * Shows either the empty view or the list. When there are numbers it also shows the count;
     * three numbers give "3个号码".
     */
    private void updateEmptyState() {
        if (numbers.size() == 0){
            noDataLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }else{
            noDataLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
            dataCountView.setText(numbers.size() + "个号码");
        }
    }
}
