package unnamed;

import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

// class ProductDB: one Serial file <name>.prd a product in the product folder

public class ProductDB {

	public static void initialize() {
		Log.message("initializing ProductDB ...");
		Log.message(getProducts().size() + " products found in " + ConfigDB.getProductDir());
	}

	/**
	 * A new copy of the stored product at each call, null when unknown.
	 */
	public static IServerProduct getProduct(String name) {
		if(!FileUtil.isPlainName(name)) {
			return(null);
		}
		Object p = SerialInputStream.loadObject(ConfigDB.getProductDir() + "/" + name + ".prd");
		return(p instanceof IServerProduct ? (IServerProduct)p : null);
	}

	/**
	 * All products, by file name.
	 */
	public static Vector getProducts() {
		Vector products = new Vector(10);
		String[] files = new File(ConfigDB.getProductDir()).list();
		if(files == null) {
			return(products);
		}
		Arrays.sort(files);
		for(int i = 0; i < files.length; i++) {
			if(files[i].endsWith(".prd")) {
				IServerProduct p = getProduct(FileUtil.getFileName(files[i]));
				if(p != null) {
					products.addElement(p);
				}
			}
		}
		return(products);
	}

}
