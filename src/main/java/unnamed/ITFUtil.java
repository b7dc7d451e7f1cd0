package unnamed;

import java.io.FileInputStream;

// class ITFUtil: INTERLIS 1 transfer files

public class ITFUtil {

	/**
	 * The model named on the MODL line of the transfer file, null when there is none.
	 */
	public static String getModel(String file) {
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				String line;
				while((line = TextFile.readln(in)) != null) {
					line = line.trim();
					if(line.startsWith("MODL ")) {
						return(line.substring(5).trim());
					}
				}
			} finally {
				in.close();
			}
		} catch(Exception e) {
			Log.error("unable to read model of " + file,e);
		}
		return(null);
	}

}
