/*
 * Holds one map selection and moves it through the Serial streams as named fields. The bounding
 * box is kept as four doubles and serialized as the four-element Vector made by the static range
 * helper. IServerProduct uses the same helper, so both classes share one range encoding. readFrom
 * keeps the current params Vector when the stream holds null, but view, prefix, filefilter and
 * query can become null.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A selection on a map: its range, the view, the layer names (params), the user's prefix and
 * file filter and the last query.
 */
public class IServerSelection implements Serial {

    private double minx, miny, maxx, maxy;
    private String view;
    private Vector params = new Vector();
    private String prefix;
    private Vector filefilter;
    private Hashtable query;

    public IServerSelection() {
    }

    public double getMinX() { return minx; }
    public double getMinY() { return miny; }
    public double getMaxX() { return maxx; }
    public double getMaxY() { return maxy; }
    /**
     * abs keeps the area positive whichever corner order was set; minx 10, maxx 0, miny 0, maxy 5
     * gives |(0-10)*(5-0)| = 50.
     */
    public double getArea() { return Math.abs((maxx - minx) * (maxy - miny)); }
    public String getView() { return view; }
    public void setView(String view) { this.view = view; }
    public Vector getParams() { return params; }
    public void setParams(Vector params) { this.params = params; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public Vector getFileFilter() { return filefilter; }
    public void setFileFilter(Vector filefilter) { this.filefilter = filefilter; }
    public Hashtable getQuery() { return query; }
    public void setQuery(Hashtable query) { this.query = query; }

    public void setRange(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }

    /**
     * Builds the wire form of a range, always four Doubles in minx, miny, maxx, maxy order;
     * readFrom here and in IServerProduct reads them back by these positions.
     */
    public static Vector range(double minx, double miny, double maxx, double maxy) {
        Vector r = new Vector(4);
        r.add(new Double(minx));
        r.add(new Double(miny));
        r.add(new Double(maxx));
        r.add(new Double(maxy));
        return r;
    }

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject(getClass().getName());
        o.write2("range", range(minx, miny, maxx, maxy));
        o.write2("view", view);
        o.write2("params", params);
        o.write2("prefix", prefix);
        o.write2("filefilter", filefilter);
        o.write2("query", query);
        o.closeComplexObject();
    }

    public Object readFrom(SerialInputStream i) {
        String t;
        while ((t = i.readNextToken()) != null && !t.equals("}")) {
            // Each value is read before its key is tested, so an unknown key is skipped together
            // with its value rather than shifting the stream.
            Object v = i.read();
            if (t.equals("view")) view = (String) v;
            else if (t.equals("params") && v != null) params = (Vector) v;
            else if (t.equals("prefix")) prefix = (String) v;
            else if (t.equals("filefilter")) filefilter = (Vector) v;
            else if (t.equals("query")) query = (Hashtable) v;
            else if (t.equals("range") && v != null) {
                Vector r = (Vector) v;
                setRange(((Number) r.get(0)).doubleValue(), ((Number) r.get(1)).doubleValue(),
                        ((Number) r.get(2)).doubleValue(), ((Number) r.get(3)).doubleValue());
            }
        }
        return this;
    }
}
