package unnamed;

import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.Map;

import java.io.File;
import java.util.Enumeration;

// class ICS: runs a script on this machine (PRE_STARTUP, POST_STARTUP, timers, order handlers)

public class ICS {

	private Map options = new Map(10);

	public ICS() {
	}

	public void setOpt(String name,String value) {
		options.put(name,value);
	}

	/**
	 * Runs the option "script" with an option file of "name value" lines in the temp folder; the
	 * output is appended to the option "log". True on status 0.
	 */
	public boolean run() {
		File optfile = null;
		try {
			options.put("system_dir",ConfigDB.getSystemDir());
			options.put("temp_dir",ConfigDB.getTempDir());
			// PRE_STARTUP runs before the environment test makes the temp folder
			FileUtil.createDirectory(ConfigDB.getTempDir());
			optfile = File.createTempFile("ics",".opt",new File(ConfigDB.getTempDir()));
			options.put("optfile",optfile.getPath());
			Enumeration e = options.keys();
			while(e.hasMoreElements()) {
				String name = (String)e.nextElement();
				FileUtil.appendLine(optfile.getPath(),name + " " + options.get(name));
			}
			int status = new ClientSession(null).executeService("ics",options);
			return(status == 0);
		} catch(Exception e) {
			Log.error("ICS: unable to run " + options.get("script"),e);
			return(false);
		} finally {
			if(optfile != null) {
				optfile.delete();
			}
		}
	}

}
