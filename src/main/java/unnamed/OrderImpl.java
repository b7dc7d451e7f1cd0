/*
 * Handles order-management requests: execute finds the session for the request's session id,
 * dispatches on the request id to one handler and hands that handler's results vector back to the
 * Request. The Request, Session, arguments and environment sit in fields set at the start of
 * execute, so the handlers work only inside an execute call. Connect alone runs without a session;
 * it opens one and returns its id with the product list.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * implementation of the order section of the GeoShop server protocol.
 *          possible request functions include:
 *          <ul>
 *          <li>connect
 *          <li>disconnect
 *          <li>getOrders
 *          <li>deleteOrder
 *          </ul>
 */
class OrderImpl {
    /**
     * Error codes set on the Request: 1000 and 1001 by connect, 1002 by execute.
     */
    static public final int INVALID_USER_PASSWORD=1000;
    static public final int INSUFFICIENT_PRIVILEGE=1001;
    static public final int NO_ACTIVE_SESSION=1002;
    private Request r;
    private Session s;
    private Vector arguments,results;
    private Hashtable env;
    
    public OrderImpl(){}
    
    public void execute(Request r){
        this.r=r;
        int reqid=r.getRequestId();
        long sessionid=r.getSessionId();
        arguments=r.getArguments();
        env=r.getEnv();

        s=Session.getSession(sessionid);
        // Request id 0 is connect, which needs no existing session; any other id fails with
        // NO_ACTIVE_SESSION when no session matches the id.
        if(s==null && reqid!=0){
            r.setError(NO_ACTIVE_SESSION,"no active session");
            return;
        }
        switch(reqid){
            case 0: connect();
                    break;
            case 1: disconnect();
                    break;
            case 2: getOrders();
                    break;
            case 3: deleteOrder();
                    break;
            case 4: deleteOrderWithResults();
                    break;
            // Unknown ids return before setResults, so no results are attached.
            default: r.setError(3,"unknown function");
                     return;
        }
        // Handlers that set an error or assign nothing still reach this call, which passes
        // whatever the results field currently holds.
        r.setResults(results);
    }
    public void connect(){
        String user,password;
        
        user=(String)arguments.elementAt(0);
        password=(String)arguments.elementAt(1);
        
        s=Session.connect(user,password);
        if(s==null){
            String remote_host=(String)env.get("Remote-Host");
            if(remote_host!=null){
                Log.security("remote host for order request is "+remote_host);
            }
            //connect has failed
            r.setError(INVALID_USER_PASSWORD,"invalid user/password");
            return;
        }
        IServerUser u=s.getUser();
        // For a user without order-manager privilege, the session just opened is disconnected
        // again before the error is set.
        if(!u.hasOrderManagerPrivilege()){
            // insufficient privilege to perform this function
            Log.security(u.getName()+" has no ORDER privilege");
            s.disconnect();
            r.setError(INSUFFICIENT_PRIVILEGE,"insufficient privilege");
            return;
        }
        results=new Vector(2);
        // Result layout: element 0 is the new session id, element 1 the product list.
        results.addElement(new Integer(s.getID()));
        results.addElement(ProductDB.getProducts());
        Log.message("session opened for user "+user+" at "+env.get("Remote-Host"));
        return;
    }
    public void disconnect(){
        s.disconnect();
        Log.message("session closed for user "+s.getUser().getName()+" at "+env.get("Remote-Host"));
        return;
    }
    public void getOrders(){
        results=new Vector(20);
        IServerOrder o;
        
        // resetRead is called before a loop that collects orders until readNext returns null.
        OrderDB.resetRead();
        while((o=OrderDB.readNext())!=null){
            results.addElement(o);
        }
    }
    public void deleteOrder(){
        // Argument 0 must be an Integer order number; any other type throws ClassCastException.
        int orderno=((Integer)arguments.elementAt(0)).intValue();
        OrderDB.delete(orderno);
    }
    public void deleteOrderWithResults(){
        int orderno=((Integer)arguments.elementAt(0)).intValue();
        OrderDB.deleteWithResults(orderno);
    }
}
