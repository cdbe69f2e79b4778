/*
 * Draws two door images side by side over the whole view and, once started, slides them outward
 * until both are outside it. A Handler on the creating thread runs one frame about every 33 ms.
 * Each frame sets progress from the time since the start, redraws, and then either queues the next
 * frame or stops and calls the listener. startAnimation can restart from closed doors at any time.
 */
package dk.velrilia.projects.nt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import dk.velrilia.projects.nt.R;

/**
 * Two doors (R.drawable.door_left and door_right) that cover the view and slide apart. The
 * listener is told once they are fully open; endAnimation stops at once without telling it.
 */
public class OpenDoorAnimation extends View {

	public interface OnDoorAnimationListner {
		void onAnimationEnd();
	}

	private static final long DURATION = 1000;
	private static final long FRAME_DELAY = 1000 / 30;

	private Drawable doorLeft;
	private Drawable doorRight;
	private OnDoorAnimationListner listener;
	private final Handler handler = new Handler();
	private long startTime;
	private boolean running = false;
	/**
	 * 0 while the doors are closed, 1 when they are fully open.
	 */
	private float progress = 0f;

	private final Runnable nextFrame = new Runnable() {
		public void run() {
			if (!running) {
				return;
			}
			// Based on time, so slow frames don't slow the doors: 500 ms in, progress is 0.5.
			progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION);
			invalidate();
			if (progress < 1f) {
				handler.postDelayed(this, FRAME_DELAY);
			} else {
				running = false;
				if (listener != null) {
					listener.onAnimationEnd();
				}
			}
		}
	};

	public OpenDoorAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		doorLeft = context.getResources().getDrawable(R.drawable.door_left);
		doorRight = context.getResources().getDrawable(R.drawable.door_right);
	}

	public void setOnDoorAnimationListner(OnDoorAnimationListner listener) {
		this.listener = listener;
	}

	public void startAnimation() {
		// Drops a frame already queued, so a restart never runs two frame chains at once.
		handler.removeCallbacks(nextFrame);
		progress = 0f;
		startTime = SystemClock.uptimeMillis();
		running = true;
		invalidate();
		handler.postDelayed(nextFrame, FRAME_DELAY);
	}

	public void endAnimation() {
		running = false;
		handler.removeCallbacks(nextFrame);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int half = getWidth() / 2;
		// For a width of 400, half is 200; at progress 0.5 the offset is 100, so the left door
		// spans -100..100 and the right one 300..500.
		int offset = Math.round(half * progress);
		doorLeft.setBounds(-offset, 0, half - offset, getHeight());
		doorLeft.draw(canvas);
		doorRight.setBounds(half + offset, 0, getWidth() + offset, getHeight());
		doorRight.draw(canvas);
	}
}
