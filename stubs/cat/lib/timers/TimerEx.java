// Replacement for the maker's utility library cat.lib: calls a listener every period on its own daemon thread.
package cat.lib.timers;

import java.util.Timer;
import java.util.TimerTask;

public class TimerEx {
	private Timer timer;

	public synchronized void start(Timezable listener, int periodMs) {
		stop();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				try { listener.onTimer(TimerEx.this); }
				catch (RuntimeException e) { e.printStackTrace(); }
			}
		}, periodMs, periodMs);
	}

	public synchronized void stop() {
		if (timer != null) timer.cancel();
		timer = null;
	}
}
