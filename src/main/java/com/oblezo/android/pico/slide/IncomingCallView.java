/*
 * Draws a full-screen incoming-call panel with accept and reject circle buttons, an optional video
 * button, a looping frame animation between accept and reject, and the contact's photo with
 * captions. Layout depends on the view's size, so it is built once, lazily, on the first onDraw:
 * buttons are placed, the contact image is decoded, and the frames are loaded and scaled. The
 * frames are then advanced by a Timer. Touches are forwarded to the buttons, whose callbacks relay
 * to the IncomingCallback. The setters must run before the first draw because init reads them only
 * once, and onDestroy stops the timer and frees the bitmaps.
 */
package com.oblezo.android.pico.slide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallView extends View {
	/**
	 * Created in init and shared by every draw step, so each step sets its own colour and style
	 * first.
	 */
	private Paint paint = null;
	/**
	 * Set by the first init; until then onTouchEvent ignores input.
	 */
	private boolean init;
	/**
	 * Width divided by 1080, scaling sizes laid out for a 1080-pixel-wide view; at width 720 it is
	 * about 0.667, giving 44-pixel captions.
	 */
	private float factor;
	private CircleButton accept;
	private CircleButton reject;
	private CircleButton video;
	/**
	 * Copied into each button during init, so calling setClickMode after the first draw has no
	 * effect.
	 */
	private boolean clickMode;
	private SyncContact contact;
	private Bitmap contactImage;
	private List<Bitmap> animations = new ArrayList<Bitmap>();
	/**
	 * Centre of the contact image: a third of the height and half the width.
	 */
	private int ch;
	private int cw;
	private Timer timer;
	/**
	 * Written on the timer thread and read on the UI thread in onDraw.
	 */
	private int animationIndex;
	private String bg = "#FFFFFF";
	private IncomingCallback callback;
	private int animationX;
	private int animationY;
	private boolean videoMode;

	public enum SlideViewState {
		DISABLED, SLIDE, CLICK;
		public static SlideViewState getState() {
			// Values 0, 1 and 2 map to the states, any other integer gives DISABLED, and
			// non-numeric text throws NumberFormatException.
			int value = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.incoming_call_mode));
			switch (value) {
			case 0:
				return DISABLED;
			case 1:
				return SLIDE;
			case 2:
				return CLICK;
			default:
				return DISABLED;
			}
		}
	}

	public interface IncomingCallback {
		public void onReject();

		public void onAnswer();

		public void onVideo();
	}

	public IncomingCallView(Context context) {
		super(context);
		timer = new Timer();
	}

	public IncomingCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		timer = new Timer();
	}

	public IncomingCallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		timer = new Timer();
	}

	public void setCallback(IncomingCallback callback) {
		this.callback = callback;
	}

	public void setVideo() {
		this.videoMode = true;
	}

	/**
	 * For 1080x1920 the factor is 1.0, the buttons sit at y 1440, and the margin is 237, so accept
	 * is at x 237 and reject at x 843.
	 */
	private void init() {
		if (init) {
			return;
		}
		init = true;
		paint = new Paint();
		float mFactor;
		int width = getWidth();
		int height = getHeight();
		mFactor = width;
		this.factor = (mFactor / 1080);
		int y = height - (height / 4);
		mFactor = width * 0.22f;
		int startMarging = (int) mFactor;
		// Prefixing 55 turns the RGB hex into an ARGB colour with partial alpha.
		this.reject = new CircleButton(this.factor, width - startMarging, y, "#BB0000", this.bg, ("#55" + "BB0000"), "#EE0000", "Reject", new CircleButton.CircleCallback() {
			@Override
			public void onLimit() {
				callback.onReject();
			}

			@Override
			public void onClick() {
				callback.onReject();
			}
		});
		this.accept = new CircleButton(this.factor, startMarging, y, "#00BB00", this.bg, ("#55" + "00BB00"), "#00EE00", "Accept", new CircleButton.CircleCallback() {
			@Override
			public void onLimit() {
				callback.onAnswer();
			}

			@Override
			public void onClick() {
				callback.onAnswer();
			}
		});
		this.reject.setClickMode(this.clickMode);
		this.accept.setClickMode(this.clickMode);
		// Dereferences contact, so setContact must come before the first draw.
		initContact();
		if (videoMode) {
			// The video button goes near the top right; for 1080x1920 its centre is (864, 320).
			y = height / 6;
			startMarging = width / 5;
			this.video = new CircleButton(this.factor, width - startMarging, y, "#00BB00", this.bg, ("#55" + "00BB00"), "#00EE00", "Video", new CircleButton.CircleCallback() {
				@Override
				public void onLimit() {
					callback.onVideo();
				}

				@Override
				public void onClick() {
					callback.onVideo();
				}
			});
			this.video.setClickMode(this.clickMode);
		}
		initAnimation();
	}

	public void setClickMode() {
		this.clickMode = true;
	}

	public void setContact(SyncContact contact) {
		this.contact = contact;
	}

	/**
	 * Frames span from the right edge of accept's inner circle to the left edge of reject's inner
	 * circle.
	 */
	private void initAnimation() {
		int x1 = this.accept.getCX() + this.accept.getInnerRadius();
		int y1 = this.accept.getCY() - this.accept.getInnerRadius();
		int x2 = this.reject.getCX() - this.reject.getInnerRadius();
		int y2 = this.reject.getCY() + this.reject.getInnerRadius();
		// Names are zero-padded to two digits, ani_inc_01 through ani_inc_09, then ani_inc_10
		// onward, and loading stops at the first name that fails to load.
		for (int i = 1;; i++) {
			Bitmap b;
			if (i < 10) {
				b = getDrawableByName("ani_inc_0" + i);
			} else {
				b = getDrawableByName("ani_inc_" + i);
			}
			if (b == null) {
				break;
			}
			this.animations.add(b);
		}
		int w = x2 - x1;
		float f = this.animations.get(0).getWidth();
		float ratio = f / this.animations.get(0).getHeight();
		// Height keeps the first frame's aspect ratio; a 200x100 frame stretched to w 400 gets h
		// 200.
		int h = (int) (w / ratio);
		for (int i = 0; i < this.animations.size(); i++) {
			Bitmap bitmap = this.animations.get(i);
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
			this.animations.set(i, bitmap);
		}
		this.animationX = x1;
		// Centres the frames vertically inside the band spanned by the inner circles.
		this.animationY = y1 + ((y2 - y1 - h) / 2);
		String strDelay = AndroidAdapter.getContext().getString(R.string.incoming_call_animation_delay).toString();
		int delay = Integer.parseInt(strDelay);
		// Starts at once and repeats every delay milliseconds; the index wraps modulo the frame
		// count.
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				animationIndex = (animationIndex + 1) % animations.size();
				// TimerTask runs off the UI thread, so the redraw is posted to the view's handler;
				// when the view is detached the handler is null and that tick draws nothing,
				// though the index still advances.
				Handler handler = getHandler();
				if (handler == null) {
					return;
				}
				handler.post(new TimerTask() {
					@Override
					public void run() {
						invalidate();
					}
				});
			}
		}, 0, delay);
	}

	/**
	 * Any failure, including a name with no resource id, yields null, which ends the frame loop.
	 */
	private Bitmap getDrawableByName(String drawName) {
		Resources resources = AndroidAdapter.getContext().getResources();
		int drawableId = ResourceManager.getInstance().getRDrawableValue(drawName);
		try {
			Drawable drawable = resources.getDrawable(drawableId);
			return drawableToBitmap(drawable);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns a BitmapDrawable's own bitmap when it has one; otherwise renders the drawable into a
	 * new ARGB bitmap of its intrinsic size, or 1x1 when it reports none.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
		}
		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@SuppressWarnings("deprecation")
	private void initContact() {
		int width = getWidth();
		int height = getHeight();
		this.cw = width / 2;
		this.ch = height / 3;
		Bitmap photo;
		// Photo arrays of length 0 or 1 count as missing and fall back to the default drawable.
		if (contact.getPhoto() == null || this.contact.getPhoto().length <= 1) {
			photo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.default_contact_active_call);
		} else {
			byte[] photoData = this.contact.getPhoto();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(contact.id);
				if (largePhoto != null) {
					photoData = largePhoto;
				}
			}
			photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
		}
		int imageSize = width / 2;
		// Squared to half the view width, so it fills the middle half horizontally.
		photo = Bitmap.createScaledBitmap(photo, imageSize, imageSize, false);
		if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
			this.contactImage = GUIUtils.getCroppedBitmap(photo);
			// The cropped copy is kept, so the scaled source is freed.
			photo.recycle();
		} else {
			this.contactImage = photo;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Size is known only after layout, so setup happens on the first draw.
		init();
		clrscr(canvas, bg);
		// Outer rings are drawn before the animation and inner circles last, keeping the buttons
		// above the frames.
		this.accept.drawOuterCircle(canvas, paint, getContext());
		this.reject.drawOuterCircle(canvas, paint, getContext());
		if (this.animations != null) {
			canvas.drawBitmap(this.animations.get(this.animationIndex), this.animationX, this.animationY, paint);
		}
		if (this.video != null) {
			this.video.drawOuterCircle(canvas, paint, getContext());
			this.video.drawInnerCircle(canvas, paint, getContext());
		}
		if (this.contactImage != null && !contactImage.isRecycled()) {
			canvas.drawBitmap(this.contactImage, this.cw - (this.contactImage.getWidth() / 2), this.ch - (this.contactImage.getHeight() / 2), paint);
			// Baselines sit 60 scaled pixels above the image and 130 below it.
			this.setText(canvas, "Incoming call", this.cw, this.ch - (this.contactImage.getHeight() / 2) - (int) (60 * this.factor));
			this.setText(canvas, this.contact.displayName, this.cw, this.ch + (this.contactImage.getHeight() / 2) + (int) (130 * this.factor));
		}
		this.accept.drawInnerCircle(canvas, paint, getContext());
		this.reject.drawInnerCircle(canvas, paint, getContext());
	}

	private void clrscr(Canvas canvas, String color) {
		// Clears to transparent, fills white, then paints bg over it when a colour is given.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawPaint(paint);
		if (color != null) {
			paint.setColor(Color.parseColor(color));
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	private void setText(Canvas canvas, String text, int x, int y) {
		paint.setColor(Color.parseColor("#000000"));
		int textSize = (int) (67 * factor);
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// x is the horizontal centre of the text and y is its baseline.
		canvas.drawText(text, x - bounds.width() / 2, y, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches before the first draw are not consumed.
		if (!this.init) {
			return false;
		}
		// Both buttons see every event; the video button's result plays no part in disabling.
		boolean acceptTouch = this.accept.onTouchEvent(event, this);
		boolean rejectTouch = this.reject.onTouchEvent(event, this);
		if (this.video != null) {
			this.video.onTouchEvent(event, this);
		}
		// a touch on one button disables the other
		this.accept.disable(rejectTouch);
		this.reject.disable(acceptTouch);
		this.invalidate();
		return true;
	}

	/**
	 * Stops the timer so no more redraws are posted, then frees the bitmaps; contactImage is
	 * dereferenced, so init must have run.
	 */
	public void onDestroy() {
		this.timer.cancel();
		this.contactImage.recycle();
		for (Bitmap bitmap : animations) {
			bitmap.recycle();
		}
	}
}
