// Replacement for the maker's utility library cat.lib: what a TimerEx calls.
package cat.lib.timers;

public interface Timezable {
	void onTimer(TimerEx timer);
}
