package components.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Like isNullOrEmpty, but a value of blanks only counts as empty too.
	 */
	public static boolean isNullOrEmpty0(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Date and time in a form usable in file names, e.g. 20240131_235959.
	 */
	public static String FormatDateTimeLong(Date date) {
		// SimpleDateFormat isn't thread safe, so each call makes its own. It uses the default time
		// zone.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}

	/**
	 * The date alone in a form usable in file names, e.g. 20240131.
	 */
	public static String FormatDateTimeShort(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/**
	 * Right aligns value in a field of the given width; longer values stay whole.
	 */
	public static String padLeft(String value, int length) {
		// E.g. padLeft("ab", 5) gives "   ab". The width must be at least 1, or the format string
		// is invalid.
		return String.format("%" + length + "s", value);
	}

	/**
	 * Left aligns value in a field of the given width; longer values stay whole.
	 */
	public static String padRight(String value, int length) {
		return String.format("%-" + length + "s", value);
	}

	/**
	 * Centers value in a field of the given width; an odd remainder goes to the right side.
	 */
	public static String padCenter(String value, int length) {
		// E.g. "ab" in 7: left is 2, giving "  ab", then padRight fills to "  ab   ".
		int left = Math.max(0, (length - value.length()) / 2);
		return padRight(padLeft(value, value.length() + left), length);
	}

	public static String escapeHtml(String text) {
		// & goes first, or the & of each new entity would be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String unEscapeHtml(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}
}
