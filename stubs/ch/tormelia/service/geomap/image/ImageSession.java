// Stand-in for the client of a GeoMap image server. GeoMap is a renderer and is not rebuilt:
// getImage gives a blank (white) image of the asked size and format, and the names of the layers.
package ch.tormelia.service.geomap.image;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.geoshop.server.IServerSelection;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

public class ImageSession {
	private Logger logger;

	public ImageSession(String server) {
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Returns [ byte[] image, String format, Vector layer-names ].
	 */
	public Vector getImage(IServerSelection sel,int width,int height,Hashtable ips,Hashtable view,Vector layers,String user) {
		String format = (String)ips.get("image_format");
		if(format == null) {
			format = "png";
		}
		BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0,0,width,height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if(!ImageIO.write(img,format,out)) {
				throw new IllegalArgumentException("unknown image format " + format);
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		Vector names = new Vector();
		for(int i = 0; i < layers.size(); i++) {
			names.addElement(((Hashtable)layers.elementAt(i)).get("name"));
		}
		Vector res = new Vector(3);
		res.addElement(out.toByteArray());
		res.addElement(format);
		res.addElement(names);
		return(res);
	}
}
