/*
 * Handles a user's uploaded index file as a queued job. The constructor moves the file into the
 * job's temp directory, under a name carrying the user's prefix. execute reads the model name from
 * the index header and checks the upload privilege for that model. It then copies the file into
 * the model's pool directory while that data set is dismounted, remounts it and queues portal jobs
 * for matching temp files. Only the stored file name is written out and read back when the job is
 * serialized.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Vector;

// class IdxJob

public class IdxJob extends Job {

	private String idxfile = null;

	/**
	 * The prefix is added only when it is missing: with prefix "ab_", "x.idx" becomes "ab_x.idx",
	 * while "ab_x.idx" stays as it is.
	 */
	public IdxJob(String user,String dir,String ifile,String fname) {
		create(user);
		String prefix = UserDB.getUser(user).getPrefix();
		if(prefix != null && !fname.startsWith(prefix)) {
			idxfile = prefix + fname;
		}
		else {
			idxfile = fname;
		}
		setInfo("upload of idx file "+idxfile);
		moveToTempDir(dir,ifile,idxfile);
	}

	private void sendToPortalServer(String model) {
		String geoshop_server = PortalServer.getPortalServer(model);
		if(geoshop_server == null) {
			return;
		}

		String tempdir = getTempDir();
		// Lists the temp directory once; every configured format is matched against this same
		// list.
		String tempfiles[] = new File(tempdir).list();

		Vector formats = PortalServer.getPortalFormats(model);
		for(int i = 0; i < formats.size(); i++) {
			String format = ((String)formats.elementAt(i)).toLowerCase();
			String filter = null;
			// A format entry may carry a filter after a colon: "itf:roads" queues each temp file
			// whose lower-cased name contains "roads" and whose extension is itf.
			int ind = format.indexOf(":");
			if(ind >= 0) {
				filter = format.substring(ind+1);
				format = format.substring(0,ind);
			}

			// upload temp files matching filter and format extension
			for(int j = 0; j < tempfiles.length; j++) {
				String fname = tempfiles[j].toLowerCase();
				if(filter != null) {
					if(fname.indexOf(filter) < 0) {
						continue;
					}
				}
				String ext = FileUtil.getExtension(fname).toLowerCase();
				if(ext.equals(format)) {
					// Each match is queued as its own PortalJob, using the file name in its
					// original case.
					JobQueue.addJob(new PortalJob(getUser(),model,getTempDir(),tempfiles[j]));
				}
			}
		}

	}

	private boolean copyIdxFile(String model) {
		boolean status = false;
		try {
			String org = getTempDir() + "/" + idxfile;
			String dest = ConfigDB.getPoolDir()+"/"+model+"/"+idxfile;
			// Canonical paths require the model directory to be a direct child of the pool
			// directory and the target file a direct child of the model directory, so a model such
			// as "../x" is refused.
			File pool = new File(ConfigDB.getPoolDir()).getCanonicalFile();
			File modelDir = new File(ConfigDB.getPoolDir()+"/"+model).getCanonicalFile();
			File destFile = new File(dest).getCanonicalFile();
			if(!pool.equals(modelDir.getParentFile()) || !modelDir.equals(destFile.getParentFile())) {
				Log.security("user " + getUser() + ": invalid destination " + dest + " for idx file");
				return(false);
			}
			status = FileUtil.copyFile(org,dest);
		} catch(Exception e) {
				Log.error("unable to copy files",e);
				status = false;
		}
		return(status);
	}

	public int execute() {
		// -- extract model
		String model = null, dfile = null;
		try {
			Index ind = new Index(getTempDir() + "/" + idxfile);
			ind.readHeader();
			model = ind.getModel();
			dfile = FileUtil.getFileName(idxfile)+".itf";
		} catch (Exception e) {
			Log.error("unable to extract index info from " + idxfile,e);
			return(-1);
		}

		// -- test privilege
		if(!hasPrivilege("upload_"+model)) {
			Log.security("user " + getUser() + " has no privilege to upload data from " + model);
			return(-1);
		}

		// -- copy data set to destination
		try {
			// important: dismount
			DataIndex.dismount(model,dfile);
			boolean status = copyIdxFile(model);

			// important: create index of new data
			DataIndex.mount(model,dfile);

			// -- send data to portal server
			sendToPortalServer(model);

			if(status) {
				return(0);
			}
			else {
				return(-1);
			}
		} catch(Exception e) {
			Log.error("IndexJob:execute()",e);
			return(-1);
		}
	}

	public void stop() {
		Log.message("stopping index job " + getId() + " ...");
		// Only records state 1 and logs; nothing here interrupts a copy that is in progress.
		setState(1);
		Log.message("index job " + getId() + " stopped.");
	}

	/**
	 * Leaves idxfile null until jobReadFrom fills it.
	 */
	public IdxJob() {
	}

	public void jobWriteTo(SerialOutputStream o) {
		o.write2("idxfile",idxfile);
	}

	public void jobReadFrom(SerialInputStream i) {
		String t;
		while(true) {
			// Reading stops at "}" or at the end of the stream; only the idxfile token is
			// recognized.
			t = i.readNextToken();
			if(t == null || t.compareTo("}") == 0) {
				break;
			}
			else if(t.compareTo("idxfile") == 0) {
				idxfile = (String)i.read();
			}
		}
	}

}
