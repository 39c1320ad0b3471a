/*
 * Hands out EnumLocalizer and RestLocalizer instances, either for the calling thread's own
 * language or for one passed in. For an upper-cased code XX, the class EnumLocalizer_XX or
 * RestLocalizer_XX in this package is created by reflection and cached in a map shared by all
 * threads. When that class cannot be loaded, the English class is used instead. The thread's
 * language lives in a ThreadLocal that falls back to SystemLocale's language, and every public
 * method synchronises on the class, which guards the shared maps.
 */
package components.common.locale;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalizer {

	/**
	 * Keyed by the upper-cased language code; nothing here removes entries.
	 */
	private static Map<String, EnumLocalizer> enumLocalizer = new HashMap<String, EnumLocalizer>();
	private static Map<String, RestLocalizer> restLocalizer = new HashMap<String, RestLocalizer>();
	/**
	 * Per-thread language, stored upper-cased by setLocaleString; a pooled thread keeps it across
	 * tasks until it is overwritten.
	 */
	private static ThreadLocal<String> localeString = new ThreadLocal<String>();

	public synchronized static EnumLocalizer getEnumLocalizer() {
		String language = localeString.get();
		EnumLocalizer e = null;
		if (language == null)
			language = SystemLocale.getLanguage();
		e = enumLocalizer.get(language);
		if (e == null) {
			try {
				// With language "de" this loads components.common.locale.EnumLocalizer_DE through
				// its no-arg constructor.
				e = (EnumLocalizer) Class
						.forName(ThreadLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + language.toUpperCase())
						.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
				ErrorHandler.handleException(e1);
				// The English fallback is cached under the requested language, so later lookups
				// with the same key reuse it instead of retrying the load.
				e = new EnumLocalizer_EN();
			}
			setEnumLocalizer(e, language);
		}
		return e;
	}

	public synchronized static EnumLocalizer getEnumLocalizer(String lang) {
		// A null lang throws NullPointerException here, before any lookup.
		EnumLocalizer e = enumLocalizer.get(lang.toUpperCase());
		if (e == null) {
			try {
				e = (EnumLocalizer) Class.forName(EnumLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + lang.toUpperCase()).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
				ErrorHandler.handleException(e1);
				e = new EnumLocalizer_EN();
			}
			setEnumLocalizer(e, lang);
		}
		return e;
	}

	public synchronized static void setEnumLocalizer(EnumLocalizer e, String lang) {
		enumLocalizer.put(lang.toUpperCase(), e);
	}

	public synchronized static RestLocalizer getRestLocalizer() {
		String language = localeString.get();
		RestLocalizer e = null;
		if (language == null)
			language = SystemLocale.getLanguage();
		e = restLocalizer.get(language);
		if (e == null) {
			try {
				e = (RestLocalizer) Class
						.forName(ThreadLocalizer.class.getPackage().getName() + ".RestLocalizer_" + language.toUpperCase())
						.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
				// Unlike the enum path, a failed load here is only logged as a warning rather than
				// passed to ErrorHandler.
				LogManager.logger.getLog().warning("Enum Locale Handler for Lang: " + language + " not available. Using default.");
				e = new RestLocalizer_EN();
			}
			setRestLocalizer(e, language);
		}
		return e;
	}

	/**
	 * Not synchronized itself; it is only called from the synchronized getters, which already hold
	 * the class lock.
	 */
	private static void setRestLocalizer(RestLocalizer e, String lang) {
		restLocalizer.put(lang.toUpperCase(), e);
	}

	public synchronized static RestLocalizer getRestLocalizer(String lang) {
		RestLocalizer e = restLocalizer.get(lang.toUpperCase());
		if (e == null) {
			try {
				e = (RestLocalizer) Class.forName(ThreadLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang.toUpperCase())
						.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
				LogManager.logger.getLog().warning("Enum Locale Handler for Lang: " + lang + " not available. Using default.");
				e = new RestLocalizer_EN();
			}
			setRestLocalizer(e, lang);
		}
		return e;
	}

	public synchronized static String getLocaleString() {
		String language = localeString.get();
		if (language == null) {
			language = SystemLocale.getLanguage();
			// The first call on a thread pins the system language into that thread's slot, so a
			// later change of SystemLocale does not reach that thread.
			setLocaleString(language);
		}
		return language;
	}

	public synchronized static void setLocaleString(String string) {
		localeString.set(string.toUpperCase());
	}

}
