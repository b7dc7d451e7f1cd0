// Stand-in for the application server host: reads the options file, loads the GeoShop module
// and serves its requests over HTTP (com.sun.net.httpserver), one thread a request.

package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;

public class AppServer {

	private Hashtable sections = new Hashtable();	// section name -> Hashtable of options
	private Vector servers = new Vector();		// String[] { name, url, services } in file order
	private Hashtable busy = new Hashtable();		// granted server -> service
	private Hashtable monitor = new Hashtable();
	private Hashtable posts = new Hashtable();		// service -> RequestServer
	private Hashtable gets = new Hashtable();
	private Hashtable urls = new Hashtable();		// name -> folder

	public static void main(String[] args) throws Exception {
		AppServer app = new AppServer();
		app.readOptions(args[0]);
		RequestServer module = new unnamed.GeoShopServer();
		module.init(app);
		if(app.getOption("AppServer","FTP_PORT") != null) {
			ch.tormelia.appserver.ftp.FTPServer.start();
		}
		String http = app.getOption("AppServer","HTTP_PORT");
		String admin = app.getOption("AppServer","ADMIN_PORT");
		app.serve(Integer.parseInt(http));
		if(admin != null) {
			app.serve(Integer.parseInt(admin));
		}
		System.out.println("AppServer: " + module.getName() + " " + module.getVersion() + " listening on port " + http +
			(admin != null ? ", admin port " + admin : ""));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println("AppServer: terminating " + module.getName() + " ...");
				module.terminate();
				System.out.println("AppServer: " + module.getName() + " terminated.");
			}
		});
	}

	// -- options file: [Section] lines, then "NAME value" lines
	private void readOptions(String file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String section = "";
		Hashtable options = new Hashtable();
		String line;
		while((line = in.readLine()) != null) {
			line = line.trim();
			if(line.equals("") || line.startsWith("#")) {
				continue;
			}
			if(line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1,line.length()-1).trim();
				options = new Hashtable();
				sections.put(section,options);
				continue;
			}
			String[] nv = line.split("\\s+",2);
			String value = nv.length > 1 ? nv[1].trim() : "";
			options.put(nv[0],value);
			if(section.equals("Servers")) {
				String[] us = value.split("\\s+",2);
				servers.add(new String[] { nv[0], us[0], us.length > 1 ? us[1] : "" });
			}
		}
		in.close();
	}

	private void serve(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port),0);
		server.createContext("/",ex -> handle(ex));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			String method = ex.getRequestMethod();
			int slash = path.indexOf("/");
			Hashtable env = new Hashtable();
			env.put("Remote-Host",ex.getRemoteAddress().getAddress().getHostAddress());
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if(auth != null) {
				env.put("Authorization",auth);
			}
			int port = ex.getLocalAddress().getPort();
			if(method.equals("POST") && posts.get(path) != null) {
				// body: port request-id session-id arguments
				SerialInputStream in = new SerialInputStream(ex.getRequestBody());
				String rport = (String)in.read();
				int id = ((Number)in.read()).intValue();
				long session = ((Number)in.read()).longValue();
				Request r = new Request(path,rport,id,session,(Vector)in.read(),env,port);
				((RequestServer)posts.get(path)).execute(r);
				// reply: error message results
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				SerialOutputStream out = new SerialOutputStream(b);
				out.write(Integer.valueOf(r.getError()));
				out.write(r.getMessage());
				out.write(r.getResults());
				reply(ex,200,"text/plain",b.toByteArray());
			}
			else if(method.equals("GET") && gets.get(path) != null) {
				Hashtable params = new Hashtable();
				String query = ex.getRequestURI().getRawQuery();
				if(query != null) {
					String[] pairs = query.split("&");
					for(int i = 0; i < pairs.length; i++) {
						String[] nv = pairs[i].split("=",2);
						params.put(URLDecoder.decode(nv[0],"UTF-8"),nv.length > 1 ? URLDecoder.decode(nv[1],"UTF-8") : "");
					}
				}
				long session = 0;
				try {
					session = Long.parseLong((String)params.get("sessionid"));
				} catch(NumberFormatException e) { }
				Vector args = new Vector();
				args.add(params);
				Request r = new Request(path,"",0,session,args,env,port);
				((RequestServer)gets.get(path)).execute(r);
				if(r.getError() != 0) {
					reply(ex,500,"text/plain",String.valueOf(r.getMessage()).getBytes());
				}
				else {
					reply(ex,200,(String)r.getResults().elementAt(0),(byte[])r.getResults().elementAt(1));
				}
			}
			else if(method.equals("GET") && slash > 0 && urls.get(path.substring(0,slash)) != null && path.indexOf("..") < 0) {
				File f = new File(urls.get(path.substring(0,slash)) + "/" + path.substring(slash+1));
				if(f.isFile()) {
					String type = URLConnection.guessContentTypeFromName(f.getName());
					reply(ex,200,type != null ? type : "application/octet-stream",Files.readAllBytes(f.toPath()));
				}
				else {
					reply(ex,404,"text/plain","not found".getBytes());
				}
			}
			else {
				reply(ex,404,"text/plain","not found".getBytes());
			}
		} catch(Exception e) {
			e.printStackTrace();
			if(ex.getResponseCode() == -1) {
				reply(ex,500,"text/plain",e.toString().getBytes());
			}
		} finally {
			ex.close();
		}
	}

	private void reply(HttpExchange ex,int code,String type,byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type",type);
		ex.sendResponseHeaders(code,body.length);
		ex.getResponseBody().write(body);
	}

	// -- host API used by the module
	public Logger getLogger(String name) {
		return(new Logger(name));
	}

	public void registerHttpPOSTServer(RequestServer server,String service) {
		posts.put(service,server);
	}

	public void registerHttpGETServer(RequestServer server,String service) {
		gets.put(service,server);
	}

	public void registerUrl(String name,String dir) {
		urls.put(name,dir);
	}

	public String getOption(String section,String name) {
		Hashtable options = getOptions(section);
		return(options == null ? null : (String)options.get(name));
	}

	public String getOptionNVL(String section,String name,String dflt) {
		String value = getOption(section,name);
		return(value == null ? dflt : value);
	}

	public Hashtable getOptions(String section) {
		return((Hashtable)sections.get(section));
	}

	public void setMonitorValue(String tag,String value) {
		monitor.put(tag,value);
	}

	private boolean offers(String[] server,String service) {
		return(("," + server[2] + ",").indexOf("," + service + ",") >= 0);
	}

	public synchronized String getFreeServer(String service,long size) {
		for(int i = 0; i < servers.size(); i++) {
			String[] s = (String[])servers.elementAt(i);
			if(busy.get(s[0]) == null && offers(s,service)) {
				return(s[0]);
			}
		}
		return(null);
	}

	public synchronized String grantFreeServer(String service,long size) {
		String server = getFreeServer(service,size);
		if(server != null) {
			busy.put(server,service);
		}
		return(server);
	}

	public synchronized void revokeServer(String server,String kind) {
		if(server != null) {
			busy.remove(server);
		}
	}

	public String getServerURLByName(String server) {
		for(int i = 0; i < servers.size(); i++) {
			String[] s = (String[])servers.elementAt(i);
			if(s[0].equals(server)) {
				return(s[1]);
			}
		}
		return(null);
	}

	// one machine: every server sees the paths as they are
	public String getMappedPathByURL(String url,String path) {
		return(path);
	}

	public Hashtable getService(String service,String x,long size) {
		return(getOptions(service));
	}

	// no mail service: the message is written as a file into MAIL_DIR
	public void sendEMail(String to,String subject,String file) {
		try {
			File dir = new File(getOptionNVL("AppServer","MAIL_DIR","mail"));
			dir.mkdirs();
			File mail = File.createTempFile("mail",".txt",dir);
			String text = new String(Files.readAllBytes(new File(file).toPath()));
			Files.write(mail.toPath(),("To: " + to + "\nSubject: " + subject + "\n\n" + text).getBytes());
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

}
