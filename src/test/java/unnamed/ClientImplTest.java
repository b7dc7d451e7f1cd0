/*
 * Tests the client module through HTTP posts to the started program, plus one direct dispatch
 * call. The TestServer helpers build each request from a module, a function number, a session id
 * and arguments. They return a vector whose error code and results the assertions read. Extra
 * users get the client privilege, and pw also gets change_password. One test spawns a second
 * program from a copied configuration on a shifted port.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.TestServer.*;

import ch.tormelia.appserver.module.Request;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Client port and the module's dispatch, through the started program's HTTP.
 */
public class ClientImplTest {

	static Path root;

	@BeforeAll
	static void start() throws Exception {
		root = TestServer.start();
		addUser("prefs","client");
		addUser("pw","client","change_password");
		addUser("nopw","client");
	}

	@Test
	void connectsWithArgumentsOrBasicAuthorization() throws Exception {
		// Function 0 connects. Its results are read by position: 0 is the session id, 1 the stored
		// preferences, and the rest are lists and tables the demo account sees filled.
		Vector r = client(0,0,"demo","demo");
		assertEquals(0,error(r));
		assertNotNull(Session.getSession(((Integer)result(r,0)).longValue()));
		assertEquals("base",((Hashtable)result(r,1)).get("display.view"));
		assertEquals(1,((Vector)result(r,2)).size());
		Hashtable query = (Hashtable)((Vector)result(r,3)).get(0);
		assertNotNull(((Hashtable)((Vector)query.get("fields")).get(0)).get("values"));
		assertEquals("[buildings, roads]",new java.util.TreeSet((Vector)result(r,4)).toString());
		assertTrue(((Vector)result(r,5)).contains("client"));
		assertEquals("base",((Hashtable)((Vector)result(r,6)).get(0)).get("name"));
		assertNotNull(((Hashtable)result(r,7)).get("link.gif"));

		// With a Basic Authorization header, name and password come from the header instead of the
		// arguments. With the extra argument clienta, position 2 comes back empty, the query
		// fields carry no values and the table at 7 is empty.
		String basic = "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes());
		r = post(HTTP,basic,"Client",0,0,null,null,"clienta");
		assertEquals(0,error(r));
		assertEquals(0,((Vector)result(r,2)).size());
		query = (Hashtable)((Vector)result(r,3)).get(0);
		assertNull(((Hashtable)((Vector)query.get("fields")).get(0)).get("values"));
		assertEquals(0,((Hashtable)result(r,7)).size());
	}

	@Test
	void refusesWrongPasswordMissingPrivilegeAndOtherAuthorization() throws Exception {
		assertEquals(ClientImpl.INVALID_USER_PASSWORD,error(client(0,0,"demo","wrong")));
		assertEquals(ClientImpl.INSUFFICIENT_PRIVILEGE,error(client(0,0,"guest","guest")));
		// A scheme other than Basic counts as wrong credentials.
		assertEquals(ClientImpl.INVALID_USER_PASSWORD,error(post(HTTP,"Digest x","Client",0,0)));
		// Function 9 with an unknown session id is refused before it runs.
		assertEquals(ClientImpl.NO_ACTIVE_SESSION,error(client(9,12345,"parcels",new Hashtable())));
	}

	@Test
	void disconnectStoresPreferences() throws Exception {
		long s = connect("prefs","prefs");
		Hashtable prefs = new Hashtable();
		prefs.put("display.view","base");
		prefs.put("color","red");
		// Function 1 disconnects with the preferences as its argument. The session is gone
		// afterwards, and the next connect returns the stored color.
		assertEquals(0,error(client(1,s,prefs)));
		assertEquals(ClientImpl.NO_ACTIVE_SESSION,error(client(9,s,"parcels",new Hashtable())));
		assertEquals("red",((Hashtable)result(client(0,0,"prefs","prefs"),1)).get("color"));
	}

	@Test
	void changesPasswordOnlyWithPrivilege() throws Exception {
		// Function 12 changes the password and returns TRUE for a user with change_password; the
		// old password stops working.
		assertEquals(Boolean.TRUE,result(client(12,connect("pw","pw"),"secret"),0));
		assertEquals(0,error(client(0,0,"pw","secret")));
		assertEquals(ClientImpl.INVALID_USER_PASSWORD,error(client(0,0,"pw","pw")));

		// Without that privilege it returns FALSE, and the old password still logs in.
		assertEquals(Boolean.FALSE,result(client(12,connect("nopw","nopw"),"secret"),0));
		assertEquals(0,error(client(0,0,"nopw","nopw")));
	}

	@Test
	void uploadsIntoTheUploadFolderOnly() throws Exception {
		long s = connect("demo","demo");
		// Function 18 writes into upload/<user>. A name leading out of that folder gives
		// INTERNAL_ERROR, and no file appears beside the folder.
		assertEquals(0,error(client(18,s,"client.txt","from client".getBytes())));
		assertEquals("from client",Files.readString(root.resolve("upload/demo/client.txt")));
		assertEquals(ClientImpl.INTERNAL_ERROR,error(client(18,s,"../outside.txt","x".getBytes())));
		assertFalse(exists(root + "/upload/outside.txt"));
	}

	@Test
	void dropsIdleSessions() throws Exception {
		long s = connect("demo","demo");
		// The timeout is in seconds, so 1.5 s of sleep drops the session. The finally block
		// restores a long timeout for the other tests sharing the program.
		ConfigDB.setOption("USER_TIMEOUT","1");
		try {
			Thread.sleep(1500);
			assertEquals(ClientImpl.NO_ACTIVE_SESSION,error(client(9,s,"parcels",new Hashtable())));
		} finally {
			ConfigDB.setOption("USER_TIMEOUT","3600");
		}
	}

	@Test
	void keepsSessionsAcrossRestart() throws Exception {
		// The copy runs as a separate process on HTTP+100, so stopping it goes through the
		// shutdown that saves sessions. The test waits for that log line before starting the
		// program again.
		Path dir = copyConf("sessions",100);
		StringBuffer out = new StringBuffer();
		Process p = spawn(dir,out);
		long s = ((Integer)result(post(HTTP + 100,null,"Client",0,0,"demo","demo"),0)).longValue();
		stop(p);
		waitFor(() -> out.indexOf("1 sessions saved.") >= 0,5000);
		p = spawn(dir,new StringBuffer());
		try {
			// The session id from before the restart must still be accepted.
			assertEquals(0,error(post(HTTP + 100,null,"Client",9,s,"parcels",new Hashtable())));
		} finally {
			stop(p);
		}
	}

	@Test
	void dispatchRefusesUnknownAndMisdirectedRequests() throws Exception {
		// An unknown module gets error 3 over HTTP, and a request addressed to another server gets
		// the same code when executed directly.
		assertEquals(3,error(post(HTTP,null,"Nowhere",0,0)));
		Request r = new Request("Other","Client",0,0,new Vector(),new Hashtable(),HTTP);
		new GeoShopServer().execute(r);
		assertEquals(3,r.getError());

		// Admin requests are refused on the HTTP port, with the port named in the message. They
		// are also refused on the admin port while REMOTE_ADMIN is OFF, and succeed there once it
		// is ON.
		Vector admin = post(HTTP,null,"Admin",0,0,"demo","demo");
		assertEquals(3,error(admin));
		assertEquals("admin request on wrong port " + HTTP,admin.get(1));
		ConfigDB.setOption("REMOTE_ADMIN","OFF");
		try {
			assertEquals("remote administration is disabled",post(ADMIN,null,"Admin",0,0,"demo","demo").get(1));
		} finally {
			ConfigDB.setOption("REMOTE_ADMIN","ON");
		}
		assertEquals(0,error(post(ADMIN,null,"Admin",0,0,"demo","demo")));
	}
}
