package unnamed;

import ch.tormelia.geoshop.server.IServerSelection;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// class DataIndex: the indexes of the data files mounted in the pool, <pool>/<model>/<name>.idx

public class DataIndex {

	private static Hashtable indexes = new Hashtable();	// "<model>/<name>" -> Index

	public static void initialize() {
		Log.message("initializing DataIndex ...");
		indexes = new Hashtable();
		String pool = ConfigDB.getPoolDir();
		String[] models = new File(pool).list();
		for(int m = 0; models != null && m < models.length; m++) {
			String[] files = new File(pool + "/" + models[m]).list();
			for(int i = 0; files != null && i < files.length; i++) {
				if(files[i].endsWith(".idx")) {
					mount(models[m],files[i]);
				}
			}
		}
		Log.message(indexes.size() + " data indexes loaded.");
	}

	/**
	 * Reads the index of the data file, when there is one.
	 */
	public static void mount(String model,String datafile) {
		String name = FileUtil.getFileName(datafile);
		String file = ConfigDB.getPoolDir() + "/" + model + "/" + name + ".idx";
		if(!FileUtil.fileExists(file)) {
			return;
		}
		try {
			Index i = new Index(file);
			i.readHeader();
			indexes.put(model + "/" + name,i);
		} catch(Exception e) {
			Log.error("unable to read index " + file,e);
		}
	}

	public static void dismount(String model,String datafile) {
		indexes.remove(model + "/" + FileUtil.getFileName(datafile));
	}

	/**
	 * The indexes of the models (comma-separated) dated within from..to (ms, null: open).
	 */
	public static Vector getDataIndexes(String models,Long from,Long to) {
		Vector m = StringUtil.toVector(models);
		Vector v = new Vector(10);
		Enumeration e = indexes.elements();
		while(e.hasMoreElements()) {
			Index i = (Index)e.nextElement();
			if(!m.contains(i.getModel())) {
				continue;
			}
			if((from != null && i.getTime() < from.longValue()) || (to != null && i.getTime() > to.longValue())) {
				continue;
			}
			v.addElement(i);
		}
		return(v);
	}

	/**
	 * Sets the range of the selection to the one that covers the indexes of the data files (matched
	 * by name without folder and extension); unchanged when none has an index.
	 */
	public static void setRangeFromFiles(IServerSelection sel,Vector files) {
		boolean found = false;
		double minx = 0,miny = 0,maxx = 0,maxy = 0;
		for(int f = 0; f < files.size(); f++) {
			String name = FileUtil.getFileName((String)files.elementAt(f));
			Enumeration e = indexes.elements();
			while(e.hasMoreElements()) {
				Index i = (Index)e.nextElement();
				if(!i.getName().equals(name)) {
					continue;
				}
				if(!found || i.getMinX() < minx) minx = i.getMinX();
				if(!found || i.getMinY() < miny) miny = i.getMinY();
				if(!found || i.getMaxX() > maxx) maxx = i.getMaxX();
				if(!found || i.getMaxY() > maxy) maxy = i.getMaxY();
				found = true;
			}
		}
		if(found) {
			sel.setRange(minx,miny,maxx,maxy);
		}
	}

}
