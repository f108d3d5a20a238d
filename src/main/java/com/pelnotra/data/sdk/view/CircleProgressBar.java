/*
 * Draws a circular progress ring: a faint full circle and, over it, an arc that starts at twelve
 * o'clock and sweeps with progress. setProgress clamps the value and redraws, and startAnimation
 * drives setProgress from 0 to 100 over five seconds. onMeasure keeps the view square, and onDraw
 * relies on this by using the half width for both center coordinates.
 */
package com.pelnotra.data.sdk.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircleProgressBar extends View {

    private int maxProgress = 100;
    private int progress = 0;

    /**
     * In pixels; stays 8 until applyDefaultStrokeWidth replaces it.
     */
    private int strokeWidth = 8;
    private int backgroundColor = Color.parseColor("#33ffffff");
    private int progressColor = Color.parseColor("#FF2A8BFB");
    private Paint paint = new Paint();
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
    }

    public CircleProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
    }

    public CircleProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * 取消动画
     */
    public final void cancelAnimation() {
        if (null != animator) {
            animator.cancel();
        }
    }

    /**
     * 设置圆环的宽度为 3dp，参数不使用
     */
    public final void applyDefaultStrokeWidth(int strokeWidthDp) {
        // Converts 3dp to pixels by screen density and truncates, so 3 × 2.625 = 7.875 becomes 7.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * 执行 5 秒的进度动画，duration 参数不使用
     */
    public final void startAnimation(int duration, Animator.AnimatorListener listener) {
        animator = ValueAnimator.ofInt(0, 5000);
        animator.setDuration(5000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String progress = String.valueOf(animation.getAnimatedValue());
                // Maps the 0–5000 value to a percentage: 2500 × 100 / 5000 = 50.
                int currentProgress = Integer.parseInt(progress) * 100 / 5000;
                setProgress(currentProgress);
            }
        });
        animator.addListener(listener);
        animator.start();
    }

    /**
     * 设置进度
     */
    public final void setProgress(int progress) {
        // With maxProgress at 100 this leaves the value unchanged. The clamp keeps it within
        // 0–100, so the arc never exceeds a full turn.
        this.progress = progress * maxProgress / 100;
        if (this.progress < 0) {
            this.progress = 0;
        } else if (this.progress > 100) {
            this.progress = 100;
        }
        invalidate();
    }

    /**
     * 绘制
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() / 2;
        // Insets by half the stroke so the ring's outer edge touches the bounds: width 100 and
        // stroke 8 give center 50 and radius 46, with the outer edge at 50.
        int radius = centerX - strokeWidth / 2;
        paint.setShader(null);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerX, radius, paint);
        RectF oval = new RectF(centerX - radius, centerX - radius, centerX + radius, centerX + radius);
        paint.setShadowLayer(10, 10, 10, Color.RED);
        paint.setColor(progressColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Sweeps clockwise from -90 degrees; progress 25 gives 360 × 25 / 100 = 90 degrees, a
        // quarter ring.
        canvas.drawArc(oval, -90, (float) (360 * progress) / maxProgress, false, paint);
    }

    /**
     * 测量
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two offered sizes for both sides, whatever the measure mode.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, width);
    }

}
