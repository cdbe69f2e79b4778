package dk.velrilia.projects.nt.ui;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated view around its vertical axis through centerX. Half-way, when the view is
 * seen edge-on, "to" is shown instead of "from"; after reverse() "from" is shown instead of "to".
 */
public class FlipAnimator extends Animation {

	private static final long DURATION = 600;

	private View fromView;
	private View toView;
	private float centerX;
	private float centerY;
	private boolean sidesSwapped = false;

	public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
		this.fromView = fromView;
		this.toView = toView;
		this.centerX = centerX;
		this.centerY = centerY;
		setDuration(DURATION);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Turns back the other way: the view being hidden and the one being shown change places.
	 */
	public void reverse() {
		View hidden = fromView;
		fromView = toView;
		toView = hidden;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle runs 0..180 degrees; its cosine is the width the turned view shows.
		double angle = Math.PI * interpolatedTime;
		float scaleX = (float) Math.abs(Math.cos(angle));

		if (interpolatedTime >= 0.5f && !sidesSwapped) {
			sidesSwapped = true;
			fromView.setVisibility(View.GONE);
			toView.setVisibility(View.VISIBLE);
		}

		t.getMatrix().setScale(scaleX, 1f, centerX, centerY);
	}
}
