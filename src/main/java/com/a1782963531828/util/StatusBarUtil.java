/*
 * Sets up an Activity's window so the app draws the status bar background itself, with a colour
 * given as a string.
 */
package com.a1782963531828.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具：窗口自己绘制状态栏背景，页面留在状态栏下方
 */
public class StatusBarUtil {

    public static void setImmersive(Activity activity) {
        Window window = activity.getWindow();
        // While the translucent-status flag is set, the system draws its own scrim and
        // setStatusBarColor has no visible effect, so the flag is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    public static void setStatusBarColor(Activity activity, String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; "#1a1a2e"
        // is accepted.
        activity.getWindow().setStatusBarColor(Color.parseColor(color));
    }
}
