/*
 * Serves one FTP control connection on its own thread. run() reads each command line, splits off
 * the verb, and uses reflection to call the public method whose name is the upper-cased verb,
 * passing the rest of the line as its single String argument; it then sends back whatever reply
 * string that method returns. The user and password fields hold login state, and until PASS
 * succeeds only USER, PASS and QUIT are acted on. NLST/LIST, STOR and RETR each need one data
 * socket: PORT/EPRT sets up an outgoing connection, while PASV/EPSV waits for a socket that a
 * Passive listener hands over through setPassiveConnection. Uploads go to a per-user folder under
 * the upload directory, and downloads are read from the user's download directory.
 */
package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.UserDB;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.util.Map;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * FTPServer starts one instance per accepted control socket; the whole session runs in run() on
 * that thread.
 */
public class FTPConnection extends Thread {
    // ==========================================================================
    // CONSTANTS
    // ==========================================================================

    // data type labels used in the data connection replies
    public static final String DATA_ASCII = "ASCII";
    public static final String DATA_BIN = "Binary";

    // ==========================================================================
    // MEMBERS
    // ==========================================================================

    private static long connectId = 0L;

    /**
     * Control socket; run() closes it and sets it to null when the session ends.
     */
    protected Socket socket;

    /**
     * Autoflush is on, so each printf in sendReply is flushed at once.
     */
    protected PrintWriter outgoing;

    protected BufferedReader incoming;

    /**
     * Set by PORT/EPRT only when it equals the control peer's address, and reset to null by the
     * next active data connection.
     */
    protected InetAddress remoteDataHost;
    protected int remoteDataPort;

    /**
     * Set by USER; run() treats a non-null password as logged in, and only a successful PASS
     * leaves password non-null.
     */
    protected String user = null;
    protected String password = null;

    // passive
    private boolean passive = false;
    /**
     * Port chosen by PASV; a Passive listener compares it with the port it accepted on.
     */
    private int pport;
    /**
     * Data socket handed in by a Passive listener; PASV resets it to null to start a new wait.
     */
    private Socket psocket = null;

    /**
     * Text after the first space of the last command line, or null when the line had no space.
     */
    protected String arguments;

    /**
     * Name/value pairs stored by SITE set param; created on first use.
     */
    protected Map params;

    /**
     * Login sequence number; PASV uses it to spread sessions over the passive port range.
     */
    protected long id = 0;

    public void setPassivePort(int pport) {
        this.pport = pport;
    }

    public int getPassivePort() {
        return pport;
    }

    /**
     * Passive compares this textual IP with the peer address of the data socket it accepted.
     */
    public String getRemoteHost() {
        return socket.getInetAddress().getHostAddress();
    }

    // ==========================================================================
    // CONSTRUCTOR
    // ==========================================================================

    public FTPConnection(Socket socket) {
        // Only stores the socket; the streams are opened later in run() on this connection's own
        // thread.
        try {
            this.user = this.password = null;
            this.socket = socket;
        } catch (Exception e) {
        }
    }

    // ==========================================================================
    // PRIVATE METHODS
    // ==========================================================================

    private String receiveCommand() throws IOException {
        String line = incoming.readLine();
        Log.debug("<<< " + line);
        // A null line means end of stream, which run() takes as the client going away.
        if (line == null) return null;
        // Only the verb is upper-cased. Example: 'stor a b.txt' gives verb STOR and arguments 'a
        // b.txt'.
        int spaceIndex = line.indexOf(' ');
        if (spaceIndex < 0) {
            arguments = null;
            return line.toUpperCase();
        } else {
            arguments = line.substring(spaceIndex + 1);
            return line.substring(0, spaceIndex).toUpperCase();
        }
    }

    private void sendReply(String message) {
        // Each reply ends with CRLF; the multi-line replies built by SITE and HELP already carry
        // CRLFs between their lines.
        outgoing.printf("%s\r\n", message);
        Log.debug(">>> " + message);
    }

    /**
     * Opens the data socket for one transfer, in passive mode if PASV/EPSV came last and otherwise
     * to the address from PORT/EPRT. It then sends the 150 reply naming dname and datatype. The
     * caller closes the socket and returns the final reply itself.
     */
    private Socket buildDataConnection(String name, String dname, String datatype) throws Exception {
        Log.debug("buildDataConnection (1)");
        Socket sock;
        // May block for up to a minute in getPassiveConnection; clearing passive afterwards means
        // the next transfer needs a new PASV.
        if (this.passive) {
            Log.message("building passive socket for user " + user + " ...");
            sock = getPassiveConnection();
            Log.message("passive socket built for user " + user + " (" + sock.getInetAddress().getHostAddress() + ":" + sock.getPort() + " -> " + sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort() + ")");
            passive = false;
        } else {
            // Without a PORT/EPRT address, the FTPException ends up as a 550 reply to the client.
            if (remoteDataHost == null) {
                throw new FTPException("Cannot build data connection: use PORT or PASV first.");
            }
            Log.message("building active socket for user " + user + " on host " + remoteDataHost.getHostAddress() + " ...");
            // First binds the configured FTP host and active port locally; if that bind or connect
            // throws for any reason, it retries with a local port picked by the system.
            try {
                Log.message("trying to use local port " + ConfigDB.getFTPActivePort() + " ...");
                sock = new Socket(remoteDataHost, remoteDataPort, InetAddress.getByName(ConfigDB.getFTPHost()), ConfigDB.getFTPActivePort());
            } catch (Exception e) {
                Log.message("trying to use any available local port ...");
                sock = new Socket(remoteDataHost, remoteDataPort);
            }
            Log.message("active socket built for user " + user + " (" + sock.getInetAddress().getHostAddress() + ":" + sock.getPort() + " <- " + sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort() + ")");
            // Resetting the address means the next transfer needs a new PORT/EPRT.
            remoteDataHost = null;
        }
        // 900000 ms is 15 minutes; a read that stalls longer throws SocketTimeoutException instead
        // of blocking forever.
        sock.setSoTimeout(900000);// 15min
        Log.debug(sock.toString());
        Log.debug("buildDataConnection (2)");
        // The 150 reply is sent only after the socket is connected, so a failed connect leaves the
        // client with just the error reply.
        sendReply("150 " + datatype + " data connection opened for " + dname + ".");
        Log.debug("buildDataConnection (3)");
        return sock;
    }


    // ==========================================================================
    // RUN
    // ==========================================================================

    private boolean connectionIsOpen = false;
    private boolean connectionDone = false;

    /**
     * Each turn sends the pending reply before reading the next command. This way the 220 greeting
     * goes out first, and QUIT's 221 is sent before the loop breaks.
     */
    public void run() {
        try {
            // FTPServer's pruning and isWaitingForPassiveConnection read this flag; it is cleared
            // again after cleanup.
            connectionIsOpen = true;
            // When an idle client hits this timeout, the read throws SocketTimeoutException, which
            // is not a SocketException. The client then gets a 555 reply and the session closes.
            socket.setSoTimeout(900000); // 15min

            outgoing = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
            incoming = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String command, reply;
            boolean done = false;
            // Every command method takes exactly one String, which may be null when the command
            // had no argument.
            Class<?>[] argClass = {String.class};
            reply = "220 welcome to " + ConfigDB.getAppliName() + ".";

            while (true) {
                sendReply(reply);
                if (done) {
                    break;
                }
                // receiveCommand also updates the arguments field, which is then passed to the
                // command method.
                command = receiveCommand();
                if (command == null) {
                    break;
                }
                if (command.equals("QUIT")) {
                    if (user != null) {
                        Log.message("ftp session closed for user " + user + " at " + socket.getInetAddress());
                    }
                    reply = "221 Goodbye.";
                    done = true;
                    command = null;
                } else {
                    // Before login, any other verb gets 530, including verbs that have no method
                    // at all.
                    if ((this.password == null) && !command.equals("USER") && !command.equals("PASS")) {
                        reply = "530 Please login with USER and PASS.";
                    } else {
                        try {
                            // getMethod finds public methods only, and the verb must match an
                            // upper-case method name exactly. Example: 'noop' becomes NOOP and
                            // calls NOOP(null).
                            Method method = getClass().getMethod(command, argClass);
                            Object[] args = {arguments};
                            reply = (String) method.invoke(this, args);
                        } catch (InvocationTargetException e) {
                            // FTPException and IOException from a command become 550 replies and
                            // the session goes on. Any other cause is rethrown and ends the
                            // session through the 555 handler below.
                            Throwable cause = e.getTargetException();
                            if (cause instanceof FTPException) {
                                reply = "550 " + cause.getMessage();
                            } else if (cause instanceof IOException) {
                                reply = "550 I/O Error: " + cause.getMessage();
                            } else {
                                throw e;
                            }
                        } catch (NoSuchMethodException e) {
                            // The verb has no public method with a single String parameter.
                            reply = "500 '" + command + "': command not understood.";
                        }
                    }
                }
            }

        } catch (SocketException e1) {
        } catch (Exception e2) {
            // Unwraps the reflective wrapper so the reply shows the command's own exception;
            // newlines are flattened to keep the reply on one line.
            Throwable p = e2;
            if (p instanceof InvocationTargetException)
                p = ((InvocationTargetException) p).getTargetException();
            sendReply("555 Error: " + p.toString().replace('\n', ' '));
        } finally {
            // Errors while closing are swallowed, so the connectionIsOpen flag below is still
            // reset.
            try {
                if (incoming != null) {
                    incoming.close();
                    incoming = null;
                }
                if (outgoing != null) {
                    outgoing.close();
                    outgoing = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
            }
        }
        // Once this is false, FTPServer drops the connection from openConnections on its next
        // accept.
        connectionIsOpen = false;
    }

    public boolean connectionIsOpen() {
        return connectionIsOpen;
    }

    /**
     * True between PASV and the arrival of a data socket; Passive listeners use it to pick the
     * session that gets an accepted socket.
     */
    public boolean isWaitingForPassiveConnection() {
        return connectionIsOpen && passive && (psocket == null);
    }

    /**
     * Runs on a Passive thread; notify wakes getPassiveConnection, which waits on this same
     * monitor.
     */
    public synchronized void setPassiveConnection(Socket psocket) {
        this.psocket = psocket;
        notify();
    }

    /**
     * Waits at most 60 s in total, because each wakeup recomputes the time left. Example: if it is
     * woken after 20 s with psocket still null, it waits only the remaining 40 s. wait releases
     * the monitor so setPassiveConnection can get in.
     */
    private synchronized Socket getPassiveConnection() throws Exception {
        long end = System.currentTimeMillis() + 60000; // 1min, as Passive waits for a connection
        while (this.psocket == null) {
            long rest = end - System.currentTimeMillis();
            if (rest <= 0) {
                // On timeout passive mode is cancelled, so the client must send PASV again.
                passive = false;
                throw new FTPException("Cannot build data connection: none opened.");
            }
            wait(rest);
        }
        return psocket;
    }

    // ==========================================================================
    // FTP COMMANDS (protocol)
    // ==========================================================================

    // help strings
    public static final String USER_HELP = "USER username - identify yourself.";
    /**
     * help_single reads these fields by reflection as VERB_HELP, so a command without a matching
     * public field gets a 502 reply to HELP.
     */
    public static final String PASS_HELP = "PASS password - specify login password.";

    public static final String PORT_HELP = "PORT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
    public static final String EPRT_HELP = "EPRT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";

    public static final String SITE_HELP = "SITE command - site specific commands.";

    public static final String NLST_HELP = "list all uploaded files.";
    public static final String LIST_HELP = "list all uploaded files.";

    public static final String PASV_HELP = "PASV - request a data port on the server.";
    public static final String EPSV_HELP = "EPSV - request a data port on the server.";

    public static final String STOR_HELP = "STOR name - store a file.";
    public static final String RETR_HELP = "RETR name - retrieve a file.";
    public static final String SYST_HELP = "SYST name - report system version.";
    public static final String HELP_HELP = "HELP command - information on a command.";
    public static final String NOOP_HELP = "NOOP - ignored.";
    public static final String TYPE_HELP = "TYPE - ignored.";
    public static final String PWD_HELP = "PWD - print working directory.";
    public static final String XPWD_HELP = "XPWD - print working directory.";
    public static final String QUIT_HELP = "QUIT - close the connection.";

    /**
     * Any USER resets the password, so a logged-in session stays logged out until PASS succeeds
     * again. No database check happens here, and every non-null name except '(none)' gets 331.
     * Rejecting replies are delayed by one second.
     */
    public String USER(String usr) {
        user = usr == null ? null : usr.trim();
        password = null;
        try {
            if (user == null) {
                sleep(1000);
                return "530 Login incorrect.";
            } else if (user.compareTo("(none)") != 0) {
                return "331 ftp service ready, send your password.";
            } else {
                user = null;
                sleep(1000);
                return "530 empty user not allowed.";
            }
        } catch (InterruptedException e) {
            return "331 ftp service ready, send your password.";
        }
    }

    /**
     * Credentials are checked only here. On every failure both user and password end up null after
     * a one-second delay, so the client must start again with USER.
     */
    public String PASS(String passwd) throws InterruptedException {
        password = passwd == null ? null : passwd.trim();
        if (user == null) {
            password = null;
            sleep(1000);
            return "503 Login with USER first.";
        } else if (password == null) {
            user = null;
            sleep(1000);
            return "530 Login incorrect.";
        } else if (password.compareTo("") == 0) {
            user = null;
            password = null;
            sleep(1000);
            return "530 empty password not allowed.";
        } else {
            // A null result is treated as a wrong user name or password.
            IServerUser u = UserDB.getUser(user, password);
            if (u == null) {
                Log.security("remote host for FTP request is " + socket.getInetAddress().toString());
                user = null;
                password = null;
                sleep(1000);
                return "530 invalid user/password.";
            } else if (!u.canUpload() && !u.canDownload()) {
                Log.security("remote host for FTP request is " + socket.getInetAddress().toString());
                user = null;
                password = null;
                sleep(1000);
                return "530 invalid user/password.";
            } else {
                Log.message("ftp session opened for user " + user + " at " + socket.getInetAddress());
                // connectId is shared by all connections, so it is incremented under the class
                // lock; logins get 0, 1, 2 and so on.
                synchronized (FTPConnection.class) { this.id = FTPConnection.connectId++; }
                return "230 user " + user + " logged in.";
            }
        }
    }

    public String PORT(String address) throws UnknownHostException {
        // Any PORT cancels a pending passive mode, even if parsing then fails.
        passive = false;
        int lastComma = address.lastIndexOf(',');
        if (lastComma < 0) return "500 'PORT " + address + "': command not understood.";
        int prevComma = address.lastIndexOf(',', lastComma - 1);
        if (prevComma < 0) return "500 'PORT " + address + "': command not understood.";
        try {
            this.remoteDataHost = InetAddress.getByName(address.substring(0, prevComma).replace(',', '.'));
            this.remoteDataPort =
                    Integer.parseInt(address.substring(prevComma + 1, lastComma)) * 256 +
                            Integer.parseInt(address.substring(lastComma + 1));
        } catch (NumberFormatException e) {
            return "500 'PORT " + address + "': command not understood.";
        }
        // Only the control peer's own address is accepted as a data target.
        if (!this.remoteDataHost.equals(socket.getInetAddress())) {
            this.remoteDataHost = null;
            return "504 'PORT " + address + "': data connections go to the client's host only.";
        }
        return "200 PORT command successful (" + this.remoteDataHost + ":" + this.remoteDataPort + ").";
    }

    public String EPRT(String address) throws UnknownHostException {
        passive = false;
        String adr = address;
        if (!adr.startsWith("|")) return "500 'EPRT " + address + "': command not understood.";
        adr = adr.substring(1);
        int i = adr.indexOf('|');
        if (i < 0) return "500 'EPRT " + address + "': command not understood.";
        String prot = adr.substring(0, i);
        adr = adr.substring(i + 1);
        i = adr.indexOf('|');
        if (i < 0) return "500 'EPRT " + address + "': command not understood.";
        String host = adr.substring(0, i);
        adr = adr.substring(i + 1);
        i = adr.indexOf('|');
        if (i < 0) return "500 'EPRT " + address + "': command not understood.";
        String port = adr.substring(0, i);
        try {
            this.remoteDataHost = InetAddress.getByName(host);
            this.remoteDataPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return "500 'EPRT " + address + "': command not understood.";
        }
        // Same rule as PORT: data connections may only go to the control peer.
        if (!this.remoteDataHost.equals(socket.getInetAddress())) {
            this.remoteDataHost = null;
            return "504 'EPRT " + address + "': data connections go to the client's host only.";
        }
        return "200 EPRT command successful (" + this.remoteDataHost.getHostAddress() + ":" + this.remoteDataPort + ").";
    }

    /**
     * 'set param NAME VALUE' matches its prefix in any case, and VALUE is everything after the
     * first space and may be empty. Example: 'set param lang de fr' stores lang = 'de fr'. 'get
     * params' matches only in that exact case.
     */
    public String SITE(String command) throws IOException {
        String cmd = command.trim();
        if (cmd.toLowerCase().startsWith("set param ")) {
            // 10 is the length of 'set param '.
            String assignment = cmd.substring(10).trim();
            int pos = assignment.indexOf(" ");
            String name = "", value = "";
            if (pos < 0)
                name = assignment;
            else {
                name = assignment.substring(0, pos);
                value = assignment.substring(pos + 1);
            }
            if (params == null) params = new Map(5);
            params.put(name, value);
            return "200 parameter " + name + " set to <" + value + ">.";
        } else if (cmd.startsWith("get params")) {
            String result = "";
            if (this.params != null) {
                for (Enumeration e = this.params.keys(); e.hasMoreElements(); ) {
                    String name = (String) e.nextElement();
                    String value = (String) (this.params.get(name));
                    // Each pair is a 200- continuation line; the final '200 ...' line closes the
                    // multi-line reply.
                    result += "200-" + name + " = <" + value + ">\r\n";
                }
            }
            return result + "200 parameter list displayed.";
        } else {
            return "500 unknown command <" + command + ">.";
        }
    }

    /**
     * True only when the user name is a single path element other than '.' or '..'. Example: 'bob'
     * passes, but 'a/bob' fails because getName yields 'bob'.
     */
    private boolean isPlainUserName() {
        if (user == null) {
            return false;
        }
        String n = new File(user).getName();
        return n.equals(user) && !n.equals(".") && !n.equals("..");
    }

    /**
     * mkdir creates only the last element, so the upload directory itself must already exist.
     */
    private String getOutputDir() {
        String output_dir = ConfigDB.getUploadDir() + "/" + user;
        File f = new File(output_dir);
        if (!f.exists()) {
            f.mkdir();
        }
        return output_dir;
    }

    /**
     * Sends the names in the user's upload folder, one per CRLF line, with a blank line before and
     * after; the argument does not affect the output.
     */
    public String NLST(String arg) throws Exception {
        if (!isPlainUserName()) {
            return "550 invalid user directory.";
        }
        Socket dataConnection = null;
        try {
            dataConnection = buildDataConnection("file list", "file list", FTPConnection.DATA_ASCII);
            OutputStream out = dataConnection.getOutputStream();
            // Closing writer later also closes out; the names themselves are written to out as
            // bytes in the platform charset.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
            out.write("\r\n".getBytes());
            // list() returns null when the folder cannot be read, and then only the two blank
            // lines are sent.
            String[] files = new File(getOutputDir()).list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    out.write((files[i] + "\r\n").getBytes());
                }
            }
            out.write("\r\n".getBytes());
            writer.close();
            dataConnection.close();
            return "226 ASCII transfer complete.";
        } catch (IOException e) {
            // Only IOExceptions are turned into a 550 reply here; other exceptions propagate to
            // run().
            if (dataConnection != null) dataConnection.close();
            return "550 " + e.getMessage().replace('\n', ' ');
        }
    }

    /**
     * Gives the same name-only output as NLST.
     */
    public String LIST(String arg) throws Exception {
        return NLST(arg);
    }

    /**
     * Opens no socket itself. It picks one of the listeners FTPServer started and resets psocket
     * so the session counts as waiting. The port is base + id mod pool size; example: base 50000,
     * size 10, id 23 gives 50003, sent as 50003>>8=195 and 50003&0xFF=83.
     */
    public String PASV(String dummy) throws IOException {
        passive = true;
        psocket = null;
        int pport = ConfigDB.getFTPPassivePort()
                + (int) (this.id % ConfigDB.getFTPPassiveSize());
        setPassivePort(pport);
        // The configured FTP host has its dots turned into commas for the h1,h2,h3,h4 part of the
        // reply, so it must be a numeric IPv4 address.
        String addrStr = ConfigDB.getFTPHost().replace('.', ',');
        String r = "227 Entering Passive Mode (" + addrStr + ',' + (pport >> 8) + ',' + (pport & 0xFF) + ")";
        Log.message(r);
        return r;
    }

    /**
     * Uses PASV's port choice and reports only the port, so the client connects to the same host
     * as its control connection.
     */
    public String EPSV(String dummy) throws IOException {
        PASV(dummy);
        return "229 Entering Extended Passive Mode (|||" + getPassivePort() + "|)";
    }

    /**
     * Re-reads the user from UserDB with the stored credentials and checks the upload right on
     * every transfer. All checks run before the data connection, so a refusal comes without a 150.
     */
    public String STOR(String name) throws Exception {
        IServerUser u = UserDB.getUser(this.user, this.password);
        if (!u.canUpload()) {
            return "426 user has no privilege to upload.";
        }
        if (!isPlainUserName()) {
            return "426 invalid user directory.";
        }
        // Only the trimmed last path element is kept. Example: 'dir/report.txt' is stored as
        // report.txt in the user's upload folder.
        File f = new File(name);
        String fname = f.getName().trim();
        if (fname.compareTo(".") == 0) {
            return "426 invalid file name " + fname;
        }
        if (fname.indexOf("..") != -1) {
            return "426 invalid file name " + fname;
        }
        Socket dataConnection = buildDataConnection(fname, fname, FTPConnection.DATA_BIN);
        InputStream in = dataConnection.getInputStream();
        FileOutputStream out = null;
        try {
            // An existing file with the same name is overwritten.
            out = new FileOutputStream(getOutputDir() + "/" + fname);
            Log.message("receiving file " + fname + " from user " + user + " ...");
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until the client closes its side of the data connection and
            // read returns -1.
            while (true) {
                int size = in.read(buffer);
                if (size == -1) break;
                out.write(buffer, 0, size);
            }
            out.close();
            out = null;
            in.close();
            in = null;
            dataConnection.close();
            dataConnection = null;
            Log.message("file " + fname + " received from user " + user + ".");
        } catch (Exception e) {
            if (out != null) {
                out.close();
                FileUtil.deleteFile(getOutputDir() + "/" + fname);
            }
            if (in != null) in.close();
            if (dataConnection != null) {
                dataConnection.close();
            }
            Log.error("unable to receive input file " + fname);
            return ("426 unable to receive input file");
        }
        return "226 upload of " + fname + " complete.";
    }

    /**
     * Reads from the user's download directory, not the upload folder. name may contain subfolders
     * but no '..'. Checks run before the data connection, so errors arrive without a 150.
     */
    public String RETR(String name) throws Exception {
        IServerUser u = UserDB.getUser(this.user, this.password);
        if (!u.canDownload()) {
            return "550 user has no privilige to download.";
        }
        if (name.compareTo(".") == 0) {
            return "550 invalid file name " + name;
        }
        if (name.indexOf("..") != -1) {
            return "550 invalid file name " + name;
        }
        // Example: download directory /data/dl and name 'maps/a.zip' give /data/dl/maps/a.zip.
        String fname = u.getDownloadDir() + "/" + name;
        File file = new File(fname);
        if (file.isDirectory()) {
            return "550 '" + name + "' is a directory.";
        }
        if (!file.exists()) {
            return "553 '" + name + "' not found.";
        }
        if (!file.canRead()) {
            return "553 '" + name + "': cannot read.";
        }
        Socket dataConnection = buildDataConnection(fname, name, FTPConnection.DATA_BIN);
        OutputStream out = dataConnection.getOutputStream();
        byte buffer[] = new byte[8192];
        int r;
        FileInputStream in = new FileInputStream(file);
        try {
            // The finally block closes the file and the data socket even if the client drops
            // mid-transfer; that IOException then reaches run() as a 550 I/O error.
            while ((r = in.read(buffer)) > 0) {
                out.write(buffer, 0, r);
            }
            out.flush();
        } finally {
            in.close();
            dataConnection.close();
        }
        return "226 Binary transfer complete.";
    }

    public String SYST(String name) throws IOException {
        // Fixed reply that does not depend on the host system.
        return "215 Windows_NT version 4.0";
    }

    /**
     * Any failure to read the public VERB_HELP field gives 502. Example: 'help stor' reads
     * STOR_HELP.
     */
    protected String help_single(String name) {
        name = name.toUpperCase();
        try {
            Field f = getClass().getField(name + "_HELP");
            return "214 " + f.get(this);
        } catch (Exception e) {
            return "502 '" + name + "': No help available.";
        }
    }

    /**
     * Lists every public method whose name is all upper case and whose only parameter is a String,
     * which is the same set run() can dispatch. Names are padded to 7 characters, eight per row,
     * in whatever order getMethods returns. QUIT is added by hand because run() handles it without
     * a method.
     */
    protected String help_all(String name) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("214-The following commands are implemented:\r\n   QUIT    ");
        int col = 1;
        Class<?>[] param;
        String cmd;
        int k;
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            param = methods[i].getParameterTypes();
            cmd = methods[i].getName();
            if (param.length == 1 && param[0] == String.class && cmd.equals(cmd.toUpperCase())) {
                if (col == 0) buffer.append("\r\n   ");
                buffer.append(cmd);
                buffer.append(' ');
                for (k = cmd.length(); k < 7; ++k) {
                    buffer.append(' ');
                }
                // col starts at 1 because QUIT already fills the first slot; after the eighth name
                // it wraps to 0, so the next name starts a new indented line.
                if (++col == 8) col = 0;
            }
        }
        buffer.append("\r\n214 Use HELP command' for more information.");
        return buffer.toString();
    }

    /**
     * 'HELP' alone has null arguments and lists all commands; otherwise one command is described.
     */
    public String HELP(String name) throws FTPException {
        if (name != null) return help_single(name);
        else return help_all(name);
    }

    // ==========================================================================
    // FAKE COMMANDS
    // ==========================================================================

    public String NOOP(String arg) {
        // These replies report success without changing any session state.
        return "200 NOOP command successful.";
    }

    public String TYPE(String arg) {
        // The requested type is ignored; STOR and RETR copy raw bytes either way.
        return "200 Type set to I.";
    }

    public String PWD(String arg) {
        // There is no directory navigation, so '/' is always reported.
        return "257 \"/\" is current directory.";
    }

    public String XPWD(String arg) {
        return "257 \"/\" is current directory.";
    }
}
