/*
 * Serves a session's upload requests. Request 0 checks name and password and opens a session, 1
 * closes it and 2 writes one whole file into the user's upload folder. execute stores the request,
 * its arguments and its environment in fields that connect, disconnect and upload then read. It
 * sends results back only when no error made it return early.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * implementation of the upload section of the GeoShop server protocol.
 *          possible request functions include:
 *          <ul>
 *          <li>connect
 *          <li>disconnect
 *          <li>upload (one whole file)
 *          </ul>
 */
class UploadImpl {
    /**
     * These codes are set on the request; a function number outside 0 to 2 gets code 3 instead.
     */
    static public final int INVALID_USER_PASSWORD=1000;
    static public final int INSUFFICIENT_PRIVILEGE=1001;
    static public final int NO_ACTIVE_SESSION=1002;
    static public final int INTERNAL_ERROR=1006;
    protected Request r;
    protected Session s;
    protected Vector arguments,results;
    protected Hashtable env;

    public UploadImpl(){}

    public void execute(Request r){
        this.r=r;
        int reqid=r.getRequestId();
        long sessionid=r.getSessionId();
        arguments=r.getArguments();
        env=r.getEnv();

        s=Session.getSession(sessionid);
        // Only connect, number 0, may arrive without a live session.
        if(s==null && reqid!=0){
            r.setError(NO_ACTIVE_SESSION,"no active session");
            return;
        }
        if(s!=null) s.touch();
        switch(reqid){
            case 0: connect();
                    break;
            case 1: disconnect();
                    break;
            case 2: upload();
                    break;
            default: r.setError(3,"unknown function");
                     return;
        }
        // Neither disconnect nor upload assigns results, so only connect supplies a value here.
        r.setResults(results);
    }
    public void connect(){
        String user=(String)arguments.elementAt(0);
        String password=(String)arguments.elementAt(1);

        s=Session.connect(user,password);
        if(s==null){
            String remote_host=(String)env.get("Remote-Host");
            if(remote_host!=null){
                Log.security("remote host for upload request is "+remote_host);
            }
            r.setError(INVALID_USER_PASSWORD,"invalid user/password");
            return;
        }
        IServerUser u=s.getUser();
        // A correct password is not enough: a user without the upload privilege has the new
        // session closed again before the error is set.
        if(!u.canUpload()){
            Log.security(u.getName()+" has no UPLOAD privilege");
            s.disconnect();
            r.setError(INSUFFICIENT_PRIVILEGE,"insufficient privilege");
            return;
        }
        // The single result is the new session id, which later requests carry.
        results=new Vector(1);
        results.addElement(new Integer(s.getID()));
        Log.message("upload session opened for user "+user+" at "+env.get("Remote-Host"));
    }
    public void disconnect(){
        s.disconnect();
        Log.message("upload session closed for user "+s.getUser().getName()+" at "+env.get("Remote-Host"));
    }

    /**
     * The file of that name in the upload folder; an IOException when the name leads outside it.
     */
    static File uploadFile(String fdir,String fname) throws IOException{
        // The user's upload folder is created on first use.
        if(!FileUtil.directoryExists(fdir)){
            FileUtil.createDirectory(fdir);
        }
        // Canonical forms resolve ".." and links. So "../x" gives a target whose parent is not the
        // folder and is refused, and so is "sub/x", because only files directly in the folder
        // pass.
        File base=new File(fdir+"/").getCanonicalFile();
        File target=new File(fdir+"/"+fname).getCanonicalFile();
        if(!base.equals(target.getParentFile())){
            throw new IOException("file name outside of upload directory");
        }
        return target;
    }

    public void upload(){
        String fname=(String)arguments.elementAt(0);
        byte[] buffer=(byte[])arguments.elementAt(1);
        String fdir=ConfigDB.getUploadDir(s.getUser().getName());
        try{
            FileOutputStream o=new FileOutputStream(uploadFile(fdir,fname));
            o.write(buffer);
            o.close();
        }catch(Exception e){
            // Every failure gets the same internal error code, including a name that leads outside
            // the folder.
            r.setError(INTERNAL_ERROR,"unable to create file "+fname+" in "+fdir);
        }
    }
}
