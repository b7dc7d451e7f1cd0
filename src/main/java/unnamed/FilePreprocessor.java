/*
 * Fills a text template by replacing ${name} placeholders with option values and writes the result
 * to another file; it returns false and logs when reading or writing fails.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;

// class FilePreprocessor

public class FilePreprocessor {

	/**
	 * Copies the template to out, each ${name} replaced by that option's value.
	 */
	public static boolean process(String template,String out,Hashtable options) {
		try {
			String text = new String(Files.readAllBytes(Paths.get(template)));
			Enumeration e = options.keys();
			while(e.hasMoreElements()) {
				String name = (String)e.nextElement();
				// Each key replaces every occurrence of its placeholder; placeholders with no
				// option stay as written.
				text = text.replace("${" + name + "}",String.valueOf(options.get(name)));
			}
			Files.write(Paths.get(out),text.getBytes());
			return(true);
		} catch(Exception e) {
			Log.error("unable to process template " + template,e);
			return(false);
		}
	}

}
