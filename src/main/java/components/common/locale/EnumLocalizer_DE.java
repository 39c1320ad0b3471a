/*
 * Supplies the German display texts for the application's enum values by overriding one
 * EnumLocalizer method per enum type, so a caller that holds an EnumLocalizer gets German labels
 * without knowing the language. Each method is a single switch that returns a fixed string per
 * constant. A constant with no case falls through to a return after the switch: an empty string
 * for most types, and a generic "unknown" label for colors, components and filling types. The
 * supply and service widget statuses each have a short and a long variant, and several of their
 * texts are templates whose %s markers the caller fills in the order the sentence expects. No
 * method keeps state.
 */
package components.common.locale;

import components.common.backend.login.LoginTypes;
import components.common.backup.BackupIntervalEnum;
import components.common.contacts.ContactTypes;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.common.mail.smtp.SMTPTransports;
import components.common.mail.store.MailStoreTypes;
import components.common.notifications.NotificationTransportTypes;
import components.common.scheduler.IntervalUnitEnum;
import components.common.widget.ServiceWidgetStatus;
import components.common.widget.SupplyWidgetStatus;

/**
 * Paired with EnumLocalizer_EN, which overrides the same methods; a constant added to one of these
 * enums needs a case here as well, otherwise its German text becomes the fallback after the
 * switch.
 */
public class EnumLocalizer_DE extends EnumLocalizer
{
	@Override
	public String translate(MailStoreTypes mst)
	{
		// Switching on a null reference throws NullPointerException before any case is tested; the
		// same holds for every switch in this class, and none of them checks for null first.
		switch (mst)
		{
		case IMAP:
			return "IMAP";
		case IMAP_SSL:
			return "IMAP SSL gesichert";
		case IMAP_TLS:
			return "IMAP mit TLS";
		case IMAP_TLS_SSL:
			return "IMAP mit TLS SSL gesichert";
		case POP3:
			return "POP3";
		case POP3_SSL:
			return "POP3 SSL gesichert";
		case POP3_TLS:
			return "POP3 mit TLS";
		case POP3_TLS_SSL:
			return "POP3 mit TLS SSL gesichert";
		case O365_IMAP:
			// These two Office365 texts are identical to the EN localizer's, so the chosen
			// language does not change them.
			return "Office365 IMAP/OAUTH2 Client flow";
		case O365_POP:
			return "Office365 POP/OAUTH2 Client flow";
		}
		// Reached only for a constant that has no case above; the empty string then shows as a
		// blank label rather than raising an error.
		return "";
	}

	@Override
	public String translate(IntervalUnitEnum iue)
	{
		switch (iue)
		{
		case Day:
			return "Tag";
		case Hour:
			return "Stunde";
		case Minute:
			return "Minute";
		case Month:
			return "Monat";
		case Week:
			return "Woche";
		}
		return "";
	}

	@Override
	public String translate(SMTPTransports st)
	{
		switch (st)
		{
		case SMTP:
			return "SMTP";
		case SSL:
			return "SMTP SSL gesichert";
		case TLS:
			return "SMTP mit TLS";
		case TLS_SSL:
			return "SMTP mit TLS SSL gesichert";
		case O365:
			return "Office365 SMTP/OAUTH2 Client flow";
		}
		return "";
	}

	@Override
	public String translate(BackupIntervalEnum bie)
	{
		switch (bie)
		{
		case Daily:
			return "Täglich";
		case Monthly:
			return "Monatlich";
		case Off:
			return "Aus";
		case Weekly:
			return "Wöchentlich";
		}
		return "";
	}

	@Override
	public String translate(NotificationTransportTypes ntt)
	{
		switch (ntt)
		{
		case http:
			return "Manager HTTP";
		case https:
			return "Manager HTTPS";
		case slack:
			return "Slack Dienst";
		case smtp:
			return "Lokales SMTP";
		}
		return "";
	}

	@Override
	public String translate(LoginTypes lt)
	{
		switch (lt)
		{
		case emailPassword:
			return "2 Faktor eMail";
		case password:
			return "Passwort";
		case smsPassword:
			return "2 Faktor SMS";
		}
		return "";
	}

	@Override
	public String translate(FleetEventTypes fet)
	{
		switch (fet)
		{
		// filterAll is rendered as "alle" (all), the same word the FleetEventLevel method uses for
		// its own filterAll.
		case filterAll:
			return "alle";
		case changeSuppressed:
			return "Wechsel unterdrückt";
		// Shares the label of changeSuppressed, so a list of event types shows two entries with
		// the same text; only the RestLocalizer messages give the two types different wording.
		case changeSuppressedNoOrder:
			return "Wechsel unterdrückt";
		case deviceAdded:
			return "Maschine aufgenommen";
		case deviceDeleted:
			return "Maschine gelöscht";
		case deviceNotAccessible:
			return "Maschine nicht erreichbar";
		case deviceValidation:
			return "Validierung fehlgeschlagen";
		case inconsistentLevelDown:
			return "Inkonsistenter VBM Level Abfall";
		case inconsistentLevelUp:
			return "Inkonsistenter VBM Level Anstieg";
		case orderSuppressed:
			return "Bestellung unterdrückt";
		case unknownEvent:
			return "nicht spezifiziertes Event";
		}
		return "";
	}

	@Override
	public String translate(FleetEventLevel fel)
	{
		switch (fel)
		{
		case filterAll:
			return "alle";
		case criticalError:
			return "kritischer Fehler";
		case error:
			return "Fehler";
		case info:
			return "Info";
		case warning:
			return "Warnung";
		}
		return "";
	}

	@Override
	public String translate(ContactTypes ct)
	{
		switch (ct)
		{
		case Client:
			return "Händler";
		case Customer:
			return "Kunde";
		case Location:
			return "Adresse";
		case Manager:
			return "Betreuer";
		case Other:
			return "Andere";
		case Supplier:
			return "Lieferant";
		}
		return "";
	}

	@Override
	public String translate(TonerColors tc)
	{
		switch (tc)
		{
		case black:
			return "Schwarz";
		case blue:
			return "Blau";
		case cyan:
			return "Cyan";
		case green:
			return "Grün";
		case magenta:
			return "Magenta";
		case other:
			return "Andere";
		case red:
			return "Rot";
		case unknown:
			return "unbekannt";
		case unset:
			return "keine";
		case white:
			return "Weiss";
		case yellow:
			return "Gelb";
		case photoBlack:
			return "Photo Schwarz";
		case matteBlack:
		// matteBlack falls through to mattBlack, so both spellings of the constant produce the
		// same label.
		case mattBlack:
			return "matt Schwarz";
		case lightCyan:
			return "hell Cyan";
		case lightMagenta:
			return "hell Magenta";
		case lightYellow:
			return "hell Gelb";
		case lightGray:
			return "hell Grau";
		case gray:
			return "Grau";
		}
		// Unlike most methods here, an unlisted color yields the visible text "unbekannte Farbe"
		// instead of an empty string.
		return "unbekannte Farbe";
	}

	@Override
	public String translate(TonerTypes tt)
	{
		switch (tt)
		{
		case bandingSupply:
			return "Banding Supply";
		case bindingSupply:
			return "Binding Supply";
		case cleanerUnit:
			return "Reinigungseinheit";
		case coronaWire:
			return "Koronadraht";
		case covers:
			return "Abdeckung";
		case developer:
			return "Entwickler";
		case fuser:
			return "Fixiereinheit";
		case fuserCleaningPad:
			return "Reinigungsflies Fixiereinheit";
		case fuserOil:
			return "Fixiereinheit Öl";
		case fuserOilWick:
			return "Fixiereinheit Öldocht";
		case fuserOiler:
			return "Fixiereinheit Öler";
		case glueWaterAdditive:
			return "glue Water Additiv";
		case ink:
			return "Tinte";
		case inkCartridge:
			return "Tintenkartusche";
		case inkRibbon:
			return "Farbband";
		case inserts:
			return "Einsatz";
		case opc:
			return "Belichtungskit";
		case other:
			return "andere";
		case paperWrap:
			return "Papierbanderole";
		case ribbonWax:
			return "Wax Band";
		case shrinkWrap:
			return "Einschweißfolie";
		case solidWax:
			return "Wax";
		case staples:
			return "Heftklammern";
		case stitchingWire:
			return "Heft Draht";
		case toner:
			return "Toner";
		case tonerCartridge:
			return "Tonerkartusche";
		case transferUnit:
			return "Transfereinheit";
		case unknown:
			return "unbekannt";
		case unset:
			return "nicht gesetzt";
		case wasteInk:
			return "Tintenauffangbehälter";
		case wastePaper:
			return "Papierlocher-Auffangbehälter";
		case wasteToner:
			return "Resttonerbehälter";
		case wasteWater:
			return "Restwasserbehälter";
		case wasteWax:
			return "Restwaxbehälter";
		case water:
			return "Wasser";
		}
		// An unlisted component type likewise gets a visible fallback label, "unbekanntes
		// Bauteil", not an empty string.
		return "unbekanntes Bauteil";
	}

	@Override
	public String translate(FillingTypes ft)
	{
		switch (ft)
		{
		case getsFilled:
			return "wird gefüllt";
		case getsUsed:
			return "wird verbraucht";
		case other:
			return "andere";
		case unset:
			return "nicht gesetzt";
		}
		// Fallback for an unlisted filling type; non-empty, like the color and component
		// fallbacks.
		return "unbekannter Füllart";
	}

	@Override
	public String translateShort(SupplyWidgetStatus sws)
	{
		switch (sws)
		{
		case supplyOk:
			// supplyOk returns the same empty string as the fallback after the switch, so a caller
			// cannot tell the two apart from the result.
			return "";
		case supplyOrderCreated:
			// Each short template takes two %s values, the supply item first and then the color;
			// for example, "Toner" and "Schwarz" give "VBM Bedarf Toner Farbe: Schwarz gemeldet!".
			return "VBM Bedarf %s Farbe: %s gemeldet!";
		case supplyOrderReceived:
			return "VBM Bestellung %s Farbe: %s eingegangen!";
		case supplyShipped:
			return "Sendung über %s Farbe: %s wird beim Logistiker verarbeitet!";
		case supplyShippingState:
			return "Sendung über %s Farbe: %s in Zustellung!";
		case supplyDelivered:
			return "Sendung über %s Farbe: %s wurde zugestellt";
		}
		return "";
	}

	@Override
	public String translateLong(SupplyWidgetStatus sws)
	{
		switch (sws)
		{
		case supplyOk:
			return "";
		case supplyOrderCreated:
			// The long templates do not share one argument layout: the first two take item and
			// color, supplyShipped a date then the logistics provider, supplyShippingState only an
			// expected date, and supplyDelivered a date then the recipient, so the arguments must
			// be chosen per status.
			return "Das VBM %s Farbe: %s ist unter den Bestellschwellwert gefallen und wurde bei Ihrem Servicepartner bestellt";
		case supplyOrderReceived:
			return "Die VBM Bestellung über %s Farbe: %s wurde verarbeitet und befindet sich in der Versandvorbereitung!";
		case supplyShipped:
			return "Die Sendung wurde am %s an den Logistikdienstleister %s übergeben";
		case supplyShippingState:
			return "Die Sendung ist auf dem Weg zu Ihnen und wird voraussichtlich am %s zugestellt.";
		case supplyDelivered:
			return "Die Sendung wurde am %s zugestellt und von %s entgegengenommen.";
		}
		return "";
	}

	@Override
	public String translateShort(ServiceWidgetStatus sws)
	{
		switch (sws)
		{
		case noFailure:
			// noFailure yields an empty string, the same value an unlisted constant gets.
			return "";
		case failureCommitted:
			return "Es liegt eine Störung vor!";
		case consultNecessary:
			return "Technikereinsatz in Vorbereitung.";
		case serviceScheduled:
			return "Technikereinsatz ist eingeplant";
		case technicianOnTheWay:
			return "Techniker ist auf dem Weg";
		case technicianOnSite:
			return "Techniker ist im Haus";
		case additionalServiceNecessary:
			return "Erneuter Technikereinsatz notwendig";
		}
		return "";
	}

	@Override
	public String translateLong(ServiceWidgetStatus sws)
	{
		switch (sws)
		{
		case noFailure:
			return "";
		case failureCommitted:
			return "Die technische Störung wurde von Ihrem Servicepartner empfangen und befindet sich in der Bearbeitung.";
		case consultNecessary:
			return "Zur Bearbeitung des Tickets wird aktuell Rücksprache mit dem Ansprechpartner aus Ihrem Unternehmen gehalten.";
		case serviceScheduled:
			// The only service text with a placeholder: one %s, which takes the planned
			// appointment date.
			return "Der Termin zur Störungsbeseitigung ist für den %s geplant.";
		case technicianOnTheWay:
			return "Unser Servicetechniker ist auf dem Weg zu Ihnen.";
		case technicianOnSite:
			return "Unser Servicetechniker ist bei Ihnen eingetroffen.";
		case additionalServiceNecessary:
			return "Der Servicetechniker muß einen weiteren Service an dem Gerät durchführen";
		}
		return "";
	}
}
