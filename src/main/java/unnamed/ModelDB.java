/*
 * Logs each .ili model in the model folder at startup, matching the extension case-insensitively,
 * then logs their count one level indented. A missing folder counts as zero models.
 */
package unnamed;

import java.io.File;

// class ModelDB: the INTERLIS models (*.ili) of the model folder

public class ModelDB {

	public static void initialize() {
		Log.message("initializing ModelDB ...");
		Log.incNestLevel();
		String dir = ConfigDB.getModelDir();
		String[] files = new File(dir).list();
		int count = 0;
		for(int i = 0; files != null && i < files.length; i++) {
			if(files[i].toLowerCase().endsWith(".ili")) {
				Log.message("model " + FileUtil.getFileName(files[i]));
				count++;
			}
		}
		Log.message(count + " models found in " + dir);
		Log.decNestLevel();
	}

}
