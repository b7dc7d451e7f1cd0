/*
 * A job for one order. Constructing it numbers and stores the order, creates its result folder
 * under the user's download folder, and takes the service from the stored product. confirmOrder
 * and executeOnSendOrder run optional configured scripts. execute builds the option table for the
 * product's script and passes it to ICSServerDB.executeService. The order and price options are
 * written and read through jobWriteTo and jobReadFrom, and the no-argument constructor exists for
 * that reading.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Hashtable;
import java.util.Vector;

public class OrderJob extends Job{
    private IServerOrder order=null;
    private Hashtable priceOpts=null;

    public OrderJob(String user,IServerOrder order,Hashtable priceOpts){
        create(user);

        // order must be set before the calls below, since getOutputDirWin and getStoredParam read
        // it.
        this.order=order;
        this.priceOpts=priceOpts;

        // numbers and stores the order, then makes its result folder
        OrderDB.insert(order);
        // Runs after OrderDB.insert because the folder name holds the order number that insert
        // assigns.
        FileUtil.createDirectory(getOutputDirWin());

        setService((String)getStoredParam("service"));
        setInfo("order "+order.getOrderNo()+" of "+order.getProduct().getName()+" for "+user);
    }

    /**
     * A param of the stored product: the script and service of an order are not taken from
     * the order the client sent.
     */
    private Object getStoredParam(String name){
        // The lookup uses the product's name only, so a product that is no longer stored yields
        // null for both service and script.
        IServerProduct p=ProductDB.getProduct(order.getProduct().getName());
        if(p==null){
            return null;
        }
        return p.getParams().get(name);
    }

    public IServerOrder getOrder(){ return order; }
    /**
     * For a download folder D:/dl, user u1 and order 42, this gives D:/dl/u1/42; the HTTP form
     * below follows the same pattern.
     */
    public String getOutputDirWin(){ return ConfigDB.getDownloadDirWin()+"/"+getUser()+"/"+order.getOrderNo(); }
    public String getOutputDirHTTP(){ return ConfigDB.getDownloadDirHTTP(getUser())+"/"+order.getOrderNo(); }
    public String getOrderURL(){ return getOutputDirHTTP(); }

    /**
     * Runs the script of an option (ON_CONFIRM, ON_SENDORDER); true when the option is unset.
     */
    private boolean runOption(String name){
        // An unset option means nothing needs checking, so the step counts as passed.
        String script=ConfigDB.getOption(name);
        if(script==null){
            return true;
        }
        ICS ics=new ICS();
        ics.setOpt("script",script);
        ics.setOpt("log",getLogFile());
        ics.setOpt("orderno",""+order.getOrderNo());
        ics.setOpt("user",getUser());
        ics.setOpt("output_dir",getOutputDirWin());
        ics.setOpt("product",order.getProduct().getName());
        // The script's result decides: false from ON_CONFIRM makes confirmOrder drop the order.
        return ics.run();
    }

    /**
     * A refused order is dropped with its result folder and the log of the script.
     */
    public boolean confirmOrder(){
        if(runOption("ON_CONFIRM")){
            return true;
        }
        Log.message("order "+order.getOrderNo()+" refused by ON_CONFIRM");
        // The order file and its result folder are removed here; the job's log file is deleted
        // separately on the next line.
        OrderDB.deleteWithResults((int)order.getOrderNo());
        FileUtil.deleteFile(getLogFile());
        return false;
    }

    public boolean executeOnSendOrder(){
        return runOption("ON_SENDORDER");
    }

    public int execute(){
        IServerProduct p=order.getProduct();
        Map options=new Map(100);
        Util.mergeHashtables(options,p.getParams());
        Util.mergeHashtables(options,priceOpts);
        // script is put after both merges, so neither the product params nor the price options can
        // choose it.
        options.put("script",getStoredParam("script"));
        options.put("orderno",""+order.getOrderNo());
        options.put("user",getUser());
        options.put("output_dir",getOutputDirWin());
        options.put("product",p.getName());
        options.put("price",""+order.getPrice());
        options.put("currency",order.getCurrency());
        // The range comes from the order's product, not from the client's price options.
        options.put("minx",""+p.getMinX());
        options.put("miny",""+p.getMinY());
        options.put("maxx",""+p.getMaxX());
        options.put("maxy",""+p.getMaxY());
        String files="";
        Vector f=p.getFiles();
        // Joins the product's files with commas, so [a.itf, b.itf] becomes "a.itf,b.itf" and an
        // empty list becomes "".
        for(int i=0;i<f.size();i++){
            files+=(i>0 ? "," : "")+f.elementAt(i);
        }
        options.put("files",files);
        return ICSServerDB.executeService(this,(String)getStoredParam("service"),getUser(),options);
    }
    public void stop(){
        Log.message("stopping order job "+getId()+" ...");
        stopAllServices();
        // State 1 set here survives RunnableJob, which only sets a final state for a job still in
        // state 3.
        setState(1);
        Log.message("order job "+getId()+" stopped.");
    }


// serialization code
    public OrderJob(){}
    public void jobWriteTo(SerialOutputStream o){
        o.write2("order",order);
        o.write2("priceopts",priceOpts);
    }
    public void jobReadFrom(SerialInputStream i){
        String t;

        while(true){
            t=i.readNextToken();
            // Reads name/value pairs until "}" or the end of the stream.
            if(t==null || t.compareTo("}")==0){
                break;
            }
            if(t.compareTo("order")==0){
                order=(IServerOrder)i.read();
            }else if(t.compareTo("priceopts")==0){
                priceOpts=(Hashtable)i.read();
            }
        }
    }
}
