/*
 * Adds local document upload to a control endpoint, but only when the configured server functions
 * include "localupload". In that case configure builds the repository from the configured
 * repository type, and registerHandlers maps the "upload" and "getdocprops" request types to the
 * handlers below; otherwise neither step happens. An upload stores the "newDocument" file part
 * under the posted docId, and getdocprops reports whether a document id was supplied.
 */
package ji.server.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.net.multipart.FilePart;
import ji.net.multipart.MultipartData;
import ji.net.multipart.MultipartParser;
import ji.net.multipart.MultipartProcessor;
import ji.server.control.MultipartControlRequest;
import ji.server.control.RequestHandler;
import ji.server.control.ViewOneControlBase;
import ji.server.util.ServerContextHolder;
import ji.streamer.client.RequestContext;
import view.util.BurnParameters;
import view.util.ConfigStore;

public class LocalUploadControl extends ViewOneControlBase {
	
	public LocalUploadControl(String logSource, BurnParameters config, jiLogger logger) {
		super(logSource, config, logger);
	}

	@Override
	public void registerHandlers(HashMap controlTypes) {
		super.registerHandlers(controlTypes);
		if (serverFunctions.contains("localupload")) {
			controlTypes.put("getdocprops", new RequestHandler() {
				public void handle(MultipartControlRequest c) throws IOException {
					handleGetDocProps(c);
				}
			});
			controlTypes.put("upload", new RequestHandler() {
				public void handle(MultipartControlRequest c) throws IOException {
					handleUpload(c);
				}
			});
		}
	}
	
	@Override
	protected void configure(ServletContext servletContext) {
		if (serverFunctions.contains("localupload")) {
			ConfigStore cfg = new ConfigStore();
			// The factory receives a copy of the settings. repositoryType defaults to "file", and
			// a type with no factory throws IllegalStateException.
			cfg.putAll(this.config);
			String repositoryType = config.getString("repositoryType", "file");
			jiRepositoryResourceFactory repositoryResourceFactory = RepositoryFactoryResolver
					.createRepositoryResourceFactory(logSource, repositoryType, cfg, logger, servletContext);
			if (repositoryResourceFactory == null) {
				throw new IllegalStateException("Invalid repositoryType " + repositoryType);
			}
			repository = repositoryResourceFactory.getRepositoryDocumentManager();
		}
	}

	@Override
	public void process(RequestContext context) throws IOException {
		// Every request sets the client language, a day-first date pattern and GMT as the server
		// context.
		ServerContextHolder.setContext(context.getClientLanguage(), "dd/MM/yyyy", "GMT", null);
	}

	private void handleUpload(MultipartControlRequest c) throws IOException {
		MultipartProcessor p =  c.getMultipartProcessor();
		MultipartParser multipartParser = c.getMultipartParser();
		MultipartData multipartData = multipartParser.getData();
		// The acknowledgement part is written before the document is created, so it is emitted
		// even when a later step throws.
		p.beginPart("upload");
		p.writeField("message", "File upload called");
		p.endPart();
		
		RepositoryDocument doc = repository.createDocument(multipartData.getValue("docId"));
		// The document is created before the file part is checked, so a missing "newDocument" part
		// fails only after creation.
		FilePart uploadFile = multipartData.getFile("newDocument");
		if (uploadFile == null) {
			throw new IOException("Missing input stream for document");
		}
		InputStream in = uploadFile.openStream();
		try {
			doc.readFrom(in);
		} finally {
			in.close();
		}
	}

	private void handleGetDocProps(MultipartControlRequest c) throws IOException {
		MultipartProcessor p = c.getMultipartProcessor();
		MultipartParser mp = c.getMultipartParser();
		// The id carried on the request wins, and the posted docId field is only a fallback.
		String docID = c.getDocumentId();
		if (docID == null) {
			MultipartData multipartData = mp.getData();
			docID = multipartData.getValue("docId");
		}
		p.beginPart("getdocprops");
		if (docID == null) {
			p.writeField("errormessage", "No docId sent on request.");
		} else {
			p.writeOption("redactable", true, 0x6f2, true);
		}
		p.endPart();
	}
	
}
