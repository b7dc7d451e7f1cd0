package unnamed;

import java.util.StringTokenizer;
import java.util.Vector;

// class StringUtil

public class StringUtil {

	/**
	 * The trimmed items of a comma-separated list.
	 */
	public static Vector toVector(String list) {
		Vector v = new Vector(10);
		StringTokenizer t = new StringTokenizer(list,",");
		while(t.hasMoreTokens()) {
			v.addElement(t.nextToken().trim());
		}
		return(v);
	}

}
