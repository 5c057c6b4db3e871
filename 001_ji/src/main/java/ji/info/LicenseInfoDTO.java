package ji.info;

/** State of one licence option, as sent to clients (tileop=lic). */
public class LicenseInfoDTO
{
	public String name;
	public boolean licensed;
	public String message;
}
