/*
 * Shows a themed dialog with a title, either a read-only message or an editable text field, and
 * one or two buttons, then reports the choice to a listener. The setters only store text: onCreate
 * inflates the layout and initViews applies the stored values, so labels set after the dialog is
 * first created are not applied. Each button click calls the listener, if any, and then dismisses
 * the dialog.
 */
package com.priravo.preventfraud.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priravo.preventfraud.R;

/**
 * 通用dialog
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private EditText contentEdit;
    private TextView titleView;
    private TextView submitButton;
    private TextView cancelButton;
    private ResultListener listener;
    /**
     * Text shown in the message view or preloaded into the edit field, depending on
     * showMessageView.
     */
    private CharSequence content; // 对话框内容
    private boolean showMessageView = false;
    private TextView messageView;
    private String titleText;
    private String submitText;
    private String cancelText;
    /**
     * When true, initViews hides the cancel button and its divider and gives submit a background
     * that spans the whole button row.
     */
    private boolean singleButton = false;

    /**
     * Two-button form; isTextView picks the read-only message view over the editable field.
     */
    public CommonDialog(Context context, int themeResId, CharSequence content, ResultListener listener, boolean isTextView) {
        super(context, themeResId);
        this.context = context;
        this.content = content;
        this.listener = listener;
        this.showMessageView = isTextView;
    }

    public CommonDialog(Context context, int themeResId, CharSequence content, ResultListener listener, boolean isTextView, boolean isSingleButton) {
        super(context, themeResId);
        this.context = context;
        this.content = content;
        this.listener = listener;
        this.showMessageView = isTextView;
        this.singleButton = isSingleButton;
    }

    /**
     * Stored values are read in initViews, so these setters take effect only if called before the
     * dialog is first created; each returns this for chaining. Null or empty text keeps the label
     * from the layout.
     */
    public CommonDialog setTitleText(String title) {
        this.titleText = title;
        return this;
    }

    public CommonDialog setSubmitText(String submitText) {
        this.submitText = submitText;
        return this;
    }

    public CommonDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.common_dialog_common);
        // Touching outside does not close the dialog, so it ends through a button or the back key.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        contentEdit = (EditText) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        submitButton = (TextView) findViewById(R.id.submit);
        messageView = (TextView) findViewById(R.id.content2);
        submitButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        if (!TextUtils.isEmpty(submitText)) {
            submitButton.setText(submitText);
        }
        if (singleButton) {
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.buttonsDivider).setVisibility(View.GONE);
            submitButton.setBackgroundResource(R.drawable.common_bg_dialog_both_white);
        } else if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        // Exactly one of the message view and the edit field is visible.
        if (showMessageView) {
            messageView.setText(content);
            messageView.setVisibility(View.VISIBLE);
            contentEdit.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.GONE);
            contentEdit.setVisibility(View.VISIBLE);
            contentEdit.setText(content);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the cancel and submit views have this dialog as their click listener.
        if (id == R.id.cancel) {
            if (listener != null) {
                listener.onResult(this, false, "");
            }
        } else if (id == R.id.submit) {
            // Submit passes the edit field's text with outer whitespace trimmed; in message mode
            // that field is hidden and this class does not fill it. Cancel passes an empty string.
            if (listener != null) {
                listener.onResult(this, true, contentEdit.getText().toString().trim());
            }
        }
        // Runs after the listener for either button, so the listener is called while the dialog is
        // still showing.
        this.dismiss();
    }

    public interface ResultListener {
        void onResult(Dialog dialog, boolean isOk, String content);
    }
}
