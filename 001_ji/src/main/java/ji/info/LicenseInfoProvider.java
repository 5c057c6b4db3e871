/*
 * Builds the licence state a client sees: an entry for the server itself plus one entry for each
 * option named in OPTIONS, and an option counts as licensed only when a session is present.
 */
package ji.info;

import ji.io.LicenseSession;
import ji.res.LicenseChecker;

/** Describes the licence of a server for clients. */
public class LicenseInfoProvider
{
	private static final String[] OPTIONS = { "streamer", "annotate" };

	public static jiLicDTO getLicenseInfo(String logName, LicenseSession session)
	{
		jiLicDTO dto = new jiLicDTO();
		dto.name = logName;
		dto.licensed = session != null && session.isActive();
		// Without a session the message is LicenseChecker.REFUSED, and neither the server nor any
		// option is marked licensed.
		dto.message = session != null ? session.getMessage() : LicenseChecker.REFUSED;
		dto.options = new LicenseInfoDTO[OPTIONS.length];
		for (int i = 0; i < OPTIONS.length; i++) {
			LicenseInfoDTO o = new LicenseInfoDTO();
			o.name = OPTIONS[i];
			o.licensed = session != null && session.getOption(OPTIONS[i]).isAvailable();
			dto.options[i] = o;
		}
		return dto;
	}
}
