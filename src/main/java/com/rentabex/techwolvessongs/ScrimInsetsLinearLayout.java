/*
 * LinearLayout version of the inset scrim. Drawing is off until fitSystemWindows records the
 * system window insets, after which draw() covers the top, bottom, left and right inset bands with
 * the scrim drawable, over the children. It reads the same ScrimInsetsFrameLayout styleable, so
 * the insetForeground attribute works the same way on both layouts.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * A single Rect serves all four bands, so drawing does not allocate.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyleAttrs) {
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttrs, 0);
        if (array == null)
            return;
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // No scrim can be drawn before insets are known, so drawing starts off.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null)
            return;
        int saveCount = canvas.save();
        // The canvas is moved by the scroll offset so the bands stay on the view's visible edges.
        canvas.translate(getScrollX(), getScrollY());
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // The left band spans only from insets.top down to height - insets.bottom. Example: height
        // 1920 with top 63 and bottom 126 gives y 63–1794, so it never overlaps the top or bottom
        // band.
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a private copy. Because super is not called, padding is left as it was, and true
        // reports the insets as consumed.
        this.insets = new Rect(insets);
        // Drawing is turned on only when a scrim drawable was found in the attributes.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While attached, the drawable can ask this view to redraw. Detaching removes that link.
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
