/*
 * Draws a circular touch target on a caller's Canvas and reacts to the host view's touch events.
 * It has a fixed inner circle with a phone icon and caption, plus an outer ring that grows while
 * the finger is held. All radii are scaled by the constructor's scale factor. A press that starts
 * inside TOUCH_RADIUS starts a Timer that enlarges outerRadius and redraws the view, while
 * innerRadius follows the finger and onLimit fires past MAX_RADIUS. In click mode the ring does
 * not grow, and onClick fires on a release inside TOUCH_RADIUS.
 */
package com.oblezo.android.pico.slide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.oblezo.android.pico.R;

import java.util.Timer;
import java.util.TimerTask;

public class CircleButton {
	
	/**
	 * Base sizes in unscaled pixels; the constructor multiplies each by scale, e.g. scale 1.5
	 * gives 150, 600, 37 and 300.
	 */
	private int MIN_RADIUS = 100;
	private int MAX_RADIUS = 400;
	private int RATIO_RADIUS = 25;
	private int TOUCH_RADIUS = 200;

	private int cx, cy;
	private int innerRadius = 0;
	/**
	 * Grows by RATIO_RADIUS per timer tick while pressed and goes back to MIN_RADIUS on release.
	 */
	private int outerRadius = MIN_RADIUS;
	private boolean clickMode;
	private String fixedColor, inColor, outColor, clickColor;
	private CircleCallback callback;
	private boolean onTouch;
	private String text;
	private Timer timer;
	private boolean disable;
	private float factor;
	
	public CircleButton(float scale, int x, int y, String fixedColor,
			String inColor, String outColor, String clickColor, String text,
			CircleCallback callback) {
		cx = x;
		cy = y;
		this.fixedColor = fixedColor;
		this.inColor = inColor;
		this.outColor = outColor;
		this.text = text;
		this.callback = callback;
		this.MIN_RADIUS = (int) (this.MIN_RADIUS * scale);
		this.MAX_RADIUS = (int) (this.MAX_RADIUS * scale);
		this.RATIO_RADIUS = (int) ((this.RATIO_RADIUS * scale));
		this.TOUCH_RADIUS = (int) (this.TOUCH_RADIUS * scale);
		outerRadius = MIN_RADIUS; 		
		factor = scale;
		this.clickColor = clickColor;
	}

	public void setClickMode(boolean mode) {
		clickMode = mode;
	}
	
	protected void drawInnerCircle(Canvas canvas, Paint paint, Context context) {
	    // A disabled button is drawn grey, but in click mode a pressed button uses clickColor
	    // either way.
	    String color = disable ? "#AAAAAA" : fixedColor;
		paint.setColor(Color.parseColor((onTouch && clickMode) ? clickColor : color));
		canvas.drawCircle(getMiddleX(), getMiddleY(), MIN_RADIUS, paint);
		// The phone bitmap is decoded from resources on every draw and centred on (cx, cy).
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.phone);
		canvas.drawBitmap(bitmap, getMiddleX() - bitmap.getWidth() / 2,
				getMiddleY() - bitmap.getHeight() / 2, paint);
		// The caption baseline sits 80 scaled pixels below the circle's edge.
		setText(canvas, paint, cx , cy + MIN_RADIUS + (int) (80 * factor));
	}
	
	protected void drawOuterCircle(Canvas canvas, Paint paint, Context context) {
		paint.setColor(Color.parseColor(outColor));
		canvas.drawCircle(getMiddleX(), getMiddleY(), outerRadius, paint);
		paint.setColor(Color.parseColor(inColor));
		// innerRadius carries a +20 offset from onTouchEvent, so subtracting 20 draws this disc
		// exactly at the finger's distance.
		canvas.drawCircle(getMiddleX(), getMiddleY(), innerRadius - 20, paint);
	}
	
	private int getMiddleX() {
		return cx;
	}
	
	private int getMiddleY() {
		return cy;
	}
	
	public boolean onTouchEvent(MotionEvent event, final View view) {
		if (view == null) {
			return false;
		}
		
		int action = event.getAction();		
		float X = event.getX();
		float Y = event.getY();
		int centerX = getMiddleX();
		int centerY = getMiddleY();
		float x = X - centerX;
		float y = Y - centerY;
		double distanceFromCenter = Math.sqrt(x * x + y * y);
		
		if (action == MotionEvent.ACTION_DOWN) {			
			// A press counts only if it starts within TOUCH_RADIUS of the centre; after that,
			// moves keep onTouch set until ACTION_UP.
			if (distanceFromCenter < TOUCH_RADIUS) {
				onTouch = true;
			}					
		}
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
				&& onTouch
				&& (!clickMode)) {
			// One timer at a time. Every 20 ms it adds RATIO_RADIUS, so at scale 1 the ring grows
			// from 100 to 400 in 12 ticks, and the 13th clamps it at 400 and stops the timer.
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						outerRadius = outerRadius + RATIO_RADIUS;
						if (outerRadius > MAX_RADIUS) {
							outerRadius = MAX_RADIUS;
							closeTimer();
						}
						if (view != null) {
							// Redraws are posted to the view's handler because the timer task runs
							// off the UI thread.
							view.getHandler().post(new Runnable() {
								@Override
								public void run() {
									if (view != null) {
										view.invalidate();
									}
								}
							});
						}
					}
				}, 0, 20);
			}
			// Dragging past MAX_RADIUS fires onLimit once, and nulling callback keeps later moves
			// from firing it again.
			if (distanceFromCenter > MAX_RADIUS) {
				distanceFromCenter = MAX_RADIUS;
				if (callback != null) {
					callback.onLimit();
				}
				callback = null;
			}
			// E.g. a finger 250 px away at scale 1 gives innerRadius 270, drawn as 250; within
			// MIN_RADIUS it stays at MIN_RADIUS plus 20.
			if (distanceFromCenter > MIN_RADIUS) {
				innerRadius = (int) distanceFromCenter;
			} else {
				innerRadius = MIN_RADIUS;
			}
			innerRadius += 20;
		} else if (action == MotionEvent.ACTION_UP) {
			innerRadius = 0;
			outerRadius = MIN_RADIUS;
			// A click needs the press to have started inside TOUCH_RADIUS and the release to end
			// there as well.
			if (clickMode && onTouch && distanceFromCenter < TOUCH_RADIUS) {
				callback.onClick();
			}
			onTouch = false;
			closeTimer();
		}			
		// Tells the caller whether this button still holds the gesture.
		return onTouch;
	}
	
	/**
	 * Synchronized because both the UI thread and the timer's own task call it.
	 */
	private synchronized void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	private void setText(Canvas canvas, Paint paint, int cx, int cy) {
		paint.setColor(Color.parseColor("#000000"));
		paint.setTextSize((int) (50 * factor));
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// The text is centred horizontally on cx using its measured width, and y is the baseline.
		int x = cx - bounds.width() / 2;
		int y = cy;
		canvas.drawText(text, x, y, paint);
	}
	
	/**
	 * Has no effect in click mode, so a click-mode button keeps its current disabled state.
	 */
	public void disable(boolean disable) {
	    if (!clickMode) {
	        this.disable = disable;
	    }
	}
	
	public int getCX() {
	    return cx;
	}

	public int getCY() {
        return cy;
    }

	public interface CircleCallback {
		public void onClick();
		public void onLimit();
	}

	/**
	 * Returns the scaled MIN_RADIUS, which is the radius of the fixed inner circle, not the
	 * finger-tracking innerRadius field.
	 */
	public int getInnerRadius() {
		return MIN_RADIUS;
	}

}
