package nlvm.globe;

/**
 * Calls listener.timeOut every timer_interval ms on its own thread, which the constructor starts.
 */
public class Timer implements Runnable {
	private TimerListener listener;
	Thread thread;
	private int timer_interval;
	private boolean go=true;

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
            catch(InterruptedException interruptedexception) { }
            	if(thread != null)
            		thread.stop();
        	thread = null;
        }

	public void stop()
	{
		// Clearing go ends the loop after the current sleep. GlobeView calls this from inside
		// timeOut.
		go=false;
            	if(thread != null)
            	{
            		Thread thread1 = thread;
            		thread = null;
            		thread1.stop();
            	}
	}
}
