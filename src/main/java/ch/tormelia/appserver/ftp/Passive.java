/*
 * Listens on one passive-mode data port and hands each accepted socket to the FTPConnection
 * waiting on that port for the same client IP. Each accept times out after a minute, and the loop
 * simply tries again; a socket no session claims is closed at once.
 */
package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class Passive extends Thread {

    private int port;
    private ServerSocket passive_socket;

    Passive(int port) throws IOException {
        this.port = port;
        // Backlog of 1, bound to the configured host address.
        this.passive_socket = new ServerSocket(port, 1, InetAddress.getByName(ConfigDB.getHost()));
        this.passive_socket.setSoTimeout(60000); // 1min
        Log.message("FTP passive mode server started on port " + port + ".");
    }

    private void buildPassiveConnection() {
        try {
            Socket data_socket = this.passive_socket.accept();
            String remoteHost = data_socket.getInetAddress().getHostAddress();
            Log.message(">>> passive mode connection accepted on port " + this.port);
            boolean found = false;
            Vector<FTPConnection> oc = FTPServer.openConnections;
            for (int i = 0; i < oc.size(); ++i) {
                FTPConnection c = oc.elementAt(i);
                // A match needs a session in PASV wait, the same peer IP as that session's control
                // connection, and this port; the loop does not stop at the first match.
                if (c.isWaitingForPassiveConnection() &&
                        c.getRemoteHost().equals(remoteHost) &&
                        c.getPassivePort() == port) {
                    Log.message("<<< waiting connection " + remoteHost + " found for port " + port);
                    c.setPassiveConnection(data_socket);
                    found = true;
                }
            }
            if (!found) data_socket.close();
        } catch (SocketTimeoutException e) {
        } catch (Exception e) {
            Log.error("FTP passive mode server on port " + port + ": " + e);
        }
    }

    /**
     * Loops for as long as the listening socket stays open.
     */
    @Override
    public synchronized void run() {
        while (!passive_socket.isClosed()) {
            buildPassiveConnection();
        }
    }
}
