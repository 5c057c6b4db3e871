package ji.secure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import jibs.TextEncoding;
import jibs.CrcCodec;
import jibs.ZipArchive;

/**
 * A class to hold encrypted parameters for submitting to the server.
 */
public class EncryptedParameters {

	/**
	 * Collect the parameters.
	 */
	private Properties properties = new Properties();

	/**
	 * Create an empty params block.
	 */
	public EncryptedParameters() {
		super();
	}

	/**
	 * Construct and load parameters.
	 */
	public EncryptedParameters(String encoded) throws Exception {
		// A null encoded value throws NullPointerException from getBytes. getBytes uses the
		// platform default charset.
		this();
		loadParameters(encoded);
	}

	/**
	 * Load a string representing encrypted Properties.
	 */
	private void loadParameters(String encoded) throws Exception {

		// Decode from text.
		byte[] encb = encoded.getBytes();
		// Decoding reverses encodeParameters step for step: text decode with URL_SAFE, then the CRC
		// codec, then gunzip. The flag must match the one used in encoding.
		byte[] packed = TextEncoding.decode(encb, 0, encb.length, TextEncoding.URL_SAFE);

		// Unpack the gzipped properties.
		CrcCodec codec = new CrcCodec();
		byte[] props = codec.decode(packed, false);
		props = ZipArchive.gunzip(props, null);

		// Read them.
		properties.load(new ByteArrayInputStream(props));
	}

	/**
	 * Return the parameter for the given key, or null if it was not in the map.
	 */
	public String getParameter(String key) {
		// Keys are lower-cased with the English locale on both get and set, so lookups ignore case
		// without locale-specific casing. A null key throws.
		return properties.getProperty(key.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Set the parameter for the given key.
	 */
	public void setParameter(String key, String value) {
		properties.put(key.toLowerCase(Locale.ENGLISH), value);
	}

	/**
	 * Encode the parameters into a string.
	 */
	public String getParametersAsString() {

		// Pack into a string.
		try {
			return encodeParameters();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any encoding failure yields null rather than an exception.
			return null;
		}
	}

	private String encodeParameters() throws Exception {

		// Set up the codec and working buffers.
		CrcCodec codec = new CrcCodec();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = new GZIPOutputStream(baos);

		// Convert the Properties to text and then compressed bytes.
		properties.save(gzos, null);
		// Closing writes the gzip trailer; reading baos before this would give incomplete data.
		gzos.close();

		// Encode the compressed data into a string.
		byte[] result = codec.encode(baos.toByteArray(), 0, false);
		return TextEncoding.encode(result, TextEncoding.URL_SAFE);
	}

}
