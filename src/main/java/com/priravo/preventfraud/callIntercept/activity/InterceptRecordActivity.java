/*
 * Shows the list of intercepted calls and lets the user relabel each entry, change its whitelist
 * or blacklist state, delete it, or clear them all. On create, a background task reads the
 * intercept records and attaches to each one a contact name, an intercept state and its labels.
 * Back on the main thread, it swaps the empty view for a list whose adapter calls back into this
 * activity. The loaded records, the three stores and the label list are shared fields; each item
 * callback changes the store and the in-memory record, then tells the adapter which rows to
 * redraw. One label dialog is built on first use and reused: each box holds its Label in tag_0 and
 * its opening checked state in tag_1, so confirming writes only the differences.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.activity.PermissionCallback;
import com.priravo.preventfraud.callIntercept.ContactInterceptStore;
import com.priravo.preventfraud.callIntercept.LabelStore;
import com.priravo.preventfraud.callIntercept.RecordRepository;
import com.priravo.preventfraud.callIntercept.adapter.InterceptRecordAdapter;
import com.priravo.preventfraud.callIntercept.model.BaseRecord;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;
import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.view.CommonDialog;
import com.priravo.preventfraud.view.MyLineDivider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 拦截记录
 */
public class InterceptRecordActivity extends BaseActivity implements View.OnClickListener,
        InterceptRecordAdapter.RecordActionListener {

    private LinearLayout noDataLayout, dataLayout;
    private LinearLayout cleanLayout;
    private RecyclerView recyclerView;
    private InterceptRecordAdapter adapter;

    private RecordRepository recordStore;
    /**
     * Built by the load task only when at least one intercept record exists; it stays null
     * otherwise, and the list is then never shown.
     */
    private List<InterceptRecordAdapter.RecordInfo> records;
    /**
     * Intercept-list contacts followed by system contacts, searched in that order when a record's
     * number is turned into a name.
     */
    private List<ContactInfo> contacts;

    private Dialog labelDialog;
    /**
     * Row index the reused label dialog works on; it is rewritten every time the dialog opens,
     * because the confirm handler is created only once.
     */
    private int labelDialogPosition;
    /**
     * The first six entries are the fixed checkboxes in layout order, followed by one Switch for
     * each custom label.
     */
    private List<CompoundButton> labelCheckBoxes;
    private LabelStore labelStore;
    private ContactInterceptStore contactStore;
    /**
     * Every label from the label store, loaded together with the records and used both to build
     * the dialog and to bind the fixed boxes.
     */
    private ArrayList<Label> labels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_record);
        initViews();
        // Runs after initViews because onPostExecute changes the views found there.
        new LoadRecordsTask().execute();
    }

    private void initViews() {
        findViewById(R.id.backIcon).setOnClickListener(this);
        findViewById(R.id.interceptRecord_setting).setOnClickListener(this);

        dataLayout = (LinearLayout) findViewById(R.id.interceptRecord_dataLayout);
        noDataLayout = (LinearLayout) findViewById(R.id.interceptRecord_noDataLayout);

        cleanLayout = (LinearLayout) findViewById(R.id.interceptRecord_clean);

        recyclerView = (RecyclerView) findViewById(R.id.interceptRecord_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 10dp turned into pixels for the divider margin; for example, 30px at a display density
        // of 3.
        int h_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new MyLineDivider(h_margin, 0));

        cleanLayout.setOnClickListener(this);
    }

    private class LoadRecordsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog("数据查询中...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The stores are created here, so they stay null until this task has run; the click
            // handlers and dialogs use them only afterwards.
            recordStore = new RecordRepository();
            contactStore = new ContactInterceptStore();
            labelStore = new LabelStore();
            List<BaseRecord> simpleRecords = recordStore.getInterceptRecords();
            // With no records, nothing else is loaded and records stays null, so onPostExecute
            // leaves every view as it is.
            if (simpleRecords.size() != 0) {
                // Intercept-list contacts come first, so findContactName uses their name before a
                // system contact with the same number.
                contacts = contactStore.getInterceptList(-1);
                contacts.addAll(contactStore.getSystemContacts());
                labels = labelStore.getAllLabels();
                records = new ArrayList<>();
                for (int i = 0; i < simpleRecords.size(); i++) {
                    InterceptRecordAdapter.RecordInfo record = new InterceptRecordAdapter.RecordInfo();
                    BaseRecord baseRecord = simpleRecords.get(i);
                    record.copyFrom(baseRecord);
                    String nameOfNumber = findContactName(baseRecord.getNumber());
                    record.setName(nameOfNumber);
                    // This state decides which prompt onContactClick shows for the row.
                    int action = contactStore.getInterceptState(baseRecord.getNumber());
                    record.setActionType(action);
                    // This local list hides the labels field. It holds only this number's labels,
                    // and it becomes the record's own list, which the label dialog edits in place.
                    ArrayList<Label> labels = labelStore.getLabelsForNumber(baseRecord.getNumber());
                    record.setLabels(labels);
                    records.add(record);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissLoadingDialog();
            if (records != null) {
                noDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
                cleanLayout.setVisibility(View.VISIBLE);
                // The adapter gets the same list object, so the later removals and label edits
                // made through records show up in it.
                adapter = new InterceptRecordAdapter(records, InterceptRecordActivity.this);
                adapter.setListener(InterceptRecordActivity.this);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.interceptRecord_setting:
                startActivity(new Intent(this, InterceptActivity.class));
                break;
            case R.id.interceptRecord_clean:
                // Only the store is cleared here. The in-memory records and the adapter stay as
                // they are, but the layout that holds the list is hidden.
                recordStore.clearRecords();
                noDataLayout.setVisibility(View.VISIBLE);
                dataLayout.setVisibility(View.GONE);
                cleanLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onLabelClick(int position) {
        showLabelDialog(position);
    }

    @Override
    public void onContactClick(final int position) {
        // Worked case: action 1 gives the blacklist removal prompt, and any value other than 0 or
        // 1, for example -1, offers to add the number to the whitelist.
        int action = records.get(position).getActionType();
        String content;
        String title;
        if (action == 0) { //如果是在白名单内，移出白名单
            title = "移出白名单";
            content = "确定要把号码移出白名单吗?";
        } else if (action == 1) { //如果是在黑名单内，移出黑名单
            title = "移出黑名单";
            content = "确定要把号码移出黑名单吗?";
        } else {
            title = "加入白名单";
            content = "确定要把号码加入白名单吗?";
        }
        // Copied into a final local so the anonymous callback can read it.
        final int actionType = action;
        // All of the work happens in requestPermission; onDenied is empty, so that path leaves the
        // record unchanged.
        showConfirmDialog(content, title, new PermissionCallback() {
            @Override
            public void requestPermission() {
                if (actionType == 0 || actionType == 1) {
                    // Removing from either list sets the row's state to -1, so the next click on
                    // it offers to add it again; only that row is redrawn.
                    contactStore.removeInterceptContact(records.get(position).getNumber());
                    records.get(position).setActionType(-1);
                    adapter.notifyItemChanged(position);
                } else {
                    // Adding needs a contact name, which is asked for first; the store is not
                    // touched until a non-empty name is confirmed.
                    showInputDialog("确定", "取消", "设置联系人名称", null, new CommonDialog.ResultListener() {
                        @Override
                        public void onResult(Dialog dialog, boolean state, String extra) {
                            if (state) {
                                // Trimmed, so a name made only of spaces counts as empty; for
                                // example, "  " gives length 0 and only shows a toast.
                                String name = extra.trim();
                                if (name.length() > 0) {
                                    contactStore.addInterceptContact(true, name, records.get(position).getNumber());
                                    // The row's state is set to 0 so that it matches the add just
                                    // made, and the next click offers removal.
                                    records.get(position).setActionType(0);
                                    adapter.notifyItemChanged(position);
                                } else {
                                    Toast.makeText(InterceptRecordActivity.this, "联系人名字不能为空", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onDenied() {

            }
        });
    }

    @Override
    public void onDeleteClick(int position) {
        // The record is deleted from the store by its id, then removed from the list at the same
        // position so the two stay in step.
        recordStore.deleteRecord(records.get(position).getId());
        records.remove(position);
        adapter.notifyItemRemoved(position);
        // Rows after the removed one move up by one, so their positions are rebound. For example,
        // removing index 2 from 5 rows leaves 4, and 2 rows are rebound starting at index 2. This
        // step is skipped when the last row was removed.
        if (position != records.size()) {
            adapter.notifyItemRangeChanged(position, records.size() - position);
        }
    }

    /**
     * Matches the given value against each contact's getNumber and returns that contact's getName.
     * If nothing matches, the input is returned unchanged.
     */
    private String findContactName(String number) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getNumber().equals(number)) {
                return contacts.get(i).getName();
            }
        }
        return number;
    }

    private void showLabelDialog(int position) {
        // the dialog is built once, so the confirm button reads the current position from this field
        labelDialogPosition = position;
        // Built on first use only; later calls just refresh the boxes from the chosen record and
        // show the dialog again.
        if (labelDialog == null) {
            labelCheckBoxes = new ArrayList<>();
            labelDialog = new Dialog(this, R.style.common_login_dialog);
            View view = View.inflate(this, R.layout.dialog_all_label, null);

            // Each image passes its click to the checkbox in the same row, so tapping the icon
            // toggles the box.
            ToggleCheckListener listener = new ToggleCheckListener();
            view.findViewById(R.id.label_img_fraud).setOnClickListener(listener);
            view.findViewById(R.id.label_img_harass).setOnClickListener(listener);
            view.findViewById(R.id.label_img_advert).setOnClickListener(listener);
            view.findViewById(R.id.label_img_hunter).setOnClickListener(listener);
            view.findViewById(R.id.label_img_insurance).setOnClickListener(listener);
            view.findViewById(R.id.label_img_agents).setOnClickListener(listener);

            // This order must match the six fixed entries that bindLabelCheckBoxes reads by index
            // 0 to 5.
            labelCheckBoxes.add((CheckBox) view.findViewById(R.id.label_cb_fraud));
            labelCheckBoxes.add((CheckBox) view.findViewById(R.id.label_cb_harass));
            labelCheckBoxes.add((CheckBox) view.findViewById(R.id.label_cb_advert));
            labelCheckBoxes.add((CheckBox) view.findViewById(R.id.label_cb_hunter));
            labelCheckBoxes.add((CheckBox) view.findViewById(R.id.label_cb_insurance));
            labelCheckBoxes.add((CheckBox) view.findViewById(R.id.label_cb_agents));

            LinearLayout container = (LinearLayout) view.findViewById(R.id.label_container_customLabel);
            // Only labels with isBuiltIn false get a switch here. Each switch carries its
            // label in tag_0 from the start. The labels field is loaded only when records exist,
            // and that is also the only time an adapter, and so a label click, exists.
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                if (!label.isBuiltIn()) {
                    View child = View.inflate(this, R.layout.item_label_custom, null);
                    Switch temp = (Switch) child.findViewById(R.id.item_customLabel_switch);
                    TextView label_name = (TextView) child.findViewById(R.id.item_customLabel_name);
                    temp.setTag(R.id.tag_0, label);
                    label_name.setText(label.getName());
                    labelCheckBoxes.add(temp);
                    container.addView(child);
                }
            }
            // Runs after the fixed boxes and custom switches are in the list, since it reads the
            // first six by index and needs labels loaded.
            bindLabelCheckBoxes();

            // Cancel just closes the dialog. Unsaved taps stay on the boxes until the next open
            // resets them from the record.
            view.findViewById(R.id.label_tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    labelDialog.dismiss();
                }
            });

            view.findViewById(R.id.label_tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Label ids for the store, collected only from boxes whose checked state
                    // changed since the dialog opened.
                    List<String> addLabels = new ArrayList<>();
                    List<String> removeLabels = new ArrayList<>();
                    for (int i = 0; i < labelCheckBoxes.size(); i++) {
                        CompoundButton temp = labelCheckBoxes.get(i);
                        if (temp.getTag(R.id.tag_0) != null) {
                            InterceptRecordAdapter.RecordInfo info = records.get(labelDialogPosition);
                            // tag_1 is the state set when the dialog opened. Only boxes whose
                            // checked state now differs from it are added or removed. The record's
                            // own label list is changed to match, removing at most one label with
                            // the same id.
                            boolean origin = (boolean) temp.getTag(R.id.tag_1);
                            Label label = (Label) temp.getTag(R.id.tag_0);
                            if (temp.isChecked() && !origin) {
                                addLabels.add(label.getId());
                                info.getLabels().add(label);
                            } else if (!temp.isChecked() && origin) {
                                removeLabels.add(label.getId());
                                Iterator<Label> iterator = info.getLabels().iterator();
                                while (iterator.hasNext()) {
                                    Label item = iterator.next();
                                    if (label.getId().equals(item.getId())) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The store is written and the row redrawn only when something changed. For
                    // example, checking one new box sends a one-id add list and an empty remove
                    // list.
                    if (addLabels.size() != 0 || removeLabels.size() != 0) {
                        labelStore.updateLabelsForNumber(records.get(labelDialogPosition).getNumber(), addLabels, removeLabels);
                        adapter.notifyItemChanged(labelDialogPosition);
                    }
                    // Dismissed in every case, so confirming with no changes just closes the
                    // dialog.
                    labelDialog.dismiss();
                }
            });

            labelDialog.setContentView(view);
            // Touches outside the dialog do not close it.
            labelDialog.setCanceledOnTouchOutside(false);
        }
        // Refreshed on every show, so the checked state and tag_1 match the record now chosen.
        checkSelectedLabels(records.get(position).getLabels());
        labelDialog.show();
    }

    private void bindLabelCheckBoxes() {
        // Only the first six entries are the fixed checkboxes. Their text is read from child 1 of
        // their RelativeLayout parent. A box gets a tag_0 label only if it matches a label with
        // isBuiltIn true. Otherwise tag_0 stays null, and the confirm loop skips that box.
        for (int i = 0; i < 6; i++) {
            RelativeLayout parent = (RelativeLayout) labelCheckBoxes.get(i).getParent();
            String name = ((TextView) parent.getChildAt(1)).getText().toString();
            for (int j = 0; j < labels.size(); j++) {
                Label label = labels.get(j);
                // Both the name and the built-in flag must match; the first such label is used.
                if (label.getName().equals(name) && label.isBuiltIn()) {
                    labelCheckBoxes.get(i).setTag(R.id.tag_0, label);
                    break;
                }
            }
        }
    }

    private void checkSelectedLabels(ArrayList<Label> labels) {
        // Every box is first reset to unchecked, with tag_1 set to false, because the reused
        // dialog may still show the previous record's choices. A label counts as selected when its
        // id equals an id in the record's list. tag_1 keeps that opening state for the confirm
        // step.
        for (int i = 0; i < labelCheckBoxes.size(); i++) {
            CompoundButton temp = labelCheckBoxes.get(i);
            temp.setTag(R.id.tag_1, false); //标签的初始状态
            temp.setChecked(false);
            Label label = (Label) temp.getTag(R.id.tag_0);
            for (Label item : labels) {
                // A box whose tag_0 is null stays unchecked whatever labels the record holds.
                if (label != null && item.getId().equals(label.getId())) {
                    temp.setTag(R.id.tag_1, true);
                    temp.setChecked(true);
                    break;
                }
            }
        }
    }

    /**
     * 点击item切换checkbox状态
     */
    private class ToggleCheckListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Expects the CheckBox to be the last child of the clicked view's RelativeLayout
            // parent.
            RelativeLayout parent = (RelativeLayout) v.getParent();
            CheckBox cb = (CheckBox) parent.getChildAt(parent.getChildCount() - 1);
            cb.setChecked(!cb.isChecked());
        }
    }
}
