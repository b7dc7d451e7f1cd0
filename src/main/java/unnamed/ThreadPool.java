package unnamed;

import java.util.Vector;

/**
A fixed number of worker threads. doWork hands a job to the next free worker;
while every worker is busy the jobs wait in a queue.
*/

public class ThreadPool
{
   private Vector queue=new Vector();   // jobs waiting for a free worker

   /**
    * Starts n workers, each with its own instance of c (a RunnableJob).
    */
   public ThreadPool(int n,Class c) throws Exception
   {
      for(int i=0;i<n;i++) new Worker((RunnableJob)c.newInstance()).start();
   }

   public synchronized void doWork(Job j)
   {
      queue.addElement(j);
      notify();
   }

   private synchronized Job nextJob() throws InterruptedException
   {
      while(queue.isEmpty()) wait();
      return (Job)queue.remove(0);
   }

   private class Worker extends Thread
   {
      private RunnableJob r;

      Worker(RunnableJob r) { this.r=r; }

      public void run()
      {
         while(true)
         {
            try { r.run(nextJob()); }
            catch(InterruptedException e) { break; }
         }
      }
   }
}
