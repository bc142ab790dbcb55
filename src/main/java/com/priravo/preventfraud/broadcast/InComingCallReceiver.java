/*
 * Reacts to phone-state broadcasts. When call interception is enabled and the phone is ringing
 * with a known incoming number, it asks CallInterceptManager for a blocking reason. If a reason
 * comes back, the call is intercepted with that reason.
 */
package com.priravo.preventfraud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.priravo.preventfraud.callIntercept.CallInterceptManager;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;

public class InComingCallReceiver extends BroadcastReceiver {
    public InComingCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            return;
        }
        // Interception stays off until this preference has been stored as true.
        boolean interceptToggle = PreferenceHelper.getBoolean("interceptToggle",false);
        if(!interceptToggle){
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null){
            return;
        }
        // The call state is read from TelephonyManager rather than the intent, and only RINGING
        // leads to any work.
        int callState = telephonyManager.getCallState();
        switch (callState) {
            case  TelephonyManager.CALL_STATE_RINGING:
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // The number extra can be absent, in which case the call is left alone.
                if (phoneNumber != null) {
                    CallInterceptManager manager = new CallInterceptManager();
                    String reason = manager.judgeIncomingCall(phoneNumber);
                    if (reason != null) {
                        manager.interceptCall(phoneNumber,reason);
                    }
                }
                break;
        }
    }
}
