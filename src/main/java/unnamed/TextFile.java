package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// class TextFile

public class TextFile {

	/**
	 * Reads one line without its end (LF or CRLF); null at the end of the stream.
	 */
	public static String readln(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(80);
		int c;
		while((c = in.read()) != -1 && c != '\n') {
			if(c != '\r') {
				line.write(c);
			}
		}
		if(c == -1 && line.size() == 0) {
			return(null);
		}
		return(line.toString());
	}

}
