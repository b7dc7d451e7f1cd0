/*
 * Holds one product and moves it through the Serial streams as named fields inside a complex
 * object tagged with the class name. The range is written as the four-number Vector built by
 * IServerSelection.range and read back in the same minx, miny, maxx, maxy order. readFrom keeps
 * the current client, params and files when the stream gives null for them, so reading never makes
 * these null.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A product: the client it is offered to ("all" or a client name), its price function, its
 * parameters (also the ICS "service" and "script" that make it), its files and its range.
 */
public class IServerProduct implements Serial {

    private String name;
    /**
     * Defaults to "all", and readFrom keeps the current value when the stored client is null.
     */
    private String client = "all";
    private String pricefunction;
    private Hashtable params = new Hashtable();
    private Vector files = new Vector();
    private double minx, miny, maxx, maxy;

    public IServerProduct() {
    }

    public String getName() { return name; }
    public String getClient() { return client; }
    public String getPriceFunction() { return pricefunction; }
    public Hashtable getParams() { return params; }
    public void setParams(Hashtable params) { this.params = params; }
    public Vector getFiles() { return files; }
    public double getMinX() { return minx; }
    public double getMinY() { return miny; }
    public double getMaxX() { return maxx; }
    public double getMaxY() { return maxy; }

    public void setRange(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject(getClass().getName());
        o.write2("name", name);
        o.write2("client", client);
        o.write2("pricefunction", pricefunction);
        o.write2("params", params);
        o.write2("files", files);
        o.write2("range", IServerSelection.range(minx, miny, maxx, maxy));
        o.closeComplexObject();
    }

    public Object readFrom(SerialInputStream i) {
        String t;
        while ((t = i.readNextToken()) != null && !t.equals("}")) {
            Object v = i.read();
            if (t.equals("name")) name = (String) v;
            else if (t.equals("client") && v != null) client = (String) v;
            else if (t.equals("pricefunction")) pricefunction = (String) v;
            else if (t.equals("params") && v != null) params = (Hashtable) v;
            else if (t.equals("files") && v != null) files = (Vector) v;
            else if (t.equals("range") && v != null) {
                Vector r = (Vector) v;
                // Positions follow IServerSelection.range: [0, 0, 100, 50] sets minx 0, miny 0,
                // maxx 100, maxy 50; a Vector with fewer than four elements makes get throw.
                setRange(((Number) r.get(0)).doubleValue(), ((Number) r.get(1)).doubleValue(),
                        ((Number) r.get(2)).doubleValue(), ((Number) r.get(3)).doubleValue());
            }
        }
        return this;
    }
}
