/*
 * Serves admin requests by sending each request id to one operation and returning its results
 * through the Request. execute stores the request, its arguments and environment in fields that
 * the operation methods read, and replaces them on each call. It looks up the session by id and
 * refuses every id except 0 when none is found. connect opens a session and keeps it only for a
 * user with the admin privilege; the other operations act on JobQueue and ViewDB.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.util.Map;

import java.util.Hashtable;
import java.util.Vector;

/**
 * implementation of the admin section of the GeoShop server protocol (admin port only):
 *          connect, disconnect, jobs, delete job, enable/disable the job queue,
 *          view names, get/save/delete view, layer names
 */
class AdminImpl {
    /**
     * These codes go back to the client through setError; an unknown function uses code 3 instead.
     */
    static public final int INVALID_USER_PASSWORD=1000;
    static public final int INSUFFICIENT_PRIVILEGE=1001;
    static public final int NO_ACTIVE_SESSION=1002;
    static public final int INVALID_VIEW=1003;
    private Request r;
    private Session s;
    private Vector arguments,results;
    private Hashtable env;

    public AdminImpl(){}

    public void execute(Request r){
        this.r=r;
        int reqid=r.getRequestId();
        long sessionid=r.getSessionId();
        arguments=r.getArguments();
        env=r.getEnv();

        // Request 0 (connect) is the only one allowed without a live session; connect then
        // replaces s with the new session.
        s=Session.getSession(sessionid);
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
            case 2: getJobs();
                    break;
            case 3: deleteJob();
                    break;
            // enable is called only while the queue is off, so a repeated request 4 does not call
            // it again.
            case 4: if(!JobQueue.isEnabled()) JobQueue.enable();
                    break;
            case 5: JobQueue.disable();
                    break;
            case 6: results=new Vector(1);
                    results.addElement(ViewDB.getAllViewNames());
                    break;
            case 7: results=new Vector(1);
                    results.addElement(ViewDB.getView((String)arguments.elementAt(0)));
                    break;
            case 8: saveView();
                    break;
            case 9: ViewDB.deleteView((String)arguments.elementAt(0));
                    break;
            case 10: results=new Vector(1);
                     results.addElement(ViewDB.getAllLayerNames());
                     break;
            // Returns before setResults, so an unknown id carries only the error.
            default: r.setError(3,"unknown function");
                     return;
        }
        r.setResults(results);
    }
    public void connect(){
        String user=(String)arguments.elementAt(0);
        String password=(String)arguments.elementAt(1);

        s=Session.connect(user,password);
        if(s==null){
            // The remote host is logged here only on failure; on success it appears in the
            // session-opened message.
            String remote_host=(String)env.get("Remote-Host");
            if(remote_host!=null){
                Log.security("remote host for admin request is "+remote_host);
            }
            r.setError(INVALID_USER_PASSWORD,"invalid user/password");
            return;
        }
        IServerUser u=s.getUser();
        if(!u.hasPrivilege("admin")){
            Log.security(u.getName()+" has no ADMIN privilege");
            // The session just opened by Session.connect is closed again, so a user without admin
            // keeps no session.
            s.disconnect();
            r.setError(INSUFFICIENT_PRIVILEGE,"insufficient privilege");
            return;
        }
        results=new Vector(1);
        // This id is what execute later passes to Session.getSession for the following requests.
        results.addElement(new Integer(s.getID()));
        Log.message("admin session opened for user "+user+" at "+env.get("Remote-Host"));
    }
    public void disconnect(){
        s.disconnect();
        Log.message("admin session closed for user "+s.getUser().getName()+" at "+env.get("Remote-Host"));
    }
    public void getJobs(){
        Vector jobs=JobQueue.getJobs();
        results=new Vector(1);
        Vector list=new Vector(jobs.size());
        // Each job is copied into a Map of id, state, info, message and user while the lock on
        // JobQueue.class is held.
        synchronized(JobQueue.class){
            for(int i=0;i<jobs.size();i++){
                Job j=(Job)jobs.elementAt(i);
                // Map: a job without a user leaves "user" out
                Map h=new Map(5);
                h.put("id",new Integer(j.getId()));
                h.put("state",new Integer(j.getState()));
                h.put("info",j.getInfo());
                h.put("message",j.getMessage());
                h.put("user",j.getUser());
                list.addElement(h);
            }
        }
        results.addElement(list);
    }
    public void deleteJob(){
        int id=((Integer)arguments.elementAt(0)).intValue();
        results=new Vector(1);
        // The Boolean from JobQueue.deleteJob is the only result.
        results.addElement(new Boolean(JobQueue.deleteJob(id)));
    }
    public void saveView(){
        Hashtable view=(Hashtable)arguments.elementAt(0);
        ViewDB.saveView(view);
        // saveView leaves out a name that leads outside the views folder
        if(ViewDB.getView((String)view.get("name"))==null){
            Log.security("invalid view name "+view.get("name"));
            r.setError(INVALID_VIEW,"invalid view name");
        }
    }
}
