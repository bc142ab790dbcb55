/*
 * Robolectric tests that drive call interception the way the app meets it. A ringing broadcast
 * goes to the app's receiver, and the test then reads back the newest intercept record and the
 * hang-up count. Screens are opened by tapping real buttons, and the intent each tap starts is
 * used to build the next activity. The tests seed and check state through the three stores,
 * PreferenceHelper, the static SystemData.ROWS and HangUps.count. setUp must run first so that
 * system queries reach SystemData and start from empty rows.
 */
package com.priravo.preventfraud.callIntercept;

import static android.Manifest.permission.*;
import static com.priravo.preventfraud.R.id.*;
import static com.priravo.preventfraud.TestSupport.waitFor;
import static com.priravo.preventfraud.contentProvider.PreferenceHelper.getBoolean;
import static com.priravo.preventfraud.contentProvider.PreferenceHelper.putValue;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.*;
import android.support.v7.widget.RecyclerView;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.activity.MainActivity;
import com.priravo.preventfraud.callIntercept.activity.*;
import com.priravo.preventfraud.callIntercept.model.*;
import com.priravo.preventfraud.view.RoundColorTextView;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

/**
 * Call interception as the app reaches it: the PHONE_STATE broadcast to the manifest's receiver,
 * MainFragment's records button and the hub's rows.
 */
@Config(shadows = CallInterceptTest.HangUps.class, qualifiers = "w400dp-h1500dp")
public class CallInterceptTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests use these stores to seed data before a screen opens and to read back what the
     * screens wrote.
     */
    private final ContactInterceptStore contacts = new ContactInterceptStore();
    private final LabelStore labels = new LabelStore();
    private final RecordRepository records = new RecordRepository();

    @Before
    public void setUp() {
        // These grants let the receiver and the pickers read system data; the permission test
        // denies some of them again.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CONTACTS, READ_CALL_LOG, WRITE_CALL_LOG, READ_SMS);
        // ROWS is static and outlives a test instance, so without this clear a contact or call-log
        // row from one test would answer queries in the next.
        SystemData.ROWS.clear();
        // One provider class is registered under all three authorities, so contact, call-log and
        // SMS queries all reach SystemData, which keys rows by authority plus path.
        for (String authority : new String[]{"com.android.contacts", "call_log", "sms"}) {
            Robolectric.setupContentProvider(SystemData.class, authority);
        }
    }

    @Test
    public void ringingCallIsJudgedInOrderHungUpRecordedAndNotified() throws Exception {
        // A false flag puts the number on the black list: the black list screen lists such numbers
        // and getInterceptState reports 1 for them, while true means the white list (state 0) and
        // -1 means neither.
        contacts.addInterceptContact(false, "推销", "1001");
        assertNull(ring("1001")); // interception is off until the hub's switch
        putValue("interceptToggle", true);
        assertEquals("黑名单号码", ring("1001"));
        // A black-list hang-up posts nothing while interceptLostCallRemind is unset.
        assertEquals(0, notifications().size());

        putValue("interceptLostCallRemind", true);
        putValue("interceptStranger", true);
        // 1002 has no SystemData contact row, so once interceptStranger is on it counts as a
        // stranger.
        assertEquals("陌生号码", ring("1002"));
        // "android.text" is the Notification.EXTRA_TEXT key, so this reads the body of the first
        // posted notification.
        assertEquals("成功拦截一个电话,打开小安反诈查看详细记录", notifications().get(0).extras.getString("android.text"));

        contacts.addInterceptContact(true, "老板", "1003");
        labels.insertDefaultLabels();
        labels.setInterceptState("default01", true);
        labels.updateLabelsForNumber("1003", asList("default01"), null);
        assertNull(ring("1003")); // the white list outranks strangers and labels
        // The contact row makes 1004 known, so the stranger rule no longer applies and only its
        // labels decide.
        contact("张三", "1004");
        labels.updateLabelsForNumber("1004", asList("default01", "default02"), null);
        assertEquals("标记为疑似欺诈", ring("1004")); // only blocking labels count
        labels.setInterceptState("default02", true);
        // With both of its labels set to block, the recorded reason switches from the single-label
        // text to a different one.
        assertEquals("已标记拦截", ring("1004"));
    }

    @Test
    public void interceptRecordsListCleanDeleteWhiteListAndLabels() {
        labels.insertDefaultLabels(); // the hub made them when interception was switched on
        // addLabel returns the new label's id, which is the key used by updateLabelsForNumber and
        // getNumbersForLabel.
        String express = labels.addLabel("快递");
        contacts.addInterceptContact(false, "推销", "2001");
        records.insertRecord("2001", "黑名单号码");
        records.insertRecord("2002", "标记为疑似欺诈");
        labels.updateLabelsForNumber("2002", asList("default01"), null);
        records.insertRecord("2003", "陌生号码");
        // The records button starts InterceptRecordActivity; next() builds it from that started
        // intent.
        tap(Robolectric.buildActivity(MainActivity.class).setup().get(), main_gtv_interceptRecord);
        InterceptRecordActivity screen = next(InterceptRecordActivity.class);
        RecyclerView list = rows(screen.findViewById(interceptRecord_recyclerView), 3);
        // Records are listed newest first, so 2003, inserted last, is row 0; it has no contact, so
        // its number stands in the name field.
        assertEquals("2003 陌生号码 刚刚 未标记 加入白名单", row(list, 0, item_interceptRecord_name,
                item_interceptRecord_cause, item_interceptRecord_time, item_interceptRecord_rct, item_interceptRecord_contact));
        assertEquals("2002 疑似欺诈", row(list, 1, item_interceptRecord_name, item_interceptRecord_rct));
        assertEquals("推销 移出黑名单", row(list, 2, item_interceptRecord_name, item_interceptRecord_contact));

        // The label dialog opened for row 1 shows 2002's fraud label as ticked.
        click(list, 1, item_interceptRecord_label);
        Dialog dialog = latest();
        assertTrue(checked(dialog, label_cb_fraud));
        click(list, 0, item_interceptRecord_label);
        // The same dialog object is reused for row 0 and reloaded for 2003, which has no labels,
        // so the box is now clear.
        assertFalse(checked(dialog, label_cb_fraud));
        tap(dialog, label_img_harass);
        // The only custom label row here is the one for the label added above.
        tap(dialog, item_customLabel_switch);
        tap(dialog, label_tv_confirm);
        assertEquals("[2003] [2003]", labels.getNumbersForLabel("default02") + " " + labels.getNumbersForLabel(express));
        // Rows rebind after the dialog closes, so the test waits for the chip text instead of
        // reading it at once.
        waitFor(() -> row(list, 0, item_interceptRecord_rct).equals("已标记"));

        click(list, 0, item_interceptRecord_contact);
        tap(latest(), submit);
        // A name that is only spaces is refused with a toast, and the number stays off both lists
        // (-1).
        input("  ");
        assertEquals("联系人名字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, contacts.getInterceptState("2003"));
        click(list, 0, item_interceptRecord_contact);
        tap(latest(), submit);
        input("小王");
        // Confirming with a name puts 2003 on the white list (state 0).
        assertEquals(0, contacts.getInterceptState("2003"));
        // For a black-list row the contact button removes the entry, taking 2001 back to -1.
        click(list, 2, item_interceptRecord_contact);
        tap(latest(), submit);
        assertEquals(-1, contacts.getInterceptState("2001"));
        waitFor(() -> row(list, 0, item_interceptRecord_contact).equals("移出白名单")
                && row(list, 2, item_interceptRecord_contact).equals("加入白名单"));

        click(list, 1, item_interceptRecord_delete);
        assertEquals(2, records.getInterceptRecords().size());
        // Deleting row 1 leaves two rows, and the black-list row moves up from position 2 to
        // position 1.
        assertEquals("推销", row(rows(list, 2), 1, item_interceptRecord_name));
        tap(screen, interceptRecord_clean);
        assertTrue(records.getInterceptRecords().isEmpty());
        assertEquals(View.VISIBLE, find(screen, interceptRecord_noDataLayout).getVisibility());
    }

    @Test
    public void labelDialogOpensWithoutTheBuiltInLabels() {
        // No built-in labels are inserted here, so the dialog must open with only the custom label
        // present.
        records.insertRecord("2004", "陌生号码");
        labels.updateLabelsForNumber("2004", asList(labels.addLabel("快递")), null);
        tap(Robolectric.buildActivity(MainActivity.class).setup().get(), main_gtv_interceptRecord);
        click(rows(next(InterceptRecordActivity.class).findViewById(interceptRecord_recyclerView), 1), 0, item_interceptRecord_label);
        assertTrue(checked(latest(), item_customLabel_switch));
    }

    @Test
    public void hubSwitchGatesRowsAndSettingsSetWhichLabelsBlock() throws Exception {
        InterceptActivity hub = Robolectric.buildActivity(InterceptActivity.class).setup().get();
        waitFor(() -> labels.getAllLabels().size() == 6); // the hub adds the built-in labels
        // While the hub switch is off, tapping a row starts nothing.
        tap(hub, intercept_layout_white);
        assertNull(shadowOf(app).getNextStartedActivity());
        tap(hub, intercept_switch_toggle);
        tap(hub, intercept_layout_white);
        // The white list row passes state 0 in its intent, the same value getInterceptState gives
        // white-list numbers.
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("state", -1));

        String express = labels.addLabel("快递");
        labels.updateLabelsForNumber("3001", asList("default01", express), null);
        // Both labels are on the number, but none is set to block yet, so the call rings through.
        assertNull(ring("3001"));
        tap(hub, intercept_layout_setting);
        InterceptSettingActivity settings = next(InterceptSettingActivity.class);
        tap(settings, interceptSetting_switch_remind);
        tap(settings, interceptSetting_switch_stranger);
        // The default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the assertion.
        assertTrue(getBoolean("interceptLostCallRemind", false) && getBoolean("interceptStranger", false));
        tap(settings, interceptSetting_switch_stranger);
        assertFalse(getBoolean("interceptStranger", true));

        // Idling the main looper lets the settings screen finish its pending work before the label
        // dialog opens.
        shadowOf(Looper.getMainLooper()).idle();
        tap(settings, interceptSetting_layout_defaultLabel);
        Dialog dialog = latest();
        tap(dialog, label_img_harass);
        tap(dialog, label_tv_cancel);
        tap(settings, interceptSetting_layout_defaultLabel);
        // Cancel threw away the harass tick: the reopened dialog, the same object as before, shows
        // it clear.
        assertFalse(checked(dialog, label_cb_harass));
        tap(dialog, label_img_fraud);
        tap(dialog, label_tv_confirm);
        // notifications() recreates the channel each time it is called; no notification exists
        // until the next interception.
        assertEquals(0, notifications().size());
        assertEquals("标记为疑似欺诈", ring("3001"));
        // The remind switch was turned on above, so this fraud-label hang-up posts exactly one
        // notification.
        assertEquals(1, notifications().size());

        tap(settings, interceptSetting_layout_customLabel);
        RecyclerView list = rows(next(InterceptCustomLabActivity.class).findViewById(interceptLabel_recyclerView), 1);
        assertEquals("快递", row(list, 0, item_customLabel_name));
        // The custom label's switch sets it to block, and the recorded reason for 3001 changes
        // with it.
        click(list, 0, item_customLabel_switch);
        assertEquals("已标记拦截", ring("3001"));
    }

    @Test
    public void blackListRemovesCheckedAndAddsByHandAndFromPickers() {
        contacts.addInterceptContact(false, "推销", "4001");
        contacts.addInterceptContact(true, "老板", "4002");
        InterceptContactActivity screen = fromHub(intercept_layout_black, InterceptContactActivity.class);
        RecyclerView list = rows(screen.findViewById(interceptContact_recyclerView), 1);
        // The observer is registered before any additions, so it records every insertion the
        // adapter reports.
        List<String> inserted = insertions(list);
        assertEquals("推销 4001", row(list, 0, item_interceptContact_name, item_interceptContact_number));
        tap(screen, interceptContact_deleteLayout);
        tap(latest(), submit);
        // Deleting with nothing checked only shows a toast.
        assertEquals("未选中任何联系人", ShadowToast.getTextOfLatestToast());
        click(list, 0, item_interceptContact_check);
        tap(screen, interceptContact_deleteLayout);
        tap(latest(), submit);
        assertEquals(-1, contacts.getInterceptState("4001"));
        assertEquals(View.VISIBLE, find(screen, interceptContact_noDataLayout).getVisibility());

        // The three entries are an empty name (refused), 4002 which is already on the white list
        // (refused) and 4003 (added).
        for (String[] typed : new String[][]{{"4003", ""}, {"4002", "老板"}, {"4003", "骚扰"}}) {
            tap(screen, interceptContact_addLayout);
            // This row of the add sheet opens the number-and-name dialog, which latest() then
            // returns.
            tap(latest(), addContact_input);
            ((EditText) find(latest(), inputContact_number)).setText(typed[0]);
            ((EditText) find(latest(), inputContact_name)).setText(typed[1]);
            tap(latest(), inputContact_confirm);
        }
        assertTrue(ShadowToast.showedToast("号码和姓名都不能为空"));
        assertTrue(ShadowToast.showedToast("添加失败,请检查该号码是否已存在于白名单或黑名单中"));
        assertEquals(0, contacts.getInterceptState("4002"));
        // After the refusals the list holds only 4003.
        assertEquals("骚扰 4003", row(rows(list, 1), 0, item_interceptContact_name, item_interceptContact_number));

        // Row values are positional and land in the columns of the projection the app queries
        // with; "+864004" is shown as 4004 by the picker.
        SystemData.add(Telephony.Sms.CONTENT_URI, "+864004", "中奖了", 1700000000000L, 1);
        SystemData.add(CallLog.Calls.CONTENT_URI, "4005", CallLog.Calls.MISSED_TYPE, "1700000000000", 65);
        contact("张三", "4006");
        assertEquals("4004(陌生号码)", pick(screen, addContact_fromSmsRecord, SmsRecordActivity.class));
        assertEquals("4005(陌生号码)", pick(screen, addContact_fromCallRecord, CallRecordActivity.class));
        assertEquals("张三", pick(screen, addContact_fromContact, ContactRecordActivity.class));
        assertEquals("张三 4006", row(rows(list, 4), 3, item_interceptContact_name, item_interceptContact_number));
        // Each addition, whether typed or picked, arrived as one row inserted at the end:
        // positions 0 to 3, one row each.
        assertEquals(asList("0+1", "1+1", "2+1", "3+1"), inserted);
        // Every number added from the black list screen, typed or picked, ends up with state 1.
        for (String number : new String[]{"4003", "4004", "4005", "4006"}) assertEquals(1, contacts.getInterceptState(number));
    }

    @Test
    public void labelCategoriesCustomLabelsAndNumbersUnderALabel() {
        labels.updateLabelsForNumber("5001", asList("default01"), null);
        labels.updateLabelsForNumber("5002", asList("default01"), null);
        InterceptLabelActivity screen = fromHub(intercept_layout_label, InterceptLabelActivity.class);
        // Idling lets the category counts load before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView fraud = screen.findViewById(interceptLabel_count_fraud);
        TextView harass = screen.findViewById(interceptLabel_count_harass);
        assertEquals("2", fraud.getText().toString());
        // The harass count has no numbers, so its view is hidden rather than showing 0.
        assertEquals(View.GONE, harass.getVisibility());

        RecyclerView list = screen.findViewById(interceptLabel_recyclerView);
        List<String> inserted = insertions(list);
        tap(screen, interceptLabel_addCustomLabel);
        input("快递");
        tap(screen, interceptLabel_addCustomLabel);
        input("外卖");
        assertEquals("外卖", row(rows(list, 2), 1, item_labelManage_name));
        // Each new custom label is inserted as one row at the end of the list.
        assertEquals(asList("0+1", "1+1"), inserted);
        click(list, 0, item_labelManage_menu);
        tap(popup(), popup_labelManage_edit);
        input("快递员");
        click(list, 1, item_labelManage_menu);
        tap(popup(), popup_labelManage_delete);
        List<Label> all = labels.getAllLabels();
        // fromHub made the six built-in labels, so after one add survives the delete there are
        // seven, the custom one last at index 6.
        assertEquals("7 快递员", all.size() + " " + all.get(6).getName());
        assertEquals("快递员", row(rows(list, 1), 0, item_labelManage_name));

        tap(screen, interceptLabel_img_fraud);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The fraud category is started for result; building it from that intent carries the
        // category over to the item screen.
        InterceptLabelItemActivity item = Robolectric.buildActivity(InterceptLabelItemActivity.class, started.intent).setup().get();
        RecyclerView numbers = rows(item.findViewById(interceptLabelItem_recyclerView), 2);
        inserted = insertions(numbers);
        for (String typed : new String[]{"", "5001", "5003"}) {
            tap(item, interceptLabelItem_addNumber);
            input(typed);
        }
        assertTrue(ShadowToast.showedToast("号码不能为空") && ShadowToast.showedToast("不能重复添加"));
        assertEquals("5003", row(rows(numbers, 3), 2, item_labelNumber_number));
        // Only 5003 was added, and it was inserted at position 2 after the two seeded numbers.
        assertEquals(asList("2+1"), inserted);
        assertEquals("3个号码", texts(item, interceptLabelItem_dataCount));

        click(numbers, 0, item_labelNumber_menu);
        tap(popup(), popup_labelManage_edit);
        // The edit dialog lists six labels, one row per built-in label.
        RecyclerView targets = rows(latest().findViewById(label_recycler), 6);
        targets.findViewHolderForAdapterPosition(0).itemView.performClick(); // 骚扰电话
        assertEquals(asList("5001"), labels.getNumbersForLabel("default02"));
        // Moving 5001 to the harass label takes it off the fraud list, so 5002 is now first and
        // only two rows remain.
        assertEquals("5002", row(rows(numbers, 2), 0, item_labelNumber_number));
        click(numbers, 0, item_labelNumber_menu);
        tap(popup(), popup_labelManage_delete);
        assertEquals(asList("5003"), labels.getNumbersForLabel("default01"));

        tap(item, backIcon);
        // Going back sets a result; delivering it to the category screen refreshes both counts,
        // fraud to 5003 and harass to 5001.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        assertEquals("1 1", fraud.getText() + " " + harass.getText());
    }

    @Test
    public void doNotDisturbSettingsAsHarassFilterReadsThem() {
        NoHarassActivity screen = fromHub(intercept_layout_noDisturb, NoHarassActivity.class);
        TextView start = screen.findViewById(noHarass_startTime);
        TextView end = screen.findViewById(noHarass_endTime);
        start.performClick();
        assertNull(latest()); // nothing to set while the switch is off
        tap(screen, noHarass_harass);
        setTime(start, 0, 0);
        setTime(end, 23, 59);
        // 00:00 to 23:59 with the accept-all type blocks every call at any time of day.
        acceptType(screen, popup_noHarassType_all);
        assertEquals("00:00 23:59 拦截所有来电", texts(screen,
                noHarass_startTime, noHarass_endTime, noHarass_acceptType));

        contacts.addInterceptContact(true, "老板", "6001");
        assertEquals("勿扰模式", ring("6001")); // before the white list
        assertNull(ring("6001")); // a repeated call within ten minutes gets through
        // The repeat switch stops the ten-minute rule, so the second call from 6001 is blocked
        // again.
        tap(screen, noHarass_repeat);
        assertEquals("勿扰模式", ring("6001"));

        acceptType(screen, popup_noHarassType_white);
        // With the white-list type, white-list numbers get through and every other number is
        // blocked.
        assertNull(ring("6001"));
        assertEquals("勿扰模式", ring("6002"));
        acceptType(screen, popup_noHarassType_contact);
        // With the contacts type, a number that has a contact row gets through.
        contact("张三", "6003");
        assertNull(ring("6003"));
        assertEquals("勿扰模式", ring("6004"));

        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // For example, at 14:30 the minute count is 870, the start becomes 15:30 and the end (870
        // + 1380) / 60 % 24 = 13, so 13:30; the current minute falls outside the window and 6005
        // rings through.
        setTime(start, (minute + 60) / 60 % 24, minute % 60); // a window that ends an hour ago
        setTime(end, (minute + 23 * 60) / 60 % 24, minute % 60);
        assertNull(ring("6005"));
    }

    @Test
    public void permissionSwitchesAskAndShowTheAnswer() {
        shadowOf(app).denyPermissions(READ_CONTACTS, READ_CALL_LOG, WRITE_CALL_LOG);
        InterceptPermissionActivity screen = fromHub(intercept_layout_permissions, InterceptPermissionActivity.class);
        // READ_SMS is still granted from setUp, so that switch starts on; notification policy
        // access starts ungranted, so the mute switch starts off.
        assertTrue(checked(screen, interceptPermission_switch_smsRecord) && !checked(screen, interceptPermission_switch_mute));

        tap(screen, interceptPermission_switch_contact);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(asList(READ_CONTACTS), asList(asked.requestedPermissions));
        // -1 is PackageManager.PERMISSION_DENIED, so the contact switch stays off.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertFalse(checked(screen, interceptPermission_switch_contact));
        tap(screen, interceptPermission_switch_callRecord);
        asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(asList(READ_CALL_LOG, WRITE_CALL_LOG), asList(asked.requestedPermissions));
        // 0 is PERMISSION_GRANTED for both call-log permissions, so that switch turns on.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertTrue(checked(screen, interceptPermission_switch_callRecord));

        tap(screen, interceptPermission_switch_mute);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.intent.getAction());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // The result code is CANCELED, yet the switch turns on, so the screen reads the granted
        // state when it returns instead of trusting the result.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(checked(screen, interceptPermission_switch_mute));
    }

    /** Rings the number; returns the reason recorded for the hang-up, or null when it rang through. */
    private String ring(String number) {
        int before = records.getInterceptRecords().size();
        int hungUp = HangUps.count;
        // The number is set both on the TelephonyManager shadow and in the broadcast extras, so
        // the receiver sees the ringing number whichever one it reads.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling the main looper runs the receiver and any work it posts before the records are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<BaseRecord> after = records.getInterceptRecords();
        // Every new record must come with exactly one endCall, so a hang-up without a record, or a
        // record without a hang-up, fails here.
        assertEquals(after.size() - before, HangUps.count - hungUp);
        if (after.size() == before) return null;
        // Records come back newest first, so index 0 is this call.
        assertEquals(number, after.get(0).getNumber());
        return after.get(0).getCause();
    }

    /**
     * The system keeps the channel that NotificationHelper made on the process's first use;
     * Robolectric forgets it between tests, so it is made again here.
     */
    private List<Notification> notifications() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel id is a private constant, read by reflection so that the recreated channel
        // matches the one notifications are posted to.
        Field id = NotificationHelper.class.getDeclaredField("CHANNEL_ID");
        id.setAccessible(true);
        manager.createNotificationChannel(new NotificationChannel((String) id.get(null), "来电拦截", NotificationManager.IMPORTANCE_DEFAULT));
        return shadowOf(manager).getAllNotifications();
    }

    private static void contact(String name, String number) {
        // Keys include the URI path, and the lookup URI carries the number, so each number's name
        // lookup gets its own row list.
        SystemData.add(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number), name);
        // Every contact row uses the id 1.
        SystemData.add(ContactsContract.Contacts.CONTENT_URI, 1, name);
        SystemData.add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, number);
    }

    /**
     * The helper waits for the six built-in labels before turning the switch on, because the hub
     * rows start nothing while it is off.
     */
    private <T extends Activity> T fromHub(int rowId, Class<T> screen) {
        InterceptActivity hub = Robolectric.buildActivity(InterceptActivity.class).setup().get();
        waitFor(() -> labels.getAllLabels().size() == 6);
        tap(hub, intercept_switch_toggle);
        tap(hub, rowId);
        return next(screen);
    }

    private <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call checks and builds only the next
        // screen that was started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a picker from the add sheet, takes its first row back to the list and returns that row's text. */
    private String pick(InterceptContactActivity screen, int sheetRow, Class<? extends Activity> picker) {
        tap(screen, interceptContact_addLayout);
        tap(latest(), sheetRow);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Pickers opened from the black list screen are started with contactState 1, the
        // black-list state.
        assertEquals(1, started.intent.getIntExtra("contactState", 0));
        Activity activity = Robolectric.buildActivity(picker, started.intent).setup().get();
        RecyclerView list = rows(activity.findViewById(swipe_target), 1);
        click(list, 0, item_sysRecord_check);
        tap(activity, sysRecord_confirm);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // The row text is read after the result is delivered; the picker's list still holds the
        // row it showed.
        return row(list, 0, item_sysRecord_upText);
    }

    private void setTime(TextView view, int hour, int minute) {
        // Clicking the time view opens an AlertDialog with a TimePicker, and the positive button
        // applies the chosen time.
        view.performClick();
        AlertDialog dialog = (AlertDialog) latest();
        TimePicker picker = dialog.findViewById(timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling applies whatever the positive button posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acceptType(NoHarassActivity screen, int option) {
        tap(screen, noHarass_acceptType);
        tap(popup(), option);
    }

    private View popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The latest popup must still be showing, which proves the tap that should have opened it
        // did so.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Types into the latest input dialog and confirms it. */
    private static void input(String text) {
        ((EditText) find(latest(), content)).setText(text);
        tap(latest(), submit);
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Activities, dialogs and row item views each have their own findViewById, so one helper
     * covers all three.
     */
    private static View find(Object window, int id) {
        return window instanceof Activity ? ((Activity) window).findViewById(id)
                : window instanceof Dialog ? ((Dialog) window).findViewById(id) : ((View) window).findViewById(id);
    }

    private static void tap(Object window, int id) {
        find(window, id).performClick();
    }

    private static boolean checked(Object window, int id) {
        return ((CompoundButton) find(window, id)).isChecked();
    }

    /** Waits until the list shows exactly count rows, each laid out at its position. */
    private static RecyclerView rows(RecyclerView list, int count) {
        // The last position must also have a view holder, so row() and click() can reach every
        // position up to count - 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() == count && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    /** The rows that the list's adapter reports as inserted, as "position+count". */
    private static List<String> insertions(RecyclerView list) {
        List<String> seen = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Only insertions are recorded; changes and removals pass unseen.
                seen.add(start + "+" + count);
            }
        });
        return seen;
    }

    private static void click(RecyclerView list, int position, int id) {
        // Positions work only once rows() has seen them laid out; otherwise there is no view
        // holder.
        tap(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    private static String row(RecyclerView list, int position, int... ids) {
        return texts(list.findViewHolderForAdapterPosition(position).itemView, ids);
    }

    /** The texts of the given views, joined by spaces. */
    private static String texts(Object window, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            View view = find(window, id);
            // RoundColorTextView is read through its own getText; every other view is cast to
            // TextView.
            text.append(text.length() == 0 ? "" : " ").append(view instanceof RoundColorTextView
                    ? ((RoundColorTextView) view).getText() : ((TextView) view).getText());
        }
        return text.toString();
    }

    /** Robolectric's TelecomManager shadow ends no call and keeps no count; this one counts hang-ups. */
    @Implements(TelecomManager.class)
    public static class HangUps extends ShadowTelecomManager {
        /**
         * The count is never reset; ring() compares values before and after each call, so earlier
         * tests do not affect it.
         */
        static int count;

        @Implementation @Override
        public boolean endCall() {
            count++;
            return true;
        }
    }

    /** The system's contacts, call log and SMS: each query answers the rows kept for its URI. */
    public static class SystemData extends ContentProvider {
        /**
         * Keys are authority plus path, and each list holds rows in the order they were added.
         */
        static final Map<String, List<Object[]>> ROWS = new HashMap<>();

        static void add(Uri uri, Object... row) {
            ROWS.computeIfAbsent(uri.getAuthority() + uri.getPath(), key -> new ArrayList<>()).add(row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come from the caller's projection, so each stored row must list its values
            // in that projection's order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Selection, arguments and sort order are ignored: a query returns every row kept for
            // its URI, or an empty cursor when there are none.
            for (Object[] row : ROWS.getOrDefault(uri.getAuthority() + uri.getPath(), new ArrayList<>())) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are accepted and ignored, so the app cannot change the rows the test set up.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
