/*
 * Collects a problem description, an optional contact and an image verification code, and submits
 * them through ServerApi.addProblemFeedback. When the page opens, and on each tap of the code
 * image, requestVerifyCode checks the storage permissions and asks for them if needed; once they
 * are granted, onRequestPermissionsResult starts the load. Each load's Cancelable is kept as the
 * image's tag so the next tap can cancel it. VerifyCodeListener stops acting once it is cancelled.
 * submitFeedback checks the inputs and Base64-encodes the code, and the loading dialog stays up
 * from the request's onStart to its onFinished.
 */
package com.priravo.preventfraud.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.util.VerifyCodeLoader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 *  反馈页面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private EditText contentInput;
    private EditText contactInput;
    private EditText verifyCodeInput;
    private ImageView verifyCodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.backIcon).setOnClickListener(this);
        findViewById(R.id.feedback_submit).setOnClickListener(this);
        contentInput = (EditText) findViewById(R.id.feedback_content);
        contactInput = (EditText) findViewById(R.id.feedback_contact);
        verifyCodeInput = (EditText) findViewById(R.id.feedback_verifyCode);
        verifyCodeImage = (ImageView) findViewById(R.id.feedback_verifyCodeImg);
        verifyCodeImage.setOnClickListener(this);
        TextView count = (TextView) findViewById(R.id.feedback_count);
        // The counter is refreshed after every edit of the description.
        contentInput.addTextChangedListener(new CharCountWatcher(count));
        requestVerifyCode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.feedback_submit:
                submitFeedback();
                break;
            case R.id.feedback_verifyCodeImg:
                // Tapping the image reloads the code. The tag holds the handle of the previous
                // request and is null if only the permission prompt was shown. The old handle goes
                // to cancel() before the tag is replaced by the new request's handle.
                Object tag = verifyCodeImage.getTag();
                if (tag != null) {
                    Callback.Cancelable cancelable = (Callback.Cancelable) tag;
                    cancelable.cancel();
                }
                requestVerifyCode();
                break;
        }
    }

    /**
     * On API 23 and later, both storage permissions must be granted before loading. On older
     * versions, or when both are already granted, the load starts at once.
     */
    private void requestVerifyCode() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED)) {
            // Request code 160 is matched in onRequestPermissionsResult, which starts the load
            // once the user has answered.
            requestPermissions(permissions, 160);
        } else {
            Callback.Cancelable cancelable = VerifyCodeLoader.requestVerifyCode(new VerifyCodeListener());
            // The handle stored here is the one onClick cancels on the next tap.
            verifyCodeImage.setTag(cancelable);
        }
    }

    /**
     * A new instance is made for each load, so cancelling one load only sets that load's own flag.
     */
    private class VerifyCodeListener implements VerifyCodeLoader.VerifyCodeCallback {
        /**
         * Set by onCancelled. After that, onSuccess leaves the image alone and the other callbacks
         * stop logging, so a load cancelled by a later tap does not replace the newer image.
         */
        private boolean cancelled = false;

        @Override
        public void onSuccess(Bitmap codeImg) {
            if (!cancelled) {
                Log.e("FeedBackActivity", "onCodeGet...");
                verifyCodeImage.setImageBitmap(codeImg);
            }
        }

        @Override
        public void onStart() {
            if (!cancelled) {
                Log.e("FeedBackActivity", "onResponse...");
            }
        }

        @Override
        public void onError(String msg) {
            if (!cancelled) {
                Log.e("FeedBackActivity", "onError...msg:" + msg);
            }
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

    private class CharCountWatcher implements TextWatcher {
        private TextView counter;

        CharCountWatcher(TextView counter) {
            this.counter = counter;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            /* NO-OP */
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            /* NO-OP */
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, 12 characters in the box show as "12/200". The count is only displayed
            // here.
            counter.setText(s.length() + "/200");
        }
    }

    /**
     * The description is checked first, then the code, and each empty case shows its own toast and
     * returns. The contact may be empty.
     */
    private void submitFeedback() {
        // Because of trim, input made only of spaces counts as empty.
        String content = contentInput.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(this, "问题描述不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String verifyCode = verifyCodeInput.getText().toString().trim();
        if (verifyCode.length() == 0) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String contactName = contactInput.getText().toString().trim();
        // Only the verification code is Base64-encoded; the description and contact are sent as
        // trimmed text.
        ServerApi.addProblemFeedback(content, encodeContent(verifyCode), contactName, new RequestHelper.RequestCallback() {
            @Override
            public void onStart() {
                // The dialog opened here is closed in onFinished, so it is dismissed on both
                // success and error.
                showLoadingDialog("正在反馈...");
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(FeedBackActivity.this, "反馈失败:" + msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(String text) {
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    String code = jsonObject.getString("code");
                    // "0000" is the only success code. Any other code reads "message"; if that key
                    // is missing, or the reply is no JSON, a plain 反馈失败 toast is shown.
                    if (code.equals("0000")) {
                        //提交成功
                        showMessageDialog("确定", "感谢您的反馈,我们会及时跟进处理", "提示", new PermissionCallback() {
                            // Closing the page is tied to the callback's requestPermission.
                            // onDenied does nothing, so in that case the page stays open.
                            @Override
                            public void requestPermission() {
                                finish();
                            }

                            @Override
                            public void onDenied() {
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("message");
                        Toast.makeText(FeedBackActivity.this, "举报失败:" + msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(FeedBackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns the code into Base64 without line breaks, for example "ab12" becomes "YWIxMg==". An
     * empty string gives back an empty string.
     */
    private String encodeContent(String content) {
        if (content.length() == 0) {
            return "";
        }
        // getBytes() uses the platform default charset.
        byte[] bytes = content.getBytes();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //检查权限
        if (requestCode == 160
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The load starts only when the request code is 160 and both permissions are now
            // granted; any other outcome shows the toast below.
            Callback.Cancelable cancelable = VerifyCodeLoader.requestVerifyCode(new VerifyCodeListener());
            verifyCodeImage.setTag(cancelable);
        } else {
            Toast.makeText(this, "未授予SD卡存取权限,无法获取验证码", Toast.LENGTH_SHORT).show();
        }
    }
}
