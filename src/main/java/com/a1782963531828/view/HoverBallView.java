/*
 * Draws a square round button, 56 dp by default, with a style-dependent fill, a 2 dp ring and an
 * optional menu icon, and turns touches into taps or drags. During a drag it adds raw-screen
 * finger movement to mViewX and mViewY and reports the rounded result through OnBallClickListener,
 * whose owner moves the hosting window. setViewPosition must keep those fields in step with the
 * window. setStyle repaints by re-running the size hook, which also builds the style 5 gradient.
 */
package com.a1782963531828.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.a1782963531828.R;

/**
 * 悬浮球自定义View
 * 
 * 功能：绘制可拖拽的圆形悬浮球
 * 
 * 设计思路：
 * 1、绘制圆形背景+边框+图标
 * 2、处理触摸拖拽事件（按下、移动、抬起）
 * 3、点击判断：移动距离小于阈值视为点击
 * 4、支持五种样式
 * 5、回调接口通知位置变化和点击事件
 * 
 * 注意事项： 
 * 1、使用硬编码颜色值
 * 2、可拖拽View，接收所有触摸事件
 * 3、移动阈值10像素，超过视为拖拽
 * 4、样式1-5：半透明黑/半透明白/蓝/红/蓝紫渐变
 * 
 * 示例:
 * HoverBallView view = new HoverBallView(context, 1);
 * 		// 设置点击与拖拽回调
 * view.setOnBallClickListener(listener);
 * 
 */
public class HoverBallView extends View{
	
	private static final int DEFAULT_SIZE_DP = 56;
	/**
	 * Measured in raw screen pixels, not dp, so it covers a smaller physical distance on denser
	 * screens.
	 */
	private static final int CLICK_THRESHOLD = 10;
	
	private Paint mBgPaint;
	private Paint mBorderPaint;
	private Paint mIconPaint;
	
	private int mStyle = 1;
	
	private Bitmap mIconBitmap;
	
	private RectF mBallRect = new RectF();
	
	private OnBallClickListener mListener;
	
	/**
	 * Top-left offset of the hosting window as this view last knew it, changed by drag steps and
	 * by setViewPosition.
	 */
	private float mViewX = 0;
	private float mViewY = 0;
	
	private float mTouchStartX = 0;
	private float mTouchStartY = 0;
	private float mLastTouchX = 0;
	private float mLastTouchY = 0;
	
	private float mBorderWidth = 0;
	
	private boolean mIsDragging = false;
	
	public interface OnBallClickListener {
		void onBallClick();
		void onBallDrag(int viewX, int viewY);
	}
	
	public HoverBallView(Context context) {
		this(context, 1);
	}
	
	public HoverBallView(Context context, int style) {
		super(context);
		init(style);
	}
	
	/**
	 * 兼容 XML布局的构造函数，默认样式1
	 * 
	 */
	public HoverBallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(1);
	}
	
	/**
	 * 兼容 XML布局带主题的构造函数，默认样式1 
	 * 
	 */
	public HoverBallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(1);
	}
	
	private void init(int style) {
		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		mBorderWidth = dpToPx(2);
		
		try {
			// If decoding fails or returns null, onDraw skips the icon.
			mIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu);
		} catch (Exception e) {
			mIconBitmap = null;
		}
		
		setStyle(style);
	}
	
	/**
	 * 设置 样式
	 * 
	 * @param style 样式ID (1-5)
	 * 
	 */
	public void setStyle(int style) {
		// Any id outside 1 to 5 falls back to style 1.
		if (style < 1 || style > 5) {
			style = 1;
		}
		// mStyle is set before applyStyle and onSizeChanged because both read it.
		mStyle = style;
		applyStyle();
		// Sets or clears the gradient for a ball that is already laid out.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}
	
	private void applyStyle() {
		mBorderPaint.setStyle(Paint.Style.STROKE);
			
		switch (mStyle) {
				case 1:
					// 方案一：半透明黑色 + 白边
					mBgPaint.setColor(0x80000000);
					mBgPaint.setStyle(Paint.Style.FILL);
					mBorderPaint.setColor(0xFFFFFFFF);
					mBorderPaint.setStrokeWidth(dpToPx(2));
					break;
				case 2:
					// 方案二：半透明白色 + 灰色边
					mBgPaint.setColor(0x80FFFFFF);
					mBgPaint.setStyle(Paint.Style.FILL);
					mBorderPaint.setColor(0xFF9E9E9E);
					mBorderPaint.setStrokeWidth(dpToPx(2));
					break;
				case 3:
					// 方案三：蓝色 + 白边
					mBgPaint.setColor(0xFF2196F3);
					mBgPaint.setStyle(Paint.Style.FILL);
					mBorderPaint.setColor(0xFFFFFFFF);
					mBorderPaint.setStrokeWidth(dpToPx(2));
					break;
				case 4:
					// 方案四：红色 + 白边
					mBgPaint.setColor(0xFFF44336);
					mBgPaint.setStyle(Paint.Style.FILL);
					mBorderPaint.setColor(0xFFFFFFFF);
					mBorderPaint.setStrokeWidth(dpToPx(2));
					break;
				// The background comes from the shader built in onSizeChanged. The colour is opaque
				// because the paint's alpha still applies to the shader.
				case 5:
					// 方案五：渐变色(蓝->紫，在onSizeChanged 中设置) + 白边
					mBgPaint.setColor(0xFF000000);
					mBgPaint.setStyle(Paint.Style.FILL);
					mBorderPaint.setColor(0xFFFFFFFF);
					mBorderPaint.setStrokeWidth(dpToPx(2));
					break;
				default:
					mBgPaint.setColor(0x80000000);
					mBgPaint.setStyle(Paint.Style.FILL);
					mBorderPaint.setColor(0xFFFFFFFF);
					mBorderPaint.setStrokeWidth(dpToPx(2));
					break;
			}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the 56 dp default unless the spec forbids it, and the smaller side
		// wins so the view stays square; at density 3, 56 × 3 + 0.5 = 168.5, truncated to 168 px.
		int defaultSizePx = dpToPx(DEFAULT_SIZE_DP);
		int widthSize = resolveSize(defaultSizePx, widthMeasureSpec);
		int heightSize = resolveSize(defaultSizePx, heightMeasureSpec);
		int size = Math.min(widthSize, heightSize);
		setMeasuredDimension(size, size);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBallRect.set(0, 0, w, h);
		
		// Also called from setStyle; before the first layout w and h are 0, and the framework's
		// later call rebuilds the gradient at full size.
		if (mStyle == 5) {
			LinearGradient gradient = new LinearGradient(
				0, 0, w, h,
				new int[] { 0xFF2196F3, 0xFF9C27B0 },
				null,
				Shader.TileMode.CLAMP
			);
			mBgPaint.setShader(gradient);
		} else {
			mBgPaint.setShader(null);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		
		canvas.drawCircle(cx, cy, radius, mBgPaint);
		
		// A stroke is centred on its path, so shrinking the radius by half the stroke width keeps
		// the whole ring inside the view.
		canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		
		if (mIconBitmap != null) {
			// The icon is a square 1.2 radii wide, 60 percent of the diameter: 100.8 px for a 168
			// px ball, centred on it.
			float iconSize = radius * 1.2f;
			float iconLeft = cx - iconSize / 2f;
			float iconTop = cy - iconSize / 2f;
			RectF iconRect = new RectF(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
			canvas.drawBitmap(mIconBitmap, null, iconRect, mIconPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw coordinates are used because the view moves with its window, so view-relative
		// coordinates would shift under the finger.
		float x = event.getRawX();
		float y = event.getRawY();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchStartX = x;
				mTouchStartY = y;
				mLastTouchX = x;
				mLastTouchY = y;
				mIsDragging = false;
				break;
				
			case MotionEvent.ACTION_MOVE:
				float deltaX = x - mLastTouchX;
				float deltaY = y - mLastTouchY;
				
				float totalDx = x - mTouchStartX;
				float totalDy = y - mTouchStartY;
				
				// 任一方向移动超过阈值即视为拖拽
				if (Math.abs(totalDx) > CLICK_THRESHOLD || Math.abs(totalDy) > CLICK_THRESHOLD) {
					mIsDragging = true;
				}
				
				// Steps made before the threshold is crossed are not added, so the ball trails the
				// finger by that early movement.
				if (mIsDragging) {
					// The position is kept in floats so fractional deltas add up.
					mViewX += deltaX;
					mViewY += deltaY;
					
					if (mListener != null) {
						mListener.onBallDrag(Math.round(mViewX), Math.round(mViewY));
					}
				}
				
				mLastTouchX = x;
				mLastTouchY = y;
				break;
				
			case MotionEvent.ACTION_UP:
				float totalMove = (float) Math.sqrt(
					Math.pow(x - mTouchStartX, 2) + Math.pow(y - mTouchStartY, 2)
				);
				
				// The tap test uses straight-line distance while the drag test checks each axis: a
				// release 6 px right and 8 px down is 10 px away, so it is neither a tap nor a
				// drag.
				if (totalMove < CLICK_THRESHOLD) {
					if (mListener != null) {
						mListener.onBallClick();
					}
				}
				
				mIsDragging = false;
				break;
				
			case MotionEvent.ACTION_CANCEL:
				mIsDragging = false;
				break;
		}
		
		// Consuming every event, ACTION_DOWN included, keeps the MOVE and UP events coming to this
		// view.
		return true;
	}
	
	public void setOnBallClickListener(OnBallClickListener listener) {
		mListener = listener;
	}
	
	public int getViewX() {
		return Math.round(mViewX);
	}
	
	public int getViewY() {
		return Math.round(mViewY);
	}
	
	public void setViewPosition(int viewX, int viewY) {
		// The manager calls this with the window position so later drag steps start from where the
		// window really is.
		mViewX = viewX;
		mViewY = viewY;
	}
	
	private int dpToPx(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel: 2 dp at density 2.625 gives
		// 5.25 + 0.5 = 5.75, cast to 5 px.
		return (int) (dp * metrics.density + 0.5f);
	}
}
