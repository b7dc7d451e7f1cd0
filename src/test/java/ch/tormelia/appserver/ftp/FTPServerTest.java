/*
 * Drives the FTP server of a started test program with a real client on the local host. Beside
 * demo, which may both store and retrieve, the tests add reader with only download and writer with
 * only upload, logging in with passwords equal to their names. Stored files are checked in
 * upload/<user> under the test root, and files to retrieve are first written into download/<user>.
 * Each test checks both reply codes and the files on disk.
 */
package ch.tormelia.appserver.ftp;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import unnamed.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The FTP server of the started program, on the FTP port of the settings.
 */
public class FTPServerTest {

    static Path root;

    @BeforeAll
    static void start() throws Exception {
        root = TestServer.start();
        TestServer.addUser("reader", "download");
        TestServer.addUser("writer", "upload");
    }

    /**
     * The login reply is not checked; a failed login only shows in later commands.
     */
    static FTPClient login(String user, String password) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", TestServer.FTP);
        ftp.login(user, password);
        return ftp;
    }

    @Test
    void logsInOnlyWithPasswordAndPrivilege() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", TestServer.FTP);
        // Before login even NOOP gets 530; USER alone gets 331, and the password then decides.
        assertEquals(530, ftp.sendCommand("NOOP"));
        assertEquals(331, ftp.sendCommand("USER", "demo"));
        assertEquals(530, ftp.sendCommand("PASS", "wrong"));
        ftp.sendCommand("USER", "demo");
        // An empty password is refused like a wrong one, and guest is refused even with the
        // matching password.
        assertEquals(530, ftp.sendCommand("PASS", ""));
        ftp.sendCommand("USER", "guest");
        assertEquals(530, ftp.sendCommand("PASS", "guest"));
        ftp.sendCommand("USER", "demo");
        assertEquals(230, ftp.sendCommand("PASS", "demo"));
        ftp.disconnect();
    }

    @Test
    void storesListsAndRetrievesInPassiveMode() throws Exception {
        FTPClient ftp = login("demo", "demo");
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(ftp.storeFile("note.txt", new ByteArrayInputStream("hello".getBytes())));
        // The stored file lands in upload/demo, not in a folder the client names.
        assertEquals("hello", Files.readString(root.resolve("upload/demo/note.txt")));
        assertTrue(Arrays.asList(ftp.listNames()).contains("note.txt"));
        // The listing holds bare names instead of Unix ls lines, so the parser is told to keep
        // unparseable entries and the raw line is compared.
        FTPClientConfig config = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
        config.setUnparseableEntries(true);
        ftp.configure(config);
        assertTrue(Arrays.stream(ftp.listFiles()).anyMatch(f -> f.getRawListing().equals("note.txt")));
        // A name with two dots in a row is refused even though it has no slash.
        assertFalse(ftp.storeFile("a..b", new ByteArrayInputStream("x".getBytes())));

        new File(root + "/download/demo/7").mkdirs();
        Files.writeString(root.resolve("download/demo/7/result.txt"), "result");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Retrieval reads from download/demo, so 7/result.txt maps to the subfolder created above;
        // a missing file gets 553.
        assertTrue(ftp.retrieveFile("7/result.txt", out));
        assertEquals("result", out.toString());
        assertEquals(553, ftp.sendCommand("RETR", "7/missing.txt"));

        // EPSV must answer 229 and work for a listing. After a bare PASV whose data connection is
        // never opened, LIST gives 550, and the longer timeout lets the client wait for that
        // reply.
        assertEquals(229, ftp.sendCommand("EPSV"));
        ftp.setUseEPSVwithIPv4(true);
        assertTrue(Arrays.asList(ftp.listNames()).contains("note.txt"));
        assertEquals(227, ftp.sendCommand("PASV"));
        ftp.setSoTimeout(90000);
        assertEquals(550, ftp.sendCommand("LIST"));
        ftp.disconnect();
    }

    @Test
    void storesAndRetrievesInActiveMode() throws Exception {
        FTPClient ftp = login("demo", "demo");
        ftp.enterLocalActiveMode();
        assertTrue(ftp.storeFile("active.txt", new ByteArrayInputStream("active".getBytes())));
        assertEquals("active", Files.readString(root.resolve("upload/demo/active.txt")));

        new File(root + "/download/demo").mkdirs();
        Files.writeString(root.resolve("download/demo/eprt.txt"), "eprt");
        // A local socket on a free port receives the server's active-mode connection, so the test
        // reads the file data itself.
        try (ServerSocket data = new ServerSocket(0)) {
            assertEquals(200, ftp.sendCommand("EPRT", "|1|127.0.0.1|" + data.getLocalPort() + "|"));
            assertEquals(150, ftp.sendCommand("RETR", "eprt.txt"));
            try (Socket s = data.accept()) {
                assertEquals("eprt", new String(s.getInputStream().readAllBytes()));
            }
            // The completion reply is read only after the transfer socket has been drained and
            // closed.
            assertEquals(226, ftp.getReply());
        }
        // A data address away from the local host is refused with 504, both through PORT and
        // through EPRT.
        assertEquals(504, ftp.sendCommand("PORT", "192,0,2,1,8,0"));
        assertEquals(504, ftp.sendCommand("EPRT", "|1|192.0.2.1|2048|"));
        ftp.disconnect();
    }

    @Test
    void refusesWithoutPrivilege() throws Exception {
        FTPClient reader = login("reader", "reader");
        reader.enterLocalPassiveMode();
        assertFalse(reader.storeFile("r.txt", new ByteArrayInputStream("x".getBytes())));
        // Without upload privilege the store fails with reply 426.
        assertEquals(426, reader.getReplyCode());
        reader.disconnect();

        FTPClient writer = login("writer", "writer");
        // Without download privilege, RETR gets 550.
        assertEquals(550, writer.sendCommand("RETR", "x.txt"));
        writer.disconnect();
    }

    @Test
    void keepsSessionParametersAndAnswersPlainCommands() throws Exception {
        FTPClient ftp = login("demo", "demo");
        // SITE set param stores a session parameter, and SITE get params lists it back as name =
        // <value>.
        assertEquals(200, ftp.sendCommand("SITE", "set param format dxf"));
        ftp.sendCommand("SITE", "get params");
        assertTrue(ftp.getReplyString().contains("format = <dxf>"));
        assertEquals(214, ftp.sendCommand("HELP"));
        assertTrue(ftp.getReplyString().contains("RETR"));
        assertEquals(214, ftp.sendCommand("HELP", "stor"));
        assertEquals(215, ftp.sendCommand("SYST"));
        assertEquals(200, ftp.sendCommand("NOOP"));
        assertEquals(200, ftp.sendCommand("TYPE", "I"));
        assertEquals(257, ftp.sendCommand("PWD"));
        assertEquals(257, ftp.sendCommand("XPWD"));
        // An unknown command gets 500, and QUIT gets 221.
        assertEquals(500, ftp.sendCommand("FOO"));
        assertEquals(221, ftp.sendCommand("QUIT"));
    }
}
