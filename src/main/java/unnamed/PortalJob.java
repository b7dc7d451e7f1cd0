package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

public class PortalJob extends Job{
    private String model=null;
    private String input=null;      //input is assumed to live in the temp dir of the job !

    public PortalJob(String user,String model,String dir,String input){
        create(user);

        // Paths are built with slashes. execute uploads from the temp dir, so this copy must
        // exist before the job runs.
        FileUtil.copyFile(dir+"/"+input,getTempDir()+"/"+input);

        this.input=input;
        this.model=model;
        setInfo("portal upload of "+input);
    }

    public int execute(){
        // Privilege name is "upload_" plus the model, e.g. model "abc" needs "upload_abc".
        if(!hasPrivilege("upload_"+model)){
            Log.security("user "+getUser()+" has no privilege to upload data from "+model);
            return -1;
        }
        // Returns 0 on success and -1 on a missing privilege or a failed upload.
        if(PortalServer.uploadFile(model,getTempDir(),input)){
            return 0;
        }
        return -1;
    }
    public void stop(){
        Log.message("stopping portal job "+getId()+" ...");
        setState(1);
        Log.message("portal job "+getId()+" stopped.");
    }


// serialization code
    public PortalJob(){}
    public void jobWriteTo(SerialOutputStream o){
        o.write2("input",input);
        o.write2("model",model);
    }
    public void jobReadFrom(SerialInputStream i){
        String t;

        // Reads name/value pairs until "}" or the end of the stream; unknown names are skipped.
        while(true){
            t=i.readNextToken();
            if(t==null || t.compareTo("}")==0){
                break;
            }
            if(t.compareTo("model")==0){
                model=(String)i.read();
            }else if(t.compareTo("input")==0){
                input=(String)i.read();
            }
        }
    }
}
