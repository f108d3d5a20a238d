/*
 * Shows a four-character random code drawn over colored noise dots and lines, and picks a new code
 * on each tap. The code is chosen in the constructor, and initPaint then measures it at text size
 * 90; onMeasure uses those bounds when the size is not exact. Every redraw picks fresh noise,
 * colors and vertical offsets, so the same code looks different each time. getCode returns the
 * code currently shown.
 */
package com.pelnotra.data.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Random;

public class VerifacationCodeView extends View {

    private Paint paint = new Paint();
    private Rect textBounds = new Rect();
    /**
     * Must be set before initPaint, which measures it; each constructor keeps that order.
     */
    private String code;
    private int dotCount = 100;
    private int lineCount = 5;
    private Random random = new Random();

    public VerifacationCodeView(Context context) {
        super(context);
        code = generateCode();
        initPaint();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                code = generateCode();
                // The code changes but the text bounds are not measured again, so the view keeps
                // its size.
                postInvalidate();
            }
        });
    }

    public VerifacationCodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        code = generateCode();
        initPaint();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                code = generateCode();
                postInvalidate();
            }
        });
    }

    public VerifacationCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        code = generateCode();
        initPaint();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                code = generateCode();
                postInvalidate();
            }
        });
    }

    /**
     * 生成随机验证码
     */
    private String generateCode() {
        String code = "";
        for (int i = 0; i < 4; i++) {
            Random r = new Random();
            // For each character, a coin flip picks either a digit 0–9 or a letter, and a second
            // flip picks upper or lower case. So a digit has half the chance, and each letter case
            // a quarter.
            code += r.nextInt(2) % 2 == 0 ? String.valueOf(r.nextInt(2) % 2 == 0 ? (char) ('A' + r.nextInt(26)) : (char) ('a' + r.nextInt(26))) : String.valueOf(r.nextInt(10));
        }
        return code;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setTextSize(90);
        textBounds = new Rect();
        paint.getTextBounds(code, 0, code.length(), textBounds);
    }

    public final String getCode() {
        return code;
    }

    /**
     * 绘制验证码
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //干扰点
        for (int t = 0; t < dotCount; t++) {
            // Alpha 100 of 255 keeps the noise translucent; nextInt(255) gives channels 0–254.
            paint.setColor(Color.argb(100, random.nextInt(255), random.nextInt(255), random.nextInt(255)));
            // Dot radius is 0–4 pixels, at a random spot inside the measured size.
            int w = random.nextInt(5);
            int h = getMeasuredHeight();
            int wd = getMeasuredWidth();
            int[] postions = new int[]{0, 0};
            postions[0] = (int) (Math.random() * wd);
            postions[1] = (int) (Math.random() * h);
            canvas.drawCircle(postions[0], postions[1], w, paint);
        }
        //干扰线
        for (int i = 0; i < lineCount; i++) {
            paint.setColor(Color.argb(100, random.nextInt(255), random.nextInt(255), random.nextInt(255)));
            int h = getMeasuredHeight();
            int wd = getMeasuredWidth();
            int[] p = new int[]{0, 0, 0, 0};
            for (int t = 0; t < 4; t += 2) {
                p[t] = (int) (Math.random() * wd);
                p[t + 1] = (int) (Math.random() * h);
            }
            paint.setStrokeWidth(5);
            canvas.drawLine(p[0], p[1], p[2], p[3], paint);
        }

        for (int i = 0; i < code.length(); i++) {
            paint.setColor(Color.argb(100, random.nextInt(255), random.nextInt(255), random.nextInt(255)));
            // Splits the width minus padding into fifths and puts the four characters at the first
            // four marks, so width 500 gives x = 100, 200, 300 and 400.
            int xx = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 5 * (i + 1);
            // 文字的随机竖向偏移，至少 20
            int offset = (int) (Math.random() * (textBounds.height() / 2));
            if (offset < 20) {
                offset += 20;
            }
            canvas.drawText(code.charAt(i) + "", xx, getHeight() / 2 + offset, paint);
        }

    }

    /**
     * 根据xml的设定获取宽度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        Log.d("custom_view", "2");
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        try {
            // EXACTLY uses the given size; AT_MOST and UNSPECIFIED both take the measured text
            // plus padding.
            if (specMode == MeasureSpec.EXACTLY) {
                width = specSize;
            } else {
                width = getPaddingLeft() + getPaddingRight() + textBounds.width();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        specMode = MeasureSpec.getMode(heightMeasureSpec);
        specSize = MeasureSpec.getSize(heightMeasureSpec);
        try {
            if (specMode == MeasureSpec.EXACTLY) {
                height = specSize;
            } else {
                height = getPaddingTop() + getPaddingBottom() + textBounds.height();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setMeasuredDimension(width, height);
    }
}
