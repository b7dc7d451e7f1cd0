/*
 * Holds the process exit status, which is 1 until setExitStatus changes it, and formats the
 * current local time down to seconds.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

// class SysUtil

public class SysUtil {

	private static int exitStatus = 1;

	public static void setExitStatus(int status) {
		exitStatus = status;
	}

	public static void exit() {
		System.exit(exitStatus);
	}

	public static String getDateAndTime() {
		return(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
	}

}
