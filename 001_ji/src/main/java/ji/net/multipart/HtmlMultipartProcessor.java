package ji.net.multipart;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;

/**
 * Writes the control reply for an HTML client: each part is a form named after the part, whose
 * fields are hidden inputs, with the client type and alternate module name as fields of each form.
 */
public class HtmlMultipartProcessor extends MultipartProcessor {

	public HtmlMultipartProcessor(String logSource, jiLogger logger, HttpServletRequest request,
			HttpServletResponse response) {
		super(logSource, null, logger, response);
	}

	@Override
	public void beginPart(String name) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		write("<form name=\"" + XmlMultipartProcessor.escape(name) + "\">\n");
		if (clientType != null) {
			writeField("clienttype", clientType);
		}
		if (alternateModuleName != null) {
			writeField("op", alternateModuleName);
		}
	}

	@Override
	public void writeField(String name, String value) throws IOException {
		write("<input type=\"hidden\" name=\"" + XmlMultipartProcessor.escape(name) + "\" value=\""
				+ XmlMultipartProcessor.escape(value) + "\"/>\n");
	}

	@Override
	public void endPart() throws IOException {
		write("</form>\n");
		response.getOutputStream().flush();
	}
}
