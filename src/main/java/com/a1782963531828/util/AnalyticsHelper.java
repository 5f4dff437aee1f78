/*
 * Forwards analytics events and lifecycle notifications to an analytics agent class that is looked
 * up by name at run time, so the app runs whether or not that library is present. isAvailable
 * resolves the class once and caches the outcome in shared static fields. invokeStatic and
 * eventValue then find a static method by name and parameter types and call it with the
 * application context from App. Every call swallows any failure, so tracking never throws to
 * callers. The track* methods build string maps with fixed event IDs and keys, turning null values
 * into empty strings.
 */
package com.a1782963531828.util;

import android.content.Context;

import com.a1782963531828.App;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Android Umeng+ 事件统计门面工具类
 */
public final class AnalyticsHelper {

    private static final String TAG = "AnalyticsHelper";

    /**
     * Three states: null means not yet checked, and true or false then holds for the rest of the
     * process. volatile lets the unlocked fast path in isAvailable see the value written inside
     * the lock.
     */
    private static volatile Boolean sAvailable = null;
    /**
     * Assigned only when the lookup succeeds, and before sAvailable becomes true, so any caller
     * that sees true finds this non-null.
     */
    private static Class<?> sMobclickClass = null;

    private AnalyticsHelper() {}

    private static boolean isAvailable() {
        // Double-checked locking: this first check skips the lock after the first call, and the
        // second check inside the lock stops two threads from both doing the first lookup.
        if (sAvailable != null) return sAvailable;
        synchronized (AnalyticsHelper.class) {
            if (sAvailable == null) {
                try {
                    sMobclickClass = Class.forName("com.umeng.analytics.MobclickAgent");
                    sAvailable = true;
                } catch (Throwable t) {
                    // Any Throwable, including class-loading errors, marks the library as absent
                    // for good; the lookup is not retried.
                    sAvailable = false;
                }
            }
        }
        return sAvailable;
    }

    private static void invokeStatic(String methodName, Class<?>[] paramTypes, Object[] args) {
        if (!isAvailable()) return;
        try {
            // The method is looked up again on every call. paramTypes must match the declared
            // parameters exactly, so int needs int.class rather than Integer.class. A mismatch
            // makes getMethod throw, and the event is silently dropped.
            Method m = sMobclickClass.getMethod(methodName, paramTypes);
            m.invoke(null, args);
        } catch (Throwable ignored) {
        }
    }

    public static void event(String eventId) {
        invokeStatic("onEvent",
                new Class[]{Context.class, String.class},
                new Object[]{App.getContext(), eventId});
    }

    public static void event(String eventId, Map<String, String> params) {
        invokeStatic("onEvent",
                new Class[]{Context.class, String.class, Map.class},
                new Object[]{App.getContext(), eventId, params});
    }

    /**
     * Wraps one key/value pair in a map and delegates to the map overload; unlike the track
     * methods, a null key or value is passed through unchanged.
     */
    public static void event(String eventId, String key, String value) {
        Map<String, String> map = new HashMap<>(1);
        map.put(key, value);
        event(eventId, map);
    }

    /**
     * Builds the same one-entry map as event(eventId, key, value) and adds amount as a fourth
     * argument. That argument is matched through int.class and autoboxed for invoke.
     */
    public static void eventValue(String eventId, String key, String value, int amount) {
        if (!isAvailable()) return;
        try {
            Map<String, String> map = new HashMap<>(1);
            map.put(key, value);
            Method m = sMobclickClass.getMethod("onEventValue",
                    Context.class, String.class, Map.class, int.class);
            m.invoke(null, App.getContext(), eventId, map, amount);
        } catch (Throwable ignored) {
        }
    }

    public static final String EVENT_FIRST_LAUNCH = "first_launch";
    public static final String EVENT_OPEN_APP = "open_app";
    public static final String EVENT_PAGE_VIEW = "page_view";
    public static final String EVENT_BTN_CLICK = "btn_click";
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_SHORTCUT_ADD = "shortcut_add";
    public static final String EVENT_SHORTCUT_OPEN = "shortcut_open";
    public static final String EVENT_DOWNLOAD = "download";
    public static final String EVENT_HOVERBALL_SHOW = "hoverball_show";
    public static final String EVENT_SEARCH = "search";

    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DURATION = "duration";

    public static void trackFirstLaunch() { event(EVENT_FIRST_LAUNCH); }
    /**
     * Example: trackPageView(null, "Home") sends page_view with {url="", title="Home"}.
     */
    public static void trackPageView(String url, String title) {
        Map<String, String> m = new HashMap<>(2);
        m.put(KEY_URL, url != null ? url : "");
        m.put(KEY_TITLE, title != null ? title : "");
        event(EVENT_PAGE_VIEW, m);
    }
    public static void trackBtnClick(String name) { event(EVENT_BTN_CLICK, KEY_NAME, name != null ? name : ""); }
    public static void trackShare(String url) { event(EVENT_SHARE, KEY_URL, url != null ? url : ""); }
    public static void trackShortcutAdd(String name, String url) {
        Map<String, String> m = new HashMap<>(2);
        m.put(KEY_NAME, name != null ? name : "");
        m.put(KEY_URL, url != null ? url : "");
        event(EVENT_SHORTCUT_ADD, m);
    }
    public static void trackShortcutOpen(String name) { event(EVENT_SHORTCUT_OPEN, KEY_NAME, name != null ? name : ""); }
    public static void trackDownload(String url, String type) {
        Map<String, String> m = new HashMap<>(2);
        m.put(KEY_URL, url != null ? url : "");
        m.put(KEY_TYPE, type != null ? type : "");
        event(EVENT_DOWNLOAD, m);
    }
    public static void trackHoverBallShow() { event(EVENT_HOVERBALL_SHOW); }

    /**
     * Lifecycle pass-throughs: onResume and onPause send the application context, while
     * onPageStart and onPageEnd send only the page name they are given.
     */
    public static void onResume() {
        invokeStatic("onResume", new Class[]{Context.class}, new Object[]{App.getContext()});
    }
    public static void onPause() {
        invokeStatic("onPause", new Class[]{Context.class}, new Object[]{App.getContext()});
    }
    public static void onPageStart(String name) {
        invokeStatic("onPageStart", new Class[]{String.class}, new Object[]{name});
    }
    public static void onPageEnd(String name) {
        invokeStatic("onPageEnd", new Class[]{String.class}, new Object[]{name});
    }
}
