/*
 * A background thread that wakes every check interval, scans the CacheManager's documents and
 * removes idle ones by age and by total size. Each pass removes any idle document past maxAge at
 * once. It collects the other idle documents older than minAge as candidates and sorts them by
 * last access, oldest first. It then deletes candidates until the candidates' bytes above
 * maxCacheSize are covered. shutdown sets a synchronized stop flag and interrupts the sleep, and
 * run then leaves its loop and drops its cache and logger references.
 */
package ji.streamer.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ji.logging.jiLogger;

import startji.logging.jiLogManager;

public class CacheExpiryThread
extends Thread
{
   private CacheManager      cache = null;

   private boolean stopRequested = false;

   private long              checkInterval = 30000;

   private long maxAge = 0;

   private long minAge = 0;

   private jiLogger logger = null;

   private long maxCacheSize = 0;

   public CacheExpiryThread(long checkInterval, CacheManager cache, long minAge,
                            long maxAge, long maxCacheSize, jiLogger logger)
   {
      super("Cache expiry thread");
      this.cache = cache;
      this.maxAge = maxAge;
      this.minAge = minAge;
      this.maxCacheSize = maxCacheSize;
      // The field's initial 30000 acts as a floor: passing 5000 gives a 30000 ms interval, while
      // passing 60000 keeps 60000.
      this.checkInterval = Math.max(this.checkInterval, checkInterval);
      this.logger = logger;

      log("Expiry thread settings");
      log("----------------------");
      log("Check interval = " + this.checkInterval + "ms");
      log("Max age of a document = " + this.maxAge + "ms");
      log("Min age of a document = " + this.minAge + "ms");
      log("Max cache size on disc = " + this.maxCacheSize + " bytes");

      return;
   }

   public synchronized void shutdown()
   {
      log(this.getName() + " thread is finishing");

      // The flag is set before the interrupt, so the InterruptedException caught in run leads
      // straight to a loop test that sees the flag and exits.
      this.stopRequested = true;
      this.interrupt();
      return;
   }

   /**
    * Synchronized together with shutdown so the worker thread sees a flag set from another thread.
    */
   public synchronized boolean isStopRequested()
   {
      return(this.stopRequested);
   }

   public void run()
   {
      while(!this.isStopRequested())
      {
         try
         {
            // The sleep comes before each pass, so the first scan runs one interval after start,
            // and an interrupted sleep skips that round's scan.
            Thread.sleep(this.checkInterval);

            try
            {
               // Any Exception or Error from a pass is swallowed so the thread keeps running to
               // the next interval.
               this.expireEntries();
            }
            catch(Exception ex)
            {

            }
            catch (Error e)
            {

            }
         }
         catch(InterruptedException ex)
         {
         }
      }

      log(this.getName() + " thread finished");
      // log and logError both test for a null logger, so any later logging call does nothing
      // instead of failing.
      this.clearReferences();
   }

   private void clearReferences()
   {
      this.cache = null;
      this.logger = null;
      return;
   }

   private void expireEntries()
   {
      log("Checking document cache");

      List list = cache.getDocumentNames();

      long totalSize = 0;

      // Iterate over all cache entries

      Iterator iterator = list.iterator();

      List expiryCandidates = new ArrayList();

      // The stop flag is checked per entry so a shutdown can cut a long scan short.
      while (iterator.hasNext() && !this.isStopRequested())
      {
         try
         {
            String docKey = (String) iterator.next();

            CachedDocument doc = cache.getDocument(docKey);

            if (doc != null)
            {
               if (!doc.isBusy())
               {
                  // The last-modified time serves as the access time and is kept in the candidate
                  // so the removal loop can detect later use.
                  long lastAccessed = doc.getLastModified();
                  long ageMillis = System.currentTimeMillis() - lastAccessed;

                  log("Doc key: " + docKey);
                  log("Last accessed " + ageMillis + " ms ago");

                  // Expire if older than the max time

                  if (this.maxAge > 0 &&
                      ageMillis > this.maxAge &&
                      ageMillis > this.minAge)
                  {
                     // Reached only when maxAge is positive, so maxAge 0 turns off age removal and
                     // leaves only the size limit; documents removed here are not added to
                     // totalSize.
                     log("Expiring " + docKey + " from cache immediately due to age");
                     cache.removeDocument(docKey);
                  }
                  else
                  if (ageMillis > this.minAge)
                  {
                     ExpiryCandidate candidate = new ExpiryCandidate();
                     candidate.lastAccessed = lastAccessed;
                     candidate.key = docKey;

                     long docSize = doc.getSize();

                     // totalSize counts candidates only, so busy, too-young and age-expired
                     // documents never count toward the size limit; candidates of 40000 and 30000
                     // bytes with maxCacheSize 50000 give requiredSpace 20000.
                     totalSize += docSize;

                     candidate.size = docSize;

                     log("Size on disc: " + docSize + " bytes");

                     expiryCandidates.add(candidate);
                  }
                  else
                  {
                     log("Can't expire " + docKey + " as it's too young");
                  }
               }
               else
               {
                 log("Can't expire " + docKey + " as it's in use");
               }
            }
         }
         catch(Exception ex)
         {

         }
      }

      log("Total size of expirable cache is " + totalSize + " bytes");

      if (expiryCandidates.size() > 0)
      {
         // compareTo orders by ascending lastAccessed, so the least recently used documents are
         // removed first.
         Collections.sort(expiryCandidates);

         // Find out how much space we have to reclaim

         long requiredSpace = totalSize - this.maxCacheSize;

         if (requiredSpace > 0)
         {
            log("About to free at least " + requiredSpace + " bytes");

            boolean more = true;
            long totalReclaimed = 0;
            long totalDeleted = 0;

            int pos = 0;

            // With sorted sizes 10000, 15000 and 30000 and requiredSpace 20000, the loop reaches
            // 25000 after two removals and keeps the third document.
            while (totalReclaimed < requiredSpace &&
                   more &&
                   !this.isStopRequested())
            {
               try
               {
                  Object docObject = null;

                  if (pos < expiryCandidates.size())
                  {
                     ExpiryCandidate candidate = (ExpiryCandidate) expiryCandidates.get(pos);

                     String docKey = candidate.key;

                     CachedDocument doc = cache.getDocument(docKey);

                     if (doc != null)
                     {
                        if (!doc.isBusy())
                        {
                           // Check if this document was not accessed since we checked it

                           if (candidate.lastAccessed == doc.getLastModified())
                           {
                              // Only reached when the last-modified time is unchanged since the
                              // scan; a document touched in between is skipped and adds nothing to
                              // totalReclaimed.
                              log("Expiring " + candidate.key + " from cache");

                              if (cache.removeDocument(candidate.key))
                              {
                                 totalDeleted += candidate.size;
                              }

                              // Reclaimed counts the candidate size whatever removeDocument returns;
                              // deleted counts it only when the call returns true.
                              totalReclaimed += candidate.size;
                           }
                        }
                        else
                        {
                          log("Can't expire " + docKey + " as it's in use");
                        }
                     }
                  }
               }
               catch (Exception ex)
               {
                  logError(ex);
               }

               // pos advances for skipped, busy, missing and failed candidates alike, so each
               // candidate is tried at most once.
               pos++;

               if (pos >= expiryCandidates.size())
               {
                  more = false;
               }
            }

            log("Freed " + totalReclaimed + " bytes");
            log("Actually deleted " + totalDeleted + " bytes");
         }
         else
         {
            log("Cache size of " + totalSize + " does not exceed limit of " + this.maxCacheSize);
         }

         expiryCandidates.clear();
      }
      else
      {
         log("Nothing to expire");
      }

      return;
   }

   private void log(String message)
   {
      if (jiLogManager.isTrace(21) &&
          this.logger != null)
      {
         this.logger.log(message);
      }
   }

   private void logError(Throwable ex)
   {
      if (jiLogManager.isTrace(5) &&
          this.logger != null)
      {
         this.logger.log("", ex);
      }
   }

   /**
    * A snapshot of one document's key, last-access time and size taken during the scan.
    */
   private class ExpiryCandidate implements Comparable
   {
      public long lastAccessed;
      public String key;
      public long size;

      /**
       * Returns 0 for equal times or for an object that is not an ExpiryCandidate, which leaves
       * such entries unordered relative to each other.
       */
      public int compareTo(Object object)
      {
         int result = 0;

         if (object instanceof ExpiryCandidate)
         {
            if (this.lastAccessed < ((ExpiryCandidate)object).lastAccessed)
            {
               result = -1;
            }
            else
            if (this.lastAccessed > ((ExpiryCandidate)object).lastAccessed)
            {
                  result = 1;
            }
         }

         return(result);
      }
   }
}
