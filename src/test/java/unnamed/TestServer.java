package unnamed;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the program on a copy of the shipped settings (conf/): once in this JVM, on the ports of
 * the settings, and as separate processes on other ports.
 */
public class TestServer {

	public static final int HTTP = 8800, ADMIN = 8801, FTP = 2121;

	public static Path root;

	public static synchronized Path start() throws Exception {
		if(root == null) {
			// the portal is a second instance on the ports + 200 (JobsTest starts it)
			Path dir = copyConf("main",0,"LOADER_INTERVAL 1","[PortalServer]","SERVER 127.0.0.1:" + (HTTP + 200),
				"USER demo","PASSWORD demo","MODEL_cadastre idx","UPLOAD_BUFFER_SIZE 7");
			AppServer.main(new String[] { dir + "/geoshop.ini" });
			root = dir;
		}
		return(root);
	}

	/**
	 * A fresh copy of conf/ in target/, its ports moved by offset, its folders absolute; extra
	 * lines go at the end, in the last section, [GeoShopServer], or after a section line.
	 */
	public static Path copyConf(String name,int offset,String... extra) throws Exception {
		Path dir = Paths.get("target","run-" + name).toAbsolutePath();
		if(Files.exists(dir)) {
			FileUtil.deleteDirectory(dir.toString());
		}
		try(Stream<Path> files = Files.walk(Paths.get("conf"))) {
			for(Path p : files.collect(Collectors.toList())) {
				Path to = dir.resolve(Paths.get("conf").relativize(p).toString());
				if(Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p,to);
			}
		}
		Vector lines = new Vector();
		for(String line : Files.readAllLines(dir.resolve("geoshop.ini"))) {
			String[] nv = line.split(" ",2);
			if(nv[0].endsWith("_PORT") && nv.length > 1) line = nv[0] + " " + (Integer.parseInt(nv[1]) + offset);
			if(nv[0].equals("ROOT_DIR")) line = "ROOT_DIR " + dir;
			if(nv[0].equals("MAIL_DIR")) line = "MAIL_DIR " + dir + "/mail";
			lines.add(line);
		}
		lines.addAll(Arrays.asList(extra));
		Files.write(dir.resolve("geoshop.ini"),lines);
		return(dir);
	}

	/**
	 * The program's command, to run in dir.
	 */
	public static ProcessBuilder program(Path dir) {
		return(new ProcessBuilder("java","-cp",System.getProperty("java.class.path"),
			AppServer.class.getName(),"geoshop.ini").directory(dir.toFile()));
	}

	/**
	 * Runs the program in its own process in dir; its output is collected in out.
	 */
	public static Process spawn(Path dir,StringBuffer out) throws Exception {
		Process p = program(dir).redirectErrorStream(true).start();
		new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				for(String line; (line = in.readLine()) != null;) out.append(line).append('\n');
			} catch(Exception e) { }
		}).start();
		waitFor(() -> out.indexOf("listening on port") >= 0,20000);
		return(p);
	}

	/**
	 * Ends the process as Ctrl-C does (its output is still read), and waits for it.
	 */
	public static void stop(Process p) throws Exception {
		p.toHandle().destroy();
		p.waitFor();
	}

	/**
	 * A request to the module on port, with an Authorization header when auth is set: the reply
	 * [ error message results ].
	 */
	public static Vector post(int http,String auth,String port,int reqid,long session,Object... args) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + http + "/GeoShop").openConnection();
		c.setDoOutput(true);
		if(auth != null) c.setRequestProperty("Authorization",auth);
		OutputStream o = c.getOutputStream();
		SerialOutputStream out = new SerialOutputStream(o);
		out.write(port);
		out.write(new Integer(reqid));
		out.write(new Long(session));
		out.write(new Vector(Arrays.asList(args)));
		o.close();
		SerialInputStream in = new SerialInputStream(c.getInputStream());
		Vector reply = new Vector();
		reply.add(in.read());
		reply.add(in.read());
		reply.add(in.read());
		return(reply);
	}

	public static Vector client(int reqid,long session,Object... args) throws Exception {
		return(post(HTTP,null,"Client",reqid,session,args));
	}

	/**
	 * The session id of a new Client session of the user.
	 */
	public static long connect(String user,String password) throws Exception {
		Vector reply = client(0,0,user,password);
		return(((Integer)((Vector)reply.get(2)).get(0)).longValue());
	}

	public static int error(Vector reply) {
		return(((Integer)reply.get(0)).intValue());
	}

	public static Object result(Vector reply,int i) {
		return(((Vector)reply.get(2)).get(i));
	}

	public static void waitFor(BooleanSupplier condition,long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Stores a user with these privileges and the password of its name.
	 */
	public static void addUser(String name,String... privileges) throws Exception {
		IServerUser u = new IServerUser();
		u.setName(name);
		u.setPassword(name);
		u.getPrivileges().addAll(Arrays.asList(privileges));
		SerialOutputStream.saveObject(start() + "/users/" + name + ".user",u);
	}

	public static boolean exists(String path) {
		return(new File(path).exists());
	}

}
