/*
 * Runs a caller-supplied TimerCallback repeatedly, either on the main thread or on a daemon
 * java.util.Timer thread, chosen once by the mainThread or background factory. On the main thread,
 * a Handler Runnable reposts itself after each tick. start and startDelayed differ only in when
 * the first tick happens. Both set the shared running flag that every tick checks before calling
 * back. stop clears that flag and tears down whichever scheduler was built, and it nulls the
 * handler, timer and task so a later start builds fresh ones.
 */
package com.a1782963531828.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 通用定时器工具类 
 * 
 * 功能：提供轻量级 的定时任务执行器，有多种调用模式
 * 
 * 封装步骤：  
 * 1、封装两套定时器实现：
 *	-主线程模式（使用Handler 实现）
 *	-后台线程模式（使用TIMER 实现）
 * 2、定义回调接口TIMERCALLBACK，由调用方实现定时逻辑
 * 3、提供工厂方法mainThread()和background()创建实例
 * 4、统一的start() 和stop() 控制生命周期
 * 5、内置异常保护，防止回调异常导致定时器停止 
 * 
 * 注意事项： 
 * 1、优先使用工厂方法mainThread()/background() 创建实例
 * 2、Timer 需要手动stop() 防止内存泄漏，实现/任务结束时调用
 * 3、回调抛出异常会被自动捕获并忽略
 * 4、使用后台模式时注意在onDestroy()中停止任务
 * 
 * 示例:
 * TimerHelper timer = TimerHelper.mainThread(1000, () -> {
 * // 每秒执行一次
 * });
 * timer.start();
 * 
 * 		// 停止
 * 		timer.stop();
 * 		timer = null;
 * 
 */
public class TimerHelper {
	/**定时器运行标志**/
	private boolean running = false;
	/**定时间隔（毫秒）**/
	private final long interval;
	/**回调逻辑（接口类型）**/
	private final TimerCallback callback;
	/**主线程Handler，通过Looper.getMainLooper() 创建**/ 
	private Handler handler;
	/**主线程模式下循环执行的Runnable任务**/
	private Runnable handlerTask;
	/**定时器 --使用后台守护线程**/
	private Timer timer; 
	/**后台线程模式下的定时任务**/
	private TimerTask timerTask;
	/**标志：是否在主线程执行**/
	private final boolean runOnMainThread;
	
	/**
	 * 回调接口
	 * 定时任务的回调逻辑 
	 */
	public interface TimerCallback {
		void onTick();
	}
	
	/**
	 * 私有构造函数，仅允许通过工厂方法创建
	 */
	private TimerHelper(long interval, boolean runOnMainThread, TimerCallback callback) {
		this.interval = interval;
		this.runOnMainThread = runOnMainThread;
		this.callback = callback;
	}
	
	/**
	 * 创建UI线程定时器
	 * 
	 */
	public static TimerHelper mainThread(long interval, TimerCallback callback) {
		return new TimerHelper(interval, true, callback);
	}
	
	/**
	 * 创建后台线程定时器
	 * 
	 */
	public static TimerHelper background(long interval, TimerCallback callback) {
		return new TimerHelper(interval, false, callback);
	}
	
	/**
	 * 开始 定时器，立即执行第一次回调
	 * -主线程模式：使用Handler.postDelayed() 实现
	 * -后台线程模式：使用Timer.schedule() 实现
	 * 
	 */
	public void start() {
		// A second start while running is ignored, so the schedule is never duplicated; call stop
		// first to restart.
		if (running) {
			return;
		}
		running = true;
		
		if (runOnMainThread) {
            handler = new Handler(Looper.getMainLooper());
            // Each run reposts itself only after onTick returns, so ticks are interval plus the
            // callback's run time apart: with interval 1000 and a 200 ms callback, ticks start
            // about 1200 ms apart.
            handlerTask = new Runnable() {
                @Override
                public void run() {
                    // A tick already queued when stop ran exits here without calling back.
                    if (!running) {
                    	return;
                    }
                    if (callback != null) {
                        try {
                        	callback.onTick();
                        } catch (Exception e) {
                        }
                    }
                    // onTick may call stop, which clears running and nulls handler; checking again
                    // here keeps the Runnable from reposting.
                    if (running) {
                    	handler.postDelayed(this, interval);
                    }
                }
            };
            // post queues the first tick for the next main-loop turn, so it does not run inside
            // start itself.
            handler.post(handlerTask);
        } else {
            // The true argument makes the Timer thread a daemon, so it does not keep the process
            // alive.
            timer = new Timer(true);
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!running) {
                    	return;
                    }
                    if (callback != null) {
                        try {
                        	callback.onTick();
                        } catch (Exception e) {
                        }
                    }
                }
            };
            // Timer.schedule with a period uses fixed-delay timing and rejects a period of zero or
            // less, so interval must be positive in this mode.
            timer.schedule(timerTask, 0, interval);
        }
	}
	
	/**
	 * 开始定时器，延迟首次执行
	 * 
	 */
	public void startDelayed(long delay) {
		if (running) {
			return;
		}
		running = true;
		 
		if (runOnMainThread) {
            handler = new Handler(Looper.getMainLooper());
            handlerTask = new Runnable() {
                @Override
                public void run() {
                    if (!running) {
                    	return;
                    }
                    if (callback != null) {
                        try {
                        	callback.onTick();
                        } catch (Exception e) {
                        }
                    }
                    if (running) {
                    	handler.postDelayed(this, interval);
                    }
                }
            };
            // Only the first run waits for delay; later runs follow every interval.
            handler.postDelayed(handlerTask, delay);
        } else {
            timer = new Timer(true);
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!running) {
                    	return;
                    }
                    if (callback != null) {
                        try {
                        	callback.onTick();
                        } catch (Exception e) {
                        }
                    }
                }
            };
            timer.schedule(timerTask, delay, interval);
        }
	}
	
	/**
	 * 停止 定时器
	 *  
	 */
	public void stop() {
		running = false;
		// Stopping an instance that never started does nothing, since these fields are still null.
		if (handler != null && handlerTask != null) {
            handler.removeCallbacks(handlerTask);
            handler = null;
            handlerTask = null;
        }
        if (timer != null) {
            // cancel discards pending runs; a run already executing finishes, and the running
            // check stops any further call back.
            timer.cancel();
            timer = null;
        }
        timerTask = null;
	}
	
	/**
	 * 是否 运行中
	 * 
	 */
	public boolean isRunning() {
		return running;
	}
}
