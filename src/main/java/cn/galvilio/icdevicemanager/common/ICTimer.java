/*
 * A fixed delay and a callback are wrapped in one Runnable per timer and posted on a main-looper
 * Handler that all timers share. start (re)arms the timer and stop cancels it, and the callback
 * always runs on the main thread.
 */
package cn.galvilio.icdevicemanager.common;

import android.os.Handler;
import android.os.Looper;

// A one-shot timer on the main looper.
public class ICTimer {
	public interface ICTimerCallBack {
		void onCallBack();
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final long delayMillis;
	private final Runnable runnable;

	private ICTimer(long delayMillis, final ICTimerCallBack callBack) {
		this.delayMillis = delayMillis;
		this.runnable = new Runnable() {
			@Override
			public void run() {
				callBack.onCallBack();
			}
		};
	}

	public static ICTimer create(long delayMillis, ICTimerCallBack callBack) {
		return new ICTimer(delayMillis, callBack);
	}

	public void start() {
		// Removing first turns start into a restart: two calls leave a single pending run, timed
		// from the second call.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, delayMillis);
	}

	public void stop() {
		handler.removeCallbacks(runnable);
	}
}
