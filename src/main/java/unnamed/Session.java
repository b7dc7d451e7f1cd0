/*
 * Keeps connected users in a static table keyed by a random positive id. connect checks the
 * password and registers a new session. getSession returns the session for an id, or disconnects
 * and drops it once it has been idle longer than the user timeout. Each session carries its user,
 * client, last query and price data, and touch marks it as used. saveSessions and restoreSessions
 * write and read the whole table to a Serial file in the temp folder, using writeTo and readFrom
 * for each session.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

// class Session: a connected user; sessions idle longer than USER_TIMEOUT are gone

public class Session implements Serial {

	/**
	 * Maps an Integer session id to its Session.
	 */
	private static Hashtable sessions = new Hashtable();
	private static boolean loginEnabled = false;
	private static Random random = new Random();

	private int id;
	private IServerUser user;
	private String client;
	private String lastQuery;
	private Vector priceInfo;
	private Hashtable priceOpts;
	private long lastAccess;

	public Session() {
	}

	public static void enableLogin() {
		loginEnabled = true;
		Log.message("user login enabled.");
	}

	/**
	 * A new session for the user, null when the password is wrong or login is not enabled.
	 */
	public static Session connect(String user,String password) {
		// Until enableLogin has run, every connect fails with null.
		if(!loginEnabled) {
			return(null);
		}
		IServerUser u = UserDB.getUser(user,password);
		if(u == null) {
			Log.security("invalid login of user " + user);
			return(null);
		}
		Session s = new Session();
		s.user = u;
		s.touch();
		synchronized(sessions) {
			do {
				// The id ranges from 1 to Integer.MAX_VALUE-1, so it is never 0. It is drawn again
				// while already taken, and the lock stops two concurrent connects from claiming
				// the same id.
				s.id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			} while(sessions.get(new Integer(s.id)) != null);
			sessions.put(new Integer(s.id),s);
		}
		return(s);
	}

	public static Session getSession(long id) {
		// The long id is cast to int to match the Integer keys.
		Session s = (Session)sessions.get(new Integer((int)id));
		if(s == null) {
			return(null);
		}
		// With a timeout of 1800, the limit is 1,800,000 ms, so a session last touched 31 minutes
		// ago is removed and null is returned.
		if(System.currentTimeMillis() - s.lastAccess > ConfigDB.getUserTimeout() * 1000L) {
			Log.message("session of user " + s.user.getName() + " timed out.");
			s.disconnect();
			return(null);
		}
		return(s);
	}

	private static String sessionFile() {
		return(ConfigDB.getTempDir() + "/sessions");
	}

	public static void saveSessions() {
		// Copies the current sessions into a Vector, which is what gets saved.
		Vector v = new Vector(sessions.values());
		if(SerialOutputStream.saveObject(sessionFile(),v)) {
			Log.message(v.size() + " sessions saved.");
		}
	}

	public static void restoreSessions() {
		Vector v = (Vector)SerialInputStream.loadObject(sessionFile());
		// With no saved file, the table stays as it is.
		if(v == null) {
			return;
		}
		for(Enumeration e = v.elements(); e.hasMoreElements();) {
			Session s = (Session)e.nextElement();
			// Restored sessions keep their saved lastAccess, so stale ones time out on their next
			// getSession.
			sessions.put(new Integer(s.id),s);
		}
		Log.message(v.size() + " sessions restored.");
	}

	public void touch() { lastAccess = System.currentTimeMillis(); }
	public void disconnect() { sessions.remove(new Integer(id)); }
	public int getID() { return(id); }
	public IServerUser getUser() { return(user); }
	public String getClient() { return(client); }
	public void setClient(String client) { this.client = client; }
	public String getLastQuery() { return(lastQuery); }
	public void setLastQuery(String lastQuery) { this.lastQuery = lastQuery; }
	public Vector getPriceInfo() { return(priceInfo); }
	public void setPriceInfo(Vector priceInfo) { this.priceInfo = priceInfo; }
	public Hashtable getPriceOpts() { return(priceOpts); }
	public void setPriceOpts(Hashtable priceOpts) { this.priceOpts = priceOpts; }

	public void writeTo(SerialOutputStream o) {
		o.openComplexObject(getClass().getName());
		o.write2("id",new Integer(id));
		o.write2("user",user);
		o.write2("client",client);
		o.write2("lastquery",lastQuery);
		o.write2("priceinfo",priceInfo);
		o.write2("priceopts",priceOpts);
		o.write2("lastaccess",new Long(lastAccess));
		o.closeComplexObject();
	}

	public Object readFrom(SerialInputStream i) {
		String t;
		while((t = i.readNextToken()) != null && !t.equals("}")) {
			// Each value is read before its name is matched, so an unknown name is skipped
			// together with its value.
			Object v = i.read();
			if(t.equals("id")) id = ((Integer)v).intValue();
			else if(t.equals("user")) user = (IServerUser)v;
			else if(t.equals("client")) client = (String)v;
			else if(t.equals("lastquery")) lastQuery = (String)v;
			else if(t.equals("priceinfo")) priceInfo = (Vector)v;
			else if(t.equals("priceopts")) priceOpts = (Hashtable)v;
			else if(t.equals("lastaccess")) lastAccess = ((Long)v).longValue();
		}
		return(this);
	}

}
