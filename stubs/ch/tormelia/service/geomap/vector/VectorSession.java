// Stand-in for the client of a GeoMap vector server. GeoMap is not rebuilt: links are read from
// <layers dir>/<layer>/links.txt (lines "minx miny maxx maxy url"), and the price is the area of the
// product's range in km2 times its price function (a number: CHF per km2).
package ch.tormelia.service.geomap.vector;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import unnamed.ConfigDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VectorSession {

	public VectorSession(String server) {
	}

	// alternating layer name, link for each box of the selection's layers that holds x/y
	private Vector findLinks(IServerSelection sel,double x,double y,String oclass) throws Exception {
		Vector res = new Vector();
		Vector layers = sel.getParams();
		for(int i = 0; i < layers.size(); i++) {
			String layer = (String)layers.elementAt(i);
			int coloni = layer.indexOf(":");
			if(coloni > 0) {
				layer = layer.substring(0,coloni);
			}
			if(!oclass.equals("") && !layer.equals(oclass)) {
				continue;
			}
			File f = new File(ConfigDB.getLayersDir() + "/" + layer + "/links.txt");
			if(!f.isFile()) {
				continue;
			}
			BufferedReader in = new BufferedReader(new FileReader(f));
			String line;
			while((line = in.readLine()) != null) {
				String w[] = line.trim().split("\\s+",5);
				if(w.length < 5) {
					continue;
				}
				if(x >= Double.parseDouble(w[0]) && y >= Double.parseDouble(w[1])
				   && x <= Double.parseDouble(w[2]) && y <= Double.parseDouble(w[3])) {
					res.addElement(layer);
					res.addElement(w[4]);
				}
			}
			in.close();
		}
		return(res);
	}

	public String getFirstLink(IServerSelection sel,double x,double y,String oclass) throws Exception {
		Vector links = findLinks(sel,x,y,oclass);
		return(links.size() > 0 ? (String)links.elementAt(1) : null);
	}

	public Vector getAllLinks(IServerSelection sel,double x,double y) throws Exception {
		return(findLinks(sel,x,y,""));
	}

	/**
	 * Returns [ price-info, price-options ]: price-info [ Double price, String currency, String line... ],
	 * price-options { "area" Double (km2), "price" Double }.
	 */
	public Vector calculatePrice(IServerOrder o) throws Exception {
		IServerProduct p = o.getProduct();
		double area = (p.getMaxX() - p.getMinX()) * (p.getMaxY() - p.getMinY()) / 1e6;
		double perkm2;
		try {
			perkm2 = Double.parseDouble(p.getPriceFunction().trim());
		} catch(Exception e) {
			throw new Exception("price function of product " + p.getName() + " is not a number: " + p.getPriceFunction());
		}
		double price = Math.round(area * perkm2 * 20) / 20.0;
		Hashtable params = p.getParams();
		String currency = (String)params.get("currency");
		if(currency == null) {
			currency = "CHF";
		}
		Vector info = new Vector();
		info.addElement(new Double(price));
		info.addElement(currency);
		info.addElement(p.getName());
		info.addElement("area " + Math.round(area * 1000) / 1000.0 + " km2");
		Enumeration e = params.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			if(key.startsWith("price.")) {
				info.addElement(key + " " + params.get(key));
			}
		}
		info.addElement("total " + price + " " + currency);
		Hashtable opts = new Hashtable();
		opts.put("area",new Double(area));
		opts.put("price",new Double(price));
		Vector res = new Vector(2);
		res.addElement(info);
		res.addElement(opts);
		return(res);
	}
}
