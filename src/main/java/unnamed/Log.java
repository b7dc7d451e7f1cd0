/*
 * Writes the module's log, indenting each line by three spaces per nesting level. Lines go to the
 * host logger once setLogger has run, and to standard output otherwise. error and syserr also
 * count the lines they write for getErrorCount.
 */
package unnamed;

import ch.tormelia.appserver.util.Logger;

// class Log: the module's log, written through the host's logger

public class Log {

	private static Logger logger = null;
	private static int nestLevel = 0;
	private static int errorCount = 0;

	public static void setLogger(Logger l) {
		logger = l;
	}

	public static void incNestLevel() {
		nestLevel++;
	}

	public static void decNestLevel() {
		// A decrement without a matching increment leaves the level at zero rather than below it.
		if(nestLevel > 0) {
			nestLevel--;
		}
	}

	public static int getErrorCount() {
		return(errorCount);
	}

	private static void log(String kind,String text) {
		String indent = "";
		for(int i = 0; i < nestLevel; i++) {
			indent += "   ";
		}
		if(logger != null) {
			logger.log(kind,indent + text);
		}
		else {
			System.out.println(kind + " " + indent + text);
		}
	}

	public static void message(String text) { log("MSG",text); }
	public static void debug(String text) { log("DBG",text); }
	public static void security(String text) { log("SEC",text); }

	public static void error(String text) {
		errorCount++;
		log("ERR",text);
	}

	/**
	 * The Throwable is appended through its toString and is counted once, as an error.
	 */
	public static void error(String text,Throwable e) {
		error(text + " " + e);
	}

	public static void syserr(String text) {
		errorCount++;
		log("SYS",text);
	}

	public static void syserr(String text,Throwable e) {
		syserr(text + " " + e);
	}

}
