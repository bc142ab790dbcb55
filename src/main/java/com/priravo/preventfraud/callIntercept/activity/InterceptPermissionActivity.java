/*
 * Shows one switch per runtime permission used by call interception, plus one for notification
 * policy (do-not-disturb) access, and keeps each switch in line with what the system has granted.
 * Switches are set from the current grants before any listener is attached, so this setup does not
 * start requests. Toggling a switch detaches its listener and starts either a permission request
 * or the notification policy settings screen. The matching result callback then sets the switch
 * from the outcome and reattaches the listener. Request codes 4 and 160 to 163 pair each request
 * with its switch.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;

public class InterceptPermissionActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private Switch callSwitch;
    private Switch callRecordSwitch;
    private Switch smsRecordSwitch;
    private Switch contactSwitch;
    private Switch muteSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercept_permission);

        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        callSwitch = findViewById(R.id.interceptPermission_switch_call);
        callRecordSwitch = findViewById(R.id.interceptPermission_switch_callRecord);
        smsRecordSwitch = findViewById(R.id.interceptPermission_switch_smsRecord);
        contactSwitch = findViewById(R.id.interceptPermission_switch_contact);
        muteSwitch = findViewById(R.id.interceptPermission_switch_mute);

        // The call switch's row is hidden before Android 8.0. ANSWER_PHONE_CALLS, which that
        // switch also requests, was added in that release.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            findViewById(R.id.interceptPermission_layout_call).setVisibility(View.GONE);
        }

        // Runs before the listeners are set, so setChecked here does not trigger any requests.
        syncPermissionSwitches();

        callSwitch.setOnCheckedChangeListener(this);
        callRecordSwitch.setOnCheckedChangeListener(this);
        smsRecordSwitch.setOnCheckedChangeListener(this);
        contactSwitch.setOnCheckedChangeListener(this);
        muteSwitch.setOnCheckedChangeListener(this);
    }

    private void syncPermissionSwitches() {

        // Grants only ever turn switches on here. A missing grant leaves a switch in its layout
        // state.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            callSwitch.setChecked(true);

        // The call log switch needs both the read and the write grant.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            callRecordSwitch.setChecked(true);

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
            smsRecordSwitch.setChecked(true);

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            contactSwitch.setChecked(true);

        muteSwitch.setChecked(isMuteAccessGranted());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning a switch on or off both lead to a request. The listener is removed first, so the
        // setChecked call in the result callback does not come back here and request again.
        switch (buttonView.getId()){
            case R.id.interceptPermission_switch_smsRecord:
                smsRecordSwitch.setOnCheckedChangeListener(null);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 161);
                break;
            case R.id.interceptPermission_switch_call:
                callSwitch.setOnCheckedChangeListener(null);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS}, 4);
                break;
            case R.id.interceptPermission_switch_callRecord:
                callRecordSwitch.setOnCheckedChangeListener(null);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG,Manifest.permission.WRITE_CALL_LOG}, 160);
                break;
            case R.id.interceptPermission_switch_contact:
                contactSwitch.setOnCheckedChangeListener(null);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 162);
                break;
            case R.id.interceptPermission_switch_mute:
                // Before Android 6.0 there is no notification policy access to request, so the
                // switch is forced back on. The change event that follows finds it already checked
                // and changes nothing.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    muteSwitch.setChecked(true);
                else{
                    muteSwitch.setOnCheckedChangeListener(null);
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    // The settings screen does not report a grant, so access is read again in
                    // onActivityResult.
                    startActivityForResult(intent, 163);
                }
                break;
        }
    }

    /**
     * Before Android 6.0, access counts as granted. On later versions, a missing
     * NotificationManager counts as not granted.
     */
    private boolean isMuteAccessGranted() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        NotificationManager manager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        return manager != null && manager.isNotificationPolicyAccessGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 4:
                // Only the first entry, CALL_PHONE, decides the switch. An empty result, as when
                // the request is interrupted, turns the switch off.
                callSwitch.setChecked(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                callSwitch.setOnCheckedChangeListener(this);
                break;
            case 160:
                // Any result length other than two, such as an empty result, leaves the switch
                // unchanged. The listener is reattached in every case.
                if(grantResults.length == 2)
                    callRecordSwitch.setChecked(grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED);
                callRecordSwitch.setOnCheckedChangeListener(this);
                break;
            case 161:
                smsRecordSwitch.setChecked(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                smsRecordSwitch.setOnCheckedChangeListener(this);
                break;
            case 162:
                contactSwitch.setChecked(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                contactSwitch.setOnCheckedChangeListener(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 163:
                // resultCode is not used. The switch shows access as read after the user returns
                // from settings.
                muteSwitch.setChecked(isMuteAccessGranted());
                muteSwitch.setOnCheckedChangeListener(this);
                break;
        }
    }
}
