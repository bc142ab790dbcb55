/*
 * Shows the intercept settings: two switches kept in preferences, and entries to the built-in and
 * custom label screens. Each switch reads its saved value at creation and writes every change
 * straight back under the same key. Labels are loaded once the main thread's message queue first
 * goes idle, and they are split into built-in and custom lists. Only after that are the two label
 * rows given click handlers, so neither can be opened before its list exists. The built-in label
 * dialog is built once, ties each of its six boxes to the label with the same name, and on confirm
 * writes only the labels whose intercept state changed.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.callIntercept.LabelStore;
import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 拦截设置
 */

public class InterceptSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private Dialog defaultLabelDialog;
    private LabelStore labelStore;
    /**
     * Filled by the idle handler; it holds the built-in labels that the six dialog boxes are bound
     * to by name.
     */
    private List<Label> defaultLabels = new ArrayList<>();
    /**
     * Filled by the idle handler with every label that is not built-in; it is an ArrayList because
     * it is passed as a parcelable list extra.
     */
    private ArrayList<Label> customLabels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_setting);
        initViews();
        // The label query waits until the main thread has no pending messages, and it is kept off
        // onCreate itself.
        Looper.myQueue().addIdleHandler(new LoadLabelsIdleHandler());
    }

    private void initViews() {
        findViewById(R.id.backIcon).setOnClickListener(this);

        Switch toggle_stranger = (Switch) findViewById(R.id.interceptSetting_switch_stranger);
        // Falls back to false when the key has never been saved.
        toggle_stranger.setChecked(PreferenceHelper.getBoolean("interceptStranger", false));
        toggle_stranger.setOnCheckedChangeListener(this);

        Switch toggle_remind = (Switch) findViewById(R.id.interceptSetting_switch_remind);
        toggle_remind.setChecked(PreferenceHelper.getBoolean("interceptLostCallRemind", false));
        toggle_remind.setOnCheckedChangeListener(this);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.interceptSetting_switch_stranger) {
            PreferenceHelper.putValue("interceptStranger", isChecked);
        } else {
            PreferenceHelper.putValue("interceptLostCallRemind", isChecked);
        }
    }

    private class LoadLabelsIdleHandler implements MessageQueue.IdleHandler {

        @Override
        public boolean queueIdle() {
            labelStore = new LabelStore();
            List<Label> labels = labelStore.getAllLabels();
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                if (label.isBuiltIn()) {
                    defaultLabels.add(label);
                } else {
                    customLabels.add(label);
                }
            }
            findViewById(R.id.interceptSetting_layout_defaultLabel).setOnClickListener(InterceptSettingActivity.this);
            findViewById(R.id.interceptSetting_layout_customLabel).setOnClickListener(InterceptSettingActivity.this);
            // Returning false removes the handler after one run, so the labels are loaded and
            // split only once.
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.interceptSetting_layout_defaultLabel:
                showDefaultLabelDialog();
                break;
            case R.id.interceptSetting_layout_customLabel:
                Intent intent = new Intent(this, InterceptCustomLabActivity.class);
                // The custom labels go to the next screen in the intent as a parcelable list.
                intent.putParcelableArrayListExtra("labels", customLabels);
                startActivity(intent);
                break;
        }
    }

    private void showDefaultLabelDialog() {
        // The reused dialog keeps its boxes; cancel and confirm both leave them matching the saved
        // states, so showing it again is enough.
        if (defaultLabelDialog != null) {
            defaultLabelDialog.show();
        } else {
            defaultLabelDialog = new Dialog(this, R.style.common_login_dialog);
            View view = View.inflate(this, R.layout.dialog_default_label, null);

            ToggleCheckListener listener = new ToggleCheckListener();
            view.findViewById(R.id.label_img_fraud).setOnClickListener(listener);
            view.findViewById(R.id.label_img_harass).setOnClickListener(listener);
            view.findViewById(R.id.label_img_advert).setOnClickListener(listener);
            view.findViewById(R.id.label_img_hunter).setOnClickListener(listener);
            view.findViewById(R.id.label_img_insurance).setOnClickListener(listener);
            view.findViewById(R.id.label_img_agents).setOnClickListener(listener);

            final CheckBox[] boxes = new CheckBox[6];
            boxes[0] = (CheckBox) view.findViewById(R.id.label_cb_fraud);
            boxes[1] = (CheckBox) view.findViewById(R.id.label_cb_harass);
            boxes[2] = (CheckBox) view.findViewById(R.id.label_cb_advert);
            boxes[3] = (CheckBox) view.findViewById(R.id.label_cb_hunter);
            boxes[4] = (CheckBox) view.findViewById(R.id.label_cb_insurance);
            boxes[5] = (CheckBox) view.findViewById(R.id.label_cb_agents);
            bindCheckBoxes(boxes);

            view.findViewById(R.id.label_tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel restores each tagged box from its label's intercept state, which
                    // undoes any taps that were not confirmed.
                    for (int i = 0; i < boxes.length; i++) {
                        CheckBox checkBox = boxes[i];
                        if (checkBox.getTag() != null) {
                            checkBox.setChecked(((Label) checkBox.getTag()).isInterceptState());
                        }
                    }
                    defaultLabelDialog.dismiss();
                }
            });

            view.findViewById(R.id.label_tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < boxes.length; i++) {
                        CheckBox checkBox = boxes[i];
                        if (checkBox.getTag() != null) {
                            Label label = (Label) checkBox.getTag();
                            // Only changed labels are written. The in-memory label is updated
                            // first, so a later cancel or confirm compares against the new state.
                            if (label.isInterceptState() != checkBox.isChecked()) {
                                label.setInterceptState(checkBox.isChecked());
                                labelStore.setInterceptState(label.getId(), label.isInterceptState());
                            }
                        }
                    }
                    defaultLabelDialog.dismiss();
                }
            });

            defaultLabelDialog.setContentView(view);
            defaultLabelDialog.setCanceledOnTouchOutside(false);
            defaultLabelDialog.show();
        }
    }

    private void bindCheckBoxes(CheckBox[] boxes) {
        for (int i = 0; i < boxes.length; i++) {
            RelativeLayout parent = (RelativeLayout) boxes[i].getParent();
            // The label name is taken from the second-to-last child, because the CheckBox is the
            // last child. A box with no matching default label is left without a tag, and cancel
            // and confirm both skip it.
            String name = ((TextView) parent.getChildAt(parent.getChildCount() - 2)).getText().toString();
            // A result of -1 means that no built-in label has this name.
            int index = findDefaultLabelIndex(name);
            if (index != -1) {
                boxes[i].setTag(defaultLabels.get(index));
                boxes[i].setChecked(defaultLabels.get(index).isInterceptState());
            }
        }
    }

    private int findDefaultLabelIndex(String name) {
        for (int i = 0; i < defaultLabels.size(); i++) {
            Label label = defaultLabels.get(i);
            if (label.getName().equals(name)) {
                return i;
            }
        }
        return -1;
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
