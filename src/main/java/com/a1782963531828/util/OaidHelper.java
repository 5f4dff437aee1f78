/*
 * Hands one device identifier to a callback. It first tries the MSA SDK's OAID through reflection.
 * It falls back to the Android ID when the SDK is missing, throws, returns an empty value or does
 * not answer within 3 seconds. getOaid arms a main-thread timeout, then starts getOaidByMsa with a
 * wrapping callback. The timeout, the SDK callback and the exception path share one flag; the
 * first to set it delivers, and the others return silently. The fallback value can itself be an
 * empty string.
 */
package com.a1782963531828.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * OAID获取工具类
 * 优先通过 MSA SDK 获取OAID，不可用时回退到 Android ID
 */
public class OaidHelper {

    private static final String TAG = "OaidHelper";
    private static final long TIMEOUT_MS = 3000;

    public interface OaidCallback {
        void onOaidObtained(String oaid);
    }

    public static void getOaid(Context context, OaidCallback callback) {
        if (callback == null) return;

        Context appContext = context.getApplicationContext();
        // A one-element array lets the lambda and the anonymous class share a mutable flag, and it
        // also serves as their lock.
        final boolean[] callbackCalled = {false};

        // 超时回退
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable timeoutRunnable = () -> {
            // Test-and-set under the lock, so only the first of the three paths goes on to
            // deliver.
            synchronized (callbackCalled) {
                if (callbackCalled[0]) return;
                callbackCalled[0] = true;
            }
            // 回退到 Android ID
            String fallbackId = getAndroidId(appContext);
            Log.w(TAG, "OAID获取超时, 回退到Android ID: " + fallbackId);
            callback.onOaidObtained(fallbackId);
        };
        // The timer is armed before the SDK is called, so an SDK that never calls back still ends
        // in the fallback after 3000 ms.
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);

        // 尝试通过 MSA SDK 获取 OAID
        try {
            getOaidByMsa(appContext, new OaidCallback() {
                @Override
                public void onOaidObtained(String oaid) {
                    synchronized (callbackCalled) {
                        if (callbackCalled[0]) return;
                        callbackCalled[0] = true;
                    }
                    // Cancels the pending timeout. The flag would already stop it from delivering,
                    // so this only avoids a useless run.
                    mainHandler.removeCallbacks(timeoutRunnable);

                    // A null and an empty OAID both fall back to the Android ID.
                    if (oaid != null && !oaid.isEmpty()) {
                        Log.d(TAG, "OAID获取成功: " + oaid);
                        callback.onOaidObtained(oaid);
                    } else {
                        // OAID为空，回退到 Android ID
                        String fallbackId = getAndroidId(appContext);
                        Log.w(TAG, "OAID为空, 回退到Android ID: " + fallbackId);
                        callback.onOaidObtained(fallbackId);
                    }
                }
            });
        } catch (Exception e) {
            // MSA SDK 初始化失败，回退到 Android ID
            Log.e(TAG, "MSA SDK初始化失败, 回退到Android ID", e);
            // Reached when a class or method is missing or an init call throws. The flag is still
            // checked, because the SDK callback may already have fired before the exception.
            synchronized (callbackCalled) {
                if (callbackCalled[0]) return;
                callbackCalled[0] = true;
            }
            mainHandler.removeCallbacks(timeoutRunnable);
            String fallbackId = getAndroidId(appContext);
            callback.onOaidObtained(fallbackId);
        }
    }

    /**
     * 通过 MSA SDK 反射调用获取 OAID
     */
    private static void getOaidByMsa(Context context, OaidCallback callback) throws Exception {
        // 反射加载 JLibrary
        Class<?> jLibraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
        // InitEntry is called first, before any other SDK class is loaded.
        java.lang.reflect.Method initEntryMethod = jLibraryClass.getMethod("InitEntry", Context.class);
        initEntryMethod.invoke(null, context);

        // 反射加载 IdSupplier
        Class<?> idSupplierClass = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
        java.lang.reflect.Method getOAIDMethod = idSupplierClass.getMethod("getOAID");

        // 反射加载 IGetterCallBack
        Class<?> iGetterCallBackClass = Class.forName("com.bun.miitmdid.supplier.IGetterCallBack");

        // 创建回调代理
        Object callbackProxy = java.lang.reflect.Proxy.newProxyInstance(
            iGetterCallBackClass.getClassLoader(),
            new Class[]{iGetterCallBackClass},
            new java.lang.reflect.InvocationHandler() {
                @Override
                public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
                    // The dynamic proxy implements the SDK's callback interface without a
                    // compile-time dependency. Only onSupplierSupport is handled: its first
                    // argument is the supplier whose getOAID is read, and a missing or failing
                    // supplier reports null. Every method returns null.
                    if ("onSupplierSupport".equals(method.getName())) {
                        if (args != null && args.length > 0 && args[0] != null) {
                            try {
                                String oaid = (String) getOAIDMethod.invoke(args[0]);
                                callback.onOaidObtained(oaid);
                            } catch (Exception e) {
                                Log.e(TAG, "从IdSupplier获取OAID失败", e);
                                callback.onOaidObtained(null);
                            }
                        } else {
                            callback.onOaidObtained(null);
                        }
                    }
                    return null;
                }
            }
        );

        // 反射加载 MdidSdkHelper
        Class<?> mdidSdkHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");

        // 调用 MdidSdkHelper.InitSdk
        java.lang.reflect.Method initSdkMethod = mdidSdkHelperClass.getMethod(
            "InitSdk", Context.class, iGetterCallBackClass);
        // InitSdk receives the proxy; the OAID reaches getOaid whenever the SDK calls
        // onSupplierSupport.
        initSdkMethod.invoke(null, context, callbackProxy);
    }

    /**
     * 获取 Android ID 作为 OAID 回退方案
     */
    private static String getAndroidId(Context context) {
        try {
            String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null, empty and one specific fixed value are rejected, and the method then returns
            // "".
            if (androidId != null && !androidId.isEmpty() && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }
        } catch (Exception e) {
            Log.e(TAG, "获取Android ID失败", e);
        }
        return "";
    }
}
