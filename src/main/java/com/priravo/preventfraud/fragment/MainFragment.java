/*
 * Runs the phone check screen: a scan that rates installed apps, shows them one by one in a list
 * and keeps a score out of 100. runScan builds one ScanResultInfo per installed app on a
 * background thread and settles white- and black-listed apps from local data. It sends the rest to
 * the server in Base64 batches of up to 30. ScanCallback writes server verdicts back through
 * resultMap, and when the last batch of the current scan finishes, it sorts the list and starts
 * display. MainHandler then shows one result every 500 ms, takes 10 points off per suspicious app,
 * and saves the final score.
 */
package com.priravo.preventfraud.fragment;

import android.Manifest;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.ActionCallback;
import com.priravo.preventfraud.activity.InformActivity;
import com.priravo.preventfraud.activity.MainActivity;
import com.priravo.preventfraud.activity.ReportActivity;
import com.priravo.preventfraud.adapter.CheckDetailAdapter;
import com.priravo.preventfraud.api.RequestHelper.RequestCallback;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.callIntercept.activity.InterceptRecordActivity;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;
import com.priravo.preventfraud.contentProvider.ResercedDataManager;
import com.priravo.preventfraud.model.ApkBaseInfo;
import com.priravo.preventfraud.model.ScanResultInfo;
import com.priravo.preventfraud.util.ApkUtils;
import com.priravo.preventfraud.util.FraudTypeDictionary;
import com.priravo.preventfraud.util.NetworkUtil;
import com.priravo.preventfraud.util.StringUtils;
import com.priravo.preventfraud.view.GradientTextView;
import com.priravo.preventfraud.view.ScannerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检测Fragment
 */
public class MainFragment extends BackHandledFragment implements View.OnClickListener {
    //圆环扫描动画
    private ScannerView scannerView;
    //显示扫描进度/结果/得分
    private TextView scoreText, resultText;
    //开始扫描
    private Button scanButton;
    //举报按钮/查询按钮/拦截记录/完成按钮
    private GradientTextView reportButton, searchButton,
            interceptButton, completeButton;
    //圆环的父容器
    private FrameLayout scannerContainer;
    //功能区和结果区
    private LinearLayout functionLayout, detailLayout;
    //扫描列表
    private RecyclerView detailList;
    /**
     * Starts empty. MainHandler fills it one item at a time and always inserts at the top.
     */
    private CheckDetailAdapter detailAdapter;
    //view的动画参数
    private float scannerTopMargin, scannerSize, scoreTextSize, buttonTextSize;

    //待服务器检测的APP信息与检测结果的对应表
    private Map<String, ScanResultInfo> resultMap = new HashMap<>();
    //保存看完APP信息的本地列表
    private List<ScanResultInfo> scanResults = new ArrayList<>();

    /**
     * Default label for every scanned app. Any other label counts as suspicious for sorting and
     * scoring.
     */
    private final String normalLabel = "可正常使用";

    //处理扫描中各种状态的handler
    private MainHandler mHandler;

    //等待完成的请求数
    private AtomicInteger pendingRequests = new AtomicInteger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        rootView.setClickable(true);
        bindViews(rootView);
        setListeners();
        return rootView;
    }

    private void bindViews(View root){
        scannerView = (ScannerView) root.findViewById(R.id.main_scanner);
        scoreText = (TextView) root.findViewById(R.id.main_tv_score);
        resultText = (TextView) root.findViewById(R.id.main_tv_scanResult);
        scanButton = (Button) root.findViewById(R.id.main_btn_scan);
        reportButton = (GradientTextView) root.findViewById(R.id.main_gtv_report);
        searchButton = (GradientTextView) root.findViewById(R.id.main_gtv_search);
        interceptButton = (GradientTextView) root.findViewById(R.id.main_gtv_interceptRecord);
        completeButton = (GradientTextView) root.findViewById(R.id.main_btn_complete);
        scannerContainer = (FrameLayout) root.findViewById(R.id.main_frame_scanner);
        functionLayout = (LinearLayout) root.findViewById(R.id.main_layout_function);
        detailLayout = (LinearLayout) root.findViewById(R.id.main_layout_detail);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)scannerContainer.getLayoutParams();
        // The layout's starting margin, width and text sizes are captured here, before any
        // animation runs. They are the unfolded values that animateLayout returns to.
        scannerTopMargin = params.topMargin;
        scannerSize = params.width;
        scoreTextSize = scoreText.getTextSize();
        buttonTextSize = scanButton.getTextSize();
        detailList = (RecyclerView) root.findViewById(R.id.main_rv_detail);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        detailList.setLayoutManager(layoutManager);
        detailAdapter = new CheckDetailAdapter(new ArrayList<ScanResultInfo>(), getContext(), normalLabel);
        detailList.setAdapter(detailAdapter);
        //加载上次的得分情况
        showScore();

        //添加回调监听器
        MainActivity activity = (MainActivity)getActivity();
        // The dismiss callback re-clicks the scan button. The listener is removed again in onDestroyView().
        activity.addDismissListener(scanStateListener);
    }

    //手动取消扫描
    private boolean scanCancelled = false;
    private void setListeners(){
        scanButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        interceptButton.setOnClickListener(this);

        completeButton.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity)getActivity();
        activity.removeDismissListener(scanStateListener);
    }

    //回调时触发扫描按钮
    private ActionCallback scanStateListener = new ActionCallback() {
        @Override
        public void onAction() {
            // The view is null before onCreateView has run. performClick goes through onClick, so
            // the network and permission checks apply just as for a real tap.
            if(scanButton != null){
                scanButton.performClick();
            }
        }
    };

    //显示上次得分情况
    private void showScore(){
        // Falls back to 100 when no scan has saved a score. Each suspicious app costs 10 points,
        // so the count shown is (100 - score) / 10; a saved 70 shows 3 apps.
        int score = PreferenceHelper.getInt("score", 100);
        scoreText.setText(score + "分");
        scannerView.setProgress(score);
        String str = "检测出系统中有<font color='#F15A5D'>" + (100 - score) / 10 + "</font>个疑似诈骗APP";
        resultText.setText(Html.fromHtml(str));
    }

    public void showMessage(String status, String notice, String sms){
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()){
            //'完成'按钮
            case R.id.main_btn_complete:
                //停止当前的扫描进程
                if(scannerView.isScanning()){
                    scanCancelled = true;
                    scannerView.stopScanning();
                    Toast.makeText(getContext(), "您已经取消体检", Toast.LENGTH_SHORT).show();
                }
                //恢复到功能区
                detailLayout.setVisibility(View.GONE);
                functionLayout.setVisibility(View.VISIBLE);
                // Restores the ring and texts to their captured sizes. It runs even when the
                // detail area was already hidden.
                animateLayout(false);
                break;

            //开始扫描
            case R.id.main_btn_scan:
                //提醒用户因网络问题而无法扫描检测
                if(!NetworkUtil.isNetworkAvailable()){
                    Toast.makeText(getContext(), "当前网络不可用,无法体检", Toast.LENGTH_SHORT).show();
                    // Without a network, neither the permission check nor the scan starts.
                    return;
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // Storage permissions are checked only from Android 6.0 onward, where runtime
                    // requests exist. Request code 2 brings the answer back to
                    // onRequestPermissionsResult.
                    if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        return;
                    }
                }
                startScan();
                break;

            //APP举报
            case R.id.main_gtv_report:
                intent = new Intent(getContext(), ReportActivity.class);
                startActivity(intent);
                break;

            //拦截记录
            case R.id.main_gtv_interceptRecord:
                intent = new Intent(getContext(), InterceptRecordActivity.class);
                startActivity(intent);
                break;

            //APP查询
            case R.id.main_gtv_search:
                intent = new Intent(getContext(), InformActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    //处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //读存储权限
        if(requestCode == 2 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // Only the first entry of grantResults is checked before scanning; in the request
            // order used in onClick, that entry is the read permission.
            startScan();
        }
    }

    //开始扫描
    private void startScan(){
        if(scannerView.isScanning()){
            // A second start while scanning only shows a toast, so the lists of a running scan are
            // never rebuilt mid-run.
            Toast.makeText(getContext(), "正在扫描中...", Toast.LENGTH_SHORT).show();
        } else {
            //重置列表
            scanResults.clear();
            detailAdapter.clearItems();
            //转换布局
            if(detailLayout.getVisibility() == View.GONE){
                // Folds the layout only when coming from the function area. A repeat scan started
                // from the detail area keeps the already-folded sizes.
                animateLayout(true);
                functionLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
            }
            // While scanning, the complete button reads as cancel. MainHandler sets it back to the
            // done text when display ends.
            completeButton.setText("取消");
            // A step that a cancelled scan still has queued would run on this scan's list, so it
            // is dropped.
            if (mHandler != null) {
                // Runs before scanCancelled is cleared, so no queued step can pass the cancel
                // check before it is removed.
                mHandler.removeCallbacksAndMessages(null);
            }
            //复位取消标识
            scanCancelled = false;
            // scanCancelled must be cleared before runScan, because MainHandler checks it on every
            // message.
            runScan();
        }
    }

    //静态内部类+弱引用 防止内存泄漏
    private static class MainHandler extends Handler {

        /**
         * A weak reference lets the fragment be collected while delayed messages are still queued.
         */
        private WeakReference<MainFragment> fragmentRef;

        public MainHandler(MainFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message){
            super.handleMessage(message);
            final MainFragment fragment = fragmentRef.get();
            // Drops the message once the fragment is gone or isDetached() returns true, so no view is
            // touched after that.
            if(fragment == null || fragment.isDetached()){
                return;
            }

            //用户已经取消扫描
            if(fragment.scanCancelled){
                // Restores the saved score, discarding the partial one, and returns without
                // queuing another step.
                fragment.showScore();
                return;
            }

            //更新UI
            int index = 0;
            switch (message.what) {
                //在下标为index的信息扫描完成,开始下一条数据或者完成扫描
                case 111:
                    // obj carries the index into scanResults. Display starts it at 0, and each
                    // step posts the next index.
                    index = (int) message.obj;
                    //第一次扫描,重置得分显示
                    if(index == 0){
                        // Index 0 resets the ring and text to full marks before any points are
                        // taken off.
                        fragment.scannerView.setProgress(100);
                        fragment.scoreText.setText("100分");
                    }
                    //得到当前的扫描结果信息
                    ScanResultInfo info = fragment.scanResults.get(index);
                    //更新状态
                    fragment.resultText.setText("正在扫描:" + info.getName());
                    //在列表顶部添加扫描结果
                    fragment.detailAdapter.insertItem(info, 0);
                    fragment.detailList.scrollToPosition(0);
                    //如果扫到的结果不是正常的APP,则更新得分
                    if(!info.getLabel().equals(fragment.normalLabel)){
                        // The running score lives in the ring's progress. Each non-normal label
                        // takes 10 points while at least 10 remain, so the score never drops below
                        // 0; three suspicious apps turn 100 into 70.
                        int score = (int) fragment.scannerView.getProgress();
                        if(score >= 10){
                            score -= 10;
                            fragment.scannerView.setProgress(score);
                            fragment.scoreText.setText(score + "分");
                        }
                    }
                    //继续扫描下一条,直到扫描完毕
                    if (index < fragment.scanResults.size() - 1){
                        // The next index is posted with a 500 ms delay, so results appear one at a
                        // time. The chain stops at the last index.
                        Message msg = Message.obtain(fragment.mHandler, 111, index + 1);
                        sendMessageDelayed(msg, 500);
                    }
                    //结束扫描并更新状态
                    else {
                        fragment.completeButton.setText("完成");
                        fragment.scannerView.stopScanning();
                        // The ring's progress at this point is the final score, saved under the
                        // same key that showScore reads.
                        int score = (int) fragment.scannerView.getProgress();
                        //保存当前得分
                        PreferenceHelper.putValue("score", score);
                        String str = "检测出系统中有<font color='#F15A5D'>" + (100 - score) / 10 + "</font>个疑似诈骗APP";
                        fragment.resultText.setText(Html.fromHtml(str));
                    }
                    break;

                //未扫描到任何APP数据
                case 112:
                    // Reached when no installed apps are found. Full marks are shown and saved,
                    // and nothing is listed.
                    fragment.completeButton.setText("完成");
                    fragment.scannerView.stopScanning();
                    fragment.scannerView.setProgress(100);
                    fragment.scoreText.setText("100分");
                    fragment.resultText.setText("恭喜您,暂无诈骗app存在");
                    //保存当前得分
                    PreferenceHelper.putValue("score", 100);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Marks the current server round. ScanCallback compares its own copy with this value to ignore
     * replies from earlier scans.
     */
    private long scanStartTime = 0;
    //在后台线程检测本地应用,需要时交给服务器检测
    private void runScan(){
        // A new handler is made for each scan. It is created on the calling thread, so messages
        // posted from the background thread are handled there, where the views are changed.
        mHandler = new MainHandler(this);
        scannerView.startScanning();

        new Thread(new Runnable() {
            @Override
            public void run() {
                //拉取本地应用列表,为空时直接停止扫描
                List<ApkBaseInfo> localApps = ApkUtils.getInstalledApkList();
                if(localApps.size() == 0){
                    // With no apps, display is skipped and message 112 reports an empty scan.
                    mHandler.sendEmptyMessage(112);
                    return;
                }
                //待上传的数据列表
                StringBuilder scanInfo = new StringBuilder();
                ResercedDataManager dataManager = new ResercedDataManager();
                int counter = 0;
                //扫描信息列表（拼接后）
                ArrayList<String> infoList = new ArrayList<>();
                for(int i = 0; i < localApps.size(); ++i) {
                    ApkBaseInfo baseInfo = localApps.get(i);
                    // This digest of name, publisher and signature digest is the key for the local
                    // white and black lists.
                    String key = StringUtils.md5(baseInfo.getAppName() + baseInfo.getPublisher() + baseInfo.getSignatureMd5());
                    ScanResultInfo resultInfo = new ScanResultInfo();
                    resultInfo.setApkPath(baseInfo.getApkPath());            //图标
                    resultInfo.setPublisher(baseInfo.getPublisher());        //发行商
                    resultInfo.setName(baseInfo.getAppName());               //名称
                    resultInfo.setVersion(baseInfo.getVersionName());        //版本
                    resultInfo.setLabel(normalLabel);                        //标签（默认正常）
                    // Every app is added to scanResults before the list checks, so white- and
                    // black-listed apps are displayed too.
                    scanResults.add(resultInfo);
                    //白名单,直接跳过
                    List<ResercedDataManager.FraudItem> itemList =
                            dataManager.queryFraudItems(ResercedDataManager.TYPE.WHITE_APP, key, false);
                    if(itemList.size() > 0){
                        // A white-listed app keeps the normal label and is neither sent to the
                        // server nor counted.
                        continue;
                    }

                    //黑名单,直接确定检测结果
                    itemList = dataManager.queryFraudItems(ResercedDataManager.TYPE.BLACK_APP, key, false);
                    if(itemList.size() > 0){
                        // A black-listed app takes the fraud type of the first match as its label
                        // and is not sent to the server.
                        resultInfo.setLabel(FraudTypeDictionary.getFraudType(FraudTypeDictionary.TAG.TAG_APK,
                                itemList.get(0).getFraudType()));
                        continue;
                    }

                    //添加APP信息作为key
                    String entity = baseInfo.getAppName() + "," + baseInfo.getPublisher() + "," + baseInfo.getSignatureMd5();
                    // The plain comma-joined text is the map key. The server returns it
                    // Base64-encoded in the apk field, and onSuccess decodes it to find this
                    // entry.
                    resultMap.put(entity, resultInfo);
                    // Each entry is Base64 without line breaks, followed by a comma, so every
                    // batch ends with a trailing comma.
                    scanInfo.append(Base64.encodeToString(entity.getBytes(),Base64.NO_WRAP));
                    scanInfo.append(",");
                    counter++;

                    //满30条或遍历到最后一条时,加入请求列表
                    if(counter == 30 || i == localApps.size() - 1){
                        // A batch closes at 30 entries or at the last app. For 65 apps that all
                        // need the server, the batches hold 30, 30 and 5.
                        infoList.add(scanInfo.toString());
                        //清除数据
                        scanInfo.delete(0, scanInfo.length());
                        counter = 0;
                    }
                }

                //剩余数据加入请求列表
                if(scanInfo.length() > 0){
                    // Catches entries left over when the last app was white- or black-listed,
                    // because the batch check above runs only for apps that reach it.
                    infoList.add(scanInfo.toString());
                }

                //没有需要服务器检测的数据,
                //开始扫描第一条
                if(infoList.size() == 0){
                    // All apps were settled locally, so display starts at once after sorting.
                    sortResults();
                    Message.obtain(mHandler, 111, 0).sendToTarget();
                }
                //在服务器端检测可疑app
                else {
                    // Every callback of this round gets this time stamp, which tells it apart from
                    // callbacks of later scans.
                    scanStartTime = System.currentTimeMillis();
                    // Counted before the first request is sent, so an early reply cannot bring the
                    // count to 0 while batches are still to be sent. onFinished starts display once
                    // this count returns to 0.
                    pendingRequests.set(infoList.size());
                    for(String item : infoList){
                        //发送网络请求
                        ServerApi.queryFraudInfo("1", null, item, null,
                                new ScanCallback(scanStartTime));
                    }
                }
            }
        }).start();
    }

    //正常的app移动到扫描列表前
    private void sortResults(){
        // Collections.sort is stable, so each group keeps the order from getInstalledApkList.
        // MainHandler inserts each item at the top, so normal apps are shown first and suspicious
        // ones end up at the head of the list.
        Collections.sort(scanResults, new Comparator<ScanResultInfo>() {
            @Override
            public int compare(ScanResultInfo lhs, ScanResultInfo rhs) {
                //正常的app排在可疑app前
                if(lhs.getLabel().equals(normalLabel)
                        && !rhs.getLabel().equals(normalLabel)){
                    return -1;
                } else if(!lhs.getLabel().equals(normalLabel)
                        && rhs.getLabel().equals(normalLabel)){
                    return 1;
                } else{
                    return 0;
                }
            }
        });
    }

    /**
     * @param fold true 变小
     */
    private void animateLayout(boolean fold){
        //view的动画参数
        float[][] data = new float[4][2];
        //圆环
        data[0][0] = scannerSize;
        // Folding shrinks the ring and both text sizes to 70% and halves the top margin. A 300 px
        // ring with a 100 px margin becomes 210 px with a 50 px margin.
        data[0][1] = scannerSize * 0.7f;
        data[1][0] = scannerTopMargin;
        data[1][1] = scannerTopMargin * 0.5f;
        //得分
        data[2][0] = scoreTextSize;
        data[2][1] = scoreTextSize * 0.7f;
        //扫描按钮
        data[3][0] = buttonTextSize;
        data[3][1] = buttonTextSize * 0.7f;

        //展开时交换起止值
        if(!fold){
            // Unfolding swaps each start and end value, so the animation runs from the folded
            // sizes back to the captured ones.
            for(int i = 0; i < 4; ++i){
                float temp = data[i][0];
                data[i][0] = data[i][1];
                data[i][1] = temp;
            }
        }

        PropertyValuesHolder sizeHolder =
                PropertyValuesHolder.ofFloat("size", data[0][0], data[0][1]);
        PropertyValuesHolder topMarginHolder =
                PropertyValuesHolder.ofFloat("margin_top", data[1][0], data[1][1]);
        PropertyValuesHolder scoreSizeHolder =
                PropertyValuesHolder.ofFloat("score_size", data[2][0], data[2][1]);
        PropertyValuesHolder buttonSizeHolder =
                PropertyValuesHolder.ofFloat("btn_size", data[3][0], data[3][1]);

        ValueAnimator animator =
                ValueAnimator.ofPropertyValuesHolder(sizeHolder, topMarginHolder,
                        scoreSizeHolder, buttonSizeHolder);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float size = (float) animation.getAnimatedValue("size");
                float topMargin = (float) animation.getAnimatedValue("margin_top");
                float score_size = (float) animation.getAnimatedValue("score_size");
                float btn_size = (float) animation.getAnimatedValue("btn_size");

                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) scannerContainer.getLayoutParams();
                params.topMargin = (int) topMargin;
                // Width and height are set from one value, which keeps the ring square.
                params.width = params.height = (int) size;
                scannerContainer.setLayoutParams(params);

                // Sizes are applied in pixels because they came from getTextSize, which returns
                // pixels.
                scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, score_size);
                scanButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, btn_size);
            }
        });
        animator.start();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    //处理服务器的检测请求
    private class ScanCallback implements RequestCallback{

        /**
         * Copy of scanStartTime taken when the request was sent. A mismatch marks a reply from an
         * earlier scan.
         */
        private long requestTime = 0;

        public ScanCallback(long time){
            this.requestTime = time;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(String result) {
            //不属于当前扫描的请求,直接返回，不统计结果
            if(requestTime != scanStartTime){
                return;
            }

            //保存服务器检测结果
            try{
                JSONObject resultJson = new JSONObject(result);
                JSONArray apkArray = resultJson.getJSONObject("data").getJSONArray("apks");
                int len = apkArray.length();
                for(int i = 0; i < len; i++) {
                    JSONObject apkObject = apkArray.getJSONObject(i);
                    // Only entries marked as fraud change a label, and all others stay normal.
                    if(apkObject.getString("is_fraud").equals("1")) {
                        //检测可疑
                        String apk = new String(Base64.decode(apkObject.getString("apk"), Base64.NO_WRAP));
                        ScanResultInfo resultInfo = resultMap.get(apk);
                        // An apk value that matches no entry in resultMap is ignored.
                        if(resultInfo != null){
                            resultInfo.setLabel(FraudTypeDictionary.getFraudType(FraudTypeDictionary.TAG.TAG_APK,
                                    apkObject.getString("desc")));
                        }
                    }
                }
            } catch (Exception e){
                // A malformed reply is only logged, and labels already set from earlier entries
                // stay in place.
                org.xutils.common.util.LogUtil.i("检测得分异常:" + e.getMessage());
            }
        }

        @Override
        public void onError(String error) {

        }

        @Override
        public void onFinished() {
            //还有未完成的请求或请求已过期时返回
            if(requestTime != scanStartTime ||
                    pendingRequests.decrementAndGet() != 0){
                return;
            }

            //排序检测结果并开始显示第一条
            sortResults();
            // Display begins at index 0 through MainHandler, on the handler's thread.
            Message.obtain(mHandler, 111, 0).sendToTarget();
        }
    }
}
