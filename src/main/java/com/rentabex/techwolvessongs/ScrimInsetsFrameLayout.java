/*
 * FrameLayout that paints a scrim drawable, from the insetForeground XML attribute, over the areas
 * covered by system window insets. fitSystemWindows stores the insets and turns drawing on when a
 * drawable exists. draw() then paints four edge strips on top of the children. The drawable is the
 * view's callback only while the view is attached to a window.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Reused for every strip and every frame, so draw() allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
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
        // Drawing stays off until fitSystemWindows supplies insets.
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
        // Shifting by the scroll offset keeps the strips on the visible edges when the content is
        // scrolled.
        canvas.translate(getScrollX(), getScrollY());
        // Example for 1080x1920 with insets top 63, bottom 126, left and right 0: top strip y
        // 0–63, bottom strip y 1794–1920, and zero-width side strips. The side strips run only
        // between the top and bottom strips, so corners are painted once.
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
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
        // A copy keeps later changes to the passed object out of drawing. super is not called, so
        // the view's padding is not changed, and returning true marks the insets consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Being the callback lets an animated drawable invalidate this view. It is cleared on
        // detach so the drawable no longer holds the view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);

    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
