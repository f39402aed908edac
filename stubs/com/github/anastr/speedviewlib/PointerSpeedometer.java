package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the speedviewlib gauge view, which is not served: keeps a speed and its maximum
 * and draws them as a plain gauge, a grey arc with the speed's share of it in green.
 */
public class PointerSpeedometer extends View {

    private float speed;
    private float maxSpeed = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(24);
    }

    /** Moves to the speed at once: the stand-in does not animate over moveDuration. */
    public void speedTo(float speed, long moveDuration) {
        this.speed = speed;
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        paint.setColor(Color.GRAY);
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 135, 270, false, paint);
        paint.setColor(Color.GREEN);
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 135, 270 * Math.min(speed / maxSpeed, 1), false, paint);
    }
}
