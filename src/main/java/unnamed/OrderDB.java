package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Arrays;

// class OrderDB: one Serial file <orderno>.ord an order in the order folder; the last number
// given out is kept in the file lastorder there, so numbering goes on across restarts

public class OrderDB {

	private static int lastOrderNo = 0;

	// order numbers of the walk started by resetRead, and the next index
	private static int[] readList = new int[0];
	private static int readIndex = 0;

	public static synchronized void initialize() {
		Log.message("initializing OrderDB ...");
		Integer last = (Integer)SerialInputStream.loadObject(ConfigDB.getOrderDir() + "/lastorder");
		lastOrderNo = (last == null) ? 0 : last.intValue();
		int[] nos = getOrderNumbers();
		if(nos.length > 0 && nos[nos.length-1] > lastOrderNo) {
			lastOrderNo = nos[nos.length-1];
		}
		Log.message(nos.length + " orders found, last order number is " + lastOrderNo);
	}

	private static String orderFile(long orderno) {
		return(ConfigDB.getOrderDir() + "/" + orderno + ".ord");
	}

	/**
	 * The numbers of the stored orders, ascending.
	 */
	private static int[] getOrderNumbers() {
		String[] files = new File(ConfigDB.getOrderDir()).list();
		if(files == null) {
			return(new int[0]);
		}
		int[] nos = new int[files.length];
		int n = 0;
		for(int i = 0; i < files.length; i++) {
			if(files[i].matches("[0-9]+\\.ord")) {
				nos[n++] = Integer.parseInt(FileUtil.getFileName(files[i]));
			}
		}
		nos = Arrays.copyOf(nos,n);
		Arrays.sort(nos);
		return(nos);
	}

	/**
	 * Gives the order the next number and stores it.
	 */
	public static synchronized void insert(IServerOrder o) {
		lastOrderNo++;
		SerialOutputStream.saveObject(ConfigDB.getOrderDir() + "/lastorder",new Integer(lastOrderNo));
		o.setOrderNo(lastOrderNo);
		update(o);
	}

	/**
	 * The stored order, null when unknown.
	 */
	public static IServerOrder read(int orderno) {
		Object o = SerialInputStream.loadObject(orderFile(orderno));
		return(o instanceof IServerOrder ? (IServerOrder)o : null);
	}

	public static void update(IServerOrder o) {
		if(!SerialOutputStream.saveObject(orderFile(o.getOrderNo()),o)) {
			Log.error("unable to save order " + o.getOrderNo());
		}
	}

	public static synchronized void resetRead() {
		readList = getOrderNumbers();
		readIndex = 0;
	}

	/**
	 * The next order in number order, null at the end.
	 */
	public static synchronized IServerOrder readNext() {
		while(readIndex < readList.length) {
			IServerOrder o = read(readList[readIndex++]);
			if(o != null) {
				return(o);
			}
		}
		return(null);
	}

	public static void delete(int orderno) {
		FileUtil.deleteFile(orderFile(orderno));
		Log.message("order " + orderno + " deleted.");
	}

	/**
	 * Deletes the order and its result folder under the user's download folder.
	 */
	public static void deleteWithResults(int orderno) {
		IServerOrder o = read(orderno);
		if(o != null) {
			FileUtil.deleteDirectory(ConfigDB.getDownloadDirWin() + "/" + o.getUser() + "/" + orderno);
		}
		delete(orderno);
	}

}
