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

import com.caltabex.networdmobileapp.indicator.SemiCircleSpinIndicator;

/**
 * The loading dialog: a turning SemiCircleSpinIndicator on a transparent window, with no title.
 */
public class MyProgressDialog extends Dialog {
    private final SemiCircleSpinIndicator indicator = new SemiCircleSpinIndicator();

    public MyProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeWidth(size / 10f);
        View spinner = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                indicator.draw(canvas, paint);
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                indicator.startAnimation();
            }

            @Override
            protected void onDetachedFromWindow() {
                indicator.stopAnimation();
                super.onDetachedFromWindow();
            }
        };
        indicator.setTarget(spinner);
        setContentView(spinner, new ViewGroup.LayoutParams(size, size));
    }
}
