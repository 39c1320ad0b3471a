/*
 * Checks the localized status texts of supply and service widget data in English and German, and
 * the JSON that WidgetDataFull writes. Each expected date is built with the JDK's SHORT date-time
 * format for the same language, so the assertions do not depend on locale data. The cases show
 * several rules. A short text set beforehand is kept while the long text is still rebuilt. A
 * missing date or carrier appears as "unknown" or "unbekannt". An OK or no-failure status clears
 * both texts to "". The JSON round trip checks that quotes, backslashes and newlines are escaped.
 */
package components.common.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.common.TestSystemConfig;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WidgetDataTest {

	/**
	 * A fixed instant. Both sides format it in the JVM's default time zone, so they match in any
	 * zone.
	 */
	private static final Date DATE = new Date(1700000000000L);

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	/**
	 * The caller picks the status. Type toner, colour cyan and the logistics date are fixed, and
	 * logisticsName stays unset, so the texts name no carrier.
	 */
	private static SupplyWidgetData supply(SupplyWidgetStatus status) {
		SupplyWidgetData data = new SupplyWidgetData();
		data.statusMessageValue = status;
		data.tonerType = TonerTypes.toner.getValue();
		data.tonerColor = TonerColors.cyan.getValue();
		data.logisticsDate = DATE;
		return data;
	}

	@Test
	void supplyTextsInEnglishAndGerman() {
		// toner type and colour are named in the language of the thread, English here
		SupplyWidgetData created = supply(SupplyWidgetStatus.supplyOrderCreated);
		created.localizeStatusMessages("en");
		assertEquals("Supply need Toner Color: Cyan reported!", created.statusMessageShort);
		assertEquals("The Toner Color: Cyan has fallen below the order value and was ordered at yout service provider!",
				created.statusMessageLong);

		SupplyWidgetData german = supply(SupplyWidgetStatus.supplyOrderCreated);
		german.localizeStatusMessages("de");
		assertEquals("VBM Bedarf Toner Farbe: Cyan gemeldet!", german.statusMessageShort);

		SupplyWidgetData shipped = supply(SupplyWidgetStatus.supplyShipped);
		// The language tag works in either case: "DE" gives the same German texts as "de".
		shipped.localizeStatusMessages("DE");
		String dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag("DE")).format(DATE);
		// No logisticsName was set, so the German text names the carrier "unbekannt".
		assertEquals("Die Sendung wurde am " + dateTime + " an den Logistikdienstleister unbekannt übergeben", shipped.statusMessageLong);

		SupplyWidgetData shipping = supply(SupplyWidgetStatus.supplyShippingState);
		// Without a date, the English shipping text says the delivery time is unknown.
		shipping.logisticsDate = null;
		shipping.localizeStatusMessages("en");
		assertEquals("The shipping is on the way. The expected delivery time is unknown.", shipping.statusMessageLong);

		SupplyWidgetData kept = supply(SupplyWidgetStatus.supplyDelivered);
		// A short text set beforehand survives localization, while the long text is still filled
		// in.
		kept.statusMessageShort = "own text";
		kept.localizeStatusMessages("en");
		assertEquals("own text", kept.statusMessageShort);
		assertEquals(String.format("The shipping was delivered at %s and received by unknown.",
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag("EN")).format(DATE)),
				kept.statusMessageLong);

		SupplyWidgetData named = supply(SupplyWidgetStatus.supplyShipped);
		named.logisticsName = "DHL";
		named.localizeStatusMessages("DE");
		// A set logisticsName replaces "unbekannt" in the same sentence.
		assertEquals("Die Sendung wurde am " + dateTime + " an den Logistikdienstleister DHL übergeben", named.statusMessageLong);

		// Switching an already localized object to supplyOk clears both texts to "", even the text
		// set by hand.
		kept.statusMessageValue = SupplyWidgetStatus.supplyOk;
		kept.localizeStatusMessages("en");
		assertEquals("", kept.statusMessageShort);
		assertEquals("", kept.statusMessageLong);
	}

	@Test
	void widgetDataJsonEscapesItsTexts() throws Exception {
		WidgetDataFull full = new WidgetDataFull();
		full.key = "k1";
		full.serial = null;
		// A quote, a backslash and a newline must all be escaped for readTree to parse the output
		// and give the same text back.
		full.tonerStatusMessageLong = "Toner \"Cyan\" \\ low\nnow";
		JsonNode json = new ObjectMapper().readTree(full.toJSON());
		assertEquals("k1", json.get("key").asText());
		// A null field is written as a JSON null, not as the string "null".
		assertTrue(json.get("serial").isNull());
		assertEquals(full.tonerStatusMessageLong, json.get("tonerStatusMessageLong").asText());
		// hasLicense comes out true although the test never sets it.
		assertTrue(json.get("hasLicense").asBoolean());
	}

	@Test
	void serviceTextsInEnglishAndGerman() {
		ServiceWidgetData scheduled = new ServiceWidgetData();
		scheduled.statusMessageValue = ServiceWidgetStatus.serviceScheduled;
		// With a date set, the German scheduled text embeds that date in the SHORT format for
		// German.
		scheduled.serviceDate = DATE;
		scheduled.localizeStatusMessages("de");
		assertEquals("Technikereinsatz ist eingeplant", scheduled.statusMessageShort);
		assertEquals("Der Termin zur Störungsbeseitigung ist für den "
				+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag("DE")).format(DATE) + " geplant.",
				scheduled.statusMessageLong);

		ServiceWidgetData english = new ServiceWidgetData();
		english.statusMessageValue = ServiceWidgetStatus.serviceScheduled;
		// As with supply data, a short text set beforehand is kept.
		english.statusMessageShort = "kept";
		english.localizeStatusMessages("en");
		assertEquals("kept", english.statusMessageShort);
		// the English service texts are the German ones; the missing date is named in English
		assertEquals("Der Termin zur Störungsbeseitigung ist für den unknown geplant.", english.statusMessageLong);

		// noFailure clears both texts on the same object, including the short text that was kept
		// above.
		english.statusMessageValue = ServiceWidgetStatus.noFailure;
		english.localizeStatusMessages("en");
		assertEquals("", english.statusMessageShort);
		assertEquals("", english.statusMessageLong);
	}
}
