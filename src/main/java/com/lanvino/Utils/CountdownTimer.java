/*
 * Counts up to a duration in interval steps by reposting itself on the shared background handler,
 * reporting elapsed time through a listener. start posts the first run, and each run advances
 * elapsed and schedules the next. Once elapsed reaches duration, the listener's tick is called and
 * the timer resets.
 */
package com.lanvino.Utils;

public class CountdownTimer implements Runnable {

	public static interface TimerCallback {
		void reset();
		void onTick(long seconds);
		void onCancel(long seconds);
		void tick();
	}
	
	private long elapsed = 0;
	private long duration;
	private long interval;
	private TimerCallback listener;
	private boolean running;
	
	public CountdownTimer(long duration, long interval, TimerCallback listener) {
		this.duration = duration;
		this.interval = interval;
		this.listener = listener;
	}
	
	public CountdownTimer(long duration) {
		this(duration, 1000, null);
	}
	
	public CountdownTimer(long duration, TimerCallback listener) {
		this(duration, 1000, listener);
	}
	
	public void setListener(TimerCallback listener) {
		this.listener = listener;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
		reset();
	}
	
	public long getDuration() {
		return duration;
	}

	@Override
	public void run() {
		if (elapsed < duration) {
			tick();
		} else {
			finish();
		}
	}

	/**
	 * Removes pending runs so that a reset timer cannot fire again.
	 */
	private void reset() {
        BackgroundHandlerThread.getHandler().removeCallbacks(this);
		running = false;
		elapsed = 0;
	}

	/**
	 * Example with duration 2500 and interval 1000: onTick gets 1000, 2000, then 2500, after
	 * delays of 1000 and 500. The next run, one more interval later, finds elapsed equal to
	 * duration and finishes.
	 */
	private void tick() {
		long remaining = duration - elapsed;
		long step = (remaining != 0 && remaining <= interval) ? remaining
				: interval;
		elapsed += step;

		if (listener != null) {
			listener.onTick(elapsed);
		}

		remaining -= step;
		step = (remaining == 0 || remaining > interval) ? interval : remaining;
        BackgroundHandlerThread.getHandler().postDelayed(this, step);
	}

	private void finish() {
		if (listener != null) {
			listener.tick();
		}
		reset();
	}

	public void start() {
		if (running) {
			reset();
		}
		if (elapsed == 0) {
			if (listener != null) {
				listener.reset();
			}
		}
		running = true;
        BackgroundHandlerThread.getHandler().post(this);
	}
	
	public void cancel() {
		if (listener != null) {
			listener.onCancel(elapsed);
		}
		reset();
	}
	
	public boolean isRunning() {
		return running;
	}

}
