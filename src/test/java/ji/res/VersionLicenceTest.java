/*
 * Pins down the version, localization and licence helpers. Versions are three-int arrays
 * throughout, so parseVersion feeds compare, isPaired and checkResources. Further tests cover
 * where the running version comes from and how Accept-Language style lists pick a language. They
 * also check how messages read when no text is found, and that every licence check shown refuses.
 */
package ji.res;

import static org.junit.Assert.*;

import org.junit.Test;

import ji.info.LicenseInfoProvider;
import ji.info.jiLicDTO;
import ji.io.LicenseSession;
import startji.util.JarInfo;

public class VersionLicenceTest
{
	@Test
	public void parsesVersionsLenientlyAndStrictly()
	{
		// A missing third part becomes 0.
		assertArrayEquals(new int[] { 4, 0, 65 }, LicenseChecker.parseVersion("4.0.65", false));
		assertArrayEquals(new int[] { 2, 5, 0 }, LicenseChecker.parseVersion("2.5", false));
		// With true, null and empty input give zeros, and "4.x.12b" keeps the leading digits 12
		// and turns x into 0.
		assertArrayEquals(new int[] { 0, 0, 0 }, LicenseChecker.parseVersion(null, true));
		assertArrayEquals(new int[] { 0, 0, 0 }, LicenseChecker.parseVersion("", true));
		assertArrayEquals(new int[] { 4, 0, 12 }, LicenseChecker.parseVersion("4.x.12b", true));
		// Each of these throws IllegalArgumentException when parsed strictly: no input, a letter,
		// four parts, an empty part, a sign.
		String[] bad = { null, "", "4.a.1", "1.2.3.4", "4..1", "-1.0" };
		for (int i = 0; i < bad.length; i++) {
			try {
				LicenseChecker.parseVersion(bad[i], false);
				fail("accepted " + bad[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void comparesAndPairsVersions()
	{
		// Parts are compared from the major number down: 4.0.65 < 4.1.0 since 0 < 1 at the second
		// part, whatever the third.
		assertTrue(LicenseChecker.compare(new int[] { 4, 0, 65 }, new int[] { 4, 1, 0 }) < 0);
		assertTrue(LicenseChecker.compare(new int[] { 5, 0, 0 }, new int[] { 4, 9, 99 }) > 0);
		assertEquals(0, LicenseChecker.compare(new int[] { 4, 0, 4 }, new int[] { 4, 0, 4 }));
		// an odd build goes with the next even one, as jibs.UrlCodec.checkJarVersion pairs jars
		assertTrue(LicenseChecker.isPaired(new int[] { 4, 0, 65 }, new int[] { 4, 0, 66 }));
		// Pairing works in either order. 64 with 66 and 67 with 66 fail, and the first two parts
		// must be equal.
		assertTrue(LicenseChecker.isPaired(new int[] { 4, 0, 66 }, new int[] { 4, 0, 65 }));
		assertFalse(LicenseChecker.isPaired(new int[] { 4, 0, 64 }, new int[] { 4, 0, 66 }));
		assertFalse(LicenseChecker.isPaired(new int[] { 4, 0, 67 }, new int[] { 4, 0, 66 }));
		assertFalse(LicenseChecker.isPaired(new int[] { 4, 1, 66 }, new int[] { 4, 0, 66 }));
	}

	@Test
	public void versionComesFromTheJiv2Class()
	{
		// The full version joins jiv2's three fields; getVersion with false gives only the first
		// two.
		String v = "" + jiv2.v1 + "." + jiv2.v2 + "." + jiv2.v3;
		assertEquals(v, LicenseChecker.getVersion("log", true));
		assertEquals(jiv2.v1 + "." + jiv2.v2, LicenseChecker.getVersion("log", false));
		assertEquals(v, Version.getVersion("log", true));
		assertEquals(v, LicenseChecker.loadVersion(null, "versionTest").getVersion(true, true));
		// JarInfo is valid only for such a pair; a null second version, or 63 with 66, is not.
		assertTrue(new JarInfo("4.0.65", "4.0.66").isValid());
		assertEquals("4.0", new JarInfo("4.0.65", "4.0.66").getVersion(false, false));
		assertFalse(new JarInfo("4.0.65", null).isValid());
		assertFalse(new JarInfo("4.0.63", "4.0.66").isValid());
	}

	@Test
	public void clientVersionMustFitTheServer()
	{
		String own = LicenseChecker.getVersion("log", true);
		int[] v = LicenseChecker.parseVersion(own, false);
		// The own version passes. Two builds below, a higher major, an array above the own
		// version, null or unparsable text all fail.
		assertTrue(LicenseChecker.checkResources("log", new int[] { 4, 0, 4 }, own));
		assertFalse(LicenseChecker.checkResources("log", new int[] { 4, 0, 4 }, v[0] + "." + v[1] + "." + (v[2] - 2)));
		assertFalse(LicenseChecker.checkResources("log", new int[] { 4, 0, 4 }, (v[0] + 1) + "." + v[1] + "." + v[2]));
		assertFalse(LicenseChecker.checkResources("log", new int[] { v[0], v[1], v[2] + 10 }, own));
		assertFalse(LicenseChecker.checkResources("log", new int[] { 4, 0, 4 }, null));
		assertFalse(LicenseChecker.checkResources("log", new int[] { 4, 0, 4 }, "garbage"));
	}

	@Test
	public void languageFallsBack()
	{
		// Entries are tried by q weight, highest first, and a region tag becomes language_REGION.
		assertEquals("fr_CA", LocalizationFactory.resolveLanguage("fr-CA,fr;q=0.9,en;q=0.8", null, false));
		assertEquals("de", LocalizationFactory.resolveLanguage("en;q=0.2, de", null, false));
		// Unknown entries fall back: xx is skipped and de-XX gives de.
		assertEquals("de", LocalizationFactory.resolveLanguage("xx, de-XX;q=0.5", null, false));
		assertEquals("pt_BR", LocalizationFactory.resolveLanguage("pt_br", null, false));
		// q=0 rules en out and * yields no language; only with the last flag true does en come
		// back, also for null input.
		assertNull(LocalizationFactory.resolveLanguage("en;q=0, *, zz", null, false));
		assertEquals("en", LocalizationFactory.resolveLanguage("en;q=0, *, zz", null, true));
		assertEquals("en", LocalizationFactory.resolveLanguage(null, null, true));
		// No localization is found for zz.
		assertNull(LocalizationFactory.load("log", "zz", false));
		assertNull(MessageLookup.lookup(12, "log", (Localization) null));
	}

	@Test
	public void messagesAnswerWithNumberAndArguments()
	{
		Localization fr = LocalizationFactory.load("log", "fr", false);
		assertEquals("fr", fr.language);
		// With no text for message 12, lookup answers with its number as #12. getMessage adds the
		// arguments after a colon, comma-separated, and int arguments work too.
		assertEquals("#12", MessageLookup.lookup(12, "log", fr));
		assertEquals("#1695: 4.0.1, 4.0.66", MessageLookup.getMessage(1695, new String[] { "4.0.1", "4.0.66" }, "zz", "log"));
		assertEquals("#1689: 3", MessageLookup.getMessage(1689, new int[] { 3 }, "de", "log"));
		// Several numbers are joined with a space.
		assertEquals("#1787 #246", MessageLookup.get(new int[] { 1787, 246 }, "log"));
	}

	@Test
	public void everyLicenceIsRefused()
	{
		LicenseSession s = new LicenseSession(Boolean.TRUE, "WEB-INF/license.lic", false);
		s.initialize("log", null, false);
		// After initialize, the session's error and each later check start with REFUSED.
		assertTrue(s.getError().startsWith(LicenseChecker.REFUSED));
		assertTrue(s.validate("log", null, false).startsWith(LicenseChecker.REFUSED));
		assertTrue(s.checkRequest("http://localhost/", "log").startsWith(LicenseChecker.REFUSED));
		assertFalse(s.isActive());
		assertTrue(s.isInvalid());
		// Licence, option and feature lookups return objects that report invalid or off, not null.
		assertFalse(s.getLicense("streamer").isValid());
		assertFalse(s.getOption("streamer").isAvailable());
		assertFalse(s.hasFeature("annotate").isEnabled());
		assertFalse(s.isHtmlViewerLicensed() || s.hasUploadModule() || s.hasControlModule());
		assertTrue(LicenseChecker.checkLicense("ji.server.linux.jiv2", "linux", true, null, false, "linux")
			.startsWith(LicenseChecker.REFUSED));
		assertFalse(LicenseChecker.isLicensed("log", Boolean.TRUE));
		// the redaction right needs the licence even for a client of the right version
		assertFalse(LicenseChecker.check("log", new int[] { 4, 0, 4 }, LicenseChecker.getVersion("log", true)));
		// The info object mirrors the session: not licensed, carrying the REFUSED message.
		jiLicDTO dto = LicenseInfoProvider.getLicenseInfo("log", s);
		assertFalse(dto.licensed);
		assertTrue(dto.message.startsWith(LicenseChecker.REFUSED));
	}
}
