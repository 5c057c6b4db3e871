package startji.util;

/** Names of the marker resources that sit beside the server resources. */
public class FileNames {

	/** The resource marker: the one jibs.ResourceMarker names. */
	public static String getResourceMarkerName() {
		return jibs.ResourceMarker.getName();
	}

	/** The signature resource under ji/server/resources/ that identifies the server jar. */
	public static String getSignatureName() {
		return getResourceMarkerName();
	}
}
