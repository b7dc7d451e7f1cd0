/*
 * Lends remote ICS servers to jobs and runs services on them. A job's service table maps each
 * service name to the granted server name, with "" meaning none is granted. grantServersTo fills
 * that table and must run before executeService, and revokeServersFrom hands the servers back.
 * executeService builds an option table, writes it to ics.opt in the job's temp directory, logs
 * it, calls the remote service and returns its status, falling back to the ics.sta progress file
 * if the connection fails.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.service.ics.client.ClientException;
import ch.tormelia.service.ics.client.ClientSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// class ICSServerDB

public class ICSServerDB {

	// -- class implementation (private part)
	private static void clearServersFromServiceList(Hashtable h) {
		// Only values are replaced, so the key set, and therefore the services the job needs,
		// stays intact.
		Enumeration e = h.keys();
		while(e.hasMoreElements()) {
			h.put(e.nextElement(),"");
		}
	}

	/**
	 * Synchronized on the class together with grantServersTo, so granting and revoking never
	 * interleave. Each entry is reset to "" before its server is returned under the ICSServer
	 * type.
	 */
	public synchronized static void revokeServersFrom(Job j) {
		if(j.getServices() == null) {
			return;
		}
		Hashtable sv = j.getServices();
		Enumeration e = sv.keys();
		while(e.hasMoreElements()) {
			String service = (String)e.nextElement();
			String server = (String)sv.get(service);
			sv.put(service,"");
			GeoShopServer.app.revokeServer(server,"ICSServer");
		}
	}

	public synchronized static boolean grantServersTo(Job j) {
		Hashtable sv = j.getServices();
		if(sv == null) {
			return(true); // nothing to do
		}
		// Values are reset first so that a partial grant can be undone. If any service finds no
		// free server sized for the job's input, every server in the table is revoked and false is
		// returned; the result is all or nothing.
		clearServersFromServiceList(sv);
		Enumeration e = sv.keys();
		while(e.hasMoreElements()) {
			String service = (String)e.nextElement();
			String server = GeoShopServer.app.grantFreeServer(service,j.getInputSize());
			if(server == null) {
				revokeServersFrom(j);
				return(false); // request failed
			}
			sv.put(service,server);
		}
		Enumeration e1 = sv.elements();
		while(e1.hasMoreElements()) {
			String server = (String)e1.nextElement();
			Log.message("server " + server + " granted to job " + j.getId());
		}
		return(true);
	}

	/**
	 * Values whose class name lacks "STRING", for example an Integer, are skipped. Each value is
	 * mapped to a path as the target server sees it and written as "name value" plus CRLF, or just
	 * "name" when it is empty. For example, silent becomes the line "silent" and service "x"
	 * becomes "service x". optfile is added before writing, so the file lists its own path.
	 */
	private static boolean createOptionFile(Job j,String server_url,Hashtable options) {
		try {
			// -- dump input options to job log file
			j.appendToLog("##############################################################################");
			j.appendToLog("");
			j.appendToLog("server_name for service "+options.get("service")+" is:");
			j.appendToLog((String)options.get("server_name"));
			j.appendToLog("");
			j.appendToLog("ics script is:");
			j.appendToLog((String)options.get("script"));
			j.appendToLog("");
			j.appendToLog("input options in ics.opt are:");
	
			// -- open options file
			String optfile = j.getTempDir() + "/ics.opt";
			options.put("optfile",optfile);
			FileOutputStream f = new FileOutputStream(optfile);
			Enumeration e = options.keys();
			while(e.hasMoreElements()) {
				String name = (String)e.nextElement();
				String type = options.get(name).getClass().getName().toUpperCase();
				if(type.indexOf("STRING") < 0) {
					continue;
				}
				String value = GeoShopServer.app.getMappedPathByURL(server_url,(String)options.get(name)).trim();
				f.write(name.getBytes());
				if(value != null && !value.equals("")) {
					f.write((" "+value).getBytes());
				}
				f.write("\r\n".getBytes());
				j.appendToLog(name+" "+value);
			}
			f.close();
			
			// -- dump input file to job log file
			String input = (String)options.get("input");
			if(input != null) {
				j.appendToLog("");
				j.appendToLog("input file is:");
				j.appendToLog(input);
			}
	
			// -- dump input file which specifies input files
			String input_files = (String)options.get("input_files");
			if(input_files != null) {
				j.appendToLog("");
				j.appendToLog("input files in files.dat are:");
				// Failures while echoing files.dat into the log are ignored, so they never fail
				// the option file.
				try {
					FileInputStream in = new FileInputStream(input_files);
					while(true) {
						String file = TextFile.readln(in);
						if(file == null) {
							break;
						}
						j.appendToLog(file);
					}
					in.close();
				} catch(Exception e1) {
				}

			}
			j.appendToLog("");
			return(true);

		} catch(Exception e) {
			Log.error("unable to create option file for job " + j.getId());
			return(false);
		}
	}

	// -- execute ICS service
	public static int executeService(Job j,String service,String user,Hashtable options) {
		// Returns 1 when the job has no service table, does not need this service or has no server
		// granted for it, and -1 when the option file cannot be written or anything throws;
		// otherwise it returns the remote or stored status.
		try {
			Hashtable sv = j.getServices();
			if(sv == null) {
				Log.error("no service to execute for job " + j.getId());
				return(1);
			}
			String server = (String)sv.get(service);
			if(server == null) {
				Log.error("job " + j.getId() + " does not need service " + service);
				return(1);
			}
			if(server.compareTo("") == 0) {
				Log.error("job " + j.getId() + ": no server granted for service " + service);
				return(1);
			}
			options.put("geoshop","");
			options.put("service",service);
			options.put("system_dir",ConfigDB.getSystemDir());
			options.put("user_dir",ConfigDB.getUserDir());
			options.put("data_dir",ConfigDB.getDataDir());
			options.put("pool_dir",ConfigDB.getPoolDir());
			options.put("temp_dir",j.getTempDir());
			options.put("upload_dir",ConfigDB.getUploadDir(user));
			options.put("silent","");
			options.put("success","3501");
			options.put("job",""+j.getId());
			options.put("append_log","");
			options.put("log",ConfigDB.getJobLogDir()+"/"+j.getId()+".log");
			options.put("server_name",server);
			// Server-side service options are merged last, except "name", so they replace any
			// default set above that has the same key.
			Hashtable sopts = GeoShopServer.app.getService(service,null,j.getInputSize());
			if(sopts != null) {
				Enumeration e = sopts.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					if(key.equals("name")) {
						continue;
					}
					options.put(key,sopts.get(key));
				}
			}

			if(!createOptionFile(j,GeoShopServer.app.getServerURLByName(server),options)) {
				return(-1);
			}
	
			// -- run service on granted server
			j.appendToLog("##############################################################################");
			int status;
			try {
				status = new ClientSession(GeoShopServer.app.getServerURLByName(server)).executeService(
					                           service,options);
			} catch(ClientException ce) {
				// -- something went wrong in server communication
				//    load status from progress file ics.sta and return it
				Integer si = (Integer)SerialInputStream.loadObject(j.getTempDir() + "/ics.sta");
				// If the connection fails, the status is read from ics.sta; when the file is
				// missing, the method waits 60 seconds and retries once before giving up with -1.
				if(si == null) {
					Thread.sleep(60000); // wait 1 minute
					si = (Integer)SerialInputStream.loadObject(j.getTempDir() + "/ics.sta");
					if(si == null) {
						Log.message(">>> ics.sta not found for job " + j.getId());
						status = -1;
					}
					else {
						status = si.intValue();
						Log.message(">>> status " + status + " loaded from ics.sta for job " + j.getId());
					}
				}
				else {
					status = si.intValue();
					Log.message(">>> status " + status + " loaded from ics.sta for job " + j.getId());
				}
			}
			return(status);
		} catch(Exception e) {
			Log.error("job " + j.getId() + " executeService(" + options.get("script") + "): ",e);
			StackTraceElement s[] = e.getStackTrace();
			for(int i = 0; i < s.length; i++) {
				j.appendToLog("   at " + s[i].toString());
			}
			return(-1);
		}
	}
	
	/**
	 * Runs the last key yielded by the table's enumeration; Hashtable guarantees no particular
	 * order, so with several services the chosen one is not fixed.
	 */
	public static int executeFirstService(Job j,String user,Hashtable options) {
		Hashtable sv = j.getServices();
		if(sv == null) {
			Log.error("job " + j.getId() + " does not need a service");
			return(1);
		}
		String service = "";
		Enumeration e = sv.keys();
		while(e.hasMoreElements()) {
			service = (String)e.nextElement();
		}
		return(executeService(j,service,user,options));
	}
	
	/**
	 * Every service is run even after one fails; any non-zero result, including -1, turns the
	 * overall status into 1.
	 */
	public static int executeAllServices(Job j,String user,Hashtable options) {
		Hashtable sv = j.getServices();
		if(sv == null) {
			Log.error("job " + j.getId() + " does not need a service");
			return(1);
		}
		int status = 0;
		Enumeration e = sv.keys();
		while(e.hasMoreElements()) {
            String service = (String)e.nextElement();
			if(executeService(j,service,user,options) != 0) {
				status = 1;
			}
		}
		return(status);
	}
	
}
