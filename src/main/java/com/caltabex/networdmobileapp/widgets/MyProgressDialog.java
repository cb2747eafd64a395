/*
 * The dialog's window holds one SpinnerView sized 48 dp square, and the view ties its indicator's
 * animation to its own time on screen: started when attached to the window, stopped when detached.
 * The indicator measures itself through the view it targets, and the angle the animation sets is
 * applied to the canvas at each draw.
 */
package com.caltabex.networdmobileapp.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.caltabex.networdmobileapp.indicator.BaseIndicatorController;
import com.caltabex.networdmobileapp.indicator.SemiCircleSpinIndicator;

/**
 * The loading dialog: a turning SemiCircleSpinIndicator on a transparent window, with no title.
 */
public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Density turns dp into pixels: at density 3.0 the view is 144 px square and the stroke, a
        // tenth of that, is 14.4 px.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        setContentView(new SpinnerView(context, new SemiCircleSpinIndicator(), size / 10f), new ViewGroup.LayoutParams(size, size));
    }

    /**
     * Draws the indicator, which animates this view's rotation while the view is shown. The
     * drawing is turned, not the view, and redrawn from a posted message.
     */
    public static class SpinnerView extends View {
        private final BaseIndicatorController indicator;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float angle;

        SpinnerView(Context context, BaseIndicatorController indicator, float strokeWidth) {
            super(context);
            this.indicator = indicator;
            // The indicator reads its width and height from this view, so the target must be set
            // before the first draw.
            indicator.setTarget(this);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }

        /**
         * The angle is stored instead of passed on, so the view itself never turns; postInvalidate
         * lets the redraw be requested from any thread.
         */
        @Override
        public void setRotation(float rotation) {
            angle = rotation;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Turning about the centre keeps the spinner in place; with the default origin it
            // would swing around the top-left corner.
            canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
            indicator.draw(canvas, paint);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            indicator.startAnimation();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stopping cancels and drops the animators, so a later attach creates fresh ones
            // instead of reusing cancelled ones.
            indicator.stopAnimation();
            super.onDetachedFromWindow();
        }
    }
}
