/*
 * Decides whether an incoming call falls under do-not-disturb blocking. The mode must be enabled,
 * and the current time must lie inside the configured quiet window. The number must match the
 * chosen caller type. When repeat calls are allowed, the same number must also not have called
 * within the last ten minutes. Every check rereads its settings from PreferenceHelper.
 */
package com.priravo.preventfraud.callIntercept;

import android.text.TextUtils;

import com.priravo.preventfraud.contentProvider.PreferenceHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HarassFilter {
    /**
     * Static, so last-call times survive across the new HarassFilter created for each judged call.
     * Entries are overwritten but never removed.
     */
    private static Map<String,Long> lastCallTimes = new HashMap<>();
    private ContactInterceptStore contactStore;

    public HarassFilter() {
        contactStore = new ContactInterceptStore();
    }

    boolean isNoHarassCall(String incomingNumber){
        Long _lastCallTime = lastCallTimes.get(incomingNumber);
        long lastCallTime = _lastCallTime == null ? 0 : _lastCallTime;
        long currentTimeMillis = System.currentTimeMillis();
        // The time is stored before any check runs, so every call starts a new ten-minute window,
        // even when the mode is off or the call is let through.
        lastCallTimes.put(incomingNumber,currentTimeMillis);
        boolean isNoHarassOpen = PreferenceHelper.getBoolean("interceptNoHarassOpen", false);
        return isNoHarassOpen && isNoHarassTime()
                && matchesNoHarassType(incomingNumber)
                && !isWithinRecentWindow(lastCallTime,currentTimeMillis);
    }

    private boolean isNoHarassTime(){
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // Times are compared as HHMM numbers: 23:45 is 2345, and a stored "23:00" becomes 2300
        // once the colon is removed. When start exceeds end, the window wraps past midnight. With
        // the defaults 2300 and 600, 01:30 (130) passes because 130 <= 600.
        int curTime = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
        String _startTime = PreferenceHelper.getValueAsString("noHarassStart", "string");
        String _endTime = PreferenceHelper.getValueAsString("noHarassEnd", "string");
        int startTime = TextUtils.isEmpty(_startTime) ? 2300 : Integer.parseInt(_startTime.replace(":", ""));
        int endTime = TextUtils.isEmpty(_endTime) ? 600 : Integer.parseInt(_endTime.replace(":", ""));
        if (startTime <= endTime) {
            return startTime <= curTime && curTime <= endTime;
        } else {
            return startTime <= curTime || curTime <= endTime;
        }
    }

    private boolean matchesNoHarassType(String number){
        // Type 0 covers every caller, 1 only strangers, and 2 anyone not on the whitelist. The
        // default is 1, and any other value matches no caller.
        int noHarassType = PreferenceHelper.getInt("noHarassType", 1);
        if(noHarassType == 0){
            return true;
        }else if(noHarassType == 1){
            return contactStore.isStranger(number);
        }else if(noHarassType == 2){
            int interceptState = contactStore.getInterceptState(number);
            return interceptState != 0;
        }
        return false;
    }

    private boolean isWithinRecentWindow(long lastCallTime,long millis){
        boolean recentAllow = PreferenceHelper.getBoolean("interceptNoHarassRecentAllow",true);
        // On a first call lastCallTime is 0, so the gap is huge and the call is outside the
        // window. With the allowance on, a second call 5 minutes later (300000 ms) is within
        // 600000 ms and gets through.
        return recentAllow && millis - lastCallTime <= 10*60*1000;
    }
}
