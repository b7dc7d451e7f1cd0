/*
 * Tests what becomes of uploaded files after the upload module stores them. Jobs chosen by file
 * extension run scripts, move data, mount index files or forward them to a second program, and
 * report failures by log and mail. upload opens a session, sends one file and closes it again. log
 * searches the job logs for text, job searches the job queue by info text, and waitFor polls
 * because this work runs in the background. Several tests spawn a copy of the program on a shifted
 * port with changed settings.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.TestServer.*;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uploads that become data: the loader, format, index and portal jobs, the job queue, start-up
 * scripts and timers.
 */
public class JobsTest {

	static Path root;

	@BeforeAll
	static void start() throws Exception {
		root = TestServer.start();
		addUser("writer","upload");
	}

	static void upload(String user,String name,String text) throws Exception {
		// Upload functions 0, 2 and 1 connect, write the file and disconnect; the disconnect reply
		// is not checked.
		long s = ((Integer)result(post(HTTP,null,"Upload",0,0,user,user.equals("demo") ? "demo" : user),0)).longValue();
		assertEquals(0,error(post(HTTP,null,"Upload",2,s,name,text.getBytes())));
		post(HTTP,null,"Upload",1,s);
	}

	static String log(String text) throws Exception {
		// Returns the first job log containing the text, in the order listFiles gives, or null.
		for(File f : new File(root + "/joblogs").listFiles()) {
			String log = Files.readString(f.toPath());
			if(log.contains(text)) return(log);
		}
		return(null);
	}

	/**
	 * Matches on the job's info text, so a file name alone finds the job for that file.
	 */
	static Job job(String info) {
		for(Object j : JobQueue.getJobs()) {
			if(((Job)j).getInfo().contains(info)) return((Job)j);
		}
		return(null);
	}

	@Test
	void uploadedFileRunsFormatScriptsAndFurtherServices() throws Exception {
		// An itf file starts the format job, while a doc file matches no format and stays in the
		// upload folder.
		upload("demo","parcels.itf","SCNT\nMODL cadastre\nETOP\n");
		upload("demo","readme.doc","no format");
		// The test waits for the published copy, then checks the copy in the folder named by the
		// MODL line.
		waitFor(() -> exists(root + "/data/published/parcels.itf"),20000);
		assertTrue(exists(root + "/data/cadastre/parcels.itf"));
		String log = log("pre_upload itf for parcels.itf");
		assertTrue(log.contains("input options in ics.opt are:"));
		assertTrue(log.contains("model cadastre"));
		assertTrue(log.contains("imported parcels of model cadastre"));
		assertTrue(log.contains("upload of parcels done for user demo"));
		// Once the finished job has left the queue, the upload, the stored job entries and any
		// temp copy must all be gone.
		waitFor(() -> job("parcels.itf") == null,10000);
		assertFalse(exists(root + "/upload/demo/parcels.itf"));
		assertTrue(exists(root + "/upload/demo/readme.doc"));
		for(File f : new File(root + "/jobs").listFiles()) {
			assertFalse(Files.readString(f.toPath()).contains("parcels.itf"));
		}
		for(File f : new File(root + "/temp").listFiles()) {
			assertFalse(new File(f,"parcels.itf").exists());
		}
	}

	@Test
	void failingMainScriptStopsJobAndMailsUser() throws Exception {
		// An empty MODL line makes the main script fail. The job stays in the queue with state 1,
		// and exactly one mail to the user is written to the mail folder.
		upload("demo","broken.itf","SCNT\nMODL \nETOP\n");
		waitFor(() -> job("broken.itf") != null && job("broken.itf").getState() == 1,20000);
		assertTrue(log("pre_upload itf for broken.itf").contains("job terminated with status 1"));
		File[] mails = new File(root + "/mail").listFiles();
		assertEquals(1,mails.length);
		String mail = Files.readString(mails[0].toPath());
		assertTrue(mail.contains("To: demo@localhost"));
		assertTrue(mail.contains("Die Datei broken.itf konnte nicht geladen werden."));
	}

	/**
	 * An index file is three header lines closed by an empty line; the tests vary the model or the
	 * date line.
	 */
	static final String INDEX = "model cadastre\ndate 2026-06-15\nrange 2600000 1199000 2600100 1199100\n\n";

	@Test
	void indexFileIsMountedWithPrivilegeOnly() throws Exception {
		// Function 14 lists a model's events between two times, and the mounted file must give
		// exactly one event.
		upload("demo","roads.idx",INDEX.replace("2026-06-15","2025-03-01"));
		waitFor(() -> exists(root + "/pool/cadastre/roads.idx"),20000);
		long s = connect("demo","demo");
		Vector events = (Vector)((Vector)client(14,s,"cadastre",new Long(1740700000000L),new Long(1740900000000L)).get(2));
		assertEquals(1,events.size());
		assertEquals("cadastre",((Hashtable)events.get(0)).get("model"));

		// writer lacks the privilege to mount, and escape.idx names a model outside the pool. Both
		// jobs must end in state 1 without writing a file.
		upload("writer","houses.idx",INDEX);
		upload("demo","escape.idx",INDEX.replace("model cadastre","model ../cadastre"));
		waitFor(() -> job("houses.idx") != null && job("houses.idx").getState() == 1
			&& job("escape.idx") != null && job("escape.idx").getState() == 1,20000);
		assertFalse(exists(root + "/pool/cadastre/houses.idx"));
		assertFalse(exists(root + "/cadastre/escape.idx"));
	}

	@Test
	void indexJobSendsFilesToThePortal() throws Exception {
		// A second program with the loader off acts as the portal, and the index job sends the
		// file on to its upload folder for the same user.
		Path portal = copyConf("portal",200,"LOADER OFF");
		Process p = spawn(portal,new StringBuffer());
		try {
			upload("demo","bridges.idx",INDEX);
			waitFor(() -> exists(portal + "/upload/demo/bridges.idx"),20000);
			assertEquals(INDEX,Files.readString(portal.resolve("upload/demo/bridges.idx")));

			// A changed password in the portal's stored user makes the forwarding login fail, so
			// that job ends in state 1.
			IServerUser u = (IServerUser)SerialInputStream.loadObject(portal + "/users/demo.user");
			u.setPassword("other");
			SerialOutputStream.saveObject(portal + "/users/demo.user",u);
			upload("demo","tunnels.idx",INDEX);
			waitFor(() -> job("portal upload of tunnels.idx") != null && job("portal upload of tunnels.idx").getState() == 1,20000);
			assertFalse(exists(portal + "/upload/demo/tunnels.idx"));
		} finally {
			stop(p);
		}
	}

	@Test
	void storedJobsStartupScriptsAndTimersRunAtStart() throws Exception {
		// A stored job in state 3 and lastjob 41 are placed before start. The program must mark
		// the job stopped, run both startup scripts and the one-second timer, and number the next
		// job 42.
		Path dir = copyConf("restart",300,"PRE_STARTUP heartbeat.sh","POST_STARTUP heartbeat.sh");
		Files.createDirectories(dir.resolve("jobs"));
		SerialOutputStream.saveObject(dir + "/jobs/lastjob",new Integer(41));
		Files.writeString(dir.resolve("jobs/7"),"unnamed.IdxJob{ id 7 info \"upload of idx file a.idx\" message \"\" state 3 tempdir \""
			+ dir + "/temp/7\" services null user \"demo\" inputsize 0L idxfile \"a.idx\" }");
		Files.writeString(dir.resolve("timers/fast.tmr"),"{ \"name\" \"fast\" \"script\" \"heartbeat.sh\" \"interval\" 1 }");
		StringBuffer out = new StringBuffer();
		Process p = spawn(dir,out);
		try {
			assertTrue(out.indexOf("job 7 has been stopped at server startup") >= 0);
			assertEquals(1,((Job)SerialInputStream.loadObject(dir + "/jobs/7")).getState());
			assertTrue(Files.readString(dir.resolve("temp/prestartup.log")).contains("heartbeat"));
			assertTrue(Files.readString(dir.resolve("temp/poststartup.log")).contains("heartbeat"));
			waitFor(() -> exists(dir + "/temp/timer_fast.log"),5000);
			long s = ((Integer)result(post(HTTP + 300,null,"Upload",0,0,"demo","demo"),0)).longValue();
			post(HTTP + 300,null,"Upload",2,s,"new.idx",INDEX.getBytes());
			waitFor(() -> out.indexOf("adding job 42:") >= 0,10000);
		} finally {
			stop(p);
		}
		// A file in the jobs folder that does not load as a job makes start-up exit with status 1.
		Files.writeString(dir.resolve("jobs/notes.txt"),"not a job");
		p = program(dir).start();
		try {
			assertTrue(p.waitFor(30,TimeUnit.SECONDS));
			assertEquals(1,p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	/**
	 * A job with the given services that runs until released.
	 */
	static class TestJob extends Job {
		CountDownLatch release = new CountDownLatch(1);
		/**
		 * Each name becomes a required service. execute blocks until release counts down, so the
		 * job stays executing as long as a test needs.
		 */
		TestJob(String... services) { for(String s : services) setService(s); }
		public int execute() { try { release.await(); } catch(InterruptedException e) { } return(0); }
		public void stop() { }
		public void jobWriteTo(SerialOutputStream o) { }
		public void jobReadFrom(SerialInputStream i) { }
	}

	@Test
	void serverGrantsAreAllOrNothing() throws Exception {
		TestJob j = new TestJob("ics","nosuch");
		// Granting fails when one service does not exist, and no server stays held: ics1 is still
		// free afterwards.
		assertFalse(ICSServerDB.grantServersTo(j));
		assertEquals("ics1",GeoShopServer.app.getFreeServer("ics",0));
		// A job with no service makes executeFirstService return 1.
		assertEquals(1,ICSServerDB.executeFirstService(new TestJob(),"demo",new Hashtable()));
	}

	@Test
	void returnOptionsAreReadFromTheTempFolder() throws Exception {
		TestJob j = new TestJob();
		j.setTempDir(Files.createTempDirectory("job").toString());
		// Each line is a name and an optional value, trimmed of spaces; a name alone maps to an
		// empty string.
		Files.writeString(Path.of(j.getTempDir(),"ics_return.opt"),"format  ITF \nflag\n");
		Hashtable options = j.getReturnOptions();
		assertEquals("ITF",options.get("format"));
		assertEquals("",options.get("flag"));
	}

	@Test
	void executingJobIsNotDeleted() throws Exception {
		TestJob j = new TestJob();
		j.create("demo");
		JobQueue.addJob(j);
		waitFor(() -> j.getState() == 3,10000);
		// deleteJob refuses a job in state 3 and leaves it queued; once released, the job leaves
		// the queue by itself.
		assertFalse(JobQueue.deleteJob(j.getId()));
		assertSame(j,JobQueue.getJob(j.getId()));
		j.release.countDown();
		waitFor(() -> JobQueue.getJob(j.getId()) == null,10000);
	}
}
