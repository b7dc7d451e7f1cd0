/*
 * A job that runs a product's script for a user over a rectangle. The constructor keeps the
 * product, the range and the client's params, and takes the service from the product's params.
 * execute merges these with input and output Serial file paths in the job's temp folder, then
 * hands the result to ICSServerDB.executeService. stop ends the job's services and sets state 1.
 * jobWriteTo and jobReadFrom persist every field.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Hashtable;

public class ProductJob extends Job{
    private IServerProduct product=null;
    private double minx,miny,maxx,maxy;
    private Hashtable params=null;

    public ProductJob(String user,IServerProduct product,double minx,double miny,double maxx,double maxy,Hashtable params){
        create(user);

        this.product=product;
        this.minx=minx;
        this.miny=miny;
        this.maxx=maxx;
        this.maxy=maxy;
        this.params=params;

        // The service is read from the product object passed in, which is also the one execute
        // uses later.
        setService((String)product.getParams().get("service"));
        setInfo("product "+product.getName()+" for "+user);
    }

    // Serial streams of the objects in and out of the product's script
    public String getInputFile(){ return getTempDir()+"/input.ser"; }
    public String getOutputFile(){ return getTempDir()+"/output.ser"; }

    public int execute(){
        Map options=new Map(100);
        Util.mergeHashtables(options,product.getParams());
        // The client's params are merged after the product's, and only script is set again
        // afterward.
        Util.mergeHashtables(options,params);
        // the client's params do not choose the script
        options.put("script",product.getParams().get("script"));
        // The input and output file paths are passed to the script, which reads its objects from
        // the first and writes results to the second.
        options.put("input",getInputFile());
        options.put("output",getOutputFile());
        // Coordinates go as strings: 2600000.0 becomes "2600000.0".
        options.put("minx",""+minx);
        options.put("miny",""+miny);
        options.put("maxx",""+maxx);
        options.put("maxy",""+maxy);
        return ICSServerDB.executeService(this,(String)product.getParams().get("service"),getUser(),options);
    }
    public void stop(){
        Log.message("stopping product job "+getId()+" ...");
        stopAllServices();
        // State 1 set here is kept by RunnableJob, which only finalises a job still in state 3.
        setState(1);
        Log.message("product job "+getId()+" stopped.");
    }


// serialization code
    public ProductJob(){}
    public void jobWriteTo(SerialOutputStream o){
        o.write2("product",product);
        // Each double is boxed as a Double for the stream, and jobReadFrom unboxes it again with
        // doubleValue.
        o.write2("minx",new Double(minx));
        o.write2("miny",new Double(miny));
        o.write2("maxx",new Double(maxx));
        o.write2("maxy",new Double(maxy));
        o.write2("params",params);
    }
    public void jobReadFrom(SerialInputStream i){
        String t;

        while(true){
            t=i.readNextToken();
            // Reads name/value pairs until "}" or the end of the stream.
            if(t==null || t.compareTo("}")==0){
                break;
            }
            if(t.compareTo("product")==0){
                product=(IServerProduct)i.read();
            }else if(t.compareTo("minx")==0){
                minx=((Double)i.read()).doubleValue();
            }else if(t.compareTo("miny")==0){
                miny=((Double)i.read()).doubleValue();
            }else if(t.compareTo("maxx")==0){
                maxx=((Double)i.read()).doubleValue();
            }else if(t.compareTo("maxy")==0){
                maxy=((Double)i.read()).doubleValue();
            }else if(t.compareTo("params")==0){
                params=(Hashtable)i.read();
            }
        }
    }
}
