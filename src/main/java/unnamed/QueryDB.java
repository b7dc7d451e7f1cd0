package unnamed;

import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// class QueryDB: one Serial Hashtable <name>.qry a query in the query folder (name, table, fields);
// data tables are text files there: the column names, then the rows, tab-separated

public class QueryDB {

	public static void initialize() {
		Log.message("initializing QueryDB ...");
		String[] files = new File(ConfigDB.getQueryDir()).list();
		int count = 0;
		for(int i = 0; files != null && i < files.length; i++) {
			if(files[i].endsWith(".qry")) {
				count++;
			}
		}
		Log.message(count + " queries found in " + ConfigDB.getQueryDir());
	}

	/**
	 * A new copy of the stored query at each call, null when unknown.
	 */
	public static Hashtable getQuery(String name) {
		if(!FileUtil.isPlainName(name)) {
			return(null);
		}
		Object q = SerialInputStream.loadObject(ConfigDB.getQueryDir() + "/" + name + ".qry");
		return(q instanceof Hashtable ? (Hashtable)q : null);
	}

	/**
	 * The rows of a data table in the query folder, each a Hashtable column->value.
	 */
	private static Vector readTable(String table) {
		Vector rows = new Vector(100);
		if(table == null) {
			return(rows);
		}
		String file = ConfigDB.getQueryDir() + "/" + table;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),StandardCharsets.UTF_8));
			String line = in.readLine();
			String[] columns = (line == null) ? new String[0] : line.split("\t");
			while((line = in.readLine()) != null) {
				if(line.trim().length() == 0) {
					continue;
				}
				String[] values = line.split("\t",-1);
				Hashtable row = new Hashtable(columns.length);
				for(int i = 0; i < columns.length && i < values.length; i++) {
					row.put(columns[i].trim(),values[i].trim());
				}
				rows.addElement(row);
			}
			in.close();
		} catch(Exception e) {
			Log.error("unable to read table " + file,e);
		}
		return(rows);
	}

	private static boolean given(String value) {
		return(value != null && value.length() > 0);
	}

	/**
	 * The rows of the query's table that match every given non-empty parameter value.
	 */
	public static Vector executeQuery(Hashtable q,Hashtable params) {
		if(params == null) {
			params = new Hashtable();
		}
		Vector rows = readTable((String)q.get("table"));
		Vector result = new Vector(rows.size());
		for(int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable)rows.elementAt(i);
			boolean match = true;
			Enumeration e = params.keys();
			while(match && e.hasMoreElements()) {
				Object name = e.nextElement();
				String value = params.get(name).toString();
				if(given(value) && !value.equals(row.get(name))) {
					match = false;
				}
			}
			if(match) {
				result.addElement(row);
			}
		}
		return(result);
	}

	/**
	 * The rows of the product's dataset table (product param "dataset") whose category and
	 * subcategory match when given and that hold the keyword, when given, in some value
	 * (case-insensitive).
	 */
	public static Vector searchDataset(String category,String subcategory,String keyword,String product) {
		IServerProduct p = ProductDB.getProduct(product);
		if(p == null) {
			return(new Vector(0));
		}
		Vector rows = readTable((String)p.getParams().get("dataset"));
		Vector result = new Vector(rows.size());
		for(int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable)rows.elementAt(i);
			if(given(category) && !category.equals(row.get("category"))) {
				continue;
			}
			if(given(subcategory) && !subcategory.equals(row.get("subcategory"))) {
				continue;
			}
			if(given(keyword)) {
				boolean found = false;
				for(Enumeration e = row.elements(); !found && e.hasMoreElements();) {
					found = ((String)e.nextElement()).toLowerCase().indexOf(keyword.toLowerCase()) >= 0;
				}
				if(!found) {
					continue;
				}
			}
			result.addElement(row);
		}
		return(result);
	}

}
