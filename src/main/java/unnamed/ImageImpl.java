/*
 * Serves a map image for a GET request. It checks the caller's session and reads the range, pixel
 * size and format from the URL parameters. When no scale is given, it derives one. It builds a
 * selection holding only the layers this user may see at that range and scale, then asks a free
 * geomap server for the picture. The reply is the mime type followed by the image bytes, and every
 * failure is reported as an error on the request.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.geomap.image.ImageSession;

import java.util.Hashtable;
import java.util.Vector;

// class ImageImpl: the GET services image and webclient; argument 0 is the Hashtable of the URL
// parameters, the result [ mime-type bytes ] the image

public class ImageImpl {

	public void execute(Request r) {
		Hashtable p = (Hashtable)r.getArguments().elementAt(0);

		// getSession also drops a session that has been idle too long, so an expired caller ends
		// here with NO_ACTIVE_SESSION.
		Session s = Session.getSession(r.getSessionId());
		if(s == null) {
			r.setError(ClientImpl.NO_ACTIVE_SESSION,"no active session");
			return;
		}
		// Marks the session as used, which restarts its idle timeout.
		s.touch();
		IServerUser u = s.getUser();

		String view = (String)p.get("view");
		String layers = (String)p.get("layers");
		// None of these parses is inside a try, so a missing or non-numeric parameter throws out
		// of execute before any server is asked.
		double minx = Double.parseDouble((String)p.get("minx"));
		double miny = Double.parseDouble((String)p.get("miny"));
		double maxx = Double.parseDouble((String)p.get("maxx"));
		double maxy = Double.parseDouble((String)p.get("maxy"));
		int width = Integer.parseInt((String)p.get("width"));
		int height = Integer.parseInt((String)p.get("height"));
		String format = (String)p.get("image_format");
		if(format == null) {
			format = "png";
		}

		// as ClientImpl.getImage: without a scale, the one of the range at the pixel size
		int scale;
		if(p.get("scale") != null) {
			scale = (int)Double.parseDouble((String)p.get("scale"));
		}
		else {
			// For example, a range 1000 wide shown at width 500 with a pixel size of 0.0002 gives
			// 1000/(500*0.0002) = 10000. abs keeps the scale positive when maxx < minx, and the
			// cast drops any fraction.
			scale = (int)Math.abs((maxx - minx)/(width * ConfigDB.getPixelSize()));
		}

		IServerSelection sel = new IServerSelection();
		sel.setRange(minx,miny,maxx,maxy);
		sel.setView(view);
		sel.setParams(ViewDB.getfilteredLayers(u,view,layers,minx,miny,maxx,maxy,scale));

		// A null server means no geomap server is free, and the caller gets error 4.
		String server = GeoShopServer.app.getFreeServer("geomap",0L);
		if(server == null) {
			Log.error("no GeoMapServer available");
			r.setError(4,"no GeoMapServer available");
			return;
		}

		// Counts running image requests: raised here and lowered after the try, which the catch
		// also reaches.
		GeoShopServer.imageRequests++;
		try {
			Vector expanded = ViewDB.expandViewLayers(sel,scale);
			Hashtable ips = new Hashtable(2);
			ips.put("scale","" + scale);
			ips.put("image_format",format);
			ImageSession is = new ImageSession(server);
			is.setLogger(GeoShopServer.logger);
			Vector ires = is.getImage(sel,width,height,ips,ViewDB.getView(view),expanded,u.getName());
			Vector results = new Vector(2);
			// The server answers [bytes, type]; the reply reverses this into [mime, bytes], so a
			// type of "png" becomes "image/png".
			results.addElement("image/" + ires.elementAt(1));
			results.addElement(ires.elementAt(0));
			r.setResults(results);
		} catch(Exception e) {
			r.setError(4,"getImage() " + e.toString());
		}
		GeoShopServer.imageRequests--;
	}

}
