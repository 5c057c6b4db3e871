/*
 * Generates the pages of one document with a pooled splitter, either all of them or a limited
 * number of format-supported ones, optionally gzipping each page file produced. The finally block
 * hands the splitter back to the pool however the run ends.
 */
package app.streamer.servlet;

import java.io.File;
import java.io.IOException;

import ji.streamer.cache.DocumentStore;
import ji.streamer.client.DocumentRequestContext;
import ji.streamer.splitter.SplitPoolEntry;
import ji.streamer.splitter.SplitterException;

/**
 * This class is designed to be a closure for the data being pre-cached (a single request).
 */
public class PreCacheTask implements Runnable {

    private DocumentCacheEntry document;
    private DocumentRequestContext request;
    private PreCacheManager owner;
    SplitPoolEntry splitter;
    private boolean gzip;

    public PreCacheTask(PreCacheManager owner, SplitPoolEntry splitter, DocumentCacheEntry document, DocumentRequestContext request) {
        this.document = document;
        this.splitter = splitter;
        this.request = request;
        this.owner = owner;
        // Compression applies only when the manager set the GZIP parameter and the request type
        // equals 109.
        gzip = Boolean.TRUE.equals(request.getParameters().get("GZIP")) && request.getRequestType() == 109;
    }

    public void run() {
        try {
            DocumentStore documentCache = null;
            File cacheFile = null;
            if (gzip) {
                documentCache = document.getCache();
            }
            int pages = document.getPageCount();
            // Pages are numbered from 1, so the bound is the count plus one: a three-page document
            // runs i = 1, 2, 3.
            pages += 1;
            int max = request.getLimit();
            int savedPages = 0;
            for (int i = 1; i < pages; i++) {
                if (request.isExpanded()){
                    // In expanded mode only pages that pass supportsFormat count toward the limit.
                    // With a limit of 2 and page 2 unsupported, pages 1 and 3 are produced and the
                    // loop returns at page 4; a limit of 0 produces nothing.
                    if (savedPages == max) {
                        return;
                    }
                    if (!request.supportsFormat(i)) {
                        continue;
                    }
                    request.setPageNumber(i);
                    savedPages += 1;
                } else {
                    request.setPageNumber(i);
                }
                try {
                    owner.processDocument(document,splitter,request);
                    if (gzip) {
                        try {
                            cacheFile = documentCache.getPageFile(request.getMaxRows(), gzip);
                            // The page file is compressed with delete set, then deletePage drops
                            // the cached page whenever a page file has been obtained, even if
                            // compressing failed.
                            owner.processFile(cacheFile.getAbsolutePath(), true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (cacheFile != null) {
                                try {
                                    documentCache.deletePage(request.getMaxRows());
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (SplitterException e) {
                    // A failure on one page is logged, and the loop moves on to the next page.
                    owner.logError("Error generating page "+i, e);
                    e.printStackTrace();
                }
            }
        }  finally {
            // Runs on every exit, including the early return, so the splitter goes back to the
            // pool exactly once per task.
            owner.returnItem(this);
        }
    }

}
