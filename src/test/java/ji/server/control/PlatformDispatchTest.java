package ji.server.control;

import static org.junit.Assert.*;

import ji.net.multipart.MultipartParser;
import ji.net.multipart.ParameterUtil;

import org.junit.Test;

/**
 * The op rules the platform front servlet dispatches on: the module named by op, and for the
 * dotted client entry ops the module "com", whose servlet then picks its entry without "com.".
 */
public class PlatformDispatchTest {

	@Test
	public void entryOpsGoToModuleComWhichFindsTheirEntry() {
		assertEquals("com", MultipartParser.normalize("com.viewone.htmlviewer"));
		assertEquals("com", MultipartParser.normalize(" COM.viewone.clientlogger"));
		assertEquals("viewone.htmlviewer", ParameterUtil.clean("com.viewone.htmlviewer"));
		assertEquals("viewone.clientlogger", ParameterUtil.clean("Com.ViewOne.ClientLogger "));
	}

	@Test
	public void plainOpsNameTheirModuleAndBlankFallsBackToTheDefault() {
		assertEquals("resource", MultipartParser.normalize(" Resource "));
		assertEquals("clientlog", MultipartParser.normalize("clientlog"));
		assertNull(MultipartParser.normalize(null));
		assertNull(MultipartParser.normalize("  "));
	}
}
