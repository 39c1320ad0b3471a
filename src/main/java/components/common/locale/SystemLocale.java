package components.common.locale;

import java.util.Locale;

/**
 * The language of the system, used where a thread has set none.
 */
public class SystemLocale {

	/**
	 * The upper case language code of the JVM's default locale, e.g. "DE".
	 */
	public static String getLanguage() {
		// Only the language part of the default locale, without country; it is read again on every
		// call.
		return Locale.getDefault().getLanguage().toUpperCase();
	}
}
