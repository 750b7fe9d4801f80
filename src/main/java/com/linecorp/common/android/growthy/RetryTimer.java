/*
 * tries and delay are kept under the object's lock, and one daemon Timer is created lazily, so
 * pending tasks never keep the process alive. Example with firstDelay 2, increase 3, maxDelay 20
 * and maxTries 4: the waits are 2, 6, 18, then 20 (54 capped); a fifth schedule is dropped until
 * cancel() resets the count.
 */
package com.linecorp.common.android.growthy;

import com.linecorp.common.android.growthy.util.GLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one retry task at a time after a growing delay, in seconds: the first schedule waits
 * firstDelay, each further one the previous delay grown by increase (MUL: multiplied), at most
 * maxDelay. After maxTries schedules further tasks are dropped. cancel() drops the pending task and
 * starts the count again.
 */
class RetryTimer {
	private static final String TAG = "u";

	enum IncreaseMode {
		MUL
	}

	private final int firstDelay;
	private final int increase;
	private final IncreaseMode mode;
	private final int maxDelay;
	private final int maxTries;

	private Timer timer;
	private int tries;
	private int delay;

	RetryTimer(int firstDelay, int increase, IncreaseMode mode, int maxDelay, int maxTries) {
		this.firstDelay = firstDelay;
		this.increase = increase;
		this.mode = mode;
		this.maxDelay = maxDelay;
		this.maxTries = maxTries;
	}

	synchronized void schedule(TimerTask task) {
		if (tries >= maxTries) {
			GLog.d(TAG, "retry count over : " + tries);
			return;
		}
		if (tries == 0) {
			delay = firstDelay;
		} else {
			switch (mode) {
				case MUL:
					delay = delay * increase;
					break;
			}
		}
		delay = Math.min(delay, maxDelay);
		tries++;
		if (timer == null) {
			timer = new Timer("RetryTimer", true);
		}
		GLog.d(TAG, "retry " + tries + " in " + delay + "s");
		// delay is in seconds; multiplying by 1000L turns it into long milliseconds, so a large
		// delay can't overflow an int.
		timer.schedule(task, delay * 1000L);
	}

	synchronized void cancel() {
		if (timer != null) {
			// Timer.cancel discards the scheduled tasks and the Timer can't be reused, so the
			// field is cleared and the next schedule makes a new one.
			timer.cancel();
			timer = null;
		}
		tries = 0;
	}
}
