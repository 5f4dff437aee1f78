/*
 * Keeps a static handle to the running Application and a cached OAID string that other code reads
 * through the static getters. On start it installs the crash handler, then pre-initialises
 * UMConfigure by reflection when that class can be loaded, then asks OaidHelper for the OAID.
 * getOaid returns the empty string until the OaidHelper callback has delivered a value.
 */
package com.a1782963531828;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.a1782963531828.handler.CrashHandler;
import com.a1782963531828.util.OaidHelper;

/**
 * Application类 - 应用初始化
 */
public class App extends Application {

    private static final String TAG = "App";

    private static App instance;
    private static String oaid = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 初始化崩溃捕获
        CrashHandler.install(this);

        // 预初始化友盟（反射调用，SDK不可用时跳过）
        try {
            // Reflection lets startup continue when the class is missing; any Throwable is logged
            // and skipped.
            Class<?> umCfg = Class.forName("com.umeng.commonsdk.UMConfigure");
            umCfg.getMethod("setLogEnabled", boolean.class).invoke(null, false);
            umCfg.getMethod("preInit", Context.class, String.class, String.class)
                    .invoke(null, this, "6100000000000000", "DemoChannel");
        } catch (Throwable e) {
            Log.w(TAG, "UMConfigure not available, skip umeng preInit", e);
        }

        // 获取OAID
        OaidHelper.getOaid(this, new OaidHelper.OaidCallback() {
            @Override
            public void onOaidObtained(String oaidValue) {
                oaid = oaidValue;
            }
        });
    }

    public static App getInstance() {
        return instance;
    }

    public static String getOaid() {
        return oaid;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has assigned instance.
        return instance.getApplicationContext();
    }
}
