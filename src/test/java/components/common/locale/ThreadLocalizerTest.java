/*
 * Checks that display texts for enums follow the language of the calling thread, that a thread
 * with no language set falls back to the JVM default locale, and that unknown languages fall back
 * to English. It also covers finding toner colors in free supply texts and translating German
 * color and type words. inThread runs each lookup on a fresh thread so one test's language never
 * carries over to another lookup.
 */
package components.common.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.common.TestSystemConfig;
import components.common.backend.login.LoginTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventLevel;
import components.common.widget.SupplyWidgetStatus;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThreadLocalizerTest {

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	/**
	 * The lookup runs on a new thread, which may set its language first; join then returns the
	 * result. A null language leaves the new thread on the default.
	 */
	private static String inThread(String language, java.util.function.Supplier<String> text) throws InterruptedException {
		AtomicReference<String> result = new AtomicReference<String>();
		Thread thread = new Thread(() -> {
			if (language != null)
				ThreadLocalizer.setLocaleString(language);
			result.set(text.get());
		});
		thread.start();
		thread.join();
		return result.get();
	}

	@Test
	void eachThreadShowsEnumsInItsOwnLanguage() throws Exception {
		assertEquals("Warnung", inThread("de", FleetEventLevel.warning::getDisplayValue));
		assertEquals("Warning", inThread("en", FleetEventLevel.warning::getDisplayValue));
		assertEquals("2 Faktor eMail", inThread("de", LoginTypes.emailPassword::getDisplayValue));
		assertEquals("Toner Cartridge", inThread("en", TonerTypes.tonerCartridge::getDisplayValue));
		// The expected texts include the spellings "matt Black" and "praparation" exactly as the
		// display values produce them.
		assertEquals("matt Black", inThread("en", TonerColors.matteBlack::getDisplayValue));
		assertEquals("The Supply order for %s Color: %s has been received and is in delivery praparation!",
				inThread("en", () -> SupplyWidgetStatus.supplyOrderReceived.getLongDisplayValue(null)));
	}

	@Test
	void threadsWithoutLanguageUseTheSystemLanguage() throws Exception {
		// The default locale is JVM-wide, so it is restored in finally.
		Locale old = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMAN);
			// A thread with no language set reports the default locale's language in upper case,
			// here DE.
			assertEquals("DE", inThread(null, ThreadLocalizer::getLocaleString));
			assertEquals("Lieferant", inThread(null, () -> components.common.contacts.ContactTypes.Supplier.getDisplayValue()));
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	void unknownLanguagesFallBackToEnglish() throws Exception {
		assertEquals("Info", inThread("xx", FleetEventLevel.info::getDisplayValue));
		// getRestLocalizer takes a language string directly; xx gives the English texts.
		assertEquals("unknown", ThreadLocalizer.getRestLocalizer("xx").unknown);
		assertEquals("unbekannt", ThreadLocalizer.getRestLocalizer("de").unknown);
	}

	@Test
	void colorsAreFoundInSupplyTexts() {
		// More specific colors must win over their base color: Photo-Black gives photoBlack, and
		// Light Cyan gives lightCyan rather than cyan.
		assertEquals(TonerColors.photoBlack, TonerColors.getFromText("Ink Photo-Black"));
		assertEquals(TonerColors.lightCyan, TonerColors.getFromText("Light Cyan (LC)"));
		assertEquals(TonerColors.cyan, TonerColors.getFromText("Toner (Cyan)"));
		assertEquals(TonerColors.black, TonerColors.getFromText("Black XL"));
		// A text with no color word gives unknownColor.
		assertEquals(TonerColors.unknownColor, TonerColors.getFromText("Drum Unit"));
	}

	@Test
	void germanColorAndTypeWordsAreTranslated() {
		// Translation lowercases the text, turns German words into English ones and expands (Y) to
		// yellow; the result can then be passed to getFromText.
		String english = TonerColors.translateColorString("Toner Hellgrau (Y)");
		assertEquals("toner lightgray yellow", english);
		assertEquals(TonerColors.lightGray, TonerColors.getFromText(english));
		assertEquals("toner hellgrau gelb", TonerColors.translateColorStringToGerman(english));
		// The compound word TonerKassette becomes tonercartridge.
		assertEquals("tonercartridge schwarz", TonerTypes.translateTypeString("TonerKassette Schwarz"));
	}
}
