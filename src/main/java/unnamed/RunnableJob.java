package unnamed;

/**
Runs one job in a worker of the ThreadPool: log, execute, final state,
servers revoked and the waiting caller woken.
*/

public class RunnableJob
{
   public RunnableJob() {}

   public void run(Job j)
   {
      int status;
      j.createLog();
      try { status=j.execute(); }
      catch(Exception e)
      {
         Log.error("job "+j.getId()+" failed:",e);
         status=-1;
      }
      // The message goes into the log; a job stopped (1) or set back (2) meanwhile keeps its
      // state.
      if(j.getState()==3 && status!=0) j.setMessage("job terminated with status "+status);
      j.closeLog();
      if(j.getState()==3) j.setState(status==0 ? 4 : 1);
      ICSServerDB.revokeServersFrom(j);
      j.wakeup();
   }
}
