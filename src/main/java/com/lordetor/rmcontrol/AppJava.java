/*
 * Publishes the application object through three static accessors, applies the saved language, and
 * sets up AutoSize screen adaptation. It also registers a listener for app-wide foreground and
 * background transitions. For one package name, going to the background sends a command, stores
 * the current activity and disconnects the device. Returning to the foreground then closes and
 * reconnects from that activity if it is a RemoteActivity. Every return to the foreground also
 * rebuilds the BLE library options, whatever the package.
 */
package com.lordetor.rmcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.bean.BleRssiDevice;
import com.lordetor.rmcontrol.tools.ActivityManager;
import com.lordetor.rmcontrol.tools.ForegroundCallbacks;
import com.lordetor.rmcontrol.tools.LangUtils;
import com.lordetor.rmcontrol.tools.MyBleWrapperCallback;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.Locale;
import java.util.UUID;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.onAdaptListener;
import me.jessyan.autosize.utils.AutoSizeLog;

public class AppJava extends Application {

    /**
     * All three statics hold the same instance and are set at the start of onCreate; code that
     * runs before then gets null from every accessor.
     */
    private static AppJava sInstances;
    private static AppJava myApp;
    private static Context sContext;
    private static final String PROCESS_NAME = "com.lordetor";
    private static final String TAG = "dana";

    public static AppJava getApp() {
        return myApp;
    }
    public static AppJava getInstances() {
        return sInstances;
    }
    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These are set before anything else so that getContext is already non-null when the
        // foreground listener passes sContext to the BLE library.
        sInstances = this;
        sContext = this;
        myApp = this;
        // 切换国际化文件
        onLanguageChange();
        // 初始化屏幕适配框架
        initAutoSize();

        // 初始化页面全局监听
        ForegroundCallbacks.init(this);
        // onBecameBackground stores the activity in ActivityManager, and onBecameForeground reads
        // it back from there to decide whether to reconnect.
        ForegroundCallbacks.get().addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground(Activity activity) {

                // 回到了前台
                if((Utils.getInstance() != null) && (Utils.getInstance().isLoadFinished())){
                    // The reconnect path runs only for the "com.lordetor.lp2" package and only once
                    // Utils has finished loading.
                    if(Utils.getPackageName().equals("com.lordetor.lp2")){
                        // Reconnection happens only when the link is down and the stored activity
                        // is a RemoteActivity; any other screen gets no reconnect and no loading
                        // dialog.
                        if(!Utils.getInstance().isConnected){
                            Activity currentActivity = ActivityManager.getInstance().getCurrentActivity();
                            // 在RemoteActivity界面时，关闭设备后重新连接
                            if(currentActivity instanceof RemoteActivity){
                                Utils.getInstance().showLoading(currentActivity, currentActivity.getString(R.string.m_reconnecting));
                                // This runs off the UI thread because of the one-second sleep
                                // between closing and reconnecting; if the sleep is interrupted,
                                // the trace is printed and reconnection still runs.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.getInstance().closeDevice();
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        Utils.getInstance().reconnection(currentActivity);
                                    }
                                }).start();
                            }
                        }
                    }
                }

                // This block runs on every return to the foreground, not just the first, and
                // whether or not the reconnect branch ran. The 16-bit service, write and notify
                // UUIDs are expanded to 128-bit strings before parsing, and timings are in
                // milliseconds, so 10 * 1000 gives 10 s.
                Ble.options()
                        .setLogBleEnable(true)//设置是否输出打印蓝牙日志
                        .setThrowBleException(true)//设置是否抛出蓝牙异常
                        .setLogTAG("AndroidBLE")//设置全局蓝牙操作日志TAG
                        .setAutoConnect(false)//设置是否自动连接
                        .setIgnoreRepeat(false)//设置是否过滤扫描到的设备(已扫描到的不会再次扫描)
                        .setConnectFailedRetryCount(5)
                        .setConnectTimeout(10 * 1000)//设置连接超时时长
                        .setScanPeriod(10 * 1000)//设置扫描时长
                        .setMaxConnectNum(6)//最大连接数量
                        .setUuidService(UUID.fromString(UuidUtils.uuid16To128("fd00")))//设置主服务的uuid
                        .setUuidWriteCha(UUID.fromString(UuidUtils.uuid16To128("fd01")))//设置可写特征的uuid
                        .setUuidNotifyCha(UUID.fromString(UuidUtils.uuid16To128("fd03")))//设置可通知特征的uuid
                        .setFactory(new BleFactory() {
                            // With this factory, the library builds a BleRssiDevice from each
                            // address and name pair it reports.
                            @Override
                            public BleRssiDevice create(String address, String name) {
                                return new BleRssiDevice(address, name);
                            }
                        })//自定义BleDevice (如果不设置，则使用BleDevice）
                        .setBleWrapperCallback(new MyBleWrapperCallback())//自定义BleWrapperCallback的实现类
                        .create(sContext, new Ble.InitCallback() {
                            @Override
                            public void success() {
                                BleLog.e("MainApplication", "初始化成功");
                            }

                            @Override
                            public void failed(int failedCode) {
                                BleLog.e("MainApplication", "初始化失败：" + failedCode);
                            }
                        });

            }

            @Override
            public void onBecameBackground(Activity activity) {
                // 已全部退到后台
                if((Utils.getInstance() != null) && (Utils.getInstance().isLoadFinished())){
                    if(Utils.getPackageName().equals("com.lordetor.lp2")){
                        // The order matters here: the bytes are sent while the device is still
                        // connected, then the activity is stored, and only then is the link
                        // dropped.
                        Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 1, (byte) 0, (byte) 110});
                        // 设置当前activity，回到前台重连时用到
                        ActivityManager.getInstance().setCurrentActivity(activity);
                        Utils.getInstance().disconnectDevice();
                    }
                }
            }
        });
    }

    // 绑定语言
    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the stored language before attaching, so resources
        // resolved from the very start use that language.
        super.attachBaseContext(LangUtils.attachBaseContext(base, LangUtils.getLang(base)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The stored language is applied again after each configuration change, so resources go
        // back to the saved choice.
        super.onConfigurationChanged(newConfig);
        // 切换国际化文件
        onLanguageChange();
    }
    // 切换国际化
    private void onLanguageChange(){
        LangUtils.changeLanguage(this, LangUtils.getLang(this));
    }

    // 初始化屏幕适配框架
    private void initAutoSize() {
        // 兼容多进程的初始化
        AutoSize.initCompatMultiProcess(this);
        // initCompatMultiProcess runs before this configuration. The listener logs each target's
        // class name before and after adaptation, and setCustomFragment(true) extends adaptation
        // to Fragments.
        AutoSizeConfig.getInstance()
                // 屏幕适配监听器
                .setOnAdaptListener(new onAdaptListener() {
                    @Override
                    public void onAdaptBefore(Object target, Activity activity) {
                        // 打印当前 target 的名称
                        AutoSizeLog.d(String.format(Locale.ENGLISH, "%s onAdaptBefore!", target.getClass().getName()));
                    }

                    @Override
                    public void onAdaptAfter(Object target, Activity activity) {
                        AutoSizeLog.d(String.format(Locale.ENGLISH, "%s onAdaptAfter!", target.getClass().getName()));
                    }
                })
                // 是否开启对 Fragment 的适配
                .setCustomFragment(true);
    }

}
