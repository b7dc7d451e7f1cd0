/*
 * Turns single java.io and java.nio calls into helpers that return a result instead of throwing;
 * only copy and move write a log line on failure.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// class FileUtil: file helpers; false on failure

public class FileUtil {

	public static boolean createFile(String file) {
		try {
			new FileWriter(file).close();
			return(true);
		} catch(IOException e) {
			return(false);
		}
	}

	public static boolean appendLine(String file,String line) {
		try {
			FileWriter w = new FileWriter(file,true);
			// Each line ends with CR LF whatever the platform.
			w.write(line + "\r\n");
			w.close();
			return(true);
		} catch(IOException e) {
			return(false);
		}
	}

	public static boolean copyFile(String from,String to) {
		try {
			Files.copy(new File(from).toPath(),new File(to).toPath(),StandardCopyOption.REPLACE_EXISTING);
			return(true);
		} catch(IOException e) {
			Log.error("unable to copy " + from + " to " + to);
			return(false);
		}
	}

	public static boolean renameFTP(String from,String to) {
		try {
			// An existing target is replaced instead of making the move fail.
			Files.move(new File(from).toPath(),new File(to).toPath(),StandardCopyOption.REPLACE_EXISTING);
			return(true);
		} catch(IOException e) {
			Log.error("unable to move " + from + " to " + to);
			return(false);
		}
	}

	public static boolean createDirectory(String dir) {
		return(new File(dir).mkdirs());
	}

	public static boolean directoryExists(String dir) {
		return(new File(dir).isDirectory());
	}

	public static boolean fileExists(String file) {
		return(new File(file).isFile());
	}

	/**
	 * True when the name is a plain file name: no folder, not hidden, not null.
	 */
	public static boolean isPlainName(String name) {
		// Compares the name with its own last path element, so "map.tif" passes while "a/b",
		// ".hidden" and "../x" fail.
		return(name != null && new File(name).getName().equals(name) && !name.startsWith("."));
	}

	public static long getFileSize(String file) {
		return(new File(file).length());
	}

	public static boolean deleteFile(String file) {
		File f = new File(file);
		// Deleting a file that is already absent counts as success, so true means the file is
		// gone.
		return(f.delete() || !f.exists());
	}

	/**
	 * Deletes the folder with all it holds.
	 */
	public static boolean deleteDirectory(String dir) {
		String[] files = new File(dir).list();
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				// Contents are removed depth first because File.delete removes only an empty
				// folder; the result is that of deleting the folder itself.
				String f = dir + "/" + files[i];
				if(new File(f).isDirectory()) {
					deleteDirectory(f);
				}
				else {
					deleteFile(f);
				}
			}
		}
		return(deleteFile(dir));
	}

	/**
	 * The name without folder, extension kept.
	 */
	public static String getFileNameWithExtension(String path) {
		return(new File(path).getName());
	}

	/**
	 * The name without folder and extension.
	 */
	public static String getFileName(String path) {
		String name = getFileNameWithExtension(path);
		int i = name.lastIndexOf('.');
		// Cuts at the last dot, so "a/b.tar.gz" gives "b.tar"; a name without a dot is returned
		// whole.
		return(i < 0 ? name : name.substring(0,i));
	}

	public static String getExtension(String path) {
		// Returns the text after the last dot without the dot, so "x.TIF" gives "TIF", and an
		// empty string when there is no dot.
		int i = path.lastIndexOf('.');
		return(i < 0 ? "" : path.substring(i + 1));
	}

}
