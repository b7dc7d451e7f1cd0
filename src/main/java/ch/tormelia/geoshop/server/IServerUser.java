/*
 * Holds one user account and moves it through the Serial streams as named fields. Privileges are a
 * Vector of strings that the has and can methods test by contains. The collection fields start
 * empty, and readFrom and setPreferences keep them non-null when given null, while prefix and
 * filefilter may stay null. getDownloadDir joins the download folder from ConfigDB with the user
 * name.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A user of the GeoShop server with its privileges, preferences and the products, queries and
 * views it may use.
 */
public class IServerUser implements Serial {

    private String name;
    private String password;
    /**
     * hasPrivilege matches names such as "upload" or "admin" against this Vector.
     */
    private Vector privileges = new Vector();
    private Hashtable preferences = new Hashtable();
    private Vector products = new Vector();
    private Vector queries = new Vector();
    private Vector views = new Vector();
    private String prefix;
    private Vector filefilter;

    public IServerUser() {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Vector getPrivileges() { return privileges; }
    public Hashtable getPreferences() { return preferences; }
    /**
     * A null argument becomes an empty Hashtable, so getPreferences still returns a table after
     * this call.
     */
    public void setPreferences(Hashtable preferences) { this.preferences = preferences == null ? new Hashtable() : preferences; }
    public Vector getProducts() { return products; }
    public Vector getQueries() { return queries; }
    public Vector getViews() { return views; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public Vector getFileFilter() { return filefilter; }
    public void setFileFilter(Vector filefilter) { this.filefilter = filefilter; }

    /**
     * Vector.contains compares with equals, so the test is exact and case-sensitive: "Upload" does
     * not grant "upload".
     */
    public boolean hasPrivilege(String privilege) { return privileges.contains(privilege); }
    public boolean canUpload() { return hasPrivilege("upload"); }
    public boolean canDownload() { return hasPrivilege("download"); }
    public boolean hasClientPrivilege() { return hasPrivilege("client"); }
    public boolean hasOrderManagerPrivilege() { return hasPrivilege("order"); }
    public boolean hasMultiSessionPrivilege() { return hasPrivilege("multi_session"); }

    /**
     * The user's folder under the download folder, where the results of its orders land.
     */
    public String getDownloadDir() {
        // With no DOWNLOAD_DIR_WIN option and ROOT_DIR /srv, a user named user1 gets
        // /srv/download/user1.
        return unnamed.ConfigDB.getDownloadDirWin() + "/" + name;
    }

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject(getClass().getName());
        o.write2("name", name);
        o.write2("password", password);
        o.write2("privileges", privileges);
        o.write2("preferences", preferences);
        o.write2("products", products);
        o.write2("queries", queries);
        o.write2("views", views);
        o.write2("prefix", prefix);
        o.write2("filefilter", filefilter);
        o.closeComplexObject();
    }

    public Object readFrom(SerialInputStream i) {
        String t;
        while ((t = i.readNextToken()) != null && !t.equals("}")) {
            // Only recognized keys change fields; the Vector and Hashtable fields keep their
            // current value on null, so callers can use them without null checks.
            Object v = i.read();
            if (t.equals("name")) name = (String) v;
            else if (t.equals("password")) password = (String) v;
            else if (t.equals("privileges") && v != null) privileges = (Vector) v;
            else if (t.equals("preferences") && v != null) preferences = (Hashtable) v;
            else if (t.equals("products") && v != null) products = (Vector) v;
            else if (t.equals("queries") && v != null) queries = (Vector) v;
            else if (t.equals("views") && v != null) views = (Vector) v;
            else if (t.equals("prefix")) prefix = (String) v;
            else if (t.equals("filefilter")) filefilter = (Vector) v;
        }
        return this;
    }
}
