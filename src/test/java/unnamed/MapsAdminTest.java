/*
 * Exercises map drawing, links, queries, dataset search, the administration port and ViewDB's
 * layer rules against one server running in this JVM. start() boots that server through
 * TestServer.start, which starts it only on its first call and otherwise returns the same root,
 * and writes three extra views into its views/ folder. The first three tests and the admin test go
 * over HTTP, through TestServer's post/client helpers and the sessions they return. The last three
 * call ViewDB and UserDB directly, reading the views written here.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.TestServer.*;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Map images, links, queries, the administration port and the rules of ViewDB.
 */
public class MapsAdminTest {

	static Path root;

	@BeforeAll
	static void start() throws Exception {
		root = TestServer.start();
		// The test below expects roads to stay only at scales 1000 to 5000, with both ends kept,
		// and buildings to stay for a 10 by 10 selection but not for 10 by 11.
		view("limits","{ \"name\" \"roads\" \"min_scale\" 1000 \"max_scale\" 5000 } { \"name\" \"buildings\" \"max_range\" 100.0 }");
		view("styled","{ \"name\" \"base\" \"color\" \"red\" }");
		// The loop view names itself as one of its layers; the tests expect expansion to drop that
		// entry instead of recursing.
		view("loop","{ \"name\" \"loop\" } { \"name\" \"roads\" }");
	}

	static void view(String name,String layers) throws Exception {
		// Writes views/<name>.vi as a map with the view's name and its layer list, in the text
		// form read back through ViewDB.getView.
		Files.writeString(root.resolve("views/" + name + ".vi"),"{ \"name\" \"" + name + "\" \"layers\" [ " + layers + " ] }");
	}

	static IServerSelection selection(String view,double minx,double miny,double maxx,double maxy,String... layers) {
		IServerSelection sel = new IServerSelection();
		sel.setView(view);
		sel.setRange(minx,miny,maxx,maxy);
		// The requested layer names become the selection's params; expandViewLayers may replace
		// them, as the loop test shows.
		sel.setParams(new Vector(Arrays.asList(layers)));
		return(sel);
	}

	static Vector names(Vector layers) {
		Vector names = new Vector();
		// Keeps the order of the expanded layers, so the string comparisons below check order as
		// well as content.
		for(Object l : layers) names.add(((Hashtable)l).get("name"));
		return(names);
	}

	@Test
	void clientImageIsDrawnFromTheExpandedLayers() throws Exception {
		long s = connect("demo","demo");
		// Request 8 draws a 200 by 100 image: result 2 holds the encoded image bytes and result 1
		// the layers actually drawn.
		Vector r = client(8,s,selection("base",2600000,1199000,2601000,1200000,"roads","buildings"),new Integer(200),new Integer(100));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[])result(r,2)));
		assertEquals(200,image.getWidth());
		assertEquals(100,image.getHeight());
		assertEquals(new Vector(Arrays.asList("roads")),result(r,1));

		// Takes a free geomap server for the length of the try, so the image request inside is
		// expected to fail with error 4.
		String busy = GeoShopServer.app.grantFreeServer("geomap",0);
		try {
			assertEquals(4,error(client(8,s,selection("base",0,0,10,10,"roads"),new Integer(20),new Integer(20))));
		} finally {
			// Gives the server back in finally, so later drawing requests still find one.
			GeoShopServer.app.revokeServer(busy,"GeoMap");
		}
	}

	@Test
	void imageServiceAnswersLiveSessionsOnly() throws Exception {
		long s = connect("demo","demo");
		String query = "view=base&layers=roads,secret&minx=2600000&miny=1199000&maxx=2600100&maxy=1199100&width=64&height=48&image_format=gif";
		// The /image service answers a GET with a live session with the image bytes and the
		// content type for image_format.
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + HTTP + "/image?sessionid=" + s + "&" + query).openConnection();
		assertEquals("image/gif",c.getContentType());
		assertEquals(64,ImageIO.read(c.getInputStream()).getWidth());
		// A session id that was never issued is expected to be refused; the stub host turns any
		// nonzero error from a GET service into status 500.
		c = (HttpURLConnection)new URL("http://127.0.0.1:" + HTTP + "/webclient?sessionid=1&" + query).openConnection();
		assertEquals(500,c.getResponseCode());
	}

	@Test
	void linksAreFoundInsideObjectsOnly() throws Exception {
		long s = connect("demo","demo");
		// Request 11 looks up the link of the object under a point in the named layer; the link
		// comes back URL-encoded.
		Vector r = client(11,s,selection("base",0,0,1,1,"roads","buildings"),2600050.0,1199050.0,"roads");
		assertEquals("http%3A%2F%2F127.0.0.1%3A8800%2Fdownload%2Froads%2Fa1.html",result(r,0));
		// A point outside every object leaves the whole result Vector null.
		assertNull(client(11,s,selection("base",0,0,1,1,"roads"),2700000.0,1199050.0,"roads").get(2));
		// Request 17 names no layer and collects the links of all objects under the point in the
		// selection's layers; four are expected here.
		r = client(17,s,selection("base",0,0,1,1,"roads","buildings"),2600150.0,1199150.0);
		assertEquals(4,((Vector)r.get(2)).size());
		assertTrue(((Vector)r.get(2)).contains("http%3A%2F%2F127.0.0.1%3A8800%2Fdownload%2Fbuildings%2Fhouse+12.html"));
	}

	@Test
	void queriesAndDatasetSearchReturnMatchingRows() throws Exception {
		long s = connect("demo","demo");
		Hashtable values = new Hashtable();
		values.put("municipality","Bern");
		// Request 9 runs the named query with these field values, and the session remembers the
		// query name as its last one.
		assertEquals(2,((Vector)result(client(9,s,"parcels",values),0)).size());
		assertEquals("parcels",Session.getSession(s).getLastQuery());
		// An unknown query name gives an empty result Vector rather than an error.
		assertEquals(0,((Vector)client(9,s,"nosuch",values).get(2)).size());
		// Request 15 searches datasets; the last argument narrows the search, and with SURFACE the
		// first row is dsm50cm.
		assertEquals(2,((Vector)result(client(15,s,"elevation","",""),0)).size());
		Vector rows = (Vector)result(client(15,s,"elevation","","SURFACE"),0);
		assertEquals("dsm50cm",((Hashtable)rows.get(0)).get("name"));
	}

	static Vector admin(int reqid,long s,Object... args) throws Exception {
		// Admin requests go to the ADMIN port under the Admin service name, with no Authorization
		// header.
		return(post(ADMIN,null,"Admin",reqid,s,args));
	}

	@Test
	void adminPortManagesJobsAndViews() throws Exception {
		// Request 0 logs in; a user without the needed privilege is refused, while demo gets an
		// Integer session id back in result 0.
		assertEquals(ClientImpl.INSUFFICIENT_PRIVILEGE,error(admin(0,0,"guest","guest")));
		long s = ((Integer)result(admin(0,0,"demo","demo"),0)).longValue();
		// Request 5 is expected to stop the job queue, and request 4 below to start it again.
		admin(5,s);
		assertFalse(JobQueue.isEnabled());
		JobsTest.TestJob j = new JobsTest.TestJob();
		j.create("demo");
		j.setInfo("admin test job");
		JobQueue.addJob(j);
		Vector jobs = (Vector)result(admin(2,s),0);
		assertTrue(jobs.stream().anyMatch(h -> "admin test job".equals(((Hashtable)h).get("info"))));
		// Request 3 with a job id answers TRUE for the job just queued.
		assertEquals(Boolean.TRUE,result(admin(3,s,new Integer(j.getId())),0));
		admin(4,s);
		assertTrue(JobQueue.isEnabled());

		assertTrue(((Vector)result(admin(6,s),0)).contains("base"));
		// An empty view file must not break the view list of request 6; it is deleted in finally
		// so later tests do not read it.
		Files.writeString(root.resolve("views/unreadable.vi"),"");
		try {
			assertTrue(((Vector)result(admin(6,s),0)).contains("base"));
		} finally {
			Files.delete(root.resolve("views/unreadable.vi"));
		}
		// Request 7 returns view base as a map; saving it under a new name with request 8 writes
		// views/extra.vi.
		Hashtable view = (Hashtable)result(admin(7,s,"base"),0);
		view.put("name","extra");
		assertEquals(0,error(admin(8,s,view)));
		assertTrue(exists(root + "/views/extra.vi"));
		// A name that climbs out of views/ must be refused, and no file may appear beside the
		// views folder.
		view.put("name","../evil");
		assertNotEquals(0,error(admin(8,s,view)));
		assertFalse(exists(root + "/evil.vi"));
		admin(9,s,"extra");
		assertFalse(exists(root + "/views/extra.vi"));
		// Request 10 lists layer names; the TreeSet sorts them so their order in the reply does
		// not matter.
		assertEquals("[buildings, roads]",new java.util.TreeSet((Vector)result(admin(10,s),0)).toString());
		admin(1,s);
		// After logout with request 1 the same session id is answered with NO_ACTIVE_SESSION.
		assertEquals(ClientImpl.NO_ACTIVE_SESSION,error(admin(6,s)));
	}

	@Test
	void viewLayersKeepToScaleAndAreaLimits() {
		// Scale 5000 equals roads' max_scale, so roads stays; 5001 drops it. At scale 2000 roads
		// passes, but the 10 by 11 selection drops buildings.
		assertEquals("[roads, buildings]",names(ViewDB.expandViewLayers(selection("limits",0,0,10,10,"roads","buildings"),5000)).toString());
		assertEquals("[buildings]",names(ViewDB.expandViewLayers(selection("limits",0,0,10,10,"roads","buildings"),5001)).toString());
		assertEquals("[roads]",names(ViewDB.expandViewLayers(selection("limits",0,0,10,11,"roads","buildings"),2000)).toString());
	}

	@Test
	void subViewLayersInheritPropertiesAndAViewDoesNotExpandItself() {
		// Scale -1 skips the scale rules. Sub-view base expands into its own two layers, and each
		// one takes the color set on the base entry.
		Vector layers = ViewDB.expandViewLayers(selection("styled",0,0,1,1,"base"),-1);
		assertEquals(2,layers.size());
		for(Object l : layers) assertEquals("red",((Hashtable)l).get("color"));
		// The stored base view must stay without a color, so inheriting the color must not change
		// the layers held by ViewDB.
		for(Object l : (Vector)ViewDB.getView("base").get("layers")) assertNull(((Hashtable)l).get("color"));
		IServerSelection sel = selection("loop",0,0,1,1,"loop","roads");
		assertEquals("[roads]",names(ViewDB.expandViewLayers(sel,-1)).toString());
		// Expansion also rewrites the selection's params to the layers it kept.
		assertEquals("[roads]",sel.getParams().toString());
	}

	@Test
	void filteredLayersAreThoseOfTheUsersViews() {
		IServerUser u = UserDB.getUser("demo");
		// With no view the listed names are checked against the user's views, so secret is
		// dropped; with a view and no list, all its layers come back sorted.
		assertEquals("[roads]",ViewDB.getfilteredLayers(u,null,"roads,secret",0,0,1,1,-1).toString());
		assertEquals("[buildings, roads]",ViewDB.getfilteredLayers(u,"base",null,0,0,1,1,-1).toString());
		// At scale 60000 none of base's layers passes its scale limits.
		assertEquals("[]",ViewDB.getfilteredLayers(u,"base",null,0,0,1,1,60000).toString());
	}
}
