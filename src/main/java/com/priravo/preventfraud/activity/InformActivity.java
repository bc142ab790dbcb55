/*
 * Collects a fraud report (type rows, evidence file rows, date, amount, description, reporter
 * phone and an image verify code), checks it and sends it through ServerApi.addReport. Views are
 * wired in onCreate, but the hint table, the first two rows and the first verify code request wait
 * for the main looper's first idle moment. Evidence rows go through a bottom dialog and a file
 * picker, whose result lands in whichever evidence field was clicked last. A per-day counter kept
 * in PreferenceHelper caps submissions at 50, and a reply code of "0000" resets the form to its
 * two-row default.
 */
package com.priravo.preventfraud.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.util.NetworkUtil;
import com.priravo.preventfraud.util.StringUtils;
import com.priravo.preventfraud.util.UriPathUtil;
import com.priravo.preventfraud.util.VerifyCodeLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The activity itself is the click listener for the back icon, both add buttons, the date field,
 * the verify code image and the confirm button; onClick tells them apart by view id.
 */
public class InformActivity extends BaseActivity implements View.OnClickListener {
    private RadioButton doubtRadio;
    private EditText dateEdit;
    private EditText moneyEdit;
    private EditText descriptionEdit;
    private EditText otherEdit;
    private LinearLayout typeLayout;
    private LinearLayout evidenceLayout;
    private EditText telPhoneEdit;
    private EditText verifyCodeEdit;
    private TextView confirmView;
    private ImageView verifyCodeImg;
    private LayoutInflater inflater;
    /**
     * Built on the first evidence click and reused afterwards, so its listeners are set up only
     * once.
     */
    private Dialog evidenceDialog;

    /**
     * Used to parse and write the date field and also to stamp the daily counter, so both use the
     * same yyyy-MM-dd shape.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Created on the first showDatePicker call and reused; DatePickerListener reads the chosen
     * values back from this instance.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * The evidence field clicked last. onActivityResult writes the picked file name into its text
     * and the path into its tag, and collectEvidenceFiles reads that tag later.
     */
    private EditText currentEvidenceEdit;

    /**
     * Filled only in initDefaults. bindTypeItem, resetTypeItem and the type selector all read it,
     * and a key that isn't in the map gives a null hint.
     */
    private Map<String, String> typeHints;//对应于不同的"诈骗类型"的不同的提示信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform);
        initViews();

        // Defers initDefaults until the queue has no pending messages, so the first frame can draw
        // before the verify code request starts. Until then typeHints is null and the first two
        // rows have no listeners.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                initDefaults();
                // Returning false removes the idle handler, so initDefaults runs once per
                // onCreate.
                return false;
            }
        });
    }

    /**
     * Caches the fixed views and registers the click listener. The rows inside typeLayout and
     * evidenceLayout are bound later, in initDefaults and onClick.
     */
    private void initViews() {
        doubtRadio = (RadioButton) findViewById(R.id.inform_rb_doubt);
        dateEdit = (EditText) findViewById(R.id.inform_data);
        moneyEdit = (EditText) findViewById(R.id.inform_money);
        descriptionEdit = (EditText) findViewById(R.id.inform_description);
        otherEdit = (EditText) findViewById(R.id.inform_other);
        typeLayout = (LinearLayout) findViewById(R.id.inform_typeLayout);
        evidenceLayout = (LinearLayout) findViewById(R.id.inform_evidenceLayout);
        telPhoneEdit = (EditText) findViewById(R.id.inform_telPhone);
        verifyCodeEdit = (EditText) findViewById(R.id.inform_verifyCode);
        verifyCodeImg = (ImageView) findViewById(R.id.inform_verifyCodeImg);
        confirmView = (TextView) findViewById(R.id.inform_confirm);

        findViewById(R.id.inform_backIcon).setOnClickListener(this);
        findViewById(R.id.inform_addType).setOnClickListener(this);
        findViewById(R.id.inform_addEvidence).setOnClickListener(this);
        dateEdit.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        verifyCodeImg.setOnClickListener(this);
    }

    /**
     * Expects the layout to hold at least two type rows and two evidence rows (children 0 and 1).
     * The map keys must match the radio button texts in the type selector, because the selector
     * looks up hints by button text.
     */
    private void initDefaults() {
        typeHints = new HashMap<>();
        typeHints.put("APP", "请填写APP名称");
        typeHints.put("网站", "请填写或粘贴网站域名");
        typeHints.put("电话", "请填写诈骗电话号码");
        typeHints.put("短信", "请填写发送方电话号码");
        typeHints.put("其它", "请填写相关名称");

        bindTypeItem(typeLayout.getChildAt(0), "APP");
        bindTypeItem(typeLayout.getChildAt(1), "网站");
        bindEvidenceItem(evidenceLayout.getChildAt(0));
        bindEvidenceItem(evidenceLayout.getChildAt(1));
        loadVerifyCode();//加载验证码
    }

    private LayoutInflater getInflater() {
        if (null == inflater) {
            inflater = LayoutInflater.from(this);
        }
        return inflater;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.inform_backIcon:
                finish();
                break;
            // Rows are only added one at a time here, and resetForm only removes them, so
            // comparing with exactly 5 is enough. From the two default rows, three clicks add rows
            // 3 to 5 and the fourth click only shows the toast.
            case R.id.inform_addType:
                int typeItemCount = typeLayout.getChildCount();
                if (typeItemCount == 5) {
                    Toast.makeText(this, "诈骗类型最多填写5个", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each added row is inflated on its own and starts with the "APP" key and hint.
                View typeItemView = getInflater().inflate(R.layout.layout_inform_item_type, null, false);
                typeLayout.addView(typeItemView);
                bindTypeItem(typeItemView, "APP");
                break;
            case R.id.inform_addEvidence:
                int evidenceItemCount = evidenceLayout.getChildCount();
                if (evidenceItemCount == 5) {
                    Toast.makeText(this, "证据文件最多上传5个", Toast.LENGTH_SHORT).show();
                    return;
                }
                View evidenceItemView = getInflater().inflate(R.layout.layout_inform_item_evidence, null, false);
                evidenceLayout.addView(evidenceItemView);
                bindEvidenceItem(evidenceItemView);
                break;
            case R.id.inform_data:
                showDatePicker();
                break;
            case R.id.inform_verifyCodeImg:
                // The tag holds the Cancelable of the previous request. Cancelling it before the
                // new request replaces the tag lets that request's VerifyCodeHandler stop painting
                // once its onCancelled has run.
                Object cancelObj = verifyCodeImg.getTag();
                if (null != cancelObj) {
                    final Callback.Cancelable cancellable = (Callback.Cancelable) cancelObj;
                    cancellable.cancel();
                }
                loadVerifyCode();
                break;
            case R.id.inform_confirm:
                // Network is checked before any field check, so an offline user gets only this
                // toast.
                if (!NetworkUtil.isNetworkAvailable()) {
                    Toast.makeText(this, "当前网络不可用,无法举报", Toast.LENGTH_SHORT).show();
                    return;
                }
                submitReport();
                break;
        }
    }

    //加载验证码
    private void loadVerifyCode() {
        //1.api:>=23,判断是否拥有读文件及写SD卡的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both storage permissions are needed. If either is missing, the request is made with
            // code 160 and onRequestPermissionsResult starts the load on a grant. Code 160 is also
            // the file-picker code, but the two are handled in separate callbacks.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 160);
                return;
            }
        }
        //2.1已授予权限或已经拥有权限
        final Callback.Cancelable cancellable = VerifyCodeLoader.requestVerifyCode(new VerifyCodeHandler());
        // Keeps the pending request on the image so a tap on it can cancel it before reloading.
        verifyCodeImg.setTag(cancellable);
    }

    //绑定'诈骗类型'灵活布局项
    private void bindTypeItem(View typeItemView, String key) {
        // Sets the key label, its hint and a new TypeSelectorListener. resetTypeItem does the same
        // without the listener, because the rows it resets keep the one bound here.
        EditText typeItemValueEdit = (EditText) typeItemView.findViewById(R.id.inform_typeItem_value);
        typeItemValueEdit.setHint(typeHints.get(key));

        TextView typeItemKeyTxt = (TextView) typeItemView.findViewById(R.id.inform_typeItem_key);
        typeItemKeyTxt.setText(key);
        typeItemKeyTxt.setOnClickListener(new TypeSelectorListener());
    }

    //重置'诈骗类型'灵活布局项
    private void resetTypeItem(View typeItemView, String key) {
        // Besides swapping the hint, it clears the typed value, so a reset row shows only its
        // default key and hint.
        final EditText valueEdit = (EditText) typeItemView.findViewById(R.id.inform_typeItem_value);
        valueEdit.setHint(typeHints.get(key));
        valueEdit.setText("");

        TextView keyTxt = (TextView) typeItemView.findViewById(R.id.inform_typeItem_key);
        keyTxt.setText(key);
    }

    //绑定'相关证据'灵活布局项
    private void bindEvidenceItem(View evidenceItemView) {
        // A tap on the evidence field opens the dialog. The clicked field is remembered first so
        // the picker result goes back to this row.
        evidenceItemView.findViewById(R.id.inform_evidenceItem_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentEvidenceEdit = (EditText) view;
                showEvidenceDialog();
            }
        });
    }

    //重置'相关证据'灵活布局项
    private void resetEvidenceItem(View evidenceItemView) {
        // Text and tag are cleared together. collectEvidenceFiles decides by the text and reads
        // the path from the tag, so the two must stay in step.
        EditText edit = (EditText) evidenceItemView.findViewById(R.id.inform_evidenceItem_content);
        edit.setText("");
        edit.setTag(null);
    }

    //显示日期选择器
    private void showDatePicker() {
        // The calendar starts at the current time. If the field holds a date that parses, the
        // picker opens there; a parse failure is only logged and the picker falls back to today.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        String dateStr = dateEdit.getText().toString();
        if (0 != dateStr.length()) {
            try {
                Date date = dateFormat.parse(dateStr);
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (null != datePickerDialog) {
            // On reuse, updateDate moves the picker to the field's current value before it is
            // shown again.
            datePickerDialog.getDatePicker().updateDate(year, month, day);
            datePickerDialog.show();
        } else {
            // No date-set listener is given. All three buttons are replaced with
            // DatePickerListener, so the field changes only through those buttons.
            datePickerDialog = new DatePickerDialog(InformActivity.this, 0, null, year, month, day);
            DatePickerListener listener = new DatePickerListener();
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", listener);
            datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "清除", listener);
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
            datePickerDialog.show();
        }
    }

    //展示添加证据对话框
    private void showEvidenceDialog() {
        if (null != evidenceDialog) {
            evidenceDialog.show();
        } else {
            // Shown as a bottom sheet: gravity BOTTOM plus a y offset of 80 pixels raises it from
            // the bottom edge.
            evidenceDialog = new Dialog(this, R.style.ActionSheetTheme);
            View rootView = View.inflate(this, R.layout.dialog_add_evidence, null);
            EvidenceDialogListener listener = new EvidenceDialogListener();
            rootView.findViewById(R.id.uploadPic).setOnClickListener(listener);
            rootView.findViewById(R.id.uploadApk).setOnClickListener(listener);
            rootView.findViewById(R.id.cancel).setOnClickListener(listener);
            evidenceDialog.setContentView(rootView);
            Window window = evidenceDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.ActionSheetAnim);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.y = 80;
            window.setAttributes(layoutParams);
            evidenceDialog.show();
        }
    }

    //选择文件
    private void pickFile(String fileType) {
        // Without read permission, it asks with code 4 and returns. onRequestPermissionsResult
        // acts only on code 160, so a grant here doesn't reopen the picker; the user has to choose
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                return;
            }
        }
        // Code 160 is matched in onActivityResult, which fills currentEvidenceEdit.
        UriPathUtil.openFilePicker(this, 160, fileType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the evidence row as it was.
        if (Activity.RESULT_OK != resultCode) return;
        if (requestCode == 160) {
            Uri uri = data.getData();
            String filePath = UriPathUtil.getFilePath(this, uri);
            // Drops the first nine characters of the path that UriPathUtil returns. The file name
            // is then the text after the last slash, so ".../dir/pic.jpg" gives "pic.jpg".
            filePath = filePath.substring(9);
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            // The field shows only the name, while the tag keeps the path used for the upload.
            currentEvidenceEdit.setText(fileName);
            currentEvidenceEdit.setTag(filePath);
        }
    }

    //提交举报信息
    private void submitReport() {
        //1.校验及加工参数
        String type = buildTypeJson();
        // buildTypeJson returns null when every type value is blank, and the string
        // "NotPhoneNumber" when a phone or SMS row contains letters. Checks run in order, and the
        // first failure toasts and stops.
        if (null == type) {
            Toast.makeText(this, "诈骗类型不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (type.equals("NotPhoneNumber")) {
            Toast.makeText(this, "诈骗电话格式错误", Toast.LENGTH_SHORT).show();
            return;
        }

        String description = descriptionEdit.getText().toString().trim();
        if (0 == description.length()) {
            Toast.makeText(this, "诈骗事件描述不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = telPhoneEdit.getText().toString().trim();
        if (0 == phone.length()) {
            Toast.makeText(this, "举报人电话不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!StringUtils.isPhoneNumber(phone)) {
            Toast.makeText(this, "举报人电话格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        if (0 == verifyCode.length()) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The daily limit is checked last, after all field checks pass, because checkDailyLimit
        // can rewrite the stored date. Then the report is sent: "0" if the doubt radio is checked,
        // else "1"; the raw date text; the phone and verify code in Base64; the type JSON; and the
        // evidence files.
        if (!checkDailyLimit()) {
            Toast.makeText(this, "每天举报次数不得超过50次", Toast.LENGTH_SHORT).show();
            return;
        }

        //2.提交服务器
        ServerApi.addReport(
                doubtRadio.isChecked() ? "0" : "1",
                dateEdit.getText().toString(),
                moneyEdit.getText().toString().trim(),
                description,
                otherEdit.getText().toString().trim(),
                base64Encode(phone),
                base64Encode(verifyCode),
                type,
                collectEvidenceFiles(),
                new RequestHelper.RequestCallback() {

                    @Override
                    public void onStart() {
                        // The loading dialog opened here is closed in onFinished.
                        InformActivity.this.showLoadingDialog("正在提交...");
                    }

                    @Override
                    public void onError(String msg) {
                        org.xutils.common.util.LogUtil.e("举报失败:" + msg);
                        Toast.makeText(InformActivity.this, "举报失败:" + msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Expects a JSON reply with "code"; "0000" is success, and any other
                            // code shows "message". A missing field throws JSONException, which is
                            // only logged, so the user then sees no message.
                            JSONObject resultObj = new JSONObject(result);
                            String code = resultObj.getString("code");
                            if (code.equals("0000")) {
                                InformActivity.this.showMessageDialog("确定", "举报成功,经审核后会及时反馈", "提示", null);
                                // A success shows the notice and clears the form back to its two
                                // default rows per section.
                                resetForm();
                            } else {
                                String msg = resultObj.getString("message");
                                Toast.makeText(InformActivity.this, "举报失败:" + msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinished() {
                        dismissLoadingDialog();
                        // The counter is bumped here rather than in onSuccess, so it goes up
                        // whatever the reply code. checkDailyLimit compares it with 50.
                        PreferenceHelper.putValue("lastDateInformTimes", PreferenceHelper.getInt("lastDateInformTimes", 0) + 1);
                    }
                }
        );
    }

    //BASE64处理
    private String base64Encode(String param) {
        // NO_WRAP keeps the output on one line with no trailing newline, so "abc" becomes "YWJj".
        return Base64.encodeToString(param.getBytes(), Base64.NO_WRAP);
    }

    //将"诈骗类型"信息序列化成JSON格式
    private String buildTypeJson() {
        // Builds the JSON array by hand. Each non-blank row adds {"type":…,"content":…} plus a
        // trailing comma, and JSONObject.quote escapes both strings.
        StringBuilder typeBuffer = new StringBuilder("[");
        for (int i = 0; i < typeLayout.getChildCount(); i++) {
            View typeItemView = typeLayout.getChildAt(i);
            TextView keyTxt = (TextView) typeItemView.findViewById(R.id.inform_typeItem_key);
            String key = keyTxt.getText().toString();
            EditText valueEdit = (EditText) typeItemView.findViewById(R.id.inform_typeItem_value);
            String value = valueEdit.getText().toString().trim();
            if (value.length() > 0) {
                if (key.equals("电话") || key.equals("短信")) {
                    // Only rows keyed 电话 or 短信 are checked. The first one with letters returns the
                    // sentinel, even if other rows are valid.
                    if (!StringUtils.isNonLetter(value)) {
                        return "NotPhoneNumber";
                    }
                }
                typeBuffer.append("{\"type\":").append(JSONObject.quote(key)).append(",\"content\":").append(JSONObject.quote(value)).append("},");
            }
        }
        //若至少填写一项
        if (typeBuffer.length() > 1) {
            int lastCommaIndex = typeBuffer.length() - 1;
            typeBuffer.replace(lastCommaIndex, lastCommaIndex + 1, "]");
            return typeBuffer.toString();
        } else {
            return null;
        }
    }

    //收集灵活布局项中的证据文件
    private List<File> collectEvidenceFiles() {
        // Only rows with visible text are included, and the path comes from the tag that
        // onActivityResult set. If no file was picked, the list is empty.
        List<File> files = new ArrayList<>();
        for (int i = 0; i < evidenceLayout.getChildCount(); i++) {
            View evidenceItemView = evidenceLayout.getChildAt(i);
            EditText edit = (EditText) evidenceItemView.findViewById(R.id.inform_evidenceItem_content);
            if (edit.getText().length() != 0) {
                String path = (String) edit.getTag();
                File file = new File(path);
                files.add(file);
            }
        }
        return files;
    }

    //重置Form布局
    private void resetForm() {
        //清除多余布局项
        if (typeLayout.getChildCount() > 2) {
            typeLayout.removeViews(2, typeLayout.getChildCount() - 2);
        }
        resetTypeItem(typeLayout.getChildAt(0), "APP");
        resetTypeItem(typeLayout.getChildAt(1), "网站");
        //清空其它组件值
        doubtRadio.setChecked(true);
        dateEdit.setText("");
        moneyEdit.setText("");
        descriptionEdit.setText("");
        otherEdit.setText("");
        //清除多余布局项
        if (evidenceLayout.getChildCount() > 2) {
            evidenceLayout.removeViews(2, evidenceLayout.getChildCount() - 2);
        }
        resetEvidenceItem(evidenceLayout.getChildAt(0));
        resetEvidenceItem(evidenceLayout.getChildAt(1));
        //清空其它组件值
        telPhoneEdit.setText("");
        verifyCodeEdit.setText("");
    }

    //检查本日举报次数是否已达50次
    private boolean checkDailyLimit() {
        // The default "string" never equals a yyyy-MM-dd value, so on the first run the else
        // branch stores today and starts the count at 0. On the same day, a stored count of 49
        // allows the report and 50 blocks it.
        String lastDate = PreferenceHelper.getValueAsString("lastInformDate", "string");
        String currDate = dateFormat.format(new Date());
        if (lastDate.equals(currDate)) {
            int currDateTimes = PreferenceHelper.getInt("lastDateInformTimes", 0);
            return !(currDateTimes >= 50);
        } else {
            PreferenceHelper.putValue("lastInformDate", currDate);
            PreferenceHelper.putValue("lastDateInformTimes", 0);
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Code 160 with both permissions granted repeats the request from loadVerifyCode; code 160
        // with either one refused shows a toast. Other codes, such as 4 from pickFile, are ignored
        // here.
        if (code == 160
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final Callback.Cancelable cancellable = VerifyCodeLoader.requestVerifyCode(new VerifyCodeHandler());
            verifyCodeImg.setTag(cancellable);
        } else if (code == 160) {
            Toast.makeText(this, "未授予SD卡存取权限,无法获取验证码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each tap on a type label builds a new popup of radio buttons for that row.
     */
    private class TypeSelectorListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final TextView typeKeyView = (TextView) view;
            View rootView = getInflater().inflate(R.layout.layout_inform_selector_type, null, false);
            final RadioGroup group = (RadioGroup) rootView.findViewById(R.id.inform_typeSelector_group);
            RadioButton radioButton;//依据数据设置选择状态
            for (int i = 0; i < group.getChildCount(); i++) {
                radioButton = (RadioButton) group.getChildAt(i);
                // Pre-checks the button whose text equals the row's current key.
                radioButton.setChecked(radioButton.getText().equals(typeKeyView.getText()));
            }

            // Converts 150dp to pixels for the popup width; at density 2.0 that is 300 px.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
            final PopupWindow popupWindow = new PopupWindow(rootView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(false);

            popupWindow.showAsDropDown(view, 0, 0);
            // Dims the whole activity window to half alpha; the dismiss listener sets it back to
            // 1.
            setWindowAlpha(InformActivity.this, 0.5f);
            // The listener is set after the initial checked states, so pre-checking the buttons
            // doesn't trigger a type change.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    RadioButton checkedButton = (RadioButton) radioGroup.findViewById(checkedId);
                    String typeName = checkedButton.getText().toString();
                    // Choosing a different type clears the row's value and swaps in that type's
                    // hint. Choosing the same type only closes the popup.
                    if (!typeKeyView.getText().toString().equals(typeName)) {
                        typeKeyView.setText(typeName);
                        View parentView = (View) typeKeyView.getParent();
                        EditText valueView = (EditText) parentView.findViewById(R.id.inform_typeItem_value);
                        valueView.setText("");
                        valueView.setHint(typeHints.get(typeName));
                    }
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    setWindowAlpha(InformActivity.this, 1f);
                }
            });
        }

        /**
         * Changes alpha on the activity window's attributes and applies them again, which dims
         * everything behind the popup.
         */
        private void setWindowAlpha(Activity activity, float alpha) {
            WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
            wl.alpha = alpha;
            activity.getWindow().setAttributes(wl);
        }
    }

    /**
     * "添加证据"对话框监听器
     */
    private class EvidenceDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Image and APK picks pass their MIME type to pickFile. The dialog closes after the
            // picker is launched or permission is asked; Cancel only closes it.
            switch (view.getId()) {
                case R.id.uploadPic:
                    pickFile("image/*");
                    if (null != evidenceDialog) evidenceDialog.dismiss();
                    break;
                case R.id.uploadApk:
                    pickFile("application/vnd.android.package-archive");
                    if (null != evidenceDialog) evidenceDialog.dismiss();
                    break;
                case R.id.cancel:
                    evidenceDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * DatePickerDialog事件监听器
     */
    private class DatePickerListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // The dialog is dismissed first for every button. Positive writes yyyy-MM-dd with zero
            // padding, and the picker's 0-based month gets +1 (month 2, day 5 gives "-03-05").
            // Neutral clears the field, and negative changes nothing.
            datePickerDialog.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    int year = datePickerDialog.getDatePicker().getYear();
                    int monthInt = datePickerDialog.getDatePicker().getMonth() + 1;
                    String month = monthInt > 9 ? String.valueOf(monthInt) : "0" + monthInt;
                    int dayInt = datePickerDialog.getDatePicker().getDayOfMonth();
                    String day = dayInt > 9 ? String.valueOf(dayInt) : "0" + dayInt;
                    String formatDate = year + "-" + month + "-" + day;
                    dateEdit.setText(formatDate);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    dateEdit.setText("");
                    break;
            }
        }

    }

    /**
     * 验证码加载回调监听器
     */
    private class VerifyCodeHandler implements VerifyCodeLoader.VerifyCodeCallback {
        /**
         * Each request gets a new handler, so cancelling one only mutes that request and not the
         * next.
         */
        private boolean cancelled = false;

        @Override
        public void onSuccess(Bitmap bitmap) {
            // Only success changes the UI by painting the bitmap; onStart and onError only log.
            if (!cancelled) {
                android.util.Log.e("InformActivity", "onCodeGet...");
                verifyCodeImg.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onStart() {
            if (!cancelled) {
                android.util.Log.e("InformActivity", "onResponse...");
            }
        }

        @Override
        public void onError(String msg) {
            if (!cancelled) {
                android.util.Log.e("InformActivity", "onError...msg:" + msg);
            }
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

}
