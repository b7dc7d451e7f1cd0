package unnamed;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

// class RasterUtil

public class RasterUtil {

	/**
	 * Saves what a HTTP GET of url answers into file; false on failure.
	 */
	public static boolean saveURL(String url,String file) {
		try {
			InputStream in = new URL(url).openStream();
			Files.copy(in,Paths.get(file),StandardCopyOption.REPLACE_EXISTING);
			in.close();
			return(true);
		} catch(Exception e) {
			Log.error("unable to save " + url + " to " + file,e);
			return(false);
		}
	}

}
