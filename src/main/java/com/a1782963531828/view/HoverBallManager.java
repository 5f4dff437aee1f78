/*
 * Puts a HoverBallView into its own overlay window through WindowManager and links the ball's taps
 * and drags to a menu and to a HoverBallCallback. The position is loaded from SharedPreferences at
 * construction and saved whenever it changes, so the ball reappears where it was left. A tap
 * builds an AlertDialog whose entries depend on the state given to updateNavigationState. The
 * chosen entry goes to the callback, with the URL from updateCurrentUrl for share and save.
 * Callers check or request overlay permission, set the callback, then call show and later hide.
 */
package com.a1782963531828.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮窗生命周期管理 
 * 
 * 功能：管理悬浮球 的外观和行为
 * 
 * 设计思路：
 * 1、use WindowManager as ballscreen-pop-layer
 * 2、control show.drag.click.hide
 * 3、link ballview and menu click action 
 * 
 * 注意事项： 
 * 1、通过Activity 获取context，不依赖Application
 * 2、悬浮窗权限检测：android 6.0+使用Settings.canDrawOverlays
 * 3、悬浮窗类型：android 8.0+使用TYPE_APPLICATION_OVERLAY 
 * 
 * 示例:
 * HoverBallManager manager = new HoverBallManager(activity);
 * 		// 显示悬浮球
 * manager.show();
 * 		// 隐藏悬浮球 
 * manager.hide();
 * 
 */
public class HoverBallManager {
	private static final String TAG = "HoverBallManager";
	
	private static final String PREFS_NAME = "hover_ball_prefs";
	private static final String KEY_POS_X = "pos_x";
	private static final String KEY_POS_Y = "pos_y";
	
	private static final int DEFAULT_X = 0;
	private static final int DEFAULT_Y = 200;
	
	/**
	 * Menu tags are kept apart from list positions because the back and forward entries are left
	 * out when unavailable, which shifts every position after them.
	 */
	private static final int ACTION_HOME = 1;
	private static final int ACTION_BACK = 2;
	private static final int ACTION_FORWARD = 3;
	private static final int ACTION_REFRESH = 4;
	private static final int ACTION_SHARE = 5;
	private static final int ACTION_ADD_SHORTCUT = 6;
	private static final int ACTION_SHOW_SHORTCUTS = 7;
	private static final int ACTION_SAVE_PAGE = 8;
	private static final int ACTION_EXIT = 9;
	
	private final Activity mActivity;
	private final WindowManager mWindowManager;
	private final SharedPreferences mPrefs;
	
	private HoverBallView mHoverBallView;
	private WindowManager.LayoutParams mLayoutParams;
	
	private boolean mIsShowing = false;
	/**
	 * The style is handed to the view when show first creates it; setStyle forwards later changes.
	 */
	private int mStyle = 1;
	private int mPositionX;
	private int mPositionY;
	
	private HoverBallCallback mCallback;
	
	private boolean mCanGoBack = false;
	private boolean mCanGoForward = false;
	private String mCurrentUrl = "";
	
	private AlertDialog mPopupMenu;
	
	public interface HoverBallCallback {
		void onNavigateHome();
		void onGoBack();
		void onGoForward();
		void onRefresh();
		void onShare(String url);
		void onAddShortcut();
		void onShowShortcuts();
		void onSavePage(String url);
		void onExit();
	}
	
    public HoverBallManager(Activity activity) {
		mActivity = activity;
		mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		mPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Without a saved position the ball starts at x 0, y 200 in window pixels.
		mPositionX = mPrefs.getInt(KEY_POS_X, DEFAULT_X);
		mPositionY = mPrefs.getInt(KEY_POS_Y, DEFAULT_Y);
	}
	
	public void setHoverBallCallback(HoverBallCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * 设置 回调接口，与setHoverBallCallback 相同
	 * 
	 */
	public void setCallback(HoverBallCallback callback) {
		setHoverBallCallback(callback);
	}
	
	/**
	 * 检查 悬浮窗权限
	 * 
	 * @return true 表示有权限
	 * 
	 */
	public boolean hasOverlayPermission() {
		// Before API 23 there is no runtime overlay permission to query, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(mActivity);
		}else {
			return true;
		}
	}
	
	/**
	 * 请求 悬浮窗权限
	 * 
	 * @param activity 调用权限请求的Activity
	 * @param requestCode 权限请求码
	 * 
	 */
	public void requestOverlayPermission(Activity activity, int requestCode) {
		// Does nothing when permission is already held. The result returns to the given activity's
		// onActivityResult with requestCode, and nothing here checks it again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasOverlayPermission()) {
				try {
					// Opens the overlay settings screen for this package; if that throws, the app
					// details screen is tried, and a toast is the last resort.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + mActivity.getPackageName()));
					activity.startActivityForResult(intent, requestCode);
				} catch (Exception e) {
					try {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + mActivity.getPackageName()));
						activity.startActivityForResult(intent, requestCode);
					} catch (Exception e2) {
						Toast.makeText(mActivity, "请前往设置开启悬浮窗权限", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	/**
	 * 显示 悬浮球
	 * 
	 */
	public void show() {
		if (mIsShowing) {
			return;
		}
		
		// The view and its listener are built once and reused across hide and show, while the
		// layout params are rebuilt on every show.
		if (mHoverBallView == null) {
			mHoverBallView = new HoverBallView(mActivity, mStyle);
			mHoverBallView.setViewPosition(mPositionX, mPositionY);
			mHoverBallView.setOnBallClickListener(new HoverBallView.OnBallClickListener() {
				@Override
				public void onBallClick() {
					showPopupMenu();
				}
				@Override
				public void onBallDrag(int viewX, int viewY) {
					handleDrag(viewX, viewY);
				}
			});
		}
		
		mLayoutParams = new WindowManager.LayoutParams();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// API 26 and later need TYPE_APPLICATION_OVERLAY for app overlay windows; older
			// releases use TYPE_PHONE.
			mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else {
			mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		
		mLayoutParams.format = PixelFormat.RGBA_8888;
		// Not focusable, so key input stays with the window underneath while the ball still
		// receives touches.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
		                      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		// START and TOP gravity make x and y offsets from the top-left corner, the same
		// coordinates the view tracks during a drag.
		mLayoutParams.gravity = Gravity.START | Gravity.TOP;
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.x = mPositionX;
		mLayoutParams.y = mPositionY;
		
		try {
			// If addView throws, for example without overlay permission, mIsShowing stays false so
			// show can be tried again.
			mWindowManager.addView(mHoverBallView, mLayoutParams);
			mIsShowing = true;
		} catch (Exception e) {
			Toast.makeText(mActivity, "悬浮球显示失败，请检查悬浮窗权限", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 隐藏 悬浮球 
	 */
	public void hide() {
		if (!mIsShowing || mHoverBallView == null) {
			return;
		}
		
		try {
			// The view is removed but kept, so a later show adds the same view back.
			mWindowManager.removeView(mHoverBallView);
		} catch (Exception e) {
		}
		
		mIsShowing = false;
		dismissPopupMenu();
	}
	
	/**
	 * 设置样式
	 * 
	 * @param style 样式 ID(1-5）
	 * 
	 */
	public void setStyle(int style) {
		mStyle = style;
		if (mHoverBallView != null) {
			mHoverBallView.setStyle(style);
		}
	}
	
	/**
	 * 设置 位置 
	 * 
	 * @param viewX 悬浮球左上角 X坐标
	 * @param viewY 悬浮球左上角 Y坐标 
	 * 
	 */
	public void setPosition(int viewX, int viewY) {
		mPositionX = viewX;
		mPositionY = viewY;
		// The window is moved only while it is attached; otherwise the stored values are used by
		// the next show.
		if (mIsShowing && mLayoutParams != null) {
			mLayoutParams.x = viewX;
			mLayoutParams.y = viewY;
			try {
				mWindowManager.updateViewLayout(mHoverBallView, mLayoutParams);
			} catch (Exception e) {
			}
		}
		
		// The view's own coordinates are updated too, so the next drag continues from the new
		// place instead of jumping back.
		if (mHoverBallView != null) {
			mHoverBallView.setViewPosition(viewX, viewY);
		}
		
		savePosition();
	}
	
	/**
	 * 获取 位置 X
	 * 
	 * @return 悬浮球 X
	 * 
	 */
	public int getPositionX() {
		return mPositionX;
	}
	
	/**
	 * 获取 位置Y
	 * 
	 * @return 悬浮球 Y
	 * 
	 */
	public int getPositionY() {
		return mPositionY;
	}
	
	/**
	 * 更新 导航状态
	 * 
	 * @param canGoBack 可以后退 
	 * @param canGoForward 可以前进
	 * 
	 */
	public void updateNavigationState(boolean canGoBack, boolean canGoForward) {
		mCanGoBack = canGoBack;
		mCanGoForward = canGoForward;
	}
	
	/**
	 *  更新 当前 URL
	 *  
	 *  @param url 当前 网页 URL 
	 *  
	 */
	public void updateCurrentUrl(String url) {
		mCurrentUrl = url;
	}
	
	/**
	 * The view has already updated its own coordinates before calling here, so only the window and
	 * the saved values follow. The position is written through apply on every move event.
	 */
	private void handleDrag(int viewX, int viewY) {
		mPositionX = viewX;
		mPositionY = viewY;
		
		if (mIsShowing && mLayoutParams != null) {
			mLayoutParams.x = viewX;
			mLayoutParams.y = viewY;
			try {
				mWindowManager.updateViewLayout(mHoverBallView, mLayoutParams);
			} catch (Exception e) {
			}
		}
		
		savePosition();
	}
	
	private void savePosition() {
		mPrefs.edit()
			.putInt(KEY_POS_X, mPositionX)
			.putInt(KEY_POS_Y, mPositionY)
			.apply();
	}
	
	private void showPopupMenu() {
		// Any previous menu is closed first, so at most one is open.
		dismissPopupMenu();
		
		List<String> items = new ArrayList<String>();
		final List<Integer> actions = new ArrayList<Integer>();
		
		items.add("首页");
		actions.add(ACTION_HOME);
		
		if (mCanGoBack) {
			items.add("后退");
			actions.add(ACTION_BACK);
		}
		
		if (mCanGoForward) {
			items.add("前进");
			actions.add(ACTION_FORWARD);
		}
		
		items.add("刷新");
		actions.add(ACTION_REFRESH);
		
		items.add("分享");
		actions.add(ACTION_SHARE);
		
		items.add("添加快捷网址");
		actions.add(ACTION_ADD_SHORTCUT);
		
		items.add("快捷网址列表");
		actions.add(ACTION_SHOW_SHORTCUTS);
		
		items.add("保存网页");
		actions.add(ACTION_SAVE_PAGE);
		
		items.add("退出");
		actions.add(ACTION_EXIT);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("菜单");
		// which indexes both lists, filled in step: if only forward is available, position 1 is
		// the forward entry and maps to ACTION_FORWARD.
		builder.setItems(items.toArray(new String[0]), (dialog, which) -> {
			handleMenuAction(actions.get(which));
			dialog.dismiss();
		});
		// Cancelling by back or an outside touch clears the reference; an item click dismisses the
		// dialog directly.
		builder.setOnCancelListener(dialog -> mPopupMenu = null);
		
		mPopupMenu = builder.create();
		mPopupMenu.show();
	}
	
	private void handleMenuAction(int action) {
		// Without a callback a chosen entry does nothing.
		if (mCallback == null) {
			return;
		}
		
		switch (action) {
			case ACTION_HOME:
				mCallback.onNavigateHome();
				break;
			case ACTION_BACK:
				mCallback.onGoBack();
				break;
			case ACTION_FORWARD:
				mCallback.onGoForward();
				break;
			case ACTION_REFRESH:
				mCallback.onRefresh();
				break;
			case ACTION_SHARE:
				// mCurrentUrl is an empty string until updateCurrentUrl is called.
				mCallback.onShare(mCurrentUrl);
				break;
			case ACTION_ADD_SHORTCUT:
				mCallback.onAddShortcut();
				break;
			case ACTION_SHOW_SHORTCUTS:
				mCallback.onShowShortcuts();
				break;
			case ACTION_SAVE_PAGE:
				mCallback.onSavePage(mCurrentUrl);
				break;
			case ACTION_EXIT:
				mCallback.onExit();
				break;
		}
	}
	
	private void dismissPopupMenu() {
		if (mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
		}
		// The reference is cleared even when the dialog was already closed.
		mPopupMenu = null;
	}
	
	public boolean isShowing() {
		return mIsShowing;
	}
}
