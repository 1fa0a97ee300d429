package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that does basically the same thing as a {@link android.widget.RelativeLayout}, only that it will draw a drawable within the space of the insets passed
 * into {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Drawable scrim;
	private Rect insets;
	private Rect bounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Uses the ScrimInsetsFrameLayout styleable, so the scrim is that styleable's index 0. Drawing
	 * stays disabled until insets arrive.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                                                            defStyle, 0);
		if (attributes == null) {
			return;
		}

		scrim = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributes.recycle();

		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the caller's Rect do not affect drawing. Drawing is switched
		// on only if a scrim exists. Returning true consumes the insets, so children do not
		// receive them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		// Top and bottom strips span the full width. Left and right fill only the space between
		// them, so no corner is drawn twice. Translating by the scroll offset pins the strips to
		// the screen. Example: 1080×1920 with top 63 and bottom 126 gives side strips from y 63 to
		// 1794.
		if (insets != null && scrim != null) {
			final int saveCount = canvas.save();
			canvas.translate(getScrollX(), getScrollY());

			// Top (draw top area inside the insets).
			bounds.set(0, 0, width, insets.top);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Bottom (draw bottom area inside the insets).
			bounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Left (draw left area inside the insets and between top and bottom).
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Right (draw right area inside the insets and between top and bottom).
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Lets an animated scrim invalidate this view. It is cleared on detach so the drawable
			// stops referring to the view.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public static interface OnInsetsCallback {
	}

}
