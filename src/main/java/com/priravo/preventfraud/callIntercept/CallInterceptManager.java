/*
 * Decides whether an incoming number should be blocked and then carries out the block.
 * judgeIncomingCall checks, in order, the do-not-disturb filter, the local white/black list, the
 * stranger setting and the labels on the number. It returns a reason string, or null to let the
 * call through. interceptCall silences the ringer when permitted, ends the call via
 * TelecomManager, watches the call log to delete the new entry, and records the block with its
 * reason. It then optionally posts a notification and finally restores the previous ringer mode.
 */
package com.priravo.preventfraud.callIntercept;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.telecom.TelecomManager;
import android.util.Log;

import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;

import java.util.List;

public class CallInterceptManager {

    private ContactInterceptStore contactStore;
    private LabelStore labelStore;
    private RecordRepository recordStore;

    public CallInterceptManager() {
        contactStore = new ContactInterceptStore();
        labelStore = new LabelStore();
        recordStore = new RecordRepository();
    }

    public String judgeIncomingCall(String phoneNumber) {
        // A new HarassFilter is built for each call; its last-call times are static, so
        // repeat-call tracking still carries across calls.
        HarassFilter harassFilter = new HarassFilter();
        boolean isNoHarass = harassFilter.isNoHarassCall(phoneNumber);
        // This check runs before the whitelist, so with no-harass type 0 or 1 even a whitelisted
        // number is blocked during quiet hours.
        if(isNoHarass){
            return "勿扰模式"; //勿扰
        }
        int state = contactStore.getInterceptState(phoneNumber);
        // State 0 (whitelist) lets the call through at once and 1 (blacklist) blocks it. The -1
        // returned for an unlisted number falls through to the later checks.
        if (state == 0) {
            return null; // 白名单放行
        } else if (state == 1) {
            return "黑名单号码";//黑名单
        }
        // Strangers are blocked only when this preference is on. Without contacts permission
        // isStranger reports true, so every unlisted number then counts as a stranger.
        boolean interceptStranger = PreferenceHelper.getBoolean("interceptStranger", false);
        if (interceptStranger) {
            boolean isStranger = contactStore.isStranger(phoneNumber);
            if (isStranger) {
                return "陌生号码"; //陌生人
            }
        }
        List<Label> labelList = labelStore.getLabelsForNumber(phoneNumber);
        // Counts the labels on the number that have blocking enabled. With exactly one, the reason
        // names that label. For example, one blocking label named X gives the prefix plus X, while
        // two or more give a generic reason. With none, the call is allowed.
        int count = 0;
        String description = "";
        for (int i = 0;i < labelList.size();i++) {
            boolean markedIntercept = labelList.get(i).isInterceptState();
            if (markedIntercept) {
                count++;
                description = "标记为" + labelList.get(i).getName();
            }
        }
        if(count == 0){
            return null;
        }else if(count == 1){
            return description;
        }else {
            return "已标记拦截";
        }
    }

    public void interceptCall(String phoneNumber,String reason) {
        AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        boolean hasDndPermission = hasDoNotDisturbAccess();
        // -9 marks that the ringer mode was never read, and it makes the restore step at the end
        // skip.
        int previousMode = -9;
        // From Android M on, changing the ringer mode needs notification policy access, so
        // silencing is attempted only when hasDoNotDisturbAccess allows it.
        if(audioManager != null && hasDndPermission){
            try {
                previousMode = audioManager.getRingerMode();
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } catch (Exception e) {
                Log.e("InterceptManager", "endCall failed: " + e.getMessage());
            }
        }
        try {
            endCallByTelephony();
            // The observer is registered after the call is ended, so it catches the call-log entry
            // written for this call and removes it.
            MyApplication.getInstance().getContentResolver().registerContentObserver(CallLog.CONTENT_URI, true,
                    new CallLogObserver(new Handler(), phoneNumber));
            recordStore.insertRecord(phoneNumber, reason);
            boolean lostCallRemind = PreferenceHelper.getBoolean("interceptLostCallRemind", false);
            if(lostCallRemind){
                NotificationHelper.showNotification("电话拦截","成功拦截一个电话,打开小安反诈查看详细记录");
            }
        }catch (Exception e){
            // A failure in ending, recording or notifying is only printed, and the ringer restore
            // below still runs.
            e.printStackTrace();
        }
        // The ringer is restored right after the block steps finish, and only if the earlier read
        // succeeded.
        if(audioManager != null && hasDndPermission && previousMode != -9){
            try {
                audioManager.setRingerMode(previousMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean hasDoNotDisturbAccess(){
        int sdkInt = Build.VERSION.SDK_INT;
        // Before Android M there is no notification policy access to grant, so the check passes.
        if (sdkInt < Build.VERSION_CODES.M) {
            return true;
        }
        NotificationManager noMan = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        return noMan != null && noMan.isNotificationPolicyAccessGranted();
    }

    // 通过 TelecomManager 挂断电话
    private void endCallByTelephony() {
        TelecomManager telecomManager = (TelecomManager) MyApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
        telecomManager.endCall();
    }

    /**
     * Needs both read and write call-log permission, otherwise it does nothing. It deletes only
     * the first row whose number matches the given string exactly.
     */
    private void deleteCallLog(ContentResolver resolver,String number){
        boolean hasReadPermission = ActivityCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        boolean hasWritePermission = ActivityCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        if (!hasReadPermission || !hasWritePermission) {
            return;
        }
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID}, CallLog.Calls.NUMBER + "=?", new String[]{number}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String id = cursor.getString(0);
                resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[]{id});
            }
            cursor.close();
        }
    }

    /**
     * A one-shot observer bound to a single number. Its first call-log change deletes that
     * number's entry and then unregisters the observer.
     */
    private final class CallLogObserver extends ContentObserver {
        private String number;

        CallLogObserver(Handler handler, String number) {
            super(handler);
            this.number = number;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ContentResolver resolver = MyApplication.getInstance().getContentResolver();
            deleteCallLog(resolver, number);
            // Unregistering here means the observer handles only the first change it is notified
            // of.
            resolver.unregisterContentObserver(this);
        }
    }
}
