package ji.filenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;

import ji.ce.CeConfig;
import ji.ce.CeSession;
import ji.ce.CeUserContext;
import ji.ce.DocumentId;
import ji.ce.DocumentPermissions;
import ji.filenet.workplace.WorkplaceRoleProvider;
import ji.logging.jiLogger;
import ji.repository.RepositoryContext;

/** The content-engine rules the Workplace control's upload, getdocprops and getconversationdata rest on. */
public class ContentEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final jiLogger log = new jiLogger() {
		public void log(String m) {
		}

		public void log(String m, Throwable t) {
		}
	};

	private CeSession session(File root, String user) {
		CeUserContext vc = new CeUserContext(user, "pw");
		return new CeSession(log, vc, "FileNetP8WSI", "file:" + root.getPath(), false);
	}

	/** A document put into object store OS1, checked in as 1.0, as the engine's own API does. */
	private Document putDocument(File root) throws Exception {
		new File(root, "OS1").mkdirs();
		CeSession s = session(root, "alice");
		try {
			ObjectStore os = Factory.ObjectStore.fetchInstance(Factory.Domain.fetchInstance(Factory.Connection.getConnection(root.getPath()), null, null), "OS1", null);
			Document d = Factory.Document.createInstance(os, null);
			ContentTransfer ct = Factory.ContentTransfer.createInstance();
			ct.setCaptureSource(new ByteArrayInputStream("%PDF-1.4".getBytes("US-ASCII")));
			ct.set_ContentType("application/pdf");
			ContentElementList l = Factory.ContentElement.createList();
			l.add(ct);
			d.set_ContentElements(l);
			d.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			d.save(RefreshMode.REFRESH);
			return d;
		} finally {
			s.logout();
		}
	}

	private static Map<String, Object> params(String... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void documentPropertiesThenMinorCheckinFromUpload() throws Exception {
		File root = tmp.newFolder("ce");
		String id = putDocument(root).get_Id().toString();
		CeSession s = session(root, "alice");
		try {
			Document doc = (Document) s.fetchDocument("OS1", id).getObject();
			assertEquals("1.0", doc.get_MajorVersionNumber() + "." + doc.get_MinorVersionNumber());
			assertEquals("application/pdf", doc.get_MimeType());
			assertTrue(doc.get_IsCurrentVersion() && !doc.get_IsReserved());
			assertTrue(DocumentPermissions.canCheckinMajor(doc) && DocumentPermissions.isWritable(doc));
			assertFalse(s.fetchDocument("OS1", "{00000000-0000-0000-0000-000000000000}").isValid());

			// upload: the document named in originalDocURL gets a new minor version
			DocumentId docId = DocumentId.parse(params("originalDocURL",
					"http://localhost/Workplace/getContent?objectStoreName=OS1&id=" + id.replace("{", "%7B").replace("}", "%7D")), log);
			assertTrue(s.storeDocument(docId, false, true, new ByteArrayInputStream(new byte[] { 1, 2 }), 2,
					CheckinType.MINOR_VERSION, "image/tiff", log));
			Document old = (Document) s.fetchDocument("OS1", id).getObject();
			assertFalse(old.get_IsCurrentVersion() || old.get_IsReserved());
			Document current = (Document) s.fetchDocument("OS1", findCurrent(root)).getObject();
			assertEquals("1.1", current.get_MajorVersionNumber() + "." + current.get_MinorVersionNumber());
			assertEquals("image/tiff", current.get_MimeType());
			assertEquals(2, Files.size(new File(root, "OS1/docs/" + current.get_Id() + ".content").toPath()));

			// an outdated version can't be replaced: the control reports E_NOT_SUPPORTED naming the current version
			try {
				s.storeDocument(docId, false, true, new ByteArrayInputStream(new byte[] { 3 }), 1, CheckinType.MAJOR_VERSION, null, log);
				fail();
			} catch (EngineRuntimeException e) {
				assertEquals("E_NOT_SUPPORTED", e.getExceptionCode().getKey());
				assertTrue(e.getMessage().contains("current") && e.getMessage().contains("version"));
			}
		} finally {
			s.logout();
		}
	}

	@Test
	public void accessMaskDecidesCheckinRights() throws Exception {
		File root = tmp.newFolder("ce");
		String id = putDocument(root).get_Id().toString();
		File props = new File(root, "OS1/docs/" + id + ".properties");
		Properties p = new Properties();
		p.load(Files.newInputStream(props.toPath()));
		p.setProperty("Access.bob", "65"); // READ | MINOR_VERSION
		OutputStream out = new FileOutputStream(props);
		p.store(out, null);
		out.close();
		CeSession s = session(root, "bob");
		try {
			Document doc = (Document) s.fetchDocument("OS1", id).getObject();
			assertTrue(DocumentPermissions.canCheckinMinor(doc));
			assertFalse(DocumentPermissions.canCheckinMajor(doc) || DocumentPermissions.isWritable(doc) || DocumentPermissions.canDelete(doc));
			try {
				s.storeDocument(DocumentId.parse(params("objectStoreName", "OS1", "id", id), log), false, true,
						new ByteArrayInputStream(new byte[] { 1 }), 1, CheckinType.MAJOR_VERSION, null, log);
				fail();
			} catch (EngineRuntimeException e) {
				assertEquals("E_ACCESS_DENIED", e.getExceptionCode().getKey());
			}
		} finally {
			s.logout();
		}
	}

	@Test
	public void folderPathResolvesLevelByLevelInTheStoreHoldingIt() throws Exception {
		File root = tmp.newFolder("ce");
		new File(root, "OS1/folders/Claims").mkdirs();
		new File(root, "OS2/folders/Claims/2024").mkdirs();
		CeSession s = session(root, "alice");
		try {
			List found = new ArrayList();
			s.findFolders(new String[] { "Claims", "2024" }, found);
			assertEquals(2, found.size());
			assertEquals("Claims", ((Folder) found.get(0)).get_FolderName());
			assertEquals("2024", ((Folder) found.get(1)).get_FolderName());
			assertFalse(((Folder) found.get(0)).get_Id().equals(((Folder) found.get(1)).get_Id()));
			found.clear();
			s.findFolders(new String[] { "Claims", "1999" }, found);
			assertTrue(found.isEmpty());
		} finally {
			s.logout();
		}
	}

	@Test
	public void workplaceSessionGivesUserOrNothing() throws Exception {
		Map<String, Object> attrs = new HashMap<String, Object>();
		HttpServletRequest req = request(attrs);
		FilenetContextProvider provider = new FilenetContextProvider(log, "ce");
		assertNull(provider.getContext(req)); // no signed-in user: the control answers 401
		attrs.put("wcm.userId", "alice");
		attrs.put("wcm.password", "pw");
		attrs.put("wcm.roles", "Author, Redactor");
		CeUserContext vc = (CeUserContext) provider.getContext(req);
		assertEquals("alice", vc.getUser());
		assertEquals("pw", vc.getPassword());
		assertFalse(vc.jaasAvailable);
		assertEquals(Arrays.asList("Author", "Redactor"), new WorkplaceRoleProvider().getRoleNames(req));
	}

	private static HttpServletRequest request(final Map<String, Object> attrs) {
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class[] { HttpSession.class }, (proxy, m, args) -> "getAttribute".equals(m.getName()) ? attrs.get(args[0]) : null);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> m.getName().equals("getSession") ? session : null);
	}

	@Test
	public void connectionSettingsFallBackToConfigurationDirectory() throws Exception {
		File dir = tmp.newFolder("cfg");
		OutputStream out = new FileOutputStream(new File(dir, "WcmApiConfig.properties"));
		out.write("RemoteServerUrl=cemp:http://localhost:9080/wsi/\njaasConfigurationName=FileNetP8WSI\n".getBytes("US-ASCII"));
		out.close();
		CeConfig c = CeConfig.load(new File(tmp.getRoot(), "missing/WcmApiConfig.properties").getPath(), dir.getPath());
		assertEquals("FileNetP8WSI", c.getStanza());
		assertEquals("cemp:http://localhost:9080/wsi/", c.getUri());
		try {
			DocumentId.parse(params("vsId", "{1}"), log);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	private static String findCurrent(File root) throws Exception {
		for (File f : new File(root, "OS1/docs").listFiles()) {
			Properties p = new Properties();
			if (f.getName().endsWith(".properties")) {
				p.load(Files.newInputStream(f.toPath()));
				if ("true".equals(p.getProperty("IsCurrentVersion")))
					return p.getProperty("Id");
			}
		}
		return null;
	}
}
