/*
 * Drives whole user flows against the shared server. Each test writes a fresh imei into
 * preferences, so the server's captcha, reports and records for that test stay apart from other
 * tests. Screens are reached through MainActivity with open, fields are filled with type, and the
 * test waits on dialogs, toasts or captcha images, because answers come back on the main looper
 * after network threads. The captcha is read back from the server by imei only after its image has
 * shown.
 */
package com.priravo.preventfraud.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.util.VerifyCodeLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fraud reports, records, my reports and feedback, opened from MainActivity's home and about tabs.
 */
public class ReportJobsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp before any screen opens; captcha(imei) looks up this test's code by it.
     */
    private String imei;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Each test is its own device on the shared server.
        imei = "dev" + System.nanoTime();
        PreferenceHelper.putValue("imei", imei);
        // Granted up front so picking evidence goes straight to the picker; the permission test
        // denies read again on its own.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    /** Opens MainActivity, taps the tab (0: stay home) and the button, and starts the screen it asks for. */
    private <T extends Activity> T open(int tab, int button, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (tab != 0) {
            main.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(app).getNextStartedActivity() != null) ;
        main.findViewById(button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Compared by the component's class name. The target is then built from that same intent,
        // so its extras reach it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static TextView find(Object root, int id) {
        // Accepts an activity or a view as root. The result is typed as TextView, so the id must
        // name a TextView or a subclass such as an input field.
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return find(root, id).getText().toString();
    }

    private static void type(Object root, int id, String text) {
        find(root, id).setText(text);
    }

    /** Waits until a shown CommonDialog carries this message. */
    private static void waitForMessage(String message) {
        TestSupport.waitFor(() -> {
            // Scans every shown dialog, not only the latest, because another may open after the
            // message. Dialogs without content2, such as the date picker, are skipped, and the
            // text must match exactly.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView view = dialog.findViewById(R.id.content2);
                if (dialog.isShowing() && view != null && message.equals(view.getText().toString())) return true;
            }
            return false;
        });
    }

    /** Waits for the captcha image from the server. */
    private static void waitForImage(Activity activity, int id) {
        // The image appears once the server has drawn a captcha for this imei, so captcha(imei) is
        // only read after this wait.
        TestSupport.waitFor(() -> ((ImageView) activity.findViewById(id)).getDrawable() != null);
    }

    private static void waitForToast(String toast) {
        // Matches the latest toast only, so an earlier toast with this text does not count once
        // another has followed it.
        TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks a type for a type row through its popup. */
    private void pickType(View row, String type) {
        // Opens the row's type popup, then looks in the latest popup window's radio group for a
        // button with exactly this text. If no button matches, nothing is clicked.
        row.findViewById(R.id.inform_typeItem_key).performClick();
        RadioGroup group = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.inform_typeSelector_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(type)) button.performClick();
        }
    }

    private InformActivity openInform() {
        // Tab 0 keeps the home tab, whose search button opens the report form. The captcha image
        // is awaited so the server holds a code for this imei.
        InformActivity inform = open(0, R.id.main_gtv_search, InformActivity.class);
        waitForImage(inform, R.id.inform_verifyCodeImg);
        return inform;
    }

    @Test
    public void reportIsCheckedInOrderAndSentWithItsEvidence() throws Exception {
        InformActivity inform = openInform();
        ViewGroup types = inform.findViewById(R.id.inform_typeLayout);
        // The form starts with one row, so four adds reach the five-row limit, and the latest
        // toast is the limit message.
        for (int i = 0; i < 4; i++) inform.findViewById(R.id.inform_addType).performClick();
        assertEquals(5, types.getChildCount());
        assertEquals("诈骗类型最多填写5个", ShadowToast.getTextOfLatestToast());
        type(types.getChildAt(0), R.id.inform_typeItem_value, "速贷宝小额贷");
        // Only the fifth row's type is changed through the popup; the first row keeps its initial
        // type.
        pickType(types.getChildAt(4), "电话");
        assertEquals("电话", text(types.getChildAt(4), R.id.inform_typeItem_key));
        type(types.getChildAt(4), R.id.inform_typeItem_value, "170-1234-5678");

        ViewGroup evidence = inform.findViewById(R.id.inform_evidenceLayout);
        for (int i = 0; i < 4; i++) inform.findViewById(R.id.inform_addEvidence).performClick();
        assertEquals(5, evidence.getChildCount());
        // A three-byte file in the cache dir is enough, because only its name is checked after
        // picking.
        File shot = new File(app.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        evidence.getChildAt(3).findViewById(R.id.inform_evidenceItem_content).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.uploadPic).performClick();
        // Choosing a picture starts a GET_CONTENT request for a result. Feeding back the file's
        // URI must set the row's text to the file name.
        ShadowActivity.IntentForResult picker = shadowOf(inform).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(inform).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        assertEquals("shot.png", text(evidence.getChildAt(3), R.id.inform_evidenceItem_content));

        inform.findViewById(R.id.inform_data).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(inform, R.id.inform_data));

        inform.findViewById(R.id.inform_confirm).performClick();
        // Types are filled but the description is empty, so the description check refuses before
        // the phone is looked at.
        assertEquals("诈骗事件描述不能为空", ShadowToast.getTextOfLatestToast());
        type(inform, R.id.inform_description, "对方冒充客服要求转账");
        // A five-digit reporter phone gets past the description check and is refused on its
        // format.
        type(inform, R.id.inform_telPhone, "12345");
        inform.findViewById(R.id.inform_confirm).performClick();
        assertEquals("举报人电话格式错误", ShadowToast.getTextOfLatestToast());
        type(inform, R.id.inform_telPhone, "13800138000");
        type(inform, R.id.inform_verifyCode, TestSupport.captcha(imei));
        inform.findViewById(R.id.inform_confirm).performClick();
        // Success comes in a dialog after the server answers, so it is awaited.
        waitForMessage("举报成功,经审核后会及时反馈");
        // After a successful report the form resets to two type rows and two evidence rows, all
        // empty.
        assertEquals(2, types.getChildCount());
        assertEquals("", text(types.getChildAt(0), R.id.inform_typeItem_value));
        assertEquals(2, evidence.getChildCount());
        assertEquals("", text(inform, R.id.inform_description));

        // The report's evidence reached the server: it waits for review under "my reports".
        SearchReportActivity mine = open(R.id.main_tab_about, R.id.about_layout_searchReport, SearchReportActivity.class);
        RecyclerView list = mine.findViewById(R.id.swipe_target);
        // Waits for the one report of this imei to be laid out in the list.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // The name joins the filled type values with a comma, here those of the first and fifth
        // rows.
        assertEquals("速贷宝小额贷,170-1234-5678", text(list.getChildAt(0), R.id.item_searchReport_name));
        // Querying a report that is still under review shows the pending-review message.
        list.getChildAt(0).findViewById(R.id.item_searchReport_search).performClick();
        waitForMessage("您的举报正在核实中,请耐心等待");
    }

    @Test
    public void reportRefusals() {
        InformActivity inform = openInform();
        View firstType = ((ViewGroup) inform.findViewById(R.id.inform_typeLayout)).getChildAt(0);
        // With the first row's value empty, the submit is refused before any other check.
        inform.findViewById(R.id.inform_confirm).performClick();
        assertEquals("诈骗类型不能为空", ShadowToast.getTextOfLatestToast());
        pickType(firstType, "短信");
        // A value containing letters fails the number format for this type and gives the format
        // refusal.
        type(firstType, R.id.inform_typeItem_value, "95566abc");
        inform.findViewById(R.id.inform_confirm).performClick();
        assertEquals("诈骗电话格式错误", ShadowToast.getTextOfLatestToast());

        type(firstType, R.id.inform_typeItem_value, "95566000");
        type(inform, R.id.inform_description, "短信诈骗");
        type(inform, R.id.inform_telPhone, "13800138000");
        // A wrong captcha passes the local checks and is refused by the server. That toast only
        // appears after the answer, so it is awaited.
        type(inform, R.id.inform_verifyCode, "0000");
        inform.findViewById(R.id.inform_confirm).performClick();
        waitForToast("举报失败:验证码错误");

        // Fifty stored reports for the day make the next submit fail locally, even with the right
        // captcha. The toast is there at once, without waiting.
        PreferenceHelper.putValue("lastDateInformTimes", 50);
        type(inform, R.id.inform_verifyCode, TestSupport.captcha(imei));
        inform.findViewById(R.id.inform_confirm).performClick();
        assertEquals("每天举报次数不得超过50次", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void evidencePickerAsksForReadPermissionWithoutTheCaptchaRefusal() {
        InformActivity inform = openInform();
        // Revoking the read permission that setUp granted makes the upload choice ask for it.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        inform.findViewById(R.id.inform_evidenceItem_content).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.uploadApk).performClick();
        // Only the permission is asked for on this click; no picker opens.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(inform).getNextStartedActivityForResult().intent.getAction());
        // The request code of that ask is handed back with a granted result, as if the user had
        // allowed it.
        int code = shadowOf(inform).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        inform.onRequestPermissionsResult(code, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // No toast at all may appear in this test, so granting must bring up neither the captcha
        // refusal nor any other message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsComeTwentyAPageWithRefreshLoadMoreAndClear() {
        AtomicInteger added = new AtomicInteger();
        for (int i = 0; i < 25; i++) {
            // Records are added one at a time, each waiting for its onFinished before the next, so
            // they reach the server in order. sent copies the loop count for use in the lambda.
            ServerApi.addRecord("1", "", "", "md5" + i, "app.p" + i, "应用" + i, "1." + i, "", "1", done(added));
            int sent = i + 1;
            TestSupport.waitFor(() -> added.get() == sent);
        }
        ReportActivity records = open(0, R.id.main_gtv_report, ReportActivity.class);
        RecyclerView list = records.findViewById(R.id.swipe_target);
        SwipeToLoadLayout swipe = records.findViewById(R.id.report_swipeLayout);
        // The first page holds 20 of the 25 records, and the last one added, index 24, comes
        // first.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
        View first = list.getChildAt(0);
        assertEquals("应用24", text(first, R.id.item_report_name));
        assertEquals("仿冒应用", text(first, R.id.item_report_type));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(first, R.id.item_report_time));
        // A failed load-more is asked for again by the next one.
        TestSupport.answerNext("/record/v/list", 500, "");
        swipe.setLoadingMore(true);
        TestSupport.waitFor(() -> !swipe.isLoadingMore());
        // Only that one answer fails, so the list stays at 20 and the network toast shows.
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        swipe.setLoadingMore(true);
        TestSupport.waitFor(() -> !swipe.isLoadingMore());
        // The second load-more brings the remaining five, 20 + 5 = 25, so the failed page was not
        // counted as loaded.
        assertEquals(25, list.getAdapter().getItemCount());
        swipe.setRefreshing(true);
        list.scrollBy(0, 2000);  // the list still scrolls before the answer
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        // A refresh reloads page one only, which brings the count back to 20.
        assertEquals(20, list.getAdapter().getItemCount());

        records.findViewById(R.id.report_layout_clear).performClick();
        // The empty view shows at once, before the server has cleared anything.
        assertEquals(View.VISIBLE, records.findViewById(R.id.report_noDataLayout).getVisibility());
        // The clear is sent without waiting; pulling to refresh shows the emptied server list.
        swipe.setRefreshing(true);
        TestSupport.waitFor(() -> {
            // While the server still returns items, the clear has not reached it, so another
            // refresh is started. The wait ends only on a finished refresh that shows no items.
            if (!swipe.isRefreshing() && list.getAdapter().getItemCount() > 0) swipe.setRefreshing(true);
            return !swipe.isRefreshing() && list.getAdapter().getItemCount() == 0;
        });
        assertEquals(View.GONE, records.findViewById(R.id.report_dataLayout).getVisibility());
    }

    @Test
    public void myReportsShowJudgedItemsAndClear() {
        // Asks the server to draw a captcha for this imei, passing null, then waits until the
        // server has one.
        VerifyCodeLoader.requestVerifyCode(null);
        TestSupport.waitFor(() -> TestSupport.captcha(imei) != null);
        // addReport takes the captcha Base64-encoded without line breaks.
        String code = Base64.encodeToString(TestSupport.captcha(imei).getBytes(), Base64.NO_WRAP);
        AtomicInteger sent = new AtomicInteger();
        // The evidence is a JSON array of type and content pairs; the list name checked below
        // joins the contents with a comma.
        ServerApi.addReport("0", "", "", "网页冒充银行", "", "", code,
                "[{\"type\":\"APP\",\"content\":\"速贷宝小额贷\"},{\"type\":\"网站\",\"content\":\"gov.cn\"}]", null, done(sent));
        TestSupport.waitFor(() -> sent.get() == 1);

        SearchReportActivity mine = open(R.id.main_tab_about, R.id.about_layout_searchReport, SearchReportActivity.class);
        RecyclerView list = mine.findViewById(R.id.swipe_target);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("速贷宝小额贷,gov.cn", text(list.getChildAt(0), R.id.item_searchReport_name));
        list.getChildAt(0).findViewById(R.id.item_searchReport_search).performClick();
        Intent[] started = new Intent[1];
        // The result screen starts only after a server answer. The wait therefore polls started
        // activities and stores the intent in a one-element array that the lambda can write to.
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        IdentifyResultActivity result = Robolectric.buildActivity(IdentifyResultActivity.class, started[0]).setup().get();
        assertEquals("发现威胁", text(result, R.id.identifyResult_desc));
        ViewGroup items = result.findViewById(R.id.identifyResult_container);
        // There is one result row per reported item, in the order sent: the first is flagged, the
        // second is not.
        assertEquals(2, items.getChildCount());
        assertEquals("发现高危内容:虚假金融", text(items.getChildAt(0), R.id.item_identifyResult_value));
        assertEquals("暂无发现高危内容", text(items.getChildAt(1), R.id.item_identifyResult_value));

        mine.findViewById(R.id.searchReport_layout_clear).performClick();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.searchReport_noDataLayout).getVisibility());
        // Reopening the screen reads the list from the server again, which shows that the clear
        // reached the server.
        SearchReportActivity again = open(R.id.main_tab_about, R.id.about_layout_searchReport, SearchReportActivity.class);
        TestSupport.waitFor(() -> again.findViewById(R.id.searchReport_noDataLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void feedbackNeedsContentAndCaptchaAndClosesAfterThanks() {
        FeedBackActivity feedback = open(R.id.main_tab_about, R.id.about_layout_feedback, FeedBackActivity.class);
        waitForImage(feedback, R.id.feedback_verifyCodeImg);
        // Refusals come in this order: empty description, then empty captcha, both checked
        // locally, then a wrong captcha refused by the server.
        feedback.findViewById(R.id.feedback_submit).performClick();
        assertEquals("问题描述不能为空", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.feedback_content, "举报后查询不到结果");
        feedback.findViewById(R.id.feedback_submit).performClick();
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.feedback_verifyCode, "0000");
        feedback.findViewById(R.id.feedback_submit).performClick();
        waitForToast("举报失败:验证码错误");
        type(feedback, R.id.feedback_verifyCode, TestSupport.captcha(imei));
        feedback.findViewById(R.id.feedback_submit).performClick();
        waitForMessage("感谢您的反馈,我们会及时跟进处理");
        // Confirming the thanks dialog finishes the feedback screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertTrue(feedback.isFinishing());
    }

    /**
     * Counts the calls that reach onFinished and ignores the results and errors, so a count only
     * shows that a request is over.
     */
    private static RequestHelper.RequestCallback done(AtomicInteger counter) {
        return new RequestHelper.RequestCallback() {
            public void onStart() {
            }

            public void onSuccess(String result) {
            }

            public void onError(String error) {
            }

            public void onFinished() {
                counter.incrementAndGet();
            }
        };
    }
}
