package unnamed;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

// class Loader: looks into each user's upload folder every LOADER_INTERVAL seconds and queues a job
// for each whole file of a known format or an index (.idx)

public class Loader implements Runnable {

	private Hashtable seen = new Hashtable();	// file -> "size modified" at the last look

	public static void enable() {
		new Thread(new Loader()).start();
		Log.message("Loader enabled.");
	}

	public void run() {
		while(true) {
			try {
				Thread.sleep(ConfigDB.getLoaderInterval() * 1000L);
			} catch(InterruptedException e) {
				break;
			}
			load();
		}
	}

	private void load() {
		Hashtable now = new Hashtable();
		String[] users = new File(ConfigDB.getUploadDir()).list();
		for(int u = 0; users != null && u < users.length; u++) {
			String user = users[u];
			String dir = ConfigDB.getUploadDir(user);
			String[] files = new File(dir).list();
			for(int i = 0; files != null && i < files.length; i++) {
				String file = files[i];
				File f = new File(dir + "/" + file);
				// a .part file is a portal upload not yet complete
				if(!f.isFile() || file.endsWith(".part")) {
					continue;
				}
				// a file new or changed since the last look is still being written: wait
				String stamp = f.length() + " " + f.lastModified();
				now.put(f.getPath(),stamp);
				if(!stamp.equals(seen.get(f.getPath()))) {
					continue;
				}
				try {
					String ext = FileUtil.getExtension(file);
					if(ext.equalsIgnoreCase("idx")) {
						Log.message("loader: index " + file + " of user " + user);
						JobQueue.addJob(new IdxJob(user,dir,file,file));
					}
					else {
						Hashtable formatm = FormatDB.getFormatByExtension(ext);
						if(formatm != null) {
							formatJob(true,formatm,user,dir,file,file,null);
						}
					}
				} catch(Exception e) {
					Log.error("loader: unable to load " + f.getPath(),e);
				}
			}
		}
		seen = now;
	}

	/**
	 * With pre, queues the pre upload job of the file; without, a post upload job for each
	 * further service of the format (the one named by the returned option "format", if any).
	 */
	public static void formatJob(boolean pre,Hashtable formatm,String user,String dir,String inputfile,
	                             String fname,Hashtable returnOptions) {
		if(pre) {
			Log.message("loader: " + formatm.get("extension") + " file " + fname + " of user " + user);
			JobQueue.addJob(new PreUploadJob(user,dir,inputfile,fname,formatm));
			return;
		}
		String format = (returnOptions == null) ? null : (String)returnOptions.get("format");
		if(format != null) {
			formatm = FormatDB.getFormat(format);
			if(formatm == null) {
				Log.error("loader: unknown format " + format + " returned for " + fname);
				return;
			}
		}
		Vector services = (Vector)formatm.get("services");
		String extension = (String)formatm.get("extension");
		for(int i = 1; services != null && i < services.size(); i++) {
			Hashtable sopt = (Hashtable)services.elementAt(i);
			Log.message("loader: post upload of " + fname + " with service " + sopt.get("service"));
			JobQueue.addJob(new PostUploadJob(user,extension,dir,inputfile,sopt));
		}
	}

}
