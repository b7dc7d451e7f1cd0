/*
 * Keeps a static in-memory list of Job objects, rebuilt from the job directory by initialize,
 * which must run before any other call because it sets jobDir, jobs and nextId. enable starts a
 * dispatcher thread that calls dispatch about every half second: it refreshes the monitor values,
 * then walks the list by job state. addJob makes a job waiting (2); dispatch marks a waiting job
 * executing (3) and hands it to the thread pool once ICSServerDB grants it servers; finished jobs
 * (4) are deleted and counted. Each counter setter mirrors its value into a GeoShopServer monitor
 * value.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
This class manages various jobs. During initialization, JobQueue reads all
jobs from disk. Once enabled, a dispatcher thread regularly starts waiting
jobs, removes finished jobs and updates the monitor values.
*/

public class JobQueue implements Runnable
{
   private static final int INITIAL_QUEUE_SIZE=10;


   private static String jobDir;

   private static Vector jobs;   // the vector of jobs

   /**
    * Last id handed out, persisted in "lastjob" so that ids keep rising across restarts.
    */
   private static Integer nextId;

   /**
    * Counts jobs that dispatch deleted after they finished; initialize resets it to 0, so it
    * covers only the current run.
    */
   private static int jobCount;     // number of finished jobs

   /**
    * These three are recomputed by dispatch, but only on a pass that starts no job.
    */
   private static int waitCount;
   private static int stopCount;
   private static int executeCount;

   // The dispatcher thread
   private static Thread jq=null;





   public static int getJobCount() { return jobCount; }
   public static void setJobCount(int count)
   {
      jobCount=count;
      GeoShopServer.app.setMonitorValue("finished_jobs",count+"");      
   }
   
   public static int getExecutingCount() { return executeCount; }
   public static void setExecuteCount(int count)
   {
      executeCount=count;
      GeoShopServer.app.setMonitorValue("executing_jobs",count+"");      
   }

   public static int getWaitCount() { return waitCount; }
   public static void setWaitCount(int count)
   {
      waitCount=count;
      GeoShopServer.app.setMonitorValue("waiting_jobs",count+"");      
   }

   public static int getStoppedCount() { return stopCount; }
   public static void setStopCount(int count)
   {
      stopCount=count;
      GeoShopServer.app.setMonitorValue("stopped_jobs",count+"");
   }

   /**
   Loads the last used job id from the file 'lastjob'.
   */
   private static void loadLastJobId()
   {
      if(FileUtil.fileExists(jobDir+"/lastjob"))
      {
         nextId=(Integer)SerialInputStream.loadObject(jobDir+"/lastjob");
         // A "lastjob" file that exists but yields null also restarts numbering at 0.
         if(nextId==null) nextId=new Integer(0);
      }
      else nextId=new Integer(0);
   }

   /**
    * Increments, then saves before returning: with 41 stored, the caller gets 42 and 42 is
    * written. This way a restart will not hand out 42 again. Being synchronized, concurrent
    * callers get distinct ids.
    */
   public static synchronized int getNextId()
   {
      nextId=new Integer(nextId.intValue()+1);
      SerialOutputStream.saveObject(jobDir+"/lastjob",nextId);
      return nextId;
   }
   
   /**
    * Holds the last os_ tags read from osinfo.exe, so cached calls can republish them without
    * starting the process.
    */
   private static Map osinfo=new Map(10);
   
   private static int os_info_count=0;

   public static void setOsInfo(boolean cache)
   {
      java.lang.Process p=null;
      try
      {         
         os_info_count++;         
         if(!GeoShopServer.app.getOptionNVL("AppServer","MONITOR","OFF").equals("ON"))
            return; 
         // With cache set, the process runs only when the count modulo 120 is 1. The first call
         // (from initialize) is count 1 and runs it; dispatch calls 2 to 120 republish the cache,
         // and call 121 runs it again.
         if(cache && ((os_info_count % 120) != 1))
         {
            for(Enumeration e=osinfo.keys(); e.hasMoreElements();)
            {
               String tag=(String)e.nextElement();
               String value=(String)osinfo.get(tag);
               GeoShopServer.app.setMonitorValue(tag,value);
            }
            return;
         }
         p=
            Runtime.getRuntime().exec(ConfigDB.getBinDir()+"\\osinfo.exe all");
         if(p==null) return;
         BufferedInputStream bi=new BufferedInputStream(p.getInputStream());
         while(true)
         {
            String buffer=TextFile.readln(bi);
            if(buffer==null) break;
            // Each output line splits at its first space into tag and value. A line with no space
            // makes substring throw; the catch below logs this, and no further lines are read.
            String tag=buffer.substring(0,buffer.indexOf(" "));
            String value=buffer.substring(buffer.indexOf(" ")+1);
            osinfo.put("os_"+tag,value);
            GeoShopServer.app.setMonitorValue("os_"+tag,value);
         }
      }
      catch(Exception e) { Log.error(e.toString()); }
      // Ends the process, if still running, and closes its streams.
      finally { if(p!=null) p.destroy(); }
   }

   /**
    * Rounds to one decimal place. For example, 1,600,000 bytes is 1.5259 MB; times 10 plus 0.5
    * gives 15.759, truncated to 15, so the result is 1.5.
    */
   private static double mb(long bytes) { return ((int)((bytes/1024.0/1024.0)*10+0.5))/10.0; }

   /**
    * Synchronized on JobQueue.class, like addJob, deleteJob and getJob, so those methods cannot
    * change the list during a pass.
    */
   private static synchronized void dispatch()
   {
      try
      {
         int execute=0,wait=0,stop=0;
         boolean breaked=false;
         
         // MONITOR UPDATE
         GeoShopServer.app.setMonitorValue("errors",Log.getErrorCount()+"");
         GeoShopServer.app.setMonitorValue("pending_imagerequests",GeoShopServer.imageRequests+"");
         GeoShopServer.app.setMonitorValue("used_memory",mb(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())+"");
         GeoShopServer.app.setMonitorValue("maxused_memory",mb(GeoShopServer.maxMemory)+"");
         GeoShopServer.app.setMonitorValue("free_memory",mb(Runtime.getRuntime().freeMemory())+"");
         GeoShopServer.app.setMonitorValue("total_memory",mb(Runtime.getRuntime().totalMemory())+"");
         // Usable space in whole megabytes, truncated.
         GeoShopServer.app.setMonitorValue("free_diskspace",(int)(new File(ConfigDB.getDataDir()).getUsableSpace()/(1024*1024))+"");
         GeoShopServer.app.setMonitorValue("processors",Runtime.getRuntime().availableProcessors()+"");
         setOsInfo(true);

         // EXECUTE JOBS (states: 1 stopped, 2 waiting, 3 executing, 4 finished)
         for(int i=0;i<jobs.size();i++)
         {
            Job j=(Job)jobs.elementAt(i);
            if(j.getState()==2)
            {
               wait++;
               // At most one job starts per pass. After the break, the counts are partial, so the
               // setters below are skipped and the previous values stay until a pass starts
               // nothing.
               if(ICSServerDB.grantServersTo(j))
               {
                  j.setState(3);
                  tp.doWork(j);
                  breaked=true;
                  break;
               }
            }
            else if(j.getState()==3) execute++;
                else if(j.getState()==1) stop++;
                else if(j.getState()==4) { if(deleteJob(j.getId())) { setJobCount(getJobCount()+1); i--; } }
         }
         if(!breaked) { setExecuteCount(execute); setStopCount(stop); setWaitCount(wait); }
      }
      catch(Exception e) { Log.error("JobQueue exception",e); }

   }

   public void run()
   {
      while(true)
      {
         dispatch();
         // An interrupt from shutdown, even one arriving during dispatch, makes this sleep throw
         // and ends the loop.
         try { Thread.sleep(500); }
         catch(InterruptedException e) { break; }
      }
   }

   public static void initialize()
   {
      Log.message("initializing JobQueue ...");
      Log.incNestLevel();
      jobDir=ConfigDB.getJobDir();
      jobs=new Vector(INITIAL_QUEUE_SIZE);
      loadLastJobId();
      setExecuteCount(0);
      setWaitCount(0);
      setStopCount(0);
      setJobCount(0);
      GeoShopServer.app.setMonitorValue("errors","0");
      GeoShopServer.app.setMonitorValue("pending_imagerequests","0");
      GeoShopServer.app.setMonitorValue("used_memory","0");
      GeoShopServer.app.setMonitorValue("maxused_memory","0");     
      GeoShopServer.app.setMonitorValue("free_memory","0");
      GeoShopServer.app.setMonitorValue("total_memory","0");
      GeoShopServer.app.setMonitorValue("free_diskspace","0");          
      GeoShopServer.app.setMonitorValue("processors","0");
      setOsInfo(true);
      // recover old jobs stored on disk
      File f=new File(jobDir);
      String[] files=f.list();
      if(files==null) { Log.error("directory "+jobDir+" not found"); return; }
      for(int i=0;i<files.length;i++)
      {
         if(files[i].compareTo("lastjob")==0) continue;
         // Every name other than "lastjob" is parsed as a job id; a non-numeric name throws
         // NumberFormatException out of initialize.
         Job j=Job.load(Integer.parseInt(files[i]));
         if(j==null) Log.error("job "+files[i]+" not loaded.");
         else
         {
            // All jobs marked as "executing" are marked as stopped at server startup.
            if(j.getState()==3) { j.setState(1); Log.syserr("job "+j.getId()+" has been stopped at server startup"); }
            jobs.addElement(j);
            Log.message("job "+files[i]+" loaded.");
         }
      }
      Log.decNestLevel();
   }

   private static ThreadPool tp=null;
   
   public static void enable()
   {
      try
      {
         // The pool of 20 is built only once, so a later enable reuses it. If RunnableJob cannot
         // be loaded, the server exits.
         if(tp==null) tp=new ThreadPool(20,Class.forName("unnamed.RunnableJob"));
      }
      catch(Exception e)
      {
         Log.error("class RunnableJob not found.");
         SysUtil.exit();
      }
      // Each call starts a fresh dispatcher thread.
      jq=new Thread(new JobQueue());
      jq.start();
      ConfigDB.setOption("JOBQUEUE","ON");
      Log.message("JobQueue enabled.");
   }

   public static void shutdown()
   {
      if(jq!=null) jq.interrupt();
      jq=null;      
      for(int i=0;i<jobs.size();i++)
      {
         Job j=(Job)jobs.elementAt(i);
         // Executing jobs are stopped and put back to waiting, so the next enable dispatches them
         // again.
         if(j.getState()==3)
         {
            j.stop();
            j.setState(2);
         }
      }
   }

   public static void disable()
   {
      shutdown();
      ConfigDB.setOption("JOBQUEUE","OFF");
      Log.message("JobQueue disabled.");
   }

   public static synchronized int addJob(Job j)
   {
      // setState saves the job file as a side effect; the method always returns 0.
      j.setState(2);
      File f=new File(j.getTempDir());
      f.mkdir();
      jobs.addElement(j);
      Log.message("adding job "+j.getId()+": "+j.getInfo());
      return 0;
   }

   public static int waitJob(Job j)
   {
      try
      {
         addJob(j);
         // Blocks the caller on the job's monitor until wakeup is called on it. A job that ended
         // stopped (1), or any exception, gives 1; any other state gives 0.
         j.sleep();
         if(j.getState()!=1) return 0;
         return 1;
      }
      catch(Exception e) { Log.error("waitJob:",e); return 1; }
   }

   public static synchronized boolean deleteJob(int id)
   {
      for(int i=0;i<jobs.size();i++)
      {
         Job j=(Job)jobs.elementAt(i);
         if(j.getId()==id)
         {
            // Executing jobs are never deleted. A job leaves the list only if both its file and
            // its temp directory were deleted; an unknown id also gives false.
            if(j.getState()==3) return false;
            if(j.deleteFiles())
            {
               jobs.removeElementAt(i);
               return true;
            }
            return false;
         }
      }
      return false;
   }

   public static synchronized Job getJob(int id)
   {
      for(int i=0;i<jobs.size();i++)
      {
         Job j=(Job)jobs.elementAt(i);
         if(j.getId()==id) return j;
      }
      return null;
   }
   
   /**
    * Returns the live Vector rather than a copy, so callers see changes made by dispatch, addJob
    * and deleteJob.
    */
   public static synchronized Vector getJobs()
   { return jobs; }


   /**
    * True from enable until shutdown clears the dispatcher reference.
    */
   public static boolean isEnabled()
   { return jq!=null; }
}
