// Stand-in for the application server host: one request handed to a module; the host reads
// the error and the results back to write the reply.

package ch.tormelia.appserver.module;

import java.util.Hashtable;
import java.util.Vector;

public class Request {

	private String service;
	private String port;
	private int requestId;
	private long sessionId;
	private Vector arguments;
	private Hashtable env;
	private int requestPort;
	private int error = 0;
	private String message = null;
	private Vector results = null;

	public Request(String service,String port,int requestId,long sessionId,Vector arguments,Hashtable env,int requestPort) {
		this.service = service;
		this.port = port;
		this.requestId = requestId;
		this.sessionId = sessionId;
		this.arguments = arguments;
		this.env = env;
		this.requestPort = requestPort;
	}

	public String getService() {
		return(service);
	}

	public String getPort() {
		return(port);
	}

	public int getRequestId() {
		return(requestId);
	}

	public long getSessionId() {
		return(sessionId);
	}

	public Vector getArguments() {
		return(arguments);
	}

	public Hashtable getEnv() {
		return(env);
	}

	public int getRequestPort() {
		return(requestPort);
	}

	public void setError(int error,String message) {
		this.error = error;
		this.message = message;
	}

	public void setResults(Vector results) {
		this.results = results;
	}

	public int getError() {
		return(error);
	}

	public String getMessage() {
		return(message);
	}

	public Vector getResults() {
		return(results);
	}

}
