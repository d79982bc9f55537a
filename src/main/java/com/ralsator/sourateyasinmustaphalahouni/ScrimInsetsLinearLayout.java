/*
 * Linear layout that paints a drawable over the edge strips covered by system window insets,
 * reading insetForeground from the same styleable as ScrimInsetsFrameLayout. The constructors load
 * the drawable. fitSystemWindows stores a copy of the insets, enables drawing only when a drawable
 * is present, and schedules a redraw. draw paints the children first and then fills four bands
 * with the drawable. The drawable's callback is attached and released with the window.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above
 * the status bar, below the navigation bar, on the side(s) of the
 * navigation bar.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    private Rect insets;

    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout attribute set, so both layouts accept the same
        // insetForeground attribute in XML; the array is recycled after reading.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) return;

        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();

        // Own drawing stays disabled until insets arrive through fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the bands to the visible frame rather than to
            // the scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            this.scrimBounds.set(0, 0, width, insets.top);
            this.scrimDrawable.setBounds(scrimBounds);
            this.scrimDrawable.draw(canvas);

            // Bottom
            this.scrimBounds.set(0, height - insets.bottom, width, height);
            // Example: with height 1920 and a bottom inset of 126, this band covers y 1794 to 1920
            // across the full width.
            this.scrimDrawable.setBounds(scrimBounds);
            this.scrimDrawable.draw(canvas);

            // Left
            this.scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right bands cover only the height between the top and bottom bands, so
            // no corner is filled twice; a zero inset yields an empty rect.
            this.scrimDrawable.setBounds(scrimBounds);
            this.scrimDrawable.draw(canvas);

            // Right
            this.scrimBounds.set(width - this.insets.right, insets.top, width, height - insets.bottom);
            this.scrimDrawable.setBounds(scrimBounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy rather than holding on to the caller's Rect.
        this.insets = new Rect(insets);

        setWillNotDraw(this.scrimDrawable == null);

        // Requests a redraw on the next animation frame so that the new bands show.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Gives the drawable a view to invalidate while attached; the callback is set back to
            // null on detach.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
