/*
 * playAnimation picks a random velocity for each of the 60 pieces and starts a 1.5 s animator
 * whose value is stored as progress. Each update redraws the view, and onDraw places every piece
 * by projectile motion from the origin, with gravity, and fades the one shared paint. setColor
 * changes that paint, so all pieces share one colour.
 */
package com.sylatia.commonlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Plays a short confetti burst: pieces fly out from a point, fall and fade.
 */
public class ParticleView extends View {
    private static final int PIECES = 60;
    private static final long DURATION_MS = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Pixels per dp, so speeds, gravity and piece size scale with screen density.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final float[] velocityX = new float[PIECES];
    private final float[] velocityY = new float[PIECES];
    private PointF origin;
    private float progress;

    public ParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * @param center where the burst starts, in window coordinates
     */
    public void playAnimation(PointF center) {
        int[] location = new int[2];
        getLocationInWindow(location);
        // Turns the window point into this view's own coordinates, which onDraw draws in.
        origin = new PointF(center.x - location[0], center.y - location[1]);
        for (int i = 0; i < PIECES; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // random.nextInt(400) gives 0 to 399, so speed runs from 200 to 599 dp per second.
            float speed = (200 + random.nextInt(400)) * density;
            velocityX[i] = (float) Math.cos(angle) * speed;
            // Screen y grows downward, so subtracting 300 dp/s kicks each piece upward before
            // gravity pulls it back.
            velocityY[i] = (float) Math.sin(angle) * speed - 300 * density;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first playAnimation or once progress reaches 1, which makes
        // the burst vanish at the end.
        if (origin == null || progress >= 1f) {
            return;
        }
        // Elapsed time in seconds, e.g. progress 0.5 gives 0.75 s.
        float seconds = progress * DURATION_MS / 1000f;
        float gravity = 900 * density;
        float size = 4 * density;
        // Alpha falls linearly from 255 to 0; at progress 0.5 it is (int) 127.5 = 127.
        paint.setAlpha((int) (255 * (1f - progress)));
        for (int i = 0; i < PIECES; i++) {
            float x = origin.x + velocityX[i] * seconds;
            // y = y0 + vy·t + g·t²/2 with g = 900 dp/s², e.g. vy = -300 dp/s at t = 1 s ends 150
            // dp below the origin.
            float y = origin.y + velocityY[i] * seconds + gravity * seconds * seconds / 2;
            // Each piece is an 8 by 4 dp rectangle centred on its position.
            canvas.drawRect(x - size, y - size / 2, x + size, y + size / 2, paint);
        }
    }
}
