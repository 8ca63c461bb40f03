// Stand-in replacement for the andrognito PinLockView library (IndicatorDots), written for this
// project: a row of dots, one per PIN digit, filled as digits are typed.
package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {

    /**
     * Dot size and spacing are fixed in this stub, and the attributes are only passed on to View;
     * the library reads dotDiameter and dotSpacing from XML attributes.
     */
    private static final int DOT_DIAMETER_DP = 14;
    private static final int DOT_SPACING_DP = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotDiameter;
    private final float dotSpacing;
    private int pinLength = PinLockView.DEFAULT_PIN_LENGTH;
    private int filled;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotDiameter = DOT_DIAMETER_DP * density;
        dotSpacing = DOT_SPACING_DP * density;
        paint.setStrokeWidth(2 * density);
        paint.setColor(foregroundColor(context));
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    /** Fills the first {@code filled} dots. */
    void setFilledCount(int filled) {
        this.filled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (pinLength * dotDiameter + Math.max(0, pinLength - 1) * dotSpacing + paint.getStrokeWidth())
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (dotDiameter + paint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowWidth = pinLength * dotDiameter + Math.max(0, pinLength - 1) * dotSpacing;
        float radius = dotDiameter / 2;
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < pinLength; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius - paint.getStrokeWidth() / 2, paint);
            x += dotDiameter + dotSpacing;
        }
    }

    /** The theme's primary text color, so the dots read like the text around them. */
    private static int foregroundColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return attributes.getColor(0, Color.BLACK);
        } finally {
            attributes.recycle();
        }
    }
}
