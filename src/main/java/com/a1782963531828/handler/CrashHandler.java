/*
 * Records each uncaught exception to logcat and appends it, with a timestamp and the thread name,
 * to crash.log in the app's private files directory, then passes it to the default handler that
 * was in place before. install has to run for any of this to happen: it reads the current default
 * handler and puts a new instance in its place, so handlers chain in the order they were
 * installed.
 */
package com.a1782963531828.handler;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 崩溃捕获：记录未捕获异常后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_FILE = "crash.log";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        // Keeps the application context rather than the caller's, because this handler stays the
        // process-wide default for as long as the process runs.
        this.context = context.getApplicationContext();
        this.previousHandler = previousHandler;
    }

    public static void install(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String trace = Log.getStackTraceString(throwable);
        Log.e(TAG, "Uncaught exception in " + thread.getName() + "\n" + trace);
        // Appended, so earlier crashes stay in the file.
        try (PrintWriter out = new PrintWriter(new FileWriter(
                new File(context.getFilesDir(), CRASH_FILE), true))) {
            out.println(System.currentTimeMillis() + " " + thread.getName());
            out.println(trace);
        } catch (IOException e) {
            // A failed write is only logged, so the earlier handler below still receives the
            // throwable.
            Log.e(TAG, "崩溃日志写入失败", e);
        }
        // This is null when no default handler existed before install; the exception then ends
        // here once it has been recorded.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
