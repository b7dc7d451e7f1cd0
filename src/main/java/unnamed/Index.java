package unnamed;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.util.Map;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

// class Index: the index (.idx) of a data file; its header holds "name value" lines up to the
// first blank line: model, date (yyyy-MM-dd), range minx miny maxx maxy

public class Index {

	private String file;
	private String model = null;
	private String date = null;
	private long time = 0;	// the date in ms
	private double minx,miny,maxx,maxy;

	public Index(String file) {
		this.file = file;
	}

	public void readHeader() throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			String line;
			while((line = TextFile.readln(in)) != null) {
				line = line.trim();
				if(line.length() == 0) {
					break;
				}
				int i = line.indexOf(" ");
				if(i < 0) {
					continue;
				}
				String name = line.substring(0,i);
				String value = line.substring(i + 1).trim();
				if(name.equals("model")) {
					model = value;
				}
				else if(name.equals("date")) {
					date = value;
					time = new SimpleDateFormat("yyyy-MM-dd").parse(value).getTime();
				}
				else if(name.equals("range")) {
					StringTokenizer t = new StringTokenizer(value);
					minx = Double.parseDouble(t.nextToken());
					miny = Double.parseDouble(t.nextToken());
					maxx = Double.parseDouble(t.nextToken());
					maxy = Double.parseDouble(t.nextToken());
				}
			}
		} finally {
			in.close();
		}
	}

	public String getModel() { return(model); }
	public long getTime() { return(time); }
	public double getMinX() { return(minx); }
	public double getMinY() { return(miny); }
	public double getMaxX() { return(maxx); }
	public double getMaxY() { return(maxy); }

	/**
	 * The name of the data file, without folder and extension.
	 */
	public String getName() {
		return(FileUtil.getFileName(file));
	}

	/**
	 * model, file (the data file's name without extension), date (yyyy-MM-dd), range (Vector of
	 * minx miny maxx maxy).
	 */
	public Hashtable toEvent() {
		Map h = new Map(4);
		h.put("model",model);
		h.put("file",getName());
		h.put("date",date);
		h.put("range",IServerSelection.range(minx,miny,maxx,maxy));
		return(h);
	}

}
