/*
 * Settings screen for a do-not-disturb call filter that stores a start time, an end time, which
 * callers to accept and two on/off flags through PreferenceHelper. initView fills every control
 * from stored values with defaults and only then attaches listeners. The time and accept-type
 * controls react only while the main switch is on. One lazily built time picker serves both start
 * and end: onClick sets currentTimeView and timeSettingKey before showing it, and the picker's
 * callback reads those fields to decide where the chosen time goes.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.view.TimePickerDialog;

public class NoHarassActivity extends BaseActivity implements
    View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private TextView startTimeView, endTimeView, acceptTypeView;
  private Switch harassSwitch;
  private TextView currentTimeView;//当前点击的是开始时间还是结束时间
  private String timeSettingKey;
  private TimePickerDialog timePicker;
  private PopupWindow acceptTypePopup;
  /**
   * Index order matters: the position of each name is the integer saved under "noHarassType" and
   * read back by getAcceptTypeName.
   */
  private final String[] acceptTypeNames = {"拦截所有来电", "只接受通讯录", "只接受白名单"};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_no_harass);
    initView();
  }

  private void initView() {
    findViewById(R.id.backIcon).setOnClickListener(this);
    startTimeView = (TextView) findViewById(R.id.noHarass_startTime);
    endTimeView = (TextView) findViewById(R.id.noHarass_endTime);
    acceptTypeView = (TextView) findViewById(R.id.noHarass_acceptType);
    harassSwitch = (Switch) findViewById(R.id.noHarass_harass);
    Switch recentListSwitch = (Switch) findViewById(R.id.noHarass_repeat);

    //设置初始值
    String start = PreferenceHelper.getValueAsString("noHarassStart", "string");
    String end = PreferenceHelper.getValueAsString("noHarassEnd", "string");
    // An empty or absent stored value falls back to 23:00 to 06:00, so the time views always hold
    // "HH:mm" text that showTimePicker can split and parse.
    startTimeView.setText(TextUtils.isEmpty(start) ? "23:00" : start);
    endTimeView.setText(TextUtils.isEmpty(end) ? "06:00" : end);
    // The default type is 1; an out-of-range stored value also maps to index 1 through
    // getAcceptTypeName.
    acceptTypeView.setText(getAcceptTypeName(PreferenceHelper.getInt("noHarassType", 1)));
    harassSwitch.setChecked(PreferenceHelper.getBoolean("interceptNoHarassOpen", false));
    recentListSwitch.setChecked(PreferenceHelper.getBoolean("interceptNoHarassRecentAllow", true));

    // Listeners are attached after setChecked so that restoring the saved state does not call
    // onCheckedChanged and write the same values back.
    harassSwitch.setOnCheckedChangeListener(this);
    recentListSwitch.setOnCheckedChangeListener(this);
    startTimeView.setOnClickListener(this);
    endTimeView.setOnClickListener(this);
    acceptTypeView.setOnClickListener(this);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    int id = buttonView.getId();
    // Any button other than the main switch is treated as the recent-calls switch; only these two
    // are registered.
    if (id == R.id.noHarass_harass) {
      //免打扰功能开关
      PreferenceHelper.putValue("interceptNoHarassOpen", isChecked);
    } else {
      //允许通话记录
      PreferenceHelper.putValue("interceptNoHarassRecentAllow", isChecked);
    }
  }

  /**
   * An index such as 3 or -1 throws an index exception, which is caught and mapped to the name at
   * index 1.
   */
  private String getAcceptTypeName(int index) {
    try {
      return acceptTypeNames[index];
    } catch (Exception e) {
      return acceptTypeNames[1];
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.backIcon:
        finish();
        break;

      case R.id.noHarass_acceptType:
        if (harassSwitch.isChecked()) {
          showAcceptTypePopup();
        }
        break;
      case R.id.noHarass_endTime:
        if (harassSwitch.isChecked()) {
          currentTimeView = endTimeView;
          timeSettingKey = "noHarassEnd";
          showTimePicker();
        }
        break;
      case R.id.noHarass_startTime:
        if (harassSwitch.isChecked()) {
          currentTimeView = startTimeView;
          timeSettingKey = "noHarassStart";
          showTimePicker();
        }
        break;
    }
  }

  private void showTimePicker() {
    // Splits the current text, e.g. "06:00" into "06" and "00", which parse to hour 6 and minute 0
    // to preset the picker.
    String[] hourAndMinute = currentTimeView.getText().toString().split(":");
    // The dialog is built once and later only reset to the selected view's time; its callback
    // reads currentTimeView and timeSettingKey when it fires, so one instance works for both start
    // and end.
    if (timePicker != null) {
      timePicker.setTime(Integer.parseInt(hourAndMinute[0]),
          Integer.parseInt(hourAndMinute[1]));
      timePicker.show();
    } else {
      timePicker = new TimePickerDialog(this,
          new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
              StringBuilder sb = new StringBuilder();
              // Pads single digits so hour 7, minute 5 becomes "07:05", keeping the "HH:mm" shape
              // that later parsing and the stored value rely on.
              if (hourOfDay <= 9) sb.append(0);
              sb.append(hourOfDay).append(":");
              if (minute <= 9) sb.append(0);
              sb.append(minute);
              String time = sb.toString();
              currentTimeView.setText(time);
              PreferenceHelper.putValue(timeSettingKey, time);
            }
          }, Integer.parseInt(hourAndMinute[0]),
          Integer.parseInt(hourAndMinute[1]), true);
      timePicker.setTitle("选择时间");
      timePicker.setCanceledOnTouchOutside(false);
      timePicker.show();
    }
  }

  private void showAcceptTypePopup() {
    // The popup and its item listeners are created on first use and reused afterwards.
    if (acceptTypePopup == null) {
      View content = View.inflate(this, R.layout.popup_harass_type, null);
      AcceptTypeClickListener listener = new AcceptTypeClickListener();
      content.findViewById(R.id.popup_noHarassType_all).setOnClickListener(listener);
      content.findViewById(R.id.popup_noHarassType_contact).setOnClickListener(listener);
      content.findViewById(R.id.popup_noHarassType_white).setOnClickListener(listener);

      acceptTypePopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Together with the focusable and outside-touchable settings, a background drawable lets a
      // touch outside the popup close it.
      acceptTypePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      acceptTypePopup.setFocusable(true);
      acceptTypePopup.setTouchable(true);
      acceptTypePopup.setOutsideTouchable(true);
    }

    // Shows the popup under the accept-type text, shifted 20 pixels down.
    acceptTypePopup.showAsDropDown(acceptTypeView, 0, 20);
  }

  private class AcceptTypeClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // The popup closes first; the chosen row then sets the label and saves the matching index 0,
      // 1 or 2.
      acceptTypePopup.dismiss();
      switch (v.getId()) {
        case R.id.popup_noHarassType_all:
          acceptTypeView.setText(acceptTypeNames[0]);
          PreferenceHelper.putValue("noHarassType", 0);
          break;

        case R.id.popup_noHarassType_contact:
          acceptTypeView.setText(acceptTypeNames[1]);
          PreferenceHelper.putValue("noHarassType", 1);
          break;

        case R.id.popup_noHarassType_white:
          acceptTypeView.setText(acceptTypeNames[2]);
          PreferenceHelper.putValue("noHarassType", 2);
          break;
      }
    }
  }
}
