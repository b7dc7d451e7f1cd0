/*
 * Exercises pricing, sending, executing, reading, cancelling and deleting orders through the
 * Client and Order ports of the shared server. start() writes two shell scripts into system/, one
 * sleeping 30 seconds and one exiting with status 1. It then writes three product files that run
 * them or a further script, each with a fixed price of 12.5. Sent orders run as jobs, so tests
 * wait on the download folder or the job queue, while request 16 returns only after its job. Tests
 * that change ConfigDB options remove them in finally, since all test classes share one server.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.TestServer.*;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Orders and products through the Client and Order ports.
 */
public class OrdersTest {

	static Path root;

	static void script(String name,String text) throws Exception {
		// Products name these scripts by file name in their script parameter.
		Files.writeString(root.resolve("system/" + name),text);
	}

	static void product(String name,String script,String files) throws Exception {
		// The product file is the serialized object text; the price function is the constant 12.5,
		// and files lists the datasets the order's range is taken from.
		Files.writeString(root.resolve("products/" + name + ".prd"),"ch.tormelia.geoshop.server.IServerProduct{ name \"" + name
			+ "\" pricefunction \"12.5\" params { \"service\" \"ics\" \"script\" \"" + script + "\" } files [ " + files + " ] }");
	}

	@BeforeAll
	static void start() throws Exception {
		root = TestServer.start();
		script("slow.sh","sleep 30\n");
		script("fail.sh","exit 1\n");
		product("slow","slow.sh","");
		product("broken","fail.sh","");
		product("parceldtm","product_dtm.sh","\"parcels\"");
	}

	static IServerOrder order(String product) {
		// An order with nothing set but its product, read from the server's ProductDB.
		IServerOrder o = new IServerOrder();
		o.setProduct(ProductDB.getProduct(product));
		return(o);
	}

	@Test
	void calculatesPriceFromTheRangeOfTheProductFiles() throws Exception {
		// Request 10 prices the order: result 0 is a Vector that starts with price and currency,
		// followed by text lines such as the discount.
		Vector r = client(10,connect("demo","demo"),order("parceldtm"));
		Vector info = (Vector)result(r,0);
		assertEquals(12.5,info.get(0));
		assertEquals("CHF",info.get(1));
		assertTrue(info.contains("price.discount 0"));
	}

	@Test
	void sentOrderIsStoredAndItsJobWritesTheResults() throws Exception {
		long s = connect("demo","demo");
		client(10,s,order("dtm"));
		IServerOrder o = order("dtm");
		// The selection URL's host is ignored in what is checked here; the test expects the image
		// it describes to be drawn into order.gif.
		o.getProduct().getParams().put("selection_url","http://elsewhere/image?view=base&layers=roads&minx=2600000&miny=1199000&maxx=2601000&maxy=1200000&width=80&height=60");
		Vector r = client(6,s,o);
		// Request 6 answers with the order number and its download URL; the job writes the files
		// later, hence the wait of up to 10 seconds.
		int no = ((Integer)result(r,0)).intValue();
		String url = (String)result(r,1);
		assertEquals("http://127.0.0.1:" + HTTP + "/download/demo/" + no,url);
		String dir = root + "/download/demo/" + no;
		waitFor(() -> exists(dir + "/dtm.txt"),10000);
		assertTrue(new String(new URL(url + "/dtm.txt").openStream().readAllBytes()).startsWith("dtm order " + no + " of demo"));
		assertTrue(Files.readString(Path.of(dir,"price.txt")).contains("price.discount 0"));
		assertTrue(new File(dir,"order.gif").length() > 0);

		IServerOrder stored = (IServerOrder)result(client(20,s,new Integer(no)),0);
		assertEquals(12.5,stored.getPrice());
		// The stored order is read back with request 20 with its user's password blanked. The next
		// line checks that UserDB still holds the real one.
		assertEquals("",stored.getUserDef().getPassword());
		assertEquals("demo",UserDB.getUser("demo","demo").getName());
		addUser("other","client");
		// Another user reading this order number gets null.
		assertNull(result(client(20,connect("other","other"),new Integer(no)),0));
	}

	@Test
	void refusedAndIncompleteOrdersLeaveNothing() throws Exception {
		long s = connect("demo","demo");
		// An order without a product is refused with INSUFFICIENT_ORDER_ARGUMENTS.
		assertEquals(ClientImpl.INSUFFICIENT_ORDER_ARGUMENTS,error(client(6,s,new IServerOrder())));
		String[] before = new File(root + "/orders").list();
		// A failing ON_CONFIRM script makes request 6 answer -1 and store no order, checked by
		// counting the files in orders/ before and after.
		ConfigDB.setOption("ON_CONFIRM","fail.sh");
		try {
			assertEquals(-1,result(client(6,s,order("dtm")),0));
		} finally {
			ConfigDB.getOptions().remove("ON_CONFIRM");
		}
		assertEquals(before.length,new File(root + "/orders").list().length);
		// A failing ON_SENDORDER script turns the request into INTERNAL_ERROR.
		ConfigDB.setOption("ON_SENDORDER","fail.sh");
		try {
			assertEquals(ClientImpl.INTERNAL_ERROR,error(client(6,s,order("dtm"))));
		} finally {
			ConfigDB.getOptions().remove("ON_SENDORDER");
		}
	}

	@Test
	void executedOrderWaitsForItsJob() throws Exception {
		long s = connect("demo","demo");
		// Request 16 returns only after the job, so dtm.txt already exists without waiting; result
		// 0 is the URL and result 1 the order number.
		Vector r = client(16,s,order("dtm"));
		assertTrue(exists(root + "/download/demo/" + result(r,1) + "/dtm.txt"));
		assertEquals("http://127.0.0.1:" + HTTP + "/download/demo/" + result(r,1),result(r,0));
		// For a product whose script fails, result 0 is the path of a log that records the exit
		// status.
		String log = (String)result(client(16,s,order("broken")),0);
		assertTrue(Files.readString(Path.of(log)).contains("job terminated with status 1"));
	}

	@Test
	void executedProductReturnsTheScriptOutput() throws Exception {
		long s = connect("demo","demo");
		Vector input = new Vector();
		input.add("a");
		input.add(new Integer(2));
		// Request 13 runs product dtm on a range and parameters: result 0 is a log path and result
		// 1 the input Vector echoed back. Product broken is refused with INSUFFICIENT_PRIVILEGE.
		Vector r = client(13,s,"dtm",1.0,2.0,3.0,4.0,new Hashtable(),input);
		assertTrue(((String)result(r,0)).endsWith(".log"));
		assertEquals(input,result(r,1));
		assertEquals(ClientImpl.INSUFFICIENT_PRIVILEGE,error(client(13,s,"broken",1.0,2.0,3.0,4.0,new Hashtable(),input)));
	}

	@Test
	void cancelledPortalOrderLeavesTheQueue() throws Exception {
		long s = connect("demo","demo");
		IServerOrder o = order("slow");
		// A portal order number lets request 19 cancel the order by that number later.
		o.getProduct().getParams().put("portal_orderno","77");
		client(6,s,o);
		// Waits until the order's own job is gone and the slow product's job has reached state 3,
		// so the cancel below meets a job still in the queue.
		waitFor(() -> JobsTest.job("order " + o.getOrderNo()) == null && JobsTest.job("of slow") != null
			&& JobsTest.job("of slow").getState() == 3,10000);
		Job j = JobsTest.job("of slow");
		// Cancelling by portal number 77 removes the slow job from the queue.
		assertEquals(0,error(client(19,s,new Long(77))));
		assertNull(JobQueue.getJob(j.getId()));
	}

	@Test
	void orderPortListsAndDeletesOrders() throws Exception {
		// The Order port is served on the HTTP port; login is request 0, and result 1 of demo's
		// login is a list with at least four entries.
		assertEquals(OrderImpl.INSUFFICIENT_PRIVILEGE,error(post(HTTP,null,"Order",0,0,"guest","guest")));
		Vector r = post(HTTP,null,"Order",0,0,"demo","demo");
		long s = ((Integer)result(r,0)).longValue();
		assertTrue(((Vector)result(r,1)).size() >= 4);
		int a = ((Integer)result(client(16,connect("demo","demo"),order("dtm")),1)).intValue();
		int b = ((Integer)result(client(16,connect("demo","demo"),order("dtm")),1)).intValue();
		Vector orders = (Vector)post(HTTP,null,"Order",2,s).get(2);
		assertTrue(orders.stream().anyMatch(o -> ((IServerOrder)o).getOrderNo() == a));
		// Request 3 deletes the order but keeps its download folder, while request 4 also deletes
		// the folder, as the assertions below check.
		post(HTTP,null,"Order",3,s,new Integer(a));
		post(HTTP,null,"Order",4,s,new Integer(b));
		assertNull(OrderDB.read(a));
		assertTrue(exists(root + "/download/demo/" + a));
		assertNull(OrderDB.read(b));
		assertFalse(exists(root + "/download/demo/" + b));
		// An unknown request id is answered with error 3; request 1 logs out, after which the
		// session is no longer active.
		assertEquals(3,error(post(HTTP,null,"Order",9,s)));
		assertEquals(0,error(post(HTTP,null,"Order",1,s)));
		assertEquals(OrderImpl.NO_ACTIVE_SESSION,error(post(HTTP,null,"Order",2,s)));
	}
}
