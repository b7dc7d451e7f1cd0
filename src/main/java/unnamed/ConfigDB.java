/*
 * Gives static access to the GeoShopServer option section and to a few values of the AppServer
 * section, all kept as strings and converted on each call. initialize replaces the table with the
 * section's options. Until then, or when the section is missing, the table is empty and every
 * getter falls back to its default. Folder getters return the option as given or ROOT_DIR plus a
 * fixed subfolder, and URL getters combine host and port from AppServer.
 */
package unnamed;

import java.io.File;
import java.util.Hashtable;

// class ConfigDB: the [GeoShopServer] options, and the host-wide values of the [AppServer] section

public class ConfigDB {

	public final static String Section = "GeoShopServer";
	public final static String AppSection = "AppServer";

	private static Hashtable options = new Hashtable();

	public static void initialize() {
		Hashtable o = GeoShopServer.app.getOptions(Section);
		// A missing section leaves an empty table, so lookups return null instead of failing.
		options = (o == null) ? new Hashtable() : o;
		// the environment test does not make the job log folder
		new File(getJobLogDir()).mkdirs();
		Log.message("options of " + Section + " loaded.");
	}

	public static String getOption(String name) {
		return((String)options.get(name));
	}

	public static String getOptionNVL(String name,String nvl) {
		String value = getOption(name);
		return(value == null ? nvl : value);
	}

	public static Hashtable getOptions() {
		return(options);
	}

	public static void setOption(String name,String value) {
		// Writes into the same table that getOptions returns; Hashtable rejects a null value with
		// NullPointerException.
		options.put(name,value);
	}

	private static String getAppOption(String name,String nvl) {
		return(GeoShopServer.app.getOptionNVL(AppSection,name,nvl));
	}

	private static int getInt(String value) {
		// A missing value counts as 0 and blanks are trimmed, so " 8080 " gives 8080; a
		// non-numeric value throws NumberFormatException.
		return(value == null ? 0 : Integer.parseInt(value.trim()));
	}

	// -- folders: each has a default one level below ROOT_DIR
	public static String getRootDir() {
		// Resolves ROOT_DIR, by default the working folder, to an absolute path with . and ..
		// removed; ROOT_DIR "data/../geo" run from /opt gives /opt/geo.
		return(new File(getOptionNVL("ROOT_DIR",".")).toPath().toAbsolutePath().normalize().toString());
	}

	private static String getDir(String name,String dflt) {
		String dir = getOption(name);
		// An explicit option is used as given, not resolved against ROOT_DIR; with no POOL_DIR and
		// ROOT_DIR /srv the pool is /srv/pool.
		return(dir == null ? getRootDir() + "/" + dflt : dir);
	}

	public static String getPoolDir() { return(getDir("POOL_DIR","pool")); }
	public static String getUploadDir() { return(getDir("UPLOAD_DIR","upload")); }
	public static String getUploadDir(String user) {
		// A null user yields the shared upload folder, otherwise the user's subfolder.
		return(user == null ? getUploadDir() : getUploadDir() + "/" + user);
	}
	public static String getDownloadDirWin() { return(getDir("DOWNLOAD_DIR_WIN","download")); }
	public static String getDownloadDirHTTP(String user) {
		String dir = getOptionNVL("DOWNLOAD_DIR_HTTP",getHostURL() + "/download");
		return(user == null ? dir : dir + "/" + user);
	}
	public static String getImageDirWin() { return(getDir("IMAGE_DIR_WIN","images")); }
	public static String getServiceDir() { return(getDir("SERVICE_DIR","services")); }
	public static String getLayersDir() { return(getDir("LAYERS_DIR","layers")); }
	public static String getJobDir() { return(getDir("JOB_DIR","jobs")); }
	public static String getJobLogDir() { return(getDir("JOB_LOG_DIR","joblogs")); }
	public static String getLicenseDir() { return(getDir("LICENSE_DIR","license")); }
	public static String getModelDir() { return(getDir("MODEL_DIR","models")); }
	public static String getOrderDir() { return(getDir("ORDER_DIR","orders")); }
	public static String getTempDir() { return(getDir("TEMP_DIR","temp")); }
	public static String getTemplateDir() { return(getDir("TEMPLATE_DIR","templates")); }
	public static String getUserDir() { return(getDir("USER_DIR","users")); }
	public static String getFormatDir() { return(getDir("FORMAT_DIR","formats")); }
	public static String getProductDir() { return(getDir("PRODUCT_DIR","products")); }
	public static String getQueryDir() { return(getDir("QUERY_DIR","queries")); }
	public static String getViewsDir() { return(getDir("VIEWS_DIR","views")); }
	public static String getTimerDir() { return(getDir("TIMER_DIR","timers")); }
	public static String getSystemDir() { return(getDir("SYSTEM_DIR","system")); }
	public static String getDataDir() { return(getDir("DATA_DIR","data")); }
	public static String getBinDir() { return(getDir("BIN_DIR","bin")); }

	// -- other settings
	public static int getUserTimeout() { return(getInt(getOptionNVL("USER_TIMEOUT","3600"))); }
	public static int getLoaderInterval() { return(getInt(getOptionNVL("LOADER_INTERVAL","10"))); }
	public static int getViewDBInterval() { return(getInt(getOptionNVL("VIEWDB_INTERVAL","60"))); }
	/**
	 * The value is compared case-sensitively with ON, so CACHE_VIEWS set to "on" makes this false,
	 * while a missing value leaves it true.
	 */
	public static boolean cacheViews() { return(getOptionNVL("CACHE_VIEWS","ON").equals("ON")); }
	public static boolean readOnly() { return(getOptionNVL("READ_ONLY","OFF").equals("ON")); }
	/**
	 * Parsed on each call; a non-numeric PIXEL_SIZE throws NumberFormatException.
	 */
	public static double getPixelSize() { return(Double.parseDouble(getOptionNVL("PIXEL_SIZE","0.00028"))); }
	public static String getCopyCommand() { return(getOption("COPY_COMMAND")); }
	public static String getAppliName() { return(GeoShopServer.APPLI); }

	// -- host-wide values
	public static String getHost() { return(getAppOption("HOST","localhost")); }
	/**
	 * With no HTTP_PORT the port is 0, since getInt maps null to 0.
	 */
	public static int getHTTPPort() { return(getInt(getAppOption("HTTP_PORT",null))); }
	public static int getAdminPort() { return(getInt(getAppOption("ADMIN_PORT",null))); }
	public static int getSslPort() { return(getInt(getAppOption("SSL_PORT",null))); }
	public static String getHostURL() { return("http://" + getHost() + ":" + getHTTPPort()); }
	public static String getLocalURL() { return(getOptionNVL("LOCAL_URL","http://localhost:" + getHTTPPort())); }
	public static int getFTPPort() { return(getInt(getAppOption("FTP_PORT",null))); }
	/**
	 * Defaults to HOST, which itself defaults to localhost.
	 */
	public static String getFTPHost() { return(getAppOption("FTP_HOST",getHost())); }
	public static int getFTPPassivePort() { return(getInt(getAppOption("FTP_PASSIVE_PORT",null))); }
	public static int getFTPPassiveSize() { return(getInt(getAppOption("FTP_PASSIVE_SIZE",null))); }
	public static int getFTPActivePort() { return(getInt(getAppOption("FTP_ACTIVE_PORT",null))); }

}
