/*
 * Builds a burn specification as one in-memory UTF-8 XML document and hands it back as a stream.
 * The document holds the policy's redaction parameters, the caller's annotation text inside an
 * annotations element, then the policy's redactions. Whether the bytes are gzip-compressed is
 * decided per policy id by the compression flag.
 */
package ji.server.burner.batch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import ji.document.DocumentFlags;
import ji.res.LicenseChecker;
import ji.server.burner.data.RedactionPolicyWrapper;
import view.util.FlagUtils;

public class BurnSpecBuilder
{
	private String burnPolicyId;
	private RedactionPolicyWrapper burnData;
	private String annotations;
	private String annotationEncoding;
	private String contentTransferEncoding;
	private String annotationFormat;


	public BurnSpecBuilder (String annotations, String annotationEncoding, String contentTransferEncoding, String annotationFormat, String burnPolicyId, RedactionPolicyWrapper burnData)
	{
		this.burnPolicyId = burnPolicyId;
		this.burnData = burnData;
		this.annotations = annotations;
		this.annotationEncoding = annotationEncoding;
		this.contentTransferEncoding = contentTransferEncoding;
		this.annotationFormat = annotationFormat;
	}


	/**
	 * Any exception is caught and only printed, so callers get null instead of a stream on
	 * failure.
	 */
	public InputStream toStream()
	{
		ByteArrayInputStream result = null;

		try
		{
			StringBuffer buffer = new StringBuffer (1024);
			Hashtable formData = new Hashtable();
			int startPos;

			buffer.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			buffer.append ("<burnspec version=\"1.2\">\n");

			// add the burn policy info
			startPos = 0;
			DocumentFlags flags = this.burnData.getRedactionParameters();
			ByteArrayOutputStream temp = new ByteArrayOutputStream();

			// With no redaction parameters, temp stays empty and nothing is appended for the
			// policy section.
			if (flags != null)
			{
				flags.write (temp, "UTF8", LicenseChecker.getLicense (this.burnPolicyId, true), this.burnPolicyId);
				temp.flush();
			}

			buffer.append (temp.toString("UTF-8"));
			// Reset so the same byte buffer then holds only the redaction output.
			temp.reset();

			// add the annotations
			buffer.append ("<annotations content-transfer-encoding=\"" + this.contentTransferEncoding + "\" encoding=\"" + this.annotationEncoding + "\" format=\"" + this.annotationFormat + "\">\n");
			buffer.append (this.annotations);
			buffer.append ("</annotations>\n");

			// add the redactions
			PrintWriter writer = new PrintWriter (new java.io.OutputStreamWriter (temp, "UTF-8"));
			this.burnData.writeRedactions (writer, false);
			// The writer buffers encoded characters, so it must be flushed before temp is read.
			writer.flush();
			buffer.append (temp.toString("UTF-8"));
			writer.close();

			buffer.append ("</burnspec>");

			// With compression on, the stream carries gzip bytes of the UTF-8 text; otherwise it
			// carries the plain UTF-8 bytes.
			if (FlagUtils.isEnabled (DocumentFlags.COMPRESS_BURNSPEC, this.burnPolicyId))
			{
				// gzip the content if the flag is enabled
				temp = new ByteArrayOutputStream();

				GZIPOutputStream gzipStream = new GZIPOutputStream (temp);
				ByteArrayInputStream stream = new ByteArrayInputStream (buffer.toString().getBytes("UTF-8"));
				byte[] bytes = new byte[1024];
				int position;

				while ((position=stream.read (bytes)) != -1)
				{
					gzipStream.write (bytes, 0, position);
				}

				// Closing writes the gzip trailer, so temp's bytes are complete only after this
				// call.
				gzipStream.close();
				result = new ByteArrayInputStream (temp.toByteArray());
			}

			else
			{
				result = new ByteArrayInputStream (buffer.toString().getBytes("UTF-8"));
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (result);
	}
}
