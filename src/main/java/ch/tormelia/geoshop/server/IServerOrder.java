/*
 * Holds one order as a value object that the Serial streams write and read as named fields.
 * writeTo puts each field under its key inside a complex object tagged with the class name.
 * readFrom takes key/value pairs until a closing brace or the end of input, so both methods must
 * keep using the same keys. A null orderno or price leaves that field as it was, and unknown keys
 * are dropped.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * An order: its number, the user and the user's definition, the product ordered, price and
 * currency.
 */
public class IServerOrder implements Serial {

    private long orderno;
    private String user;
    private IServerUser userdef;
    private IServerProduct product;
    private double price;
    private String currency;

    public IServerOrder() {
    }

    public long getOrderNo() { return orderno; }
    public void setOrderNo(long orderno) { this.orderno = orderno; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public IServerUser getUserDef() { return userdef; }
    public void setUserDef(IServerUser userdef) { this.userdef = userdef; }
    public IServerProduct getProduct() { return product; }
    public void setProduct(IServerProduct product) { this.product = product; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    /**
     * An order counts as complete once a product is set; user, price and currency are not checked.
     */
    public boolean orderInfoIsComplete() {
        return product != null;
    }

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject(getClass().getName());
        // Primitives are boxed because write2 takes objects; readFrom unboxes them through Number,
        // so any numeric type read back is accepted.
        o.write2("orderno", new Long(orderno));
        o.write2("user", user);
        o.write2("userdef", userdef);
        o.write2("product", product);
        o.write2("price", new Double(price));
        o.write2("currency", currency);
        o.closeComplexObject();
    }

    public Object readFrom(SerialInputStream i) {
        String t;
        // The value is read before the key is matched, so an unknown key's value is still consumed
        // and the stream stays aligned on the next key.
        while ((t = i.readNextToken()) != null && !t.equals("}")) {
            Object v = i.read();
            if (t.equals("orderno") && v != null) orderno = ((Number) v).longValue();
            else if (t.equals("user")) user = (String) v;
            else if (t.equals("userdef")) userdef = (IServerUser) v;
            else if (t.equals("product")) product = (IServerProduct) v;
            else if (t.equals("price") && v != null) price = ((Number) v).doubleValue();
            else if (t.equals("currency")) currency = (String) v;
        }
        return this;
    }
}
