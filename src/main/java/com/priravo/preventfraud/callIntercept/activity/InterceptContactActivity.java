/*
 * Shows and edits one intercept list, chosen by the integer "state" extra (0 or 1) and backed by
 * ContactInterceptStore. Setup loads the stored entries for that state into an in-memory list of
 * adapter Contact rows. Every later change writes to the store first, then updates that list and
 * notifies the RecyclerView adapter. Entries are added either by typing a number and name in a
 * dialog or through one of three picker activities that return a "contacts" parcelable list.
 * Removal deletes every row marked selected after a confirmation dialog, and updateEmptyView
 * switches between the list layout and the empty-state layout whenever the size may have crossed
 * zero.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.activity.PermissionCallback;
import com.priravo.preventfraud.callIntercept.ContactInterceptStore;
import com.priravo.preventfraud.callIntercept.adapter.InterceptContactAdapter;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;
import com.priravo.preventfraud.view.MyLineDivider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 查看拦截号码：白名单号码，黑名单号码
 */
public class InterceptContactActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shown when the list has at least one row; noDataLayout replaces it when the list is empty,
     * and only updateEmptyView toggles the two.
     */
    private LinearLayout dataLayout;
    private LinearLayout noDataLayout;

    // 0: 白名单, 1: 黑名单
    private int state = -1;

    /**
     * Created in setupViews and shared by every add and remove path below, so it stays null if
     * onCreate ends early on a bad state.
     */
    private ContactInterceptStore contactStore;

    /**
     * The adapter is built with this same list object, so it must be changed in place and followed
     * by a notify call for the RecyclerView to stay in step.
     */
    private List<InterceptContactAdapter.Contact> contacts;
    private InterceptContactAdapter adapter;

    /**
     * Both dialogs are built on first use and then reused, so showing one again keeps whatever
     * view state it had.
     */
    private Dialog addContactDialog;
    private Dialog inputContactDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_contact);

        // Any value other than 0 or 1, including a missing extra that yields -1, closes the screen
        // before any view or store is set up.
        state = getIntent().getIntExtra("state", -1);
        if (state != 0 && state != 1) {
            finish();
            return;
        }
        setupViews();
    }

    private void setupViews() {
        String titleText, noDataText;
        if (state == 0) {
            titleText = "白名单号码";
            noDataText = "暂未发现白名单号码";
        } else {
            titleText = "黑名单号码";
            noDataText = "暂未发现黑名单号码";
        }

        TextView listTitle = (TextView) findViewById(R.id.interceptContact_title);
        listTitle.setText(titleText);

        TextView noDataView = (TextView) findViewById(R.id.interceptContact_noDataText);
        noDataView.setText(noDataText);

        dataLayout = (LinearLayout) findViewById(R.id.interceptContact_dataLayout);
        noDataLayout = (LinearLayout) findViewById(R.id.interceptContact_noDataLayout);


        contactStore = new ContactInterceptStore();
        List<ContactInfo> contactList = contactStore.getInterceptList(state);
        contacts = new ArrayList<>();
        for (int i = 0; i < contactList.size(); i++) {
            // Each stored ContactInfo is copied into a new adapter Contact so the rows can carry
            // their own selection flag.
            InterceptContactAdapter.Contact contact = new InterceptContactAdapter.Contact();
            contact.copyFrom(contactList.get(i));
            contacts.add(contact);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.interceptContact_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        int lineColor = Color.GRAY;
        MyLineDivider itemDecoration = new MyLineDivider(LinearLayoutManager.VERTICAL, lineColor);
        recyclerView.addItemDecoration(itemDecoration);

        adapter = new InterceptContactAdapter(contacts, this);
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is set so that an initially empty list shows the empty-state
        // layout at once.
        updateEmptyView();

        // The activity itself handles these three clicks and the action-sheet buttons, and onClick
        // tells them apart by view id.
        findViewById(R.id.backIcon).setOnClickListener(this);
        findViewById(R.id.interceptContact_deleteLayout).setOnClickListener(this);
        findViewById(R.id.interceptContact_addLayout).setOnClickListener(this);
    }

    private void updateEmptyView() {
        if (contacts.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        String content, title;
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.interceptContact_addLayout:
                showAddContactDialog();
                break;
            case R.id.interceptContact_deleteLayout:
                if (state == 0) {
                    content = "确定要把选中号码移出白名单吗?";
                    title = "移出白名单";
                } else {
                    content = "确定要把选中号码移出黑名单吗?";
                    title = "移出黑名单";
                }
                // The removal runs inside the callback's requestPermission method, which
                // showConfirmDialog calls; onDenied is empty, so declining changes nothing.
                showConfirmDialog(content, title, new PermissionCallback() {
                    @Override
                    public void requestPermission() {
                        // An explicit Iterator lets selected rows be removed while walking the
                        // list without a ConcurrentModificationException; each number is deleted
                        // from the store before its row is dropped.
                        Iterator<InterceptContactAdapter.Contact> iterator = contacts.iterator();
                        boolean hasChange = false;
                        while (iterator.hasNext()) {
                            InterceptContactAdapter.Contact contact = iterator.next();
                            if (contact.getSelected()) {
                                hasChange = true;
                                contactStore.removeInterceptContact(contact.getNumber());
                                iterator.remove();
                            }
                        }
                        if (hasChange) {
                            adapter.notifyDataSetChanged();
                            // A list that still has rows is already showing, so the layout switch
                            // is needed only when the last row went.
                            if (contacts.size() == 0)
                                updateEmptyView();
                        } else {
                            Toast.makeText(InterceptContactActivity.this, "未选中任何联系人", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                });
                break;
            // These cases come from the action-sheet buttons, which get this listener only in
            // showAddContactDialog, so addContactDialog is non-null when they fire.
            case R.id.addContact_fromSmsRecord:
                addContactDialog.dismiss();
                // The request codes only tell the pickers apart; onActivityResult handles every
                // result the same way.
                startPickerForResult(160, SmsRecordActivity.class);
                break;
            case R.id.addContact_fromCallRecord:
                addContactDialog.dismiss();
                startPickerForResult(161, CallRecordActivity.class);
                break;
            case R.id.addContact_fromContact:
                addContactDialog.dismiss();
                startPickerForResult(162, ContactRecordActivity.class);
                break;
            case R.id.addContact_input:
                addContactDialog.dismiss();
                showInputContactDialog();
                break;
            case R.id.addContact_cancel:
                addContactDialog.dismiss();
                break;
        }
    }

    private void startPickerForResult(int requestCode, Class<? extends Activity> clazz) {
        Intent intent = new Intent(this, clazz);
        // Each picker receives the current list state under "contactState".
        intent.putExtra("contactState", state);
        startActivityForResult(intent, requestCode);
    }

    private void showAddContactDialog() {
        if (addContactDialog != null) {
            addContactDialog.show();
        } else {
            addContactDialog = new Dialog(this, R.style.ActionSheetTheme);
            View view = View.inflate(this, R.layout.dialog_add_contact, null);

            view.findViewById(R.id.addContact_fromSmsRecord).setOnClickListener(this);
            view.findViewById(R.id.addContact_fromCallRecord).setOnClickListener(this);
            view.findViewById(R.id.addContact_fromContact).setOnClickListener(this);
            view.findViewById(R.id.addContact_input).setOnClickListener(this);
            view.findViewById(R.id.addContact_cancel).setOnClickListener(this);

            addContactDialog.setContentView(view);
            addContactDialog.setCanceledOnTouchOutside(false);

            Window dialogWindow = addContactDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.ActionSheetAnim);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // 获取屏幕尺寸,宽度设为屏幕的4/5
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // For a screen 1080 px wide the sheet is 1080 * 4 / 5 = 864 px; integer division drops
            // any fraction.
            lp.width = metrics.widthPixels * 4 / 5;
            dialogWindow.setAttributes(lp);

            addContactDialog.show();
        }
    }

    private void showInputContactDialog() {
        if (inputContactDialog != null) {
            inputContactDialog.show();
        } else {
            inputContactDialog = new Dialog(this);
            View view = View.inflate(this, R.layout.dialog_input_contact, null);

            TextView titleText = (TextView) view.findViewById(R.id.inputContact_title);
            titleText.setText(state == 0 ? "添加白名单" : "添加黑名单");

            // These are final so the confirm listener can read them; because the dialog view is
            // reused, text typed earlier is still there when it opens again.
            final EditText numberText = (EditText) view.findViewById(R.id.inputContact_number);
            final EditText nameText = (EditText) view.findViewById(R.id.inputContact_name);
            view.findViewById(R.id.inputContact_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before validation, so an empty field closes it and shows a
                    // toast instead of keeping it open.
                    inputContactDialog.dismiss();

                    String number = numberText.getText().toString().trim();
                    String name = nameText.getText().toString().trim();
                    if (number.length() == 0 || name.length() == 0) {
                        Toast.makeText(InterceptContactActivity.this, "号码和姓名都不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The first argument is true for state 0 and false otherwise; a false result
                    // leaves the list untouched, and the toast suggests the number may already be
                    // on either list.
                    boolean ifSuccess = contactStore.addInterceptContact(state == 0, name, number);
                    if (ifSuccess) {
                        InterceptContactAdapter.Contact contact = new InterceptContactAdapter.Contact();
                        contact.setName(name);
                        contact.setNumber(number);
                        contacts.add(contact);

                        // Called before the insert notification so the list layout is visible when
                        // the first row arrives.
                        updateEmptyView();
                        adapter.notifyItemInserted(contacts.size() - 1);

                    } else {
                        Toast.makeText(InterceptContactActivity.this, "添加失败,请检查该号码是否已存在于白名单或黑名单中", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            inputContactDialog.setContentView(view);
            inputContactDialog.setCanceledOnTouchOutside(true);

            Window dialogWindow = inputContactDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // 获取屏幕尺寸,宽度设为屏幕的4/5
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            lp.width = metrics.widthPixels * 4 / 5;
            dialogWindow.setAttributes(lp);

            inputContactDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returned no Intent, leaves the list as it was.
        if (resultCode != RESULT_OK || data == null)
            return;
        ArrayList<ContactInfo> contactList = data.getParcelableArrayListExtra("contacts");
        int successCount = 0;
        // Each picked contact is stored on its own, and only those the store accepts are appended,
        // so rejected ones are skipped without a message.
        for (int i = 0; i < contactList.size(); i++) {
            ContactInfo info = contactList.get(i);
            boolean ifSuccess = contactStore.addInterceptContact(state == 0, info.getName(), info.getNumber());
            if (ifSuccess) {
                successCount++;
                InterceptContactAdapter.Contact contact = new InterceptContactAdapter.Contact();
                contact.copyFrom(info);
                contacts.add(contact);
            }
        }
        if (successCount > 0) {
            updateEmptyView();
            // New rows sit at the end, so with 3 rows before and 2 accepted the range starts at 5
            // - 2 = 3 and covers 2 items.
            adapter.notifyItemRangeInserted(contacts.size() - successCount, successCount);
        }
    }


}
