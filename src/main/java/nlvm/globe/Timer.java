package nlvm.globe;

/**
 * Calls listener.timeOut every timer_interval ms on its own thread, which the constructor starts.
 */
public class Timer implements Runnable {
	private TimerListener listener;
	volatile Thread thread;
	private int timer_interval;
	private volatile boolean go=true;

	public Timer(TimerListener listener, int timer_interval) {
		this.listener=listener;
		this.timer_interval=timer_interval;
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void run()
	{
           try
           {
                while(go)
                {
                    Thread.sleep(timer_interval);
                    listener.timeOut(this);
                }
            }
            catch(InterruptedException e) { }
        	thread = null;
        }

	public void stop()
	{
		// Clearing go ends the loop, and the interrupt cuts the current sleep short. GlobeView
		// calls this from inside timeOut, which then runs to its end.
		go=false;
            	Thread thread1 = thread;
            	if(thread1 != null)
            	{
            		thread = null;
            		thread1.interrupt();
            	}
	}
}
