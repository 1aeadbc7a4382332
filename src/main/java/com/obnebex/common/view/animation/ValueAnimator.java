/*
 * Animates a float from a start value to an end value over a duration, reporting each step to a
 * listener. start schedules a 40 ms tick on a single thread shared by all instances. Each tick
 * posts an empty message to this Handler, so handleMessage computes the elapsed fraction and calls
 * the listeners on the handler's own thread. When the duration has passed, the end listener fires
 * and stop cancels the tick.
 */
package com.obnebex.common.view.animation;

import android.os.Handler;
import android.os.Message;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ValueAnimator extends Handler {
	public interface AnimatonListener {
		void onAminatioinEnded();
	}

	public interface OnAnimationValueListener {
		void onAnimationValueChanged(float value);
	}

	/**
	 * sweep is used as the end value, not as an offset from start.
	 */
	private final int mStartValue;
	private final int mSweepValue;
	private boolean mStarted;
	private final long mDuration;
	private long mStartTime;
	private AnimatonListener mAnimationListener;
	private OnAnimationValueListener mAnimationValueListener;
	private Interpolator mInterpolator;
	/**
	 * One tick thread shared by all animators, so an animator leaves no thread behind.
	 */
	private static final ScheduledExecutorService sExecutorService = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> mExecutorHandle;

	public ValueAnimator(final int start, final int sweep, final long duration) {
		mStartValue = start;
		mSweepValue = sweep;
		mDuration = duration;
		mInterpolator = new LinearInterpolator();
	}

	/**
	 * Maps the fraction through the interpolator and blends the ends; with start 0, sweep 360 and
	 * linear timing, fraction 0.25 gives 90.
	 */
	protected void calcTransformation(final float time) {
		float animationTime = mInterpolator.getInterpolation(time);
		float currAngle = mStartValue
				+ (mSweepValue - mStartValue) * animationTime;
		if (mAnimationValueListener != null) {
			mAnimationValueListener.onAnimationValueChanged(currAngle);
		}
	}

	@Override
	public void handleMessage(final Message msg) {
		super.handleMessage(msg);
		if (mStarted) {
			long time = android.view.animation.AnimationUtils
					.currentAnimationTimeMillis();
			// The fraction is not clamped: a tick at 1030 ms of a 1000 ms run passes 1.03, giving
			// 370.8 with start 0, sweep 360 and linear timing.
			calcTransformation((time - mStartTime) / (float) mDuration);
			if (time >= mStartTime + mDuration) {
				if (mAnimationListener != null) {
					mAnimationListener.onAminatioinEnded();
				}
				stop();
			}
		}
	}

	public void setAnimationListener(final AnimatonListener animationListener) {
		mAnimationListener = animationListener;
	}

	public void setAnimationValueListener(
			final OnAnimationValueListener animationValueListener) {
		mAnimationValueListener = animationValueListener;
	}

	public void setInterpolator(final Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public void start() {
		mStartTime = android.view.animation.AnimationUtils
				.currentAnimationTimeMillis();
		// ticks are posted to this handler's thread every 40 ms
		mExecutorHandle = sExecutorService.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				sendEmptyMessage(0);
			}
		}, 0, 40, TimeUnit.MILLISECONDS);
		mStarted = true;
	}

	/**
	 * Needs a prior start, which alone sets mExecutorHandle.
	 */
	public void stop() {
		// cancel(true) stops further ticks from being scheduled; ticks already queued are ignored.
		mExecutorHandle.cancel(true);
		mStarted = false;
	}
}
