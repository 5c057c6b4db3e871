/*
 * Reads a PDF's page count and per-page rotation and bounds through a loader chosen by class name;
 * the remaining decoder interface methods have empty bodies or return null, false or 0. Both
 * public entry points open the document through openDocument, which creates a scratch file, loads
 * the document, optionally checks modify rights, and unlocks it with the password stored on the
 * document model. Security failures become ConversationException instances carrying a message key
 * and a numeric code. Other load failures become wrapped exceptions. Each caller closes the opened
 * document in a finally block, so it is never held past the call.
 */
package ji.decoder.pdf;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import ji.annotate.Annotation;
import ji.conversation.control.ConversationException;
import ji.conversation.definition.PropertyKeys;
import ji.document.DocumentModel;
import ji.filter.ConversionRequest;
import ji.filter.FilterObserver;
import ji.filter.FilterCallbacks;
import ji.filter.pdf.PdfDecoder;
import ji.filter.search.Searcher;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.io.ServerVersionChecker;
import ji.logging.jiLogger;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import startji.logging.jiLogManager;

public class jiPdfBoxDecoder implements PdfDecoder {

    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }

    public void reset() {
    }

    public void finish() {
    }

    public void release() {
    }

    public void prepare(ConversionRequest cr, String server_id) throws Exception {
    }


    public void processPage(Searcher search, ji.filter.search.SearchCriteria searchCriteria, PageBitmap pages, String server_id, int page) throws Exception {
    }

    public Annotation createOutput(String szServerID, PageBitmap pages, DocumentModel doc, int page) throws Exception {
        return null;
    }

    public String getFormat() {
        return null;
    }

    public int getPriority() {
        return 0;
    }

    public int[] getPageRange(DataSource ds, PageBitmap linesPerPage) throws Exception {
        return null;
    }

    public boolean supportsRedaction() {
        return false;
    }

    public boolean supportsPaging() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isCancelable() {
        return false;
    }

    /** opens the document to read its page count */
    public PageBitmap loadDocumentInfo(ConversionRequest cr, String server_id, double mem_info) throws Exception {
        // The result starts empty, and its page count and mime type are filled in only when a
        // document was opened.
        PageBitmap doc = new PageBitmap();
        ji.server.pdf.splitter.PageSplitDocument document = null;

        try {
            // Passing false skips the modify-rights check, so a document the user may read but not
            // modify can still report its page count.
            document = openDocument(cr.documentInfo, server_id, cr.loaderName, false );

            if (document != null) {
                doc.setPageCount(document.getNumberOfPages());
                doc.mimeType = "application/pdf";
            }
        }
        catch (ConversationException e) {
            // Rethrowing keeps the message key and code intact for the caller; other exceptions
            // also propagate, after the finally block closes the document.
            throw e;
        }
        finally {
            if (document != null)
                document.close();
        }

        // The status is set to 5 even when no document was opened.
        doc.setStatus(5);

        return doc;
    }

    /** determines rotation and bounds of each page */
    public static final PageInfo[] readPageInfos(DocumentModel desc, String server_id, String szLoaderClassname) throws Exception {
        // The rights check is requested here, so a document that refuses modification fails with a
        // ConversationException before any page is read; because the open happens before the try,
        // nothing is left to close in that case.
        ji.server.pdf.splitter.PageSplitDocument document = openDocument(desc, server_id, szLoaderClassname, true);
        // If the loader yields no document, this empty array is what the caller gets.
        PageInfo[] pPageInfos = new PageInfo[0];

        try {
            if (document != null) {
                int iPageCount = document.getNumberOfPages();

                // A page count of -1 from the loader means the count could not be determined, so
                // no array is sized from it.
                if (iPageCount == -1)
                    throw new Exception("Unable to process document - unable to find page count");

                pPageInfos = new PageInfo[iPageCount];

                // With no catalog the list stays null, and every entry remains a fresh PageInfo
                // with rotation 0 and all corners 0.
                List pdPageList = null;
                PDDocumentCatalog catalog = document.getDocumentCatalog();
                if(catalog != null){
                    pdPageList = catalog.getAllPages();
                }

                for (int i = 0; i < iPageCount; i++) {
                    PDPage page = null;
                    pPageInfos[i] = new PageInfo();

                    if(pdPageList != null){
                        // Entry i of the catalog's page list is paired with page index i, so the
                        // list must hold the pages in document order.
                        page = (PDPage) pdPageList.get(i);
                        if (page != null) {
                            // The rotation may be inherited from the page tree; a missing one is 0.
                            Integer iRotation = page.findRotation();

                            if (iRotation != null) {
                                pPageInfos[i].rotation = iRotation.intValue();
                            } else {
                                pPageInfos[i].rotation = 0;
                            }

                            // The crop box wins over the media box; for example, a page with no
                            // crop box and a media box of 0,0 to 612,792 gets exactly those four
                            // corner values, and a page with neither box aborts the whole read.
                            PDRectangle bounds = page.findCropBox();

                            if (bounds != null) {
                                pPageInfos[i].lowerLeftX = bounds.getLowerLeftX();
                                pPageInfos[i].lowerLeftY = bounds.getLowerLeftY();
                                pPageInfos[i].upperRightX = bounds.getUpperRightX();
                                pPageInfos[i].upperRightY = bounds.getUpperRightY();
                            } else {
                                bounds = page.findMediaBox();
                                if (bounds != null) {
                                    pPageInfos[i].lowerLeftX = bounds.getLowerLeftX();
                                    pPageInfos[i].lowerLeftY = bounds.getLowerLeftY();
                                    pPageInfos[i].upperRightX = bounds.getUpperRightX();
                                    pPageInfos[i].upperRightY = bounds.getUpperRightY();
                                } else {
                                    throw new Exception("Unable to process document - unable to locate page size");
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (document != null)
                document.close();
        }

        return pPageInfos;
    }

    private static ji.server.pdf.splitter.PageSplitDocument openDocument(DocumentModel desc, String server_id, String szLoaderClassname, boolean bCheckRedactionRights) throws IOException, FileNotFoundException, Exception {

        // open document
        ServerVersionChecker vc = ServerVersionChecker.getInstance(server_id);
        // The scratch file name comes from the server's version checker; the file must not already
        // exist.
        File scratch = new File(vc.getTempFileName("tmp", false));

        // An existing file with the same name is refused rather than reused, and a failed
        // createNewFile is reported separately.
        if (scratch.exists()) {
            throw (new IOException("Unable to create scratch file due to clash"));
        } else if (!scratch.createNewFile()) {
            throw (new IOException("Unable to create scratch file"));
        }

        // The document is loaded through this scratch file, which is opened read-write and
        // deleted at the latest when the VM exits.
        RandomAccess scratch_io = new RandomAccessFile(scratch, "rw");
        scratch.deleteOnExit();
        ji.server.pdf.splitter.PageSplitDocument doc = null;

        try {
            // The loader class is picked by name, and its result must be a PageSplitDocument or
            // the cast fails into the catch below.
            doc = (ji.server.pdf.splitter.PageSplitDocument) ji.server.pdf.splitter.PdfLoader.load(szLoaderClassname, scratch_io, null, server_id);
        } catch (Exception e) {
            scratch_io.close();
            // A load failure is logged, the scratch file is removed, and the cause is wrapped in a
            // generic parse error.
            jiLogManager.handleException(server_id, e);

            if (scratch.exists())
                scratch.delete();

            if (doc != null)
                doc.close();

            throw new Exception("Cannot redact this PDF document. Could not parse the file.", e);
        }

        // The password may be null when the model has none; it is used both for the rights check
        // and for unlocking.
        String user_password = desc.getProperty(PropertyKeys.PASSWORD);

        try {
            // When modify rights are missing, the key and code depend on which password property
            // the model already has. With neither property the result is pdfCopySecurity with code
            // 5. With pdfCopyPassword it is pdfCopySecurityRetry with code 6, and this takes
            // precedence if both properties are present. With only pdfOpenPassword it is
            // pdfOpenSecurityInsufficient with code 8.
            if (bCheckRedactionRights && !doc.canModify(user_password)) {
                String szMessageKey = "pdfCopySecurity";
                int iErrorCode = 5;

                if (desc.hasProperty("pdfCopyPassword")) {
                    iErrorCode = 6;
                    szMessageKey = "pdfCopySecurityRetry";
                } else if (desc.hasProperty("pdfOpenPassword")) {
                    iErrorCode = 8;
                    szMessageKey = "pdfOpenSecurityInsufficient";
                }

                doc.close();
                throw new ConversationException(szMessageKey, iErrorCode);
            }

            // Unlocking happens only after the rights check passes.
            doc.unlockDocument(user_password);
        } catch (CryptographyException e) {
            doc.close();

            if (user_password == null) {
                throw new ConversationException("pdfOpenSecurity", 5);
            }

            if (desc.hasProperty("pdfCopyPassword")) {
                throw new ConversationException("pdfCopySecurityRetry", 6);
            }

            throw new ConversationException("pdfOpenSecurityRetry", 6);
        } catch (ConversationException e) {
            if (doc != null)
                doc.close();

            throw e;
        } catch (Exception e) {
            // Any other failure while checking or unlocking is logged and wrapped.
            jiLogManager.handleException(server_id, e);

            if (doc != null)
                doc.close();

            throw new Exception("Cannot redact this PDF document. The most likely reason is the encryption algorithm used.", e);
        }

        // A final page-count guard ensures a returned document always reports a usable count.
        if (doc != null && doc.getNumberOfPages() == -1) {
            doc.close();
            throw (new Exception("Unable to process document"));
        }


        // Ownership passes to the caller, which must close the document.
        return doc;
    }

    /**
     * Plain holder for one page: rotation as found on the page or its parents, and the corners of
     * its crop or media box.
     */
    public static class PageInfo {
        public int rotation;
        public float lowerLeftX;
        public float lowerLeftY;
        public float upperRightX;
        public float upperRightY;
    }

    public void attachView(Component parentComponent, String szPassword) {
    }

    public void close(){
    }

    public void configure(String server_id, DocumentModel dm) {
    }

    public void setObserver(FilterObserver o) {
    }

    public void setLogger(jiLogger log) {
    }

    public void setMonitor(FilterCallbacks monitor) {
    }


}
