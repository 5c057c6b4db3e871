package ji.server.burner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ji.logging.jiLogger;
import ji.server.repository.RepositoryDocument;
import ji.server.util.ServerProperties;
import ji.streamer.client.ExtendedRequestContext;
import app.streamer.servlet.AbstractStreamerServlet;
import view.util.StringUtil;
import view.util.ConfigStore;

/** This class handles redacted documents. The burnt document is posted as a multipart
 * upload to the URL given by the burntDocPostURL parameter.
 */

public class BurntDocHandler extends ClientBurnResourceStore {
	ji.streamer.client.ExtendedRequestContext client = null;
	// Any configuration parameters go here
	private String filenamePrototype = null;
	private String postUrlPrototype = null;
	private String fileControlName = null;
	// Transient variables used for one upload only
	HttpURLConnection connection = null;
	OutputStream outputStream = null;
	String boundary = null;
	
	/** Constructor
	 * @param req Client request whose parameters and cookies are used for the upload.
	 * @param document Repository document (not used here).
	 * @param config Config parameters required to set up the burn.
	 * @param logger Logger used for placing status messages.
	 */
	public BurntDocHandler(ExtendedRequestContext req, RepositoryDocument document, ConfigStore config, jiLogger logger) throws IOException {
		super(req, logger);
		client = req;
		// If config has errors, throw exception
		if (!configure(config)) {
			throw new IOException("Unable to create burnt doc handler - see servlet logs.");
		}
		running = true;
	}
	
	protected boolean configure(ConfigStore config) throws IOException {
		boolean isPassed = true;
		String prototype = null;
		prototype = config.getString("burntDocFilenamePrototype");
		filenamePrototype = prototype;
		prototype = config.getString("burntDocPostURL");
		postUrlPrototype = prototype;
		prototype = config.getString("fileInputControlName");
		fileControlName= prototype;
		if (!StringUtil.isEmptyString(filenamePrototype)) {
			logMessage("Using burnt doc id prototype: " + filenamePrototype);
		} else {
			logMessage("A burntDocFilenamePrototype parameter must be specified");
			isPassed = false;
		}
		if (!StringUtil.isEmptyString(postUrlPrototype)) {
			logMessage("Using burnt doc POST URL prototype: " + postUrlPrototype);
		} else {
			logMessage("A burntDocPostURL parameter must be specified");
			isPassed = false;
		}
		if (!StringUtil.isEmptyString(fileControlName)) {
			logMessage("Using fileInputControlName: " + fileControlName);
		} else {
			logMessage("A fileInputControlName parameter must be specified");
			isPassed = false;
		}
		if (!isPassed) {
			throw new IOException("Unable to create burnt doc handler - see servlet logs.");
		}
		// Generate boundary for multipart post stream.
		boundary = AbstractStreamerServlet.generateToken();
		return isPassed;
	}
	/**
	 * Terminate the multipart request and submit it to the doc server.
	 * @see ClientBurnResourceStore#removeActive()
	 */
	@Override
	synchronized protected void removeActive() throws IOException {
		super.removeActive();
		try {
			if (outputStream != null) {
				// Terminate multipart request
				outputStream.write(("\r\n").getBytes());
				outputStream.write("--".getBytes());
				outputStream.write(boundary.getBytes());
				outputStream.write("--".getBytes());
				outputStream.flush();
				outputStream.close();
			}
			// Submit to doc server
			if (connection != null) {
				// Report any errors
				if (connection.getResponseCode() != 200) {
					BufferedReader reader = null;
					try {
						try {
							reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						} catch (IOException ioErr) {
							// Fall back to the error stream
							InputStream errorStream = connection.getErrorStream();
							if (errorStream == null) {
								throw ioErr;
							}
							reader = new BufferedReader(new InputStreamReader(errorStream));
						}
						StringBuffer errors = new StringBuffer();
						String line = null;
						while ((line = reader.readLine()) != null) {
							errors.append(line).append("\r\n");
						}
						throw new IOException(errors.toString());
					} catch (IOException ioErr) {
						throw new IOException("Unable to submit document: " + ioErr.getMessage(), ioErr);
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				} else {
					// Capture response
					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuffer response = new StringBuffer();
						String line = null;
						while ((line = reader.readLine()) != null) {
							response.append(line).append("\r\n");
						}
					} catch (IOException ioErr) {
						throw new IOException("Unable to submit document");
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
					inputStream.close();
				}
			} else {
				logMessage("Unable to finish writing complete burnt document because the connection does not exist.");
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		}
	
	}
	/** Store bytes from delivery stream.
	 * @param filename Filename required for this document part.
	 * @param stream Input stream from which to read the data; it is read to its end.
	 * @param length Length of the data (not used).
	 * @param contentType MIME content type that identifies this document stream (not used).
	 * @return True if storing was successful.
	 */
	synchronized public boolean storeStream(String filename, InputStream stream, long length, String contentType) throws IOException, IllegalStateException {
		int bufferSize = 100 * 1024;
		InputStream inputStream = stream;
		byte[] data = new byte[bufferSize];
		int numBytes = 0;
		OutputStream outStream = null;
		
		try {
			outStream = openUploadStream(filename);
			while ((numBytes = inputStream.read(data)) != -1) {			
				// Send what's in the byte buffer
				outStream.write(data, 0, numBytes);
			}
			inputStream.close();
			return true;
		} finally {
			removeActive();
		}
	}

	protected OutputStream openUploadStream(String filename) throws IOException {
		if (outputStream != null) {
			outputStream.close();
		}
		if (connection != null) {
			connection.disconnect();
		}
		// Set up the URL connection
		URL docServerUrl = null;
		String generatedUrl = null;
		// Expand any placeholders in the URL
		try {
			generatedUrl = AbstractStreamerServlet.expandTemplate(postUrlPrototype, client.getRequest().getParameterMap(), super.logger, true, false);
		} catch (ParseException pErr) {
			// Template parsing error - ignore, the missing URL is reported below
		}
		if (generatedUrl != null) {
			try {
				docServerUrl = new URL(generatedUrl);
			} catch (MalformedURLException urlErr) {
				logMessage("Unable to parse url from burntDocPostURL: " + generatedUrl);
				docServerUrl = null;
			}
		} else {
			logMessage("Unable to obtain burntDocPostURL parameter value.");
		}
		if (docServerUrl == null) {
			throw new IOException("Unable to generate burnt doc post URL from burntDocPostURL parameter: " + generatedUrl);
		}
		// Open the connection
		URLConnection connector = docServerUrl.openConnection();
		if (connector instanceof HttpURLConnection) {
			connection = (HttpURLConnection) connector;
			// Add any cookies from original request
			AbstractStreamerServlet.addCookies(connection, client.getCookies(), super.logger);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Compose the params that we will add to the request
			StringBuffer data = new StringBuffer();
			outputStream = connection.getOutputStream();
			byte[] byteBuffer = null;
			// Create a copy of the original http params
			try {
				Map params = new HashMap(client.getRequest().getParameterMap());
				// Parse the original URL
				String originalURL = null;
				Object originalURLObject = params.get("originalDocURL"); 
				if (originalURLObject != null) {
					if (originalURLObject instanceof String) {
						originalURL = (String) originalURLObject;
					} else if (originalURLObject instanceof String[]) {
						originalURL = ((String[]) originalURLObject)[0];
					}
					if (originalURL != null) {
						try {
							Map queryParams = ServerProperties.parseQuery((new URL(originalURL)).getQuery(), super.logger, false);
							if (queryParams != null) {
								// Add them back in
								params.putAll(queryParams);
							}
						} catch (MalformedURLException malformed) {
							logMessage("The originalDocURL URL parameter has been badly specified and is not a valid URL (" + originalURL + ")");
						}
					}
				}
				filename = generateFilename();
				// Add the filename and mime type to the params
				LinkedHashMap nameMap = new LinkedHashMap();				
				nameMap.clear();
				nameMap.put("name", fileControlName);
				nameMap.put("filename", filename);
				appendMultipartPart(data, boundary, nameMap, null, getContentType());
				// Write it out
				byteBuffer = data.toString().getBytes();
				outputStream.write(byteBuffer);
				return outputStream;
			} catch (Exception ex) {
				super.logger.log("Unable to create upload data: " + ex.getMessage());
				throw new IOException("Unable to create upload data: " + ex.getMessage(), ex);
			}
		}
		return null;
		
	}
	private String getContentType() {
		return "image/tiff";
	}
	private String generateFilename() throws IOException {
		String filename = null;
		try {
			filename = AbstractStreamerServlet.expandTemplate(filenamePrototype, client.getRequest().getParameterMap(), super.logger, false, false);
			if (!StringUtil.isEmptyString(filename)) {
				String filenameBase = stripExtension(filename);
				if (filenameBase == null) {
					filenameBase = filename;
				}
				String extension = ji.net.multipart.MimeTypes.getExtension(filename);
				// Documents other than PDF are given a TIFF name
				if ((extension != null) && !(extension.equalsIgnoreCase("pdf"))) {
					filename = filenameBase + ".tif";
				} else if (isStored() || isDeleted() || isEmpty()) {
					// Leave the name unchanged
				} else {
					filename = filenameBase + ".tif";
				}
			} else {
				filename = "uploaded_file.tif";
			}
		} catch (ParseException pExcp) {
			throw new IOException("Unable to generate burnt document filename");
		}
		return filename;
	}
	/** Strip the .extension from a file name.
	 * @param filePath File to strip extension from.
	 * @return Input string without the .ext on the end, or null if it is too short or has no extension.
	 */
	final private String stripExtension(String filePath) {
		String strippedFilePath = null;
		if ((filePath != null) && (filePath.length() > 3)) {
			int extensionIndex = filePath.lastIndexOf('.');
			if (extensionIndex > 0) {
				strippedFilePath = filePath.substring(0, extensionIndex);
			}
		}
		return strippedFilePath;
	}
	/** Append the headers of an http mime part to a destination buffer so that
	 * the multipart POST stream can be built.
	 * @param data Buffer containing any pre-existing data and to which the next part will be appended. NULL not allowed.
	 * @param multipartBoundary Delimiter for the current boundary. NULL not allowed.
	 * @param parameters Optional Content-Disposition parameters. May be NULL.
	 * @param content Text content for the part. If NULL, no content is appended.
	 * @param contentType Optional header attribute for a content Type of a part. May be NULL.
	 */
	static private void appendMultipartPart(StringBuffer data, String multipartBoundary, LinkedHashMap parameters, String content, String contentType) {
		// Append boundary
		data.append("--").append(multipartBoundary).append("\r\n");
		// Content-Disposition: form-data [; parameter="value"]*
		data.append("Content-Disposition: form-data");
		if ((parameters != null) && (parameters.size() > 0)) {
			Iterator iter = parameters.keySet().iterator();
			String key = null;
			String value = null;
			while (iter.hasNext()) {
				key = (String) iter.next();
				value= (String) parameters.get(key);
				if ((key != null) && (value != null)) {
					data.append("; ").append(key).append("=\"").append(value).append("\"");
				}
			}
		}
		if (contentType != null) {
			data.append("\r\n");
			// Optional content Type header
			data.append("Content-Type: ").append(contentType);
		}
		// Header terminator
		data.append("\r\n\r\n");
		if (content != null) {
			data.append(content).append("\r\n");
		}
	}
	/**
	 * Log a message to the server log file.
	 * @param message Message to log.
	 */
	private void logMessage(String message) {
		if(super.logger != null) {
			super.logger.log(message);
		}
	}
	/**
	 * @return Always false for this handler.
	 */
	public boolean isTransient() {
		return false;
	}
	/**
	 * Determine whether a redaction will be executed remotely.
	 * @return Always false for this handler.
	 */
	public boolean isRemote() {
		return false;
	}	
}
