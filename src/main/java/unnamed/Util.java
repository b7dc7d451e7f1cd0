package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// class Util

public class Util {

	/**
	 * Puts every entry of src into dest; src may be null.
	 */
	public static void mergeHashtables(Hashtable dest,Hashtable src) {
		if(src == null) {
			return;
		}
		Enumeration e = src.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			dest.put(key,src.get(key));
		}
	}

}
