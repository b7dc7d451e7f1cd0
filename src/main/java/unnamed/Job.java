package unnamed;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
This is an minimal extentsion of an object that allows to perform a
computation in a JobQueue. Subclasses must implement the execute() and stop()
methods.
*/

public abstract class Job implements Serial
{
   /**
   ID of this job.
   */
   private int id;

   /**
   String tag for this job.
   */
   private String info;

   /**
   description
   */
   private String description;

   /**
   Message field of this job.
   */
   private String message;

   /**
   State of this job: 1 stopped, 2 waiting, 3 executing, 4 finished.
   */
   private int state;

   /**
   Temporary directory for this job. This directory is deleted together with
   the job files.
   */
   private String tempDir;

   /**
   Used for elapsed time.
   */
   private long startTime;

   /**
   Server occupied by this job.
   */
   private Hashtable services=null;

   /**
   User who starts the job. If the user field is null, the job has every
   privilege.
   */
   private String user=null;

   /**
   If a string is given, the log file will be copied to this path when the
   log is closed.
   */
   private String logCopy=null;


   /**
   input size of the job
   */
   protected long inputsize=0;


   /**
   Set while a job is being loaded, so that loading does not save the job.
   */
   private static boolean inLoad=false;


   public abstract int execute();
   public abstract void stop();


   public void setId(int id) { this.id=id; }
   public void setTempDir(String tempDir) { this.tempDir=tempDir; }
   public void setLogCopy(String logCopy) { this.logCopy=logCopy; }

   public String getTempDir() { return tempDir; }

   /**
   Adds this server to the list of occupied servers by this job.
   @param service Name of the service as in options file. Can be null in which
   case nothing happens.
   */
   public void setService(String service)
   {
      if(service==null) return;
      // Created on first use, so getServices() returns null until a service has been added.
      if(services==null) services=new Map(5);
      // Service names are the keys and the values are empty, so adding the same name twice keeps
      // one entry.
      services.put(service,"");
   }
   public Hashtable getServices() { return services; }
   public void stopAllServices()
   {
      if(services==null) return;
      // service names are stored as keys
      Enumeration e=services.keys();
      while(e.hasMoreElements())
      {
         String server=(String)services.get(e.nextElement());
         try
         {
            ClientSession cs=new ClientSession(
               GeoShopServer.app.getServerURLByName(server));
            // A failure for one server is ignored so the remaining servers still receive a kill
            // request.
            cs.killService(server);
         }
         catch(Exception ex) { }
      }
   }
   public boolean hasServices(String service)
   { return services!=null && services.get(service)!=null; }

   /**
   Get the size of the input objects in bytes.
   */
   public long getInputSize() { return inputsize; }

   public void moveToTempDir(String dir,String fname,String tempName)
   {
      FileUtil.renameFTP(dir+"/"+fname,getTempDir()+"/"+tempName);
   }

   /**
    * Every change of state, info or message is written to the job file at once.
    */
   public final void setState(int state) { this.state=state; save(); }
   public final int getState() { return state; }
   public final int getId() { return id; }
   public final void setInfo(String info) { this.info=info; save(); }
   public final String getInfo() { return info; }
   public final String getDescription(Hashtable options)
   {
      if(options==null) return "unknown";
      String description=(String)options.get("description");
      if(description==null) return "unknown";
      return description;
   }
   public final void setMessage(String message) { this.message=message; save(); }
   public final String getMessage() { return message; }

   public synchronized void sleep() throws InterruptedException { wait(); }
   public synchronized void wakeup() { notify(); }

   private synchronized void save()
   {
      // Skipped while load() is deserializing in this thread, so reading a job never rewrites the
      // file being read. Other threads, which load() does not hold, still save their jobs.
      if(inLoad && Thread.holdsLock(Job.class)) return;
      // A job whose id is -1 is never written to disk.
      if(id==-1) return;
      // The file is named by the bare id, e.g. job 42 goes to "<jobdir>/42". JobQueue.initialize
      // parses these names back as integers.
      if (!SerialOutputStream.saveObject(ConfigDB.getJobDir()+"/"+getId(),this))
         Log.syserr("unable to save job "+getId());
   }

   public static synchronized Job load(int id)
   {
      inLoad=true;
      Job j=(Job)SerialInputStream.loadObject(ConfigDB.getJobDir()+"/"+id);
      inLoad=false;
      return j;
   }

   public void create(String user)
   {
      // The id comes from JobQueue's counter, which is stored before it is returned, so ids are
      // not reused after a restart.
      id=JobQueue.getNextId();
      this.user=user;
      info="";
      message="";
      // A new job stays stopped (1) until JobQueue.addJob sets it to waiting (2).
      state=1;
      tempDir=ConfigDB.getTempDir()+"/"+id;
      FileUtil.createDirectory(tempDir);
      // Saved last so the file on disk holds every field set above.
      save();
   }

   public String getUser() { return user; }
   public boolean hasPrivilege(String priv)
   {
      // A job without a user passes every privilege check.
      if(user==null) return true;
      return UserDB.getUser(user).hasPrivilege(priv);
   }

   public synchronized void reload()
   {
      File fin=new File(ConfigDB.getJobDir()+"/"+id);
      // A missing or unreadable job file leaves this instance unchanged. Read errors below are
      // also ignored.
      if(!fin.canRead()) return;
      try(FileInputStream fi=new FileInputStream(fin))
      {
         SerialInputStream si=new SerialInputStream(fi);
         // Skips the opening token written by openComplexObject so readFrom starts at the first
         // field.
         si.readNextToken();
         readFrom(si);
      }
      catch(Exception e) { }
   }

   /**
   This deletes files from the temp dir and the job ojbect saved under
   job_dir.
   */
   public synchronized boolean deleteFiles()
   {
      String jobfile=ConfigDB.getJobDir()+"/"+id;
      // The temp directory is deleted only if the job file was deleted. A false result keeps the
      // job in JobQueue's list.
      return FileUtil.deleteFile(jobfile) &&
             FileUtil.deleteDirectory(tempDir);
   }

   public String getLogFile()
   { return ConfigDB.getJobLogDir()+"/"+id+".log"; }
   public void createLog()
   {
      String logFile=getLogFile();
      if(!FileUtil.createFile(logFile))
      {
         Log.error("unable to create logfile "+logFile);
         return;
      }
      // startTime is not written by writeTo, so closeLog measures from the last createLog on this
      // instance.
      startTime=System.currentTimeMillis();
      FileUtil.appendLine(logFile,"##############################################################################");
      FileUtil.appendLine(logFile,"Job ID               : "+id);
      FileUtil.appendLine(logFile,"Info                 : "+getInfo());
      FileUtil.appendLine(logFile,"Start Time           : "+SysUtil.getDateAndTime());
   }
   public void closeLog()
   {
      String logFile=ConfigDB.getJobLogDir()+"/"+id+".log";
      // message must not be null here. create() sets it to "".
      if(message.length()>0)
      {
         FileUtil.appendLine(logFile,"");
         FileUtil.appendLine(logFile,message);
         FileUtil.appendLine(logFile,"");      
      }
      long elsec,elmin,elhour,elapsedTime;
      // Whole seconds split into unpadded h:m:s, e.g. 3725 s gives 1:2:5.
      elapsedTime=(System.currentTimeMillis()-startTime)/1000;
      elsec=elapsedTime % 60;
      elapsedTime/=60;
      elmin=elapsedTime % 60;
      elapsedTime/=60;
      elhour=elapsedTime;
      FileUtil.appendLine(logFile,"##############################################################################");
      FileUtil.appendLine(logFile,"Elapsed Time (h:m:s) : "+elhour+":"+elmin+":"+elsec);
      FileUtil.appendLine(logFile,"##############################################################################");      
      // Copied after the trailer, so the copy includes the elapsed time.
      if(logCopy!=null) FileUtil.copyFile(logFile,logCopy);
   }
   public void appendToLog(String message)
   { FileUtil.appendLine(getLogFile(),message); }

   public Map getReturnOptions()
   {
      // One option per line: the first word is the key and the trimmed rest is the value, e.g.
      // "format  DXF" gives format=DXF. A line without a space maps to "". Later duplicates
      // overwrite earlier ones. A missing file gives an empty map.
      String file=getTempDir()+"/ics_return.opt";
      Map options=new Map(10);
      if(FileUtil.fileExists(file))
      {
         try(FileInputStream f=new FileInputStream(file))
         {
            while(true)
            {
               String buffer=TextFile.readln(f);
               if(buffer==null) break;
               buffer=buffer.trim();
               int i=buffer.indexOf(" ");
               if(i<0) options.put(buffer,"");
                else options.put(buffer.substring(0,i),
                                 buffer.substring(i+1).trim());
            }
         }
         catch(Exception e)
         { Log.error("unable to read options from "+file+" "+e); }
      }
      return options;
   }





   // ----------------------- Persistence -------------------------------------


   /**
   This must be overwritten by subclasses.
   */
   public abstract void jobWriteTo(SerialOutputStream out);

   /**
    * Field names must match the tokens in readFrom. Subclass fields follow the base fields inside
    * the same object. logCopy and startTime are not stored.
    */
   public void writeTo(SerialOutputStream o)
   {
      o.openComplexObject(getClass().getName());
      o.write2("id",new Integer(getId()));
      o.write2("info",getInfo());
      o.write2("message",getMessage());
      o.write2("state",new Integer(getState()));
      o.write2("tempdir",getTempDir());
      o.write2("services",getServices());
      o.write2("user",getUser());
      o.write2("inputsize",new Long(inputsize));
      jobWriteTo(o);
      o.closeComplexObject();
   }

   /**
   This must be overwritten by subclasses.
   */
   public abstract void jobReadFrom(SerialInputStream in);

   /**
    * Reads name/value pairs until "}", end of input, or a name it does not know, which is taken as
    * the first subclass field.
    */
   public Object readFrom(SerialInputStream i)
   {
      String t;
      while(true)
      {
         t=i.readNextToken();
         if(t==null || t.compareTo("}")==0) break;
         else if(t.compareTo("id")==0) id=((Integer)i.read()).intValue();
         else if(t.compareTo("info")==0) info=(String)i.read();
         else if(t.compareTo("message")==0) message=(String)i.read();
         else if(t.compareTo("state")==0) state=((Integer)i.read()).intValue();
         else if(t.compareTo("tempdir")==0) tempDir=(String)i.read();
         else if(t.compareTo("services")==0) services=(Hashtable)i.read();
         else if(t.compareTo("user")==0) user=(String)i.read();
         else if(t.compareTo("inputsize")==0) inputsize=((Long)i.read()).longValue();
         else break;
      }
      // Puts back the token that ended the loop so jobReadFrom starts with it.
      i.reReadNextToken();
      jobReadFrom(i);
      return this;
   }
}
