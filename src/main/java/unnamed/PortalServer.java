/*
 * Reads the PortalServer section of the application options to find the portal URL, credentials,
 * per-model formats and upload buffer sizes. uploadFile takes a list of buffer sizes and passes
 * each in turn to uploadFileBufferSize, which opens a PortalSession and sends the file in chunks.
 * It stops at the first attempt that succeeds. A model with no MODEL_ entry counts as not
 * portal-enabled, and its upload reports success without sending anything.
 */
package unnamed;

import ch.tormelia.service.geoshop.portal.PortalSession;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Vector;

public class PortalServer{
    public static final String PortalModule="PortalServer";

    public static String getPortalServer(){
        String url=GeoShopServer.app.getOption(PortalModule,"SERVER");

        if(url==null){
            return null;
        }
        if(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")){
            return url;
        }
        return "http://"+url;
    }

    public static String getPortalServer(String model){
        String url=getPortalServer();
        if(url==null){
            return null;
        }

        // The MODEL_<model> value is only checked for presence here; a model without it has no
        // portal server.
        String formats=GeoShopServer.app.getOption(PortalModule,"MODEL_"+model);
        if(formats==null){
            return null;
        }
        return url;
    }

    public static String getPortalUser(){
        return GeoShopServer.app.getOption(PortalModule,"USER");
    }
    public static String getPortalPassword(){
        return GeoShopServer.app.getOption(PortalModule,"PASSWORD");
    }
    public static Vector getPortalFormats(String model){
        String formats=GeoShopServer.app.getOption(PortalModule,"MODEL_"+model);
        if(formats==null){
            return null;
        }
        return StringUtil.toVector(formats);
    }
     private static boolean uploadFileBufferSize(String model,String dir,String fname,int buffer_size){
        PortalSession s=new PortalSession();
        boolean connected=false;
        BufferedInputStream requestedResource=null;

        Log.message("portal upload of "+fname+" with buffer_size="+buffer_size);
        try{
            String server=getPortalServer(model);
            // A null server means the model is not portal-enabled; returning true counts as
            // success, so uploadFile tries no further buffer sizes.
            if(server==null){
                //portal not enabled for this model
                return true;
            }
            s.connect(server,getPortalUser(),getPortalPassword());
            // Set only after connect succeeds and cleared after disconnect, so the catch block
            // disconnects only a session that is still open.
            connected=true;

            requestedResource = new BufferedInputStream(new FileInputStream(dir+"/"+fname));
            byte buffer[];
            byte b[];
            int len;

            // Each pass sends one chunk: a full buffer as is, a short read as a trimmed copy. The
            // loop ends when read returns no bytes, -1 at end of file.
            while(true){
                buffer=new byte[buffer_size];
                len=requestedResource.read(buffer);
                if(len==buffer_size){
                    //buffer is full
                    s.uploadFile(fname,buffer);
                }else if(len>0){
                    //buffer is not full, this is the last buffer
                    b=new byte[len];
                    System.arraycopy(buffer,0,b,0,len);
                    s.uploadFile(fname,b);
                }else{
                    break;
                }
            }
            // A final call with null follows the last chunk.
            s.uploadFile(fname,null);
            requestedResource.close();

            s.disconnect();
            connected=false;
        }catch(Exception e){
            Log.error("portal upload: "+e.toString());
            // On any failure the stream is closed and an open session disconnected, with errors
            // from this cleanup ignored, and false lets the caller retry.
            try{
                if(requestedResource!=null) requestedResource.close();
            }catch(Exception ee){}
            if(connected){
                try{
                    s.disconnect();
                }catch(Exception ee){}
            }
            return false;
        }
        return true;
    }
    public static boolean uploadFile(String model,String dir,String fname){
        String bs=GeoShopServer.app.getOption(PortalModule,"UPLOAD_BUFFER_SIZE");
        Vector bsv;
        int buffer_size;

        // Sizes come from UPLOAD_BUFFER_SIZE, else BUFFER_SIZE, else a single 200000-byte size.
        if(bs==null){
            bs=GeoShopServer.app.getOption(PortalModule,"BUFFER_SIZE");
            if(bs==null){
                bs="200000";
            }
        }
        bsv=StringUtil.toVector(bs);
        // Each listed size starts a full upload from the beginning with a new session; a
        // non-numeric entry throws NumberFormatException.
        for(int i=0;i<bsv.size();i++){
            buffer_size=Integer.parseInt((String)bsv.elementAt(i));
            if(uploadFileBufferSize(model,dir,fname,buffer_size)){
                return true;
            }
        }
        return false;
    }
}
