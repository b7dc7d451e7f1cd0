package unnamed;

import ch.tormelia.io.SerialInputStream;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// class FormatDB: the upload formats, one Serial Hashtable <name>.fmt a format in the format folder
// ("extension", "services": Vector of service options)

public class FormatDB {

	private static Hashtable formats = null;	// name (lower case) -> format

	public static synchronized void initialize() {
		Log.message("initializing FormatDB ...");
		Hashtable h = new Hashtable();
		String dir = ConfigDB.getFormatDir();
		String[] files = new File(dir).list();
		for(int i = 0; files != null && i < files.length; i++) {
			if(!files[i].endsWith(".fmt")) {
				continue;
			}
			Object f = SerialInputStream.loadObject(dir + "/" + files[i]);
			if(f instanceof Hashtable) {
				h.put(FileUtil.getFileName(files[i]).toLowerCase(),f);
			}
			else {
				Log.error("unable to load format " + files[i]);
			}
		}
		formats = h;
		Log.message(formats.size() + " formats found in " + dir);
	}

	private static synchronized Hashtable getFormats() {
		if(formats == null) {
			initialize();
		}
		return(formats);
	}

	/**
	 * The format of that name (the file name without .fmt, any case), null when unknown.
	 */
	public static Hashtable getFormat(String name) {
		return((Hashtable)getFormats().get(name.toLowerCase()));
	}

	/**
	 * The format of files with this extension (any case), null when none.
	 */
	public static Hashtable getFormatByExtension(String extension) {
		Enumeration e = getFormats().elements();
		while(e.hasMoreElements()) {
			Hashtable f = (Hashtable)e.nextElement();
			if(extension.equalsIgnoreCase((String)f.get("extension"))) {
				return(f);
			}
		}
		return(null);
	}

	public static Hashtable getFirstServiceOptions(Hashtable formatm) {
		Vector services = (Vector)formatm.get("services");
		if(services == null || services.size() == 0) {
			return(null);
		}
		return((Hashtable)services.elementAt(0));
	}

	public static String getFirstService(Hashtable formatm) {
		Hashtable sopt = getFirstServiceOptions(formatm);
		return(sopt == null ? null : (String)sopt.get("service"));
	}

}
