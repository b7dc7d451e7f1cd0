// Stand-in for the client of an ICS script server. No ICS server is rebuilt: the script runs here,
// as "sh <script> <optfile>", and its exit status is the service's status.
package ch.tormelia.service.ics.client;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

public class ClientSession {
	// running processes by server name, for killService
	private static Hashtable processes = new Hashtable();

	public ClientSession(String url) {
	}

	public int executeService(String service,Hashtable options) throws ClientException {
		String script = (String)options.get("script");
		String log = (String)options.get("log");
		if(script != null && !new File(script).isAbsolute()) {
			script = new File((String)options.get("system_dir"),script).getPath();
		}
		if(script == null || !new File(script).isFile()) {
			if(log != null) {
				try {
					FileWriter w = new FileWriter(log,true);
					w.write("script not found for service " + service + ": " + script + "\n");
					w.close();
				} catch(Exception e) {
				}
			}
			return(1);
		}
		String server = (String)options.get("server_name");
		try {
			ProcessBuilder pb = new ProcessBuilder("sh",script,(String)options.get("optfile"));
			String temp_dir = (String)options.get("temp_dir");
			if(temp_dir != null) {
				pb.directory(new File(temp_dir));
			}
			pb.redirectErrorStream(true);
			if(log != null) {
				pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(log)));
			} else {
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			}
			Process p = pb.start();
			if(server != null) {
				processes.put(server,p);
			}
			int status = p.waitFor();
			if(server != null) {
				processes.remove(server);
			}
			return(status);
		} catch(Exception e) {
			throw new ClientException("cannot run " + script + ": " + e.getMessage());
		}
	}

	public void killService(String server) {
		Process p = (Process)processes.get(server);
		if(p != null) {
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
	}
}
