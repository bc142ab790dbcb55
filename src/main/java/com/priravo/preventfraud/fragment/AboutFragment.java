/*
 * Builds the About screen. bindViews wires seven rows to onClick, which opens an activity for most
 * rows, clears the cache and refreshes its size text, or runs an update check. The update check
 * creates an UpdateManager, registers a listener, then calls checkUpdate with the app's version
 * name, and the checkingUpdate flag blocks a second check until the listener reports a state. When
 * the manager asks for storage access, a MainActivity confirm dialog requests it with code 10, and
 * onRequestPermissionsResult resumes with downloadApk on the same manager. The cache size text is
 * refreshed on creation, whenever the fragment is shown again, and after clearing.
 */
package com.priravo.preventfraud.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.AboutUsActivity;
import com.priravo.preventfraud.activity.AgreementActivity;
import com.priravo.preventfraud.activity.FeedBackActivity;
import com.priravo.preventfraud.activity.MainActivity;
import com.priravo.preventfraud.activity.PermissionCallback;
import com.priravo.preventfraud.activity.RemindSettingActivity;
import com.priravo.preventfraud.activity.SearchReportActivity;
import com.priravo.preventfraud.util.ApkUtils;
import com.priravo.preventfraud.util.CacheUtil;
import com.priravo.preventfraud.util.UpdateManager;

import java.io.File;

/**
 * 关于Fragment
 */
public class AboutFragment extends BackHandledFragment implements View.OnClickListener{
    //更新模块查询状态信息
    private boolean checkingUpdate = false;
    /**
     * Created anew by each update check, so it is null until the update row has been clicked once.
     * onRequestPermissionsResult calls downloadApk on the instance from the latest check.
     */
    private UpdateManager updateManager;

    //缓存大小
    private TextView cacheSizeText;

    /**
     * Dialog text shown before the storage permission request made for the update download.
     */
    private static String storagePermissionHint =
            "小安需要您授予\"读写SD卡\"权限,用于存储应用更新文件,不用于获取任何用户个人隐私信息.如果未同意授权,小安将无法下载更新文件";
    /**
     * Dialog text shown before sending the user to the system screen for installing apps from
     * unknown sources.
     */
    private static String unknownSourcePermissionHint =
            "小安需要您授予\"安装未知来源应用\"权限,用于存储应用更新文件,不用于获取任何用户个人隐私信息.如果未同意授权,小安将无法下载更新文件";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // A clickable root consumes touches that land on its empty areas, so they are not passed
        // on to views below this layout.
        rootView.setClickable(true);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void bindViews(View root){
        //提醒设置
        root.findViewById(R.id.about_layout_remind).setOnClickListener(this);
        //关于我们
        root.findViewById(R.id.about_layout_we).setOnClickListener(this);
        //用户协议
        root.findViewById(R.id.about_layout_agreement).setOnClickListener(this);
        //APP评测报告查询
        root.findViewById(R.id.about_layout_searchReport).setOnClickListener(this);
        //检查更新
        root.findViewById(R.id.about_layout_update).setOnClickListener(this);
        //清理缓存
        root.findViewById(R.id.about_layout_cleanCache).setOnClickListener(this);
        //意见反馈
        root.findViewById(R.id.about_layout_feedback).setOnClickListener(this);

        // Looked up before updateCacheSize runs, because that method writes into this view.
        cacheSizeText = (TextView) root.findViewById(R.id.about_tv_cacheSize);
        //初始化缓存显示
        updateCacheSize();
    }

    //更新缓存大小
    private void updateCacheSize(){
        // Any exception from reading the cache size is only logged, and the previous text stays in
        // place.
        try {
            cacheSizeText.setText(CacheUtil.getCacheSize(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //更新缓存大小
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing a fragment keeps its view, so onCreateView does not run again.
        // Refreshing here picks up cache changes made while the fragment was hidden.
        if(!hidden){
            updateCacheSize();
        }
    }

    //存储权限申请结果: 已授权则开始下载更新
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 10 is the storage request made from the update listener. Both permissions are
        // checked directly instead of reading grantResults, so the download starts only when read
        // and write access are both held at this moment.
        if (requestCode == 10 && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            updateManager.downloadApk();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()){
            //提醒设置
            case R.id.about_layout_remind:
                intent = new Intent(getContext(), RemindSettingActivity.class);
                startActivity(intent);
                break;

            //关于我们
            case R.id.about_layout_we:
                intent = new Intent(getContext(), AboutUsActivity.class);
                startActivity(intent);
                break;

            //用户协议
            case R.id.about_layout_agreement:
                intent = new Intent(getContext(), AgreementActivity.class);
                startActivity(intent);
                break;

            //APP评测报告查询
            case R.id.about_layout_searchReport:
                intent = new Intent(getContext(), SearchReportActivity.class);
                startActivity(intent);
                break;

            //清理缓存
            case R.id.about_layout_cleanCache:
                // Clearing runs first, and the size is then read back from CacheUtil so the text
                // shows what is left after clearing.
                CacheUtil.clearCache(getContext());

                //重置缓存大小显示
                try{
                    cacheSizeText.setText(CacheUtil.getCacheSize(getContext()));
                    // The success toast appears only when reading the new size does not throw. An
                    // exception there gives the error toast instead, even though clearing has
                    // already run.
                    Toast.makeText(getContext(), "清理完毕", Toast.LENGTH_SHORT).show();
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getContext(), "清理出错", Toast.LENGTH_SHORT).show();
                }
                break;

            //意见反馈
            case R.id.about_layout_feedback:
                intent = new Intent(getContext(), FeedBackActivity.class);
                startActivity(intent);
                break;

            //检查更新
            case R.id.about_layout_update:
                //防止用户快速连续触发
                if(!checkingUpdate){
                    // Set before the manager is built and reset only inside onStateChanged, so
                    // clicks in between are ignored.
                    checkingUpdate = true;
                    updateManager = new UpdateManager(getActivity());

                    //设置状态变化回调
                    updateManager.setListener(new UpdateManager.UpdateManagerListener() {
                        @Override
                        public void onStateChanged(int state) {
                            // State 1 shows a dialog saying the installed version is already the
                            // latest, and state 4 shows a network-error toast. Any other state
                            // shows nothing.
                            if(state == 1){
                                MainActivity mainActivity = (MainActivity)getActivity();
                                mainActivity.showMessageDialog("确定", "当前版本已是最新版本", "提示", null);
                            } else if(state == 4){
                                Toast.makeText(getContext(), "网络异常", Toast.LENGTH_SHORT).show();
                            }
                            // Reset for every reported state, so the row accepts a new check after
                            // any outcome.
                            checkingUpdate = false;
                        }

                        //检查存储权限
                        @Override
                        public void onStoragePermissionNeeded() {
                            MainActivity mainActivity = (MainActivity)getActivity();
                            mainActivity.showConfirmDialog("去授权", "不授权",
                                    storagePermissionHint, "授权请求",
                                    new PermissionCallback() {
                                        @Override
                                        public void requestPermission() {
                                            // Request code 10 routes the answer to
                                            // onRequestPermissionsResult, which starts
                                            // downloadApk.
                                            requestPermissions(new String[]{
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                                        }

                                        @Override
                                        public void onDenied() {

                                        }
                                    });
                        }

                        //检查安装未知来源应用权限
                        @Override
                        public void onInstallPermissionNeeded(File apkFile) {
                            MainActivity mainActivity = (MainActivity)getActivity();
                            mainActivity.showConfirmDialog("去授权", "不授权",
                                    unknownSourcePermissionHint, "授权请求",
                                    new PermissionCallback() {
                                        @Override
                                        public void requestPermission() {
                                            // Opens the system settings screen that allows
                                            // installs from unknown sources.
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onDenied() {

                                        }
                                    });
                        }
                    });
                    // Called last, so the listener is in place before the manager can report
                    // anything.
                    updateManager.checkUpdate(ApkUtils.getAppVersionName());
                }
                break;

            default:
                break;
        }
    }
}
