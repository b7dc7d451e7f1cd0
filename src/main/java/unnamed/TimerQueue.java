/*
 * Runs each loaded timer's script repeatedly on a background thread. The thread reads the timer
 * list once, when it starts. It gives each timer a due time one interval ahead, then wakes every
 * second and runs, one after another, each timer whose time has passed. Each run is a fresh ICS
 * run with its own log file in the temp folder.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// class TimerQueue: runs each timer's script every "interval" seconds through ICS

public class TimerQueue implements Runnable {

	public static void enable() {
		new Thread(new TimerQueue()).start();
		Log.message("TimerQueue enabled.");
	}

	/**
	 * The interval is stored in seconds and may carry spaces; " 30 " gives 30000 ms.
	 */
	private static long interval(Hashtable t) {
		return(Long.parseLong(t.get("interval").toString().trim()) * 1000L);
	}

	private static void runTimer(Hashtable t) {
		String name = (String)t.get("name");
		String logfile = ConfigDB.getTempDir() + "/timer_" + name + ".log";
		Log.message("executing timer " + name + " ...");
		ICS ics = new ICS();
		ics.setOpt("script",(String)t.get("script"));
		ics.setOpt("log",logfile);
		if(ics.run()) {
			Log.message("timer " + name + " done.");
		}
		else {
			Log.error("timer " + name + " aborted by error, see logfile " + logfile + " for details");
		}
	}

	public void run() {
		Vector timers = TimerDB.getTimers();
		long[] next = new long[timers.size()];	// time of each timer's next run
		for(int i = 0; i < next.length; i++) {
			next[i] = System.currentTimeMillis() + interval((Hashtable)timers.elementAt(i));
		}
		while(true) {
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
				break;
			}
			for(int i = 0; i < next.length; i++) {
				if(System.currentTimeMillis() < next[i]) {
					continue;
				}
				Hashtable t = (Hashtable)timers.elementAt(i);
				try {
					runTimer(t);
				} catch(Exception e) {
					Log.error("timer " + t.get("name"),e);
				}
				// The next due time counts from the end of the run, so a slow script pushes back
				// its own next run instead of piling up runs.
				next[i] = System.currentTimeMillis() + interval(t);
			}
		}
	}

}
