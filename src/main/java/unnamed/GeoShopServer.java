/*
 * Runs the GeoShop module inside the app server: init stores the server and logger in static
 * fields, registers one POST service and two GET services, then calls initialize for the full
 * startup. Startup loads the config, runs an optional pre-startup script, checks or creates the
 * working directories, initializes the databases and job queue, restores sessions, enables
 * background services by option and runs an optional post-startup script. execute then routes each
 * request by service name and, for the GeoShop service, by port to a fresh handler object. The
 * static app field is also read by ICSServerDB to grant and reach remote servers.
 */
package unnamed;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Logger;

import java.io.File;

// class GeoShopServer

public class GeoShopServer implements RequestServer {

	public final static String ModuleName = "GeoShopServer";
	public final static String ModuleVersion = "2.12b";
	/**
	 * Service names registered in init and matched in execute; APPLI joins name and version,
	 * giving "GeoShopServer 2.12b".
	 */
	public final static String GeoShopService = "GeoShop";
	public final static String ImageService = "image";
	public final static String WebClientService = "webclient";
	public final static String APPLI = ModuleName + " " + ModuleVersion;
	/**
	 * Set in init before initialize runs, which needs it for registerUrl; other classes reach the
	 * app server through this static field.
	 */
	public static AppServer app;
	public static Logger logger;
	public static long maxMemory = 0;
	public static int imageRequests = 0;

	// -- register servers
	public void init(AppServer app) {
		this.app = app;
		// The logger must be handed to Log before initialize, because every startup step reports
		// through Log.
		logger = app.getLogger("GEO");
		Log.setLogger(logger);
		app.registerHttpPOSTServer(this,GeoShopService);
		app.registerHttpGETServer(this,ImageService);
		app.registerHttpGETServer(this,WebClientService);
		// initialize can end the process through SysUtil.exit when any startup step throws.
		initialize();
	}

	public void terminate() {
		// clean up all servers here
		JobQueue.shutdown();
		Session.saveSessions();
	}

	public String getName() {
		return(ModuleName);
	}

	public String getVersion() {
		return(ModuleVersion);
	}

	public int getLoadOrder() {
		return(1);
	}
	
	// -- for each request we must implement this method
	public void execute(Request r) {
		// Each request gets its own new handler instance, so handlers keep no state between
		// requests.
		if(r.getService().equals(GeoShopService)) {
			if(r.getPort().equals("Client")) {
				ClientImpl clientImpl = new ClientImpl();
				clientImpl.execute(r);
			}
			else if(r.getPort().equals("Admin") && 
					(r.getRequestPort() == ConfigDB.getAdminPort() || r.getRequestPort() == ConfigDB.getSslPort()) &&
					ConfigDB.getOptionNVL("REMOTE_ADMIN","ON").equals("ON")) {
				// Admin requests are served only when they arrived on the configured admin or SSL
				// port and REMOTE_ADMIN is ON, with "ON" passed as the default when the option is
				// unset.
				AdminImpl adminImpl = new AdminImpl();
				adminImpl.execute(r);
			}
			else if(r.getPort().equals("Order")) {
				OrderImpl orderImpl = new OrderImpl();
				orderImpl.execute(r);
			}
			else if(r.getPort().equals("Portal")) {
				PortalImpl portalImpl = new PortalImpl();
				portalImpl.execute(r);
			}
			else if(r.getPort().equals("Upload")) {
				UploadImpl uploadImpl = new UploadImpl();
				uploadImpl.execute(r);
			}
			else {
				// An Admin request lands here when the port or REMOTE_ADMIN check failed. The
				// message depends only on whether the request came in on the admin or SSL port.
				String message = null;
				if(r.getPort().equals("Admin") && r.getRequestPort() != ConfigDB.getAdminPort() && r.getRequestPort() != ConfigDB.getSslPort()) {
					message = "admin request on wrong port " + r.getRequestPort();
					Log.security(message);
				}
				else if(r.getPort().equals("Admin")) {
					message = "remote administration is disabled";
					Log.security(message);
				}
				else {
					message = "unknown port " + r.getPort();
					Log.error(message);
				}
				// Every rejected GeoShop request gets error code 3 along with the logged message.
				r.setError(3,message);
			}
		}
		else if(r.getService().equals(WebClientService)) {
			// The webclient and image services are both handled by ImageImpl.
			ImageImpl imageImpl = new ImageImpl();
			imageImpl.execute(r);
		}
		else if(r.getService().equals(ImageService)) {
			ImageImpl imageImpl = new ImageImpl();
			imageImpl.execute(r);
		}
		else {
			String message = "unknown service " + r.getService();
			Log.error(message);
			r.setError(3,message);
		}
	}

	// -- class implementation (private part)
	// -- execute pre/post startup script
	private static void preStartUp() {
		// Nothing runs when PRE_STARTUP is not configured; a failing script is only logged and
		// startup goes on.
		String script = ConfigDB.getOption("PRE_STARTUP");
		if(script == null) {
			return;
		}
		Log.message("executing PRE_STARTUP script " + script + " ...");
		ICS ics = new ICS();
		ics.setOpt("script", script);
		String logfile = ConfigDB.getTempDir() + "/prestartup.log";
		ics.setOpt("log", logfile);
		if(ics.run()) {
			Log.message("PRE_STARTUP done.");
		}
		else {
			Log.error("PRE_STARTUP aborted by error, see logfile " + logfile + " for details");
		}
	}

	private static void postStartUp() {
		// Same as the pre-startup step, but it runs after the background services have been
		// enabled and logs to poststartup.log.
		String script = ConfigDB.getOption("POST_STARTUP");
		if(script == null) {
			return;
		}
		Log.message("executing POST_STARTUP script " + script + " ...");
		ICS ics = new ICS();
		ics.setOpt("script", script);
		String logfile = ConfigDB.getTempDir() + "/poststartup.log";
		ics.setOpt("log", logfile);
		if(ics.run()) {
			Log.message("POST_STARTUP done.");
		}
		else {
			Log.error("POST_STARTUP aborted by error, see logfile " + logfile + " for details");
		}
	}

	// -- environment test routines
	private static void testDirectory(String dir,String message) {
		// A null or missing directory ends the process; the writability check applies only when
		// the config is not read-only.
		if(dir == null) {
			Log.syserr(message + " is null");
			SysUtil.exit();
		}
		File f = new File(dir);
		if(!f.isDirectory()) {
			Log.syserr("directory " + dir + " not found.");
			SysUtil.exit();
		}
		if(!ConfigDB.readOnly()) {
			if(!f.canWrite()) {
				Log.error("directory " + dir + " is write protected");
				SysUtil.exit();
			}
		}
		Log.message(message + " is " + dir);
	}

	private static void testFile(String file) {
		// Ends the process with status 1 if the path is a directory or does not exist.
		File f = new File(file);
		if(f.isDirectory()) {
			Log.syserr("file " + file + " is a directory.");
			System.exit(1);
		}
		if(!f.exists()) {
			Log.error("file " + file + " not found");
			System.exit(1);
		}
	}

	private static void testOrCreateDirectory(String dir,String message) {
		if(dir == null) {
			Log.syserr("directory is null");
			SysUtil.exit();
		}
		// mkdir creates only the last path level, so the parent must already exist or the process
		// exits; a null message suppresses the summary log line.
		File f = new File(dir);
		if(!f.exists()) {
			if(f.mkdir()) {
				Log.message("directory " + dir + " created.");
			}
			else {
				Log.syserr("unable to create directory " + dir + ".");
				SysUtil.exit();
			}
		}
		if(!ConfigDB.readOnly()) {
			if(!f.canWrite()) {
				Log.error("directory " + dir + " is write protected");
				SysUtil.exit();
			}
		}
		if(message != null) {
			Log.message(message + " is " + dir);
		}
	}

	private static void testEnvironment() {
		// Raises the log nest level so the checks below are logged indented under "testing
		// environment".
		Log.incNestLevel();

		// test new directory structure
		testOrCreateDirectory(ConfigDB.getPoolDir(),"POOL_DIR");
		testOrCreateDirectory(ConfigDB.getUploadDir(null),"UPLOAD_DIR");
		testOrCreateDirectory(ConfigDB.getDownloadDirWin(),"DOWNLOAD_DIR_WIN");
		Log.message("DOWNLOAD_DIR_HTTP is " + ConfigDB.getDownloadDirHTTP(null));

		// test directories
		testOrCreateDirectory(ConfigDB.getServiceDir(),null);
		testOrCreateDirectory(ConfigDB.getLayersDir(),null);
		testOrCreateDirectory(ConfigDB.getJobDir(),null);
		testOrCreateDirectory(ConfigDB.getLicenseDir(),null);
		testOrCreateDirectory(ConfigDB.getModelDir(),null);
		testOrCreateDirectory(ConfigDB.getOrderDir(),null);
		testOrCreateDirectory(ConfigDB.getTempDir(),null);
		testOrCreateDirectory(ConfigDB.getTemplateDir(),null);
		testOrCreateDirectory(ConfigDB.getUserDir(),null);
		testOrCreateDirectory(ConfigDB.getFormatDir(),null);
		testOrCreateDirectory(ConfigDB.getProductDir(),null);
		testOrCreateDirectory(ConfigDB.getQueryDir(),null);
		testOrCreateDirectory(ConfigDB.getViewsDir(),null);
		testOrCreateDirectory(ConfigDB.getTimerDir(),null);

		// test user session timeout
		Log.message("USER_TIMEOUT is " + ConfigDB.getUserTimeout());

		// test loader interval
		if(ConfigDB.getOptionNVL("LOADER","ON").equals("ON")) {
			Log.message("LOADER_INTERVAL is " + ConfigDB.getLoaderInterval());
		}

		// check pool dirs
		File dir = new File(ConfigDB.getModelDir());
		// Each entry in the model directory ending in .ili gets its own pool subdirectory named
		// after the model file with its extension kept.
		String[] models = dir.list();
		for(int i = 0; i < models.length; i++) {
			String model = FileUtil.getFileNameWithExtension(models[i]);
			if(model.toLowerCase().endsWith(".ili")) {
				testOrCreateDirectory(ConfigDB.getPoolDir()+"/"+model,null);
			}
		}

		// test copy command
		if(ConfigDB.getCopyCommand() != null) {
			Log.message("testing COPY_COMMAND (" + ConfigDB.getCopyCommand() + ")");
			// A configured copy command must be an existing file and not a directory, or the
			// process exits.
			testFile(ConfigDB.getCopyCommand());
		}

		Log.decNestLevel();
	}

	// -- initialization
	public static void initialize() {
		try {
			// -- initialize databases
			ConfigDB.initialize();

			preStartUp();

			Log.message("testing environment ...");
			testEnvironment();
			OrderDB.initialize();
			ModelDB.initialize();
			UserDB.initialize();
			ProductDB.initialize();
			QueryDB.initialize();
			ViewDB.initialize();
			DataIndex.initialize();
			JobQueue.initialize();
			TimerDB.initialize();
	
			// -- initialize and start background services
			Session.restoreSessions();
			Log.message("starting GeoShop services");
			Log.incNestLevel();
			// Each background service is enabled only when its option is ON; an unset option
			// defaults to ON.
			if(ConfigDB.getOptionNVL("USER_LOGIN","ON").compareTo("ON")==0)
				Session.enableLogin();
			if(ConfigDB.getOptionNVL("JOBQUEUE","ON").compareTo("ON")==0)
				JobQueue.enable();
			if(ConfigDB.getOptionNVL("LOADER","ON").compareTo("ON")==0)
				Loader.enable();
			if(ConfigDB.getOptionNVL("TIMERQUEUE","ON").compareTo("ON")==0)
				TimerQueue.enable();
			Log.decNestLevel();
	
			postStartUp();

		} catch(Exception e) {
			Log.syserr("GeoShop startup",e);
			SysUtil.exit();
		}

		// register URL mapping of image and download directory
		app.registerUrl("images",ConfigDB.getImageDirWin());
		app.registerUrl("download",ConfigDB.getDownloadDirWin());

		// Uses the same value that ICSServerDB passes to remote services as the "success" option.
		SysUtil.setExitStatus(3501);

	}

}
