/*
 * A Timer calls timeOut on its own thread after each interval.
 */
package nlvm.globe;

public interface TimerListener {
	public void timeOut(Timer t);
}
