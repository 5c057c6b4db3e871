package startji.util;

/** Names of the marker resources that sit beside the server resources. */
public class FileNames {

	/** The resource marker (the same name as jibs.ResourceMarker.getName()). */
	public static String getResourceMarkerName() {
		return "marker.v1";
	}

	/** The signature resource under ji/server/resources/ that identifies the server jar. */
	public static String getSignatureName() {
		return getResourceMarkerName();
	}
}
