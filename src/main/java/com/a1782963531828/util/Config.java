/*
 * Compile-time constants that configure the app: the home URL, URL scheme and user-agent suffix,
 * screen, start-image and ad timing settings, status bar colour and orientation, and feature
 * switches for analytics, OAID checks, the hover ball and location permission, plus the default
 * shortcut list.
 */
package com.a1782963531828.util;

public class Config {
    public static final String HOME_URL = "https://app.example";
    public static final String SCHEME_URL = "";
    public static final String URL_SCHEME = "baojia123";
    public static final String UA_SUFFIX = "123BaoJia/1.0";
    public static final boolean KEEP_SCREEN_ON = false;
    public static final boolean IMMERSIVE_MODE = true;
    public static final boolean SHOW_START_IMAGE = true;
    public static final String START_IMAGE = "image.png";
    public static final long START_IMAGE_TIME = 2000;
    public static final long OPEN_AD_TIME = 0;
    public static final int OPEN_AD_COUNT = 0;
    public static final String STATUS_BAR_COLOR = "#1a1a2e";
    public static final String ORIENTATION = "portrait";
    public static final int EXIT_MODE = 1;
    public static final boolean SUPPORT_DIY_URL = true;
    public static final boolean CHECK_OAID = true;
    public static final boolean ANALYTICS_ENABLED = true;
    public static final boolean SHOW_HOVER_BALL = false;
    public static final int HOVER_BALL_STYLE = 1;
    public static final int HOVER_BALL_X = -1;
    public static final int HOVER_BALL_Y = -1;
    public static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
    /**
     * Each row is a {display name, URL} pair with exactly two entries.
     */
    public static final String[][] DEFAULT_SHORTCUTS = {
        {"360搜索", "https://m.so.com"},
        {"百度", "https://m.baidu.com"}
    };
    public static final boolean LOCATION_PERMISSION = false;
}
