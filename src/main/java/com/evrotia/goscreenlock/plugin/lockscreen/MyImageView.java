/*
 * Draggable icon view that turns raw touch input into messages for a Handler given through
 * setHandler, which must be set before touches or configuration changes arrive. A quick tap opens
 * MainActivity; dragging past a 20 pixel threshold sends MOVE_FLAG positions and, on release, a
 * MOVE_DONE_FLAG; setIsLongClick sends LONG_PRESS_FLAG only if no drag started. The press-state
 * flags are cleared on each ACTION_DOWN and shared between the touch handler and setIsLongClick,
 * so moving cancels a long press and a sent long press stops further move messages.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import java.lang.reflect.Field;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView{
	
	private float mX;									// ACTION_DOWN事件时X值 
	private float mY;									// ACTION_DOWN事件时Y值
	private float mUpX, mUpY;					// ACTION_UP事件时坐标
	private float mMoveX, mMoveY;			// 移动过程中的坐标值
	private int mIconWidht, mIconHeight;	// 锁屏图标宽高
	public boolean mIsLongClick = false;	// 是否长按
	public boolean mIsLongClickable = true;	// 长按事件是否可以发出，手指移动后不再发出
	public boolean mHasLongClickable = false;	// 长按事件是否发出
	private boolean mHasMoveEventDone = false;	// 移动事件是否发出
	private long mActionDowntTime = 0L;				  // 手指按下动作被触发时间
	private long mActionUPTime = 0L;					// 手指抬起动作被触发时间
	private int mStatusBarHeight = 0;					// 状态栏高度
	//=======================常量===========================
	/**判定手指是移动还是点击的偏移量*/
	private static final int MISMOVEDISTANCE = 20;
	
	private Handler mHandler;
	private Context mContext;
	
	public MyImageView(Context context) {
		super(context);
		mContext = context;
		mStatusBarHeight = getStatusBarHeight(mContext);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			mX = event.getRawX();
			mY = event.getRawY();
			mIconWidht = this.getWidth();
			mIconHeight = this.getHeight();
			mActionDowntTime = System.currentTimeMillis();	
			mHandler.sendEmptyMessage(Util.ACTION_DOWN);	// 长按检测
			break;
			
		case MotionEvent.ACTION_UP:
			mUpX = event.getRawX();
			mUpY = event.getRawY();
			mActionUPTime = System.currentTimeMillis();		
			// A tap is under 500 ms and under 20 px on both axes: down at (100,100), up at
			// (110,115) after 300 ms opens MainActivity, while a 25 px shift does not.
			if((mActionUPTime - mActionDowntTime < 500) && (Math.abs(mUpX - mX) < MISMOVEDISTANCE) && (Math.abs(mUpY - mY) < MISMOVEDISTANCE)) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			// MOVE_DONE_FLAG carries the last raw finger position, not the centred one sent with
			// MOVE_FLAG.
			if (mHasMoveEventDone) {
				Message message = new Message();
				message.what = Util.MOVE_DONE_FLAG;	// 抬起事件
				message.arg1 = (int) mMoveX;
				message.arg2 = (int) mMoveY;
				mHandler.sendMessage(message);
				mHasMoveEventDone = false;
			}
			mHandler.sendEmptyMessage(Util.ACTION_UP);	// 保存参数
			break;
			
		case MotionEvent.ACTION_MOVE:
			mMoveX = event.getRawX();
			mMoveY = event.getRawY();

			if (!mHasLongClickable && ((Math.abs(mMoveX - mX) > MISMOVEDISTANCE) || (Math.abs(mMoveY - mY) > MISMOVEDISTANCE))) {
				mIsLongClickable = false;
				mHasMoveEventDone = true;
				Message message = new Message();
				message.what = Util.MOVE_FLAG;	// 移动事件
				// Positions are centred on the finger and shifted up by the status bar: raw
				// (300,500) with an 80x80 icon and a 50 px bar gives (260,410).
				message.arg1 = (int) mMoveX - mIconWidht/2;
				message.arg2 = (int) mMoveY - mIconHeight/2 - mStatusBarHeight;
				mHandler.sendMessage(message);
			}
			break;

		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		mHandler.sendEmptyMessage(Util.ONCONFIGURATIONCHANGED);	// 配置改变
		super.onConfigurationChanged(newConfig);
	};
	
	public void setIsLongClick(boolean isLongClick) {
		mIsLongClick = isLongClick;
		if(mIsLongClick && mIsLongClickable && !mHasLongClickable) {//手指没有移动
			mHandler.sendEmptyMessage(Util.LONG_PRESS_FLAG);
			mHasLongClickable = true;
		}
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	private void reset() {
		mActionDowntTime = 0L;
		mActionUPTime = 0L;
		mIsLongClick = false;
		mIsLongClickable = true;
		mHasLongClickable = false;
		mHasMoveEventDone = false;
	};
	
	/**
	 * Reads the internal status_bar_height resource id by reflection and returns its pixel size,
	 * or 0 if any step throws, in which case move positions are not shifted.
	 */
	public int getStatusBarHeight(Context context){   
		int statusBarHeight = 0;   
		try {  
			Class<?> c = Class.forName("com.android.internal.R$dimen");   
			Object obj = c.newInstance();   
			Field field = c.getField("status_bar_height");   
			int x = Integer.parseInt(field.get(obj).toString());           
			statusBarHeight = context.getResources().getDimensionPixelSize(x);   
		} catch (Exception e1) {      
			e1.printStackTrace();   
		}
		return statusBarHeight;
	}
}
