package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;

// class UserDB: one Serial file <name>.user a user in the user folder

public class UserDB {

	public static void initialize() {
		Log.message("initializing UserDB ...");
		String[] files = new File(ConfigDB.getUserDir()).list();
		int count = 0;
		for(int i = 0; files != null && i < files.length; i++) {
			if(files[i].endsWith(".user")) {
				count++;
			}
		}
		Log.message(count + " users found in " + ConfigDB.getUserDir());
	}

	private static String userFile(String name) {
		if(!FileUtil.isPlainName(name)) {
			return(null);
		}
		return(ConfigDB.getUserDir() + "/" + name + ".user");
	}

	/**
	 * A new copy of the stored user at each call, null when unknown.
	 */
	public static IServerUser getUser(String name) {
		String file = userFile(name);
		if(file == null) {
			return(null);
		}
		Object u = SerialInputStream.loadObject(file);
		return(u instanceof IServerUser ? (IServerUser)u : null);
	}

	/**
	 * The user when the password is right, else null.
	 */
	public static IServerUser getUser(String name,String password) {
		IServerUser u = getUser(name);
		if(u == null || u.getPassword() == null || !u.getPassword().equals(password)) {
			return(null);
		}
		return(u);
	}

	/**
	 * Writes the user back; an empty password keeps the stored one.
	 */
	public static synchronized void updateUser(IServerUser u) {
		IServerUser stored = getUser(u.getName());
		if(stored == null) {
			return;
		}
		if(u.getPassword() == null || u.getPassword().equals("")) {
			u.setPassword(stored.getPassword());
		}
		if(!SerialOutputStream.saveObject(userFile(u.getName()),u)) {
			Log.error("unable to save user " + u.getName());
		}
	}

}
