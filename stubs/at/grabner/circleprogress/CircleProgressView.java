// Replacement for the CircleProgressView library (not served here): a value from 0 to 100, animated
// on request and drawn as an arc.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    float value = 0;
    ValueAnimator animator;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This stub reads none of its cpv_ layout attributes and always draws a red 8-pixel arc,
     * unlike the library, which takes the bar colour and width from those attributes.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public float getCurrentValue() {
        return value;
    }

    public void setValue(float value) {
        stopSpinning();
        this.value = value;
        invalidate();
    }

    public void setValueAnimated(float from, float to, long millis) {
        stopSpinning();
        animator = ValueAnimator.ofFloat(from, to).setDuration(millis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopSpinning() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(new RectF(4, 4, getWidth() - 4, getHeight() - 4), -90, 360 * value / 100, false, paint);
    }
}
