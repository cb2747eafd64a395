/*
 * Draws a 120-degree arc inside the view's bounds and spins it by animating the target's rotation.
 * The draw and animation parts share only the target view.
 */
package com.caltabex.networdmobileapp.indicator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class SemiCircleSpinIndicator extends BaseIndicatorController {

	@Override
	public void draw(Canvas canvas, Paint paint) {
		RectF rectF = new RectF(0, 0, getWidth(), getHeight());
		// The sweep runs from -60 to +60 degrees, so the arc is centred on the right-hand side,
		// where Android puts 0 degrees. useCenter is false, so no lines are drawn to the centre.
		canvas.drawArc(rectF, -60, 120, false, paint);
	}

	@Override
	public List<Animator> createAnimation() {
		List<Animator> animators = new ArrayList<>();
		// The rotation goes 0 to 180 to 360 over 600 ms and repeats forever. The animator is
		// started here before it is returned.
		float[] values = new float[] { 0, 180, 360};
		ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(getTarget(), "rotation", values);
		rotateAnim.setDuration(600);
		rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
		rotateAnim.start();
		animators.add(rotateAnim);
		return animators;
	}

}
