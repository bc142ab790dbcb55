/*
 * Runs MainActivity's News tab against the server TestSupport starts, then NewsPageActivity built
 * from the NewsInfo that a tap puts in its intent. Helpers open the tab and wait for the list,
 * play a finger pull as raw touch events to set off refresh and load-more, and read the item back
 * from the started intent. The tests cover banner and list paging, a failed or single banner, the
 * page's reading tools and Back handling, and sharing to the two messaging apps, including
 * WeChat's reply through WXEntryActivity.
 */
package com.priravo.preventfraud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.TestSupport;
import com.priravo.preventfraud.activity.MainActivity;
import com.priravo.preventfraud.activity.NewsPageActivity;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.model.NewsInfo;
import com.priravo.preventfraud.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The News tab as MainActivity shows it, and NewsPageActivity as the tab opens it, against the
 * stand-in server (4 banners, 30 list items).
 */
public class NewsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    private RecyclerView openNewsTab() {
        // Each call starts the server and builds a new activity, so a test can open the tab twice
        // and get fresh requests.
        TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_news).performClick();
        TestSupport.waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.swipe_target);
            // More than one child means the header row and at least one news row are laid out.
            return list != null && list.getAdapter() != null && list.getChildCount() > 1;
        });
        return main.findViewById(R.id.swipe_target);
    }

    /** Drags a finger over the view from one height to another, as a pull does. */
    private static void drag(View view, float fromY, float toY) {
        // Six events share one down time and come 20 ms apart: DOWN, four MOVEs, then UP. y moves
        // a quarter of the way per step and is capped at step 4, so UP lands on toY; from 300 to
        // 10 the heights are 300, 227.5, 155, 82.5, 10 and 10.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, fromY + (toY - fromY) * Math.min(i, 4) / 4, 0));
        }
    }

    /** The item that tapping the view opens, taken from the started NewsPageActivity intent. */
    private NewsInfo tap(View view) {
        view.performClick();
        // Fails unless the tap started NewsPageActivity; the item travels as the parcelable extra
        // "NewsInfo".
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsPageActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("NewsInfo");
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_news_title)).getText().toString();
    }

    @Test
    public void newsTabShowsBannerAndPagesTheListUnderIt() {
        RecyclerView list = openNewsTab();
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.newsHeader_indicator_container)).getChildCount());
        assertEquals("警惕“刷单返利”骗局", ((TextView) main.findViewById(R.id.newsHeader_pageDescription)).getText().toString());
        // Position 0 is the banner header, so 1 + 20 is the header plus the first page.
        assertEquals(1 + 20, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));

        SwipeToLoadLayout swipe = main.findViewById(R.id.news_swipeLayout);
        list.scrollToPosition(20);
        // Load-more follows a pull only once the list cannot scroll further down; an upward drag
        // on the swipe layout then fetches the next page, and the wait ends when loading stops.
        TestSupport.waitFor(() -> !list.canScrollVertically(1));
        drag(swipe, 300, 10);
        TestSupport.waitFor(() -> !swipe.isLoadingMore());
        assertEquals(1 + 30, list.getAdapter().getItemCount());
        list.scrollToPosition(30);
        TestSupport.waitFor(() -> !list.canScrollVertically(1));
        // Every row shows the item that tapping it opens: the new page went in after the rows
        // already there, not one row early.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Position 0 is the banner; every other visible row is tapped and must open the item
            // whose title it shows.
            if (list.getChildAdapterPosition(row) > 0) {
                assertEquals(title(row), tap(row).getTitle());
            }
        }

        list.scrollToPosition(0);
        TestSupport.waitFor(() -> !list.canScrollVertically(-1));
        // A downward pull at the top refreshes the list back to the header and first page, so
        // child 1 is the first item again.
        drag(swipe, 10, 300);
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        assertEquals(1 + 20, list.getAdapter().getItemCount());
        assertEquals("网购退款诈骗案例解析", title(list.getChildAt(1)));
    }

    @Test
    public void listLoadsWhenTheBannerFailsAndASingleBannerShows() {
        TestSupport.startServer();
        // The 500 answers the banner's request: the list still shows its 20 rows with no header
        // row, and a network-error toast appears.
        TestSupport.answerNext("/news/v/list", 500, "");
        assertEquals(20, openNewsTab().getAdapter().getItemCount());
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

        // A single banner item, even with an empty pic_src, gives a header with one indicator.
        TestSupport.answerNext("/news/v/list", 200, "{\"code\":\"0000\",\"data\":{\"list\":[{\"abstracts\":\"a\","
                + "\"news_id\":\"b1\",\"source\":\"s\",\"pic_src\":\"\",\"pub_time\":\"t\",\"url\":\"u\",\"title\":\"单条\"}]}}");
        assertEquals(1 + 20, openNewsTab().getAdapter().getItemCount());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.newsHeader_indicator_container)).getChildCount());
    }

    @Test
    public void bannerOpensTheNewsPageWithItsToolsAndBackThroughThePage() {
        openNewsTab();
        ViewPager pager = main.findViewById(R.id.newsHeader_viewPager);
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The displayed page is the child whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = pager.getChildAt(i);
        }
        NewsInfo news = tap(shown);
        assertEquals("警惕“刷单返利”骗局", news.getTitle());

        Intent intent = new Intent(app, NewsPageActivity.class).putExtra("NewsInfo", news);
        NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class, intent).setup().get();
        assertEquals(news.getTitle(), ((TextView) page.findViewById(R.id.newsPage_title)).getText().toString());
        WebView webView = page.findViewById(R.id.newsPage_webView);
        ShadowWebView web = shadowOf(webView);
        TestSupport.waitFor(() -> web.getLastLoadedUrl() != null);
        assertEquals(news.getUrl(), web.getLastLoadedUrl());
        assertTrue(news.getUrl().startsWith(ServerApi.SERVER_URL + "/news/v/page"));

        TextView collect = page.findViewById(R.id.newsPage_dtv_collect);
        collect.performClick();
        // Collect toggles: the first click shows the light drawable and the second brings back the
        // dark one, read from the resource the current drawable was made from.
        assertEquals(R.drawable.collect_light, shadowOf(collect.getCompoundDrawables()[0].getCurrent()).getCreatedFromResId());
        collect.performClick();
        assertEquals(R.drawable.collect_dark, shadowOf(collect.getCompoundDrawables()[0].getCurrent()).getCreatedFromResId());

        page.findViewById(R.id.newsPage_dtv_aa).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textScan_increase).performClick();
        // One tap on increase in the text-size dialog sets the WebView's text zoom to 140.
        assertEquals(140, webView.getSettings().getTextZoom());

        // A link followed inside the page: Back returns to the news page first, then leaves.
        web.pushEntryToHistory(news.getUrl());
        web.pushEntryToHistory(news.getUrl() + "&more");
        // With two history entries, the first Back steps the WebView back once and keeps the page;
        // the second finds no earlier entry and finishes it.
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    private static void share(NewsPageActivity page, int target) {
        // The share sheet is the latest dialog, and picking a target must close it.
        page.findViewById(R.id.newsPage_dtv_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(target).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void shareSaysWhenTheAppIsMissingElseSendsTheItemAndHearsWeChatsAnswer() {
        NewsInfo news = tap(openNewsTab().getChildAt(1));
        Intent intent = new Intent(app, NewsPageActivity.class).putExtra("NewsInfo", news);
        NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class, intent).setup().get();
        int[] targets = {R.id.share_weChat, R.id.share_frends, R.id.share_qq, R.id.share_zone};
        for (int target : targets) {
            share(page, target);
            // The QQ targets and the WeChat targets each need their own app, and each toast names
            // the missing one.
            boolean qq = target == R.id.share_qq || target == R.id.share_zone;
            assertEquals(qq ? "您尚未安装QQ,不能分享" : "您尚未安装微信,不能分享", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (String name : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            // Bare PackageInfo entries are enough for the share code to treat both apps as
            // installed.
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            packages.installPackage(info);
        }
        for (int target : targets) {
            share(page, target);
            Intent[] sent = new Intent[1];
            TestSupport.waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
            // QQ targets get a plain text intent aimed at com.tencent.mobileqq, whose text ends
            // with the item's url.
            if (target == R.id.share_qq || target == R.id.share_zone) {
                assertEquals("com.tencent.mobileqq", sent[0].getPackage());
                assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).endsWith(news.getUrl()));
                continue;
            }
            assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
            assertEquals("weixin://sendreq?appid=" + Constants.WX_ID, sent[0].getStringExtra("_mmessage_content"));
            // The WeChat SDK packs the request into the intent extras, so rebuilding a
            // SendMessageToWX.Req from them exposes the scene (session for share_weChat, timeline
            // for share_frends), url, title and a thumbnail within the SDK's size limit.
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent[0].getExtras());
            assertEquals(target == R.id.share_weChat ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals(news.getUrl(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals(news.getTitle(), req.message.title);
            assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= WXMediaMessage.THUMB_LENGTH_LIMIT);

            // WeChat answers by starting the app's WXEntryActivity, and the page hears of the share.
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            // The reply carries the request's transaction and goes out as WeChat's would:
            // addressed to this app's package, with sendresp content.
            resp.transaction = req.transaction;
            Bundle answer = new Bundle();
            resp.toBundle(answer);
            answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = app.getPackageName();
            args.content = "weixin://sendresp";
            args.bundle = answer;
            MMessageActV2.send(app, args);
            // MMessageActV2.send starts this app's WXEntryActivity, which Robolectric only
            // records; the entry activity is built from that intent, and the log, cleared first,
            // must report the share's success.
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(WXEntryActivity.class.getName(), back.getComponent().getClassName());
            ShadowLog.clear();
            Robolectric.buildActivity(WXEntryActivity.class, back).setup();
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("微信分享成功")));
        }
    }
}
