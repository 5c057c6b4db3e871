package ji.server.burner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import ji.io.StreamUtils;
import ji.parser.xml.tag.jiMessageNode;

import startji.logging.jiLogManager;

public class ScheduledRedactionTask extends RedactionBase {
	public jiScheduledBurn job = null;
	String annotations = null;
	String annotationEncoding = null;
	boolean addDocId = false;
	private String annotationFormat = null;
	private String contentTransferEncoding = null;
	
	/** Constructor.
	 * @param server Server that initiated redactions.
	 * @param job Redaction that is to be run.
	 */
	public ScheduledRedactionTask(RedactionController server, jiScheduledBurn job, jiScheduledBurn currentBurn, String annotations, String annotationEncoding, String contentTransferEncoding, String annotationFormat, BurnLog logFile, String url, boolean addDocId) {
		super(url, server, currentBurn);
		this.job = job;
		this.annotations = annotations;
		outputWriter = logFile;
		this.addDocId = addDocId;
		this.annotationEncoding = annotationEncoding;
		this.annotationFormat = annotationFormat;
		this.contentTransferEncoding = contentTransferEncoding;
	}
	/**
	 * Processing code for a redaction.
	 */
	public void burn() {
		URL url = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			// Get the url
			url = buildUrl(super.server.getEnvironment());
			if (url == null) {
				throw new Exception("Unable to generate burn server URL");
			}
			super.server.traceNet(url.toExternalForm());
			// open url for input
			URLConnection conn = openConnection(url, super.server.getEnvironment());
			out = null;
			in = null;
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("X-Client-Version", ji.res.Version.getVersion(super.sessionId, true));
			conn.setRequestProperty("Content-Type", "text/xml");
			// Mark the request as gzip encoded when the option is set
			if (view.util.FlagUtils.isFlagSet(ji.document.DocumentFlags.GZIP_CONTENT, super.sessionId)) {
				conn.setRequestProperty("Content-Encoding", "gzip");
			}
			// Build the batch request document
			in =  new ji.server.burner.batch.BurnSpecBuilder(annotations, annotationEncoding, contentTransferEncoding, annotationFormat, super.sessionId, job.getBurnPolicy()).toStream();
			// Get the request output stream and write the doc
			out = conn.getOutputStream();
			StreamUtils.copy(in, out, 2056);
			out.flush();
			// Close output stream
			out.close();
			out = null;
			// Now get the input stream to read the response
			in = conn.getInputStream();
			BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			int burnFlag = 1;
			while ((line = inReader.readLine()) != null) {
				super.server.traceNet(line);
				if (line.startsWith("Completion:")) {						
					String status = line.substring("Completion:".length()).trim();
					if ("OK".equals(status) || status.startsWith("OK:")) {
						// Successful
						burnFlag = 3;
						if (jiLogManager.isTrace(3)) {
							super.server.log(burn.getId() + ": Redaction COMPLETED.");
						}
					} else {
						// Failed
						burn.addStatusMessage(new jiMessageNode(1410), 150);
						if (jiLogManager.isTrace(3)) {
							super.server.log(burn.getId() + ": Redaction FAILED.");							
						}
					}
				}
			}
			// Record the outcome of the redaction
			super.outputWriter.logEntry(burn.getInternalDocId(), burn.getDocumentTitle(null), burnFlag);
		} catch (BurnException burnExcp) {
			// Record as sub task failure
			job.addBurnAttempt(jiMessageNode.createMessageNode(burnExcp.getMessageNode()), 150);
			super.server.traceException(burnExcp.getMessage(), burnExcp);
			super.server.log(burnExcp.getMessage());			
		} catch (MalformedURLException mErr) {
			// No connection established
			job.addBurnAttempt(new jiMessageNode(1421, mErr.getMessage()), 150);
			super.server.traceException(mErr.getMessage(), mErr);
			super.server.log(mErr.getMessage());
			// Mark the controller as finished for this job
			reportStatus();
		} catch (IOException ioErr) {
			job.addBurnAttempt(new jiMessageNode(1422, ioErr.getMessage()), 150);
			super.server.traceException(ioErr.getMessage(), ioErr);
			super.server.log(ioErr.getMessage());
			// Mark the controller as finished for this job
			reportStatus();
		}
		catch (Exception mErr) {
			super.server.traceException(mErr.getMessage(), mErr);
			// Mark the controller as finished for this job
			reportStatus();
		} finally {
			// Always close the streams
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioExcp) {
					ioExcp.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioExcp) {
					ioExcp.printStackTrace();
				}
			}
		}
	}
}
