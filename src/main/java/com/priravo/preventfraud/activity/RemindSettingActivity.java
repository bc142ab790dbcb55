/*
 * Lets the user turn voice and dialog reminders on and off with two switches. Each switch shows
 * its saved preference, true when none is stored, and writes every change back through
 * PreferenceHelper.
 */
package com.priravo.preventfraud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;

public class RemindSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private Switch voiceSwitch;
    private Switch dialogSwitch;

    /**
     * 创建界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_setting);

        //初始化并渲染控件
        initViews();
    }

    /**
     * 初始化基本控件
     */
    private void initViews() {
        //初始化回退按钮
        View backIcon = findViewById(R.id.remindSetting_backIcon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //初始化开关控件
        voiceSwitch = (Switch) findViewById(R.id.remindSetting_switch_voice);
        dialogSwitch = (Switch) findViewById(R.id.remindSetting_switch_dialog);

        //渲染开关数据
        voiceSwitch.setChecked(PreferenceHelper.getBoolean(Constants.VOICE_AVAILABLE, true));
        // Both settings default to on when no value has been stored yet.
        dialogSwitch.setChecked(PreferenceHelper.getBoolean(Constants.DIALOG_AVAILABLE, true));

        //设置监听器
        voiceSwitch.setOnCheckedChangeListener(this);
        // Listeners are attached only after setChecked, so showing the saved values does not write
        // them back.
        dialogSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * 开关响应方法
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any switch other than the voice switch is treated as the dialog switch.
        if (buttonView.getId() == R.id.remindSetting_switch_voice) {
            PreferenceHelper.putValue(Constants.VOICE_AVAILABLE, isChecked);
        } else {
            PreferenceHelper.putValue(Constants.DIALOG_AVAILABLE, isChecked);
        }
    }
}
