package ji.info;

/** State of the server's licence, as sent to clients (tileop=lic). */
public class jiLicDTO extends LicenseInfoDTO
{
	/** The state of the options the server asks for. */
	public LicenseInfoDTO[] options;
}
