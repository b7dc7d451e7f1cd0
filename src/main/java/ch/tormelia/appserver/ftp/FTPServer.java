/*
 * Accepts FTP control connections on the configured port and runs each one as its own
 * FTPConnection thread; it also starts one Passive listener per port of the passive range.
 * openConnections is the shared list that Passive threads scan to find the session waiting for a
 * data socket. Before each new connection is added, the accept loop rebuilds that list without the
 * sessions that have ended.
 */
package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class FTPServer implements Runnable {

    /**
     * Replaced with a new Vector on each accept, so a Passive thread still using the old reference
     * iterates a list that no longer changes.
     */
    public static Vector<FTPConnection> openConnections = new Vector<>(10);

    private static ServerSocket ssock;

    public void run() {
        for (; ; ) {
            try {
                Socket s = ssock.accept();

                // Example: of 3 entries, if 1 has ended, the new list holds the other 2 plus the
                // new connection.
                Vector<FTPConnection> oc = new Vector<>(openConnections.size());
                for (int i = 0; i < openConnections.size(); ++i) {
                    FTPConnection cc = openConnections.elementAt(i);
                    if (cc.connectionIsOpen()) {
                        oc.add(cc);
                    }
                }
                openConnections = oc;
                oc = null;

                FTPConnection c = new FTPConnection(s);
                openConnections.add(c);
                c.start();
            } catch (Exception e) {
                Log.error("FTPServer exception ", e);
            }
        }
    }

    /**
     * Binds the control port, starts the accept thread, then opens listeners on base through
     * base+size-1, the same range PASV picks from.
     */
    public static boolean start() {
        int port = ConfigDB.getFTPPort();
        try {
            port = ConfigDB.getFTPPort();
            ssock = new ServerSocket(port);
            new Thread(new FTPServer()).start();
            Log.message("FTP control server started on port " + port + ".");
            for (int i = 0; i < ConfigDB.getFTPPassiveSize(); i++) {
                new Passive(ConfigDB.getFTPPassivePort() + i).start();
            }
            return true;
        } catch (BindException e1) {
            Log.error("port " + port + " already in use on host " + ConfigDB.getHost());
        } catch (Exception e2) {
            Log.error(e2.toString());
        }
        return false;
    }

}
