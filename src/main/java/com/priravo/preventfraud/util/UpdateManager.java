/*
 * Asks the server for the current app version and shows an update dialog when it differs. It then
 * downloads the APK under a progress dialog, checks its signing certificates against the running
 * app and hands it to the installer. Outcomes reach an optional UpdateManagerListener as integer
 * states, and the listener is also asked to obtain storage or install permission when missing.
 * downloadApk reads downloadUrl set by a successful checkUpdate, so the check must run first.
 * After a storage grant the caller can call downloadApk itself.
 */
package com.priravo.preventfraud.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.config.CachePaths;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.view.CommonDialog;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 检测APP更新工具类
 */

public class UpdateManager {
    /**
     * The two permission callbacks end the flow here; the caller resumes it once permission is
     * granted.
     */
    public interface UpdateManagerListener {
        void onStateChanged(int state);

        void onStoragePermissionNeeded();

        void onInstallPermissionNeeded(File apkFile);
    }

    private Activity activity;
    /**
     * Set from the server response in checkUpdate and read by downloadApk.
     */
    private String downloadUrl;
    /**
     * Rebuilt on every download and dismissed by the download callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Handle of the running download, used by the progress dialog's cancel button.
     */
    private Callback.Cancelable downloadTask;
    private UpdateManagerListener listener;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate(final String localVersion) {
        ServerApi.fetchAppVersion(new RequestHelper.RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only code "0000" counts as success. Any other code reports state 4, and a
                    // malformed body reports state 1.
                    if ("0000".equals(jsonObject.getString("code"))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String version = data.getString("version");
                        downloadUrl = data.getString("download_url");
                        String publicTime = data.getString("public_time");
                        String content = data.getString("content");
                        // Versions are compared as plain strings for equality, so any difference,
                        // even an older server version, offers an update.
                        if (version.equals(localVersion)) {
                            notifyState(1);
                        } else {
                            // The text passes through Html.fromHtml, so markup in the server's
                            // release notes is rendered and <br> breaks the lines.
                            String message = "发布时间:" + publicTime + "<br>更新内容:<br>" + content;
                            new CommonDialog(activity, R.style.common_login_dialog, Html.fromHtml(message),
                                    new CommonDialog.ResultListener() {
                                        @Override
                                        public void onResult(Dialog dialog, boolean isSubmit, String content) {
                                            if (isSubmit) {
                                                notifyState(3);
                                                // On API 23+ both storage permissions must be
                                                // granted at runtime. If either is missing, the
                                                // listener is asked and no download starts here.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (ContextCompat.checkSelfPermission(activity,
                                                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                                            || ContextCompat.checkSelfPermission(activity,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                        if (listener != null) {
                                                            listener.onStoragePermissionNeeded();
                                                        }
                                                    } else
                                                        downloadApk();
                                                } else
                                                    downloadApk();
                                            } else {
                                                notifyState(2);
                                            }
                                        }
                                    }, true).setTitleText("发现新版本")
                                    .setCancelText("稍后更新")
                                    .setSubmitText("立即更新").show();
                        }
                    } else
                        notifyState(4);
                } catch (JSONException e) {
                    notifyState(1);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                Log.e("UpdateManager", "更新检测失败:" + msg);
                notifyState(4);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void downloadApk() {
        RequestParams params = new RequestParams(downloadUrl);
        params.setAutoResume(false);
        params.setAutoRename(false);
        // The timestamp gives each download a fresh file, and auto-rename and auto-resume are off
        // so the saved file stays exactly at apkFile.
        String apkName = "preventFraud" + System.currentTimeMillis() + ".apk";
        final File apkFile = new File(CachePaths.apkDir + apkName);
        params.setSaveFilePath(CachePaths.apkDir + apkName);
        params.setExecutor(new PriorityExecutor(2, true));
        params.setCancelFast(true);

        // The dialog is only built here; onStarted shows it once the request begins.
        showProgressDialog();

        downloadTask = x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // If the downloaded file's certificates differ from the installed app's, it is
                // deleted and state 2 is reported.
                if (!hasSameSignature(apkFile)) {
                    apkFile.delete();
                    Toast.makeText(activity, "安装包签名校验失败", Toast.LENGTH_LONG).show();
                    notifyState(2);
                    return;
                }

                // From API 26 installing needs the unknown-sources grant. Without it, the listener
                // receives the file so it can install after permission is given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        if(listener != null)
                            listener.onInstallPermissionNeeded(apkFile);
                    } else
                        ApkUtils.installApk(activity, apkFile);
                } else
                    ApkUtils.installApk(activity, apkFile);

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                notifyState(2);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onFinished() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                progressDialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Progress is shown in kilobytes.
                progressDialog.setMax((int) total / 1024);
                progressDialog.setProgress((int) (current / 1024));
            }
        });
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("新版本下载中");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and outside touches cannot close the dialog, so the cancel button is the
        // only way out. The button cancels the task and reports state 2.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消下载",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadTask.cancel();
                        notifyState(2);
                    }
                });

    }

    public void setListener(UpdateManagerListener listener) {
        this.listener = listener;
    }

    private boolean hasSameSignature(File apkFile) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An archive that cannot be parsed or carries no signatures fails the check.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
            return false;
        try {
            PackageInfo selfInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the certificate arrays element by element in order, so both
            // must hold the same signers in the same order.
            return Arrays.equals(selfInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 状态: 1 无需更新, 2 取消更新或下载, 3 开始更新, 4 检测失败
    private void notifyState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }
}
