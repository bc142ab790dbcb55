package com.priravo.preventfraud.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台监控服务, 由SplashActivity启动
 */
public class MonitorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
