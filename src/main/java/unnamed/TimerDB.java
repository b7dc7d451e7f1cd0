package unnamed;

import ch.tormelia.io.SerialInputStream;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

// class TimerDB: the timers, one Serial Hashtable a file in the timer folder
// ("name", "script", "interval" in seconds)

public class TimerDB {

	private static Vector timers = new Vector();

	public static void initialize() {
		Log.message("initializing TimerDB ...");
		Vector v = new Vector(10);
		String dir = ConfigDB.getTimerDir();
		String[] files = new File(dir).list();
		for(int i = 0; files != null && i < files.length; i++) {
			Object t = SerialInputStream.loadObject(dir + "/" + files[i]);
			if(t instanceof Hashtable) {
				v.addElement(t);
			}
			else {
				Log.error("unable to load timer " + files[i]);
			}
		}
		timers = v;
		Log.message(timers.size() + " timers found in " + dir);
	}

	public static Vector getTimers() {
		return(timers);
	}

}
