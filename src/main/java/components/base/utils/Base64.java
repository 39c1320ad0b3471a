/*
 * Encodes bytes as standard padded Base64 text without line breaks.
 */
package components.base.utils;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
