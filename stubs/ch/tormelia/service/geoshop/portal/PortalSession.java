// Stand-in for the client of a GeoShop server's Portal port: each call is an HTTP POST to
// <server>/GeoShop with a Serial body "Portal" request-id session-id arguments; the reply is
// error message results.
package ch.tormelia.service.geoshop.portal;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class PortalSession {
	private String url;
	private long sessionid = 0;

	public PortalSession() {
	}

	private Vector call(int id,Vector args) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type","text/plain");
		OutputStream out = c.getOutputStream();
		SerialOutputStream s = new SerialOutputStream(out);
		s.write("Portal");
		s.write(new Integer(id));
		s.write(new Long(sessionid));
		s.write(args);
		out.close();
		InputStream is = c.getInputStream();
		SerialInputStream in = new SerialInputStream(is);
		Integer error = (Integer)in.read();
		String message = (String)in.read();
		Vector results = (Vector)in.read();
		is.close();
		if(error.intValue() != 0) {
			throw new Exception(message);
		}
		return(results);
	}

	public void connect(String serverUrl,String user,String password) throws Exception {
		url = serverUrl + "/GeoShop";
		Vector args = new Vector(2);
		args.addElement(user);
		args.addElement(password);
		sessionid = ((Integer)call(0,args).elementAt(0)).longValue();
	}

	// a null chunk ends the file
	public void uploadFile(String fname,byte[] chunk) throws Exception {
		Vector args = new Vector(2);
		args.addElement(fname);
		args.addElement(chunk);
		call(2,args);
	}

	public void disconnect() throws Exception {
		call(1,new Vector());
	}
}
