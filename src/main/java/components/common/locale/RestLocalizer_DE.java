/*
 * Fills the inherited RestLocalizer message fields with German templates in the constructor, so an
 * instance is ready as soon as it is built. It also maps a handful of fixed default contact names
 * to German. The templates mix %s and %d markers whose count and order must match what the caller
 * passes, and several fields are set to the empty string.
 */
package components.common.locale;

public class RestLocalizer_DE extends RestLocalizer
{
	public RestLocalizer_DE()
	{
		invalidRestCall = "Ungültiger REST Service Pfad: %s";
		// Takes a text and then two integers; "Toner", 5000 and 3200 give "...Seitenzahl von 5000
		// wurde mit 3200 Seiten unterschritten." With String.format, passing a non-integer for %d
		// throws IllegalFormatConversionException.
		changeSuppressed = "Wechsel unterdrückt: %s. Die erwartete Seitenzahl von %d wurde mit %d Seiten unterschritten.";
		changeSuppressedNoOrder = "Wechsel unterdrückt: %s. Für das VBM wurde keine vorhergehende Bestellung ausgelöst.";
		orderSuppressed = "Bestellung unterdrückt: %s. Die erwartete Seitenzahl von %d wurde mit %d Seiten unterschritten";
		packOrderSuppressed = "Beipackbestellung unterdrückt: %s. Die erwartete Seitenzahl von %d wurde mit %d Seiten unterschritten";
		inconsistentLevelDown = "Inkonsistenter Levelabfall: %s. Der Level ist von %s auf %s bei nur %d Druckseiten gefallen.";
		inconsistentLevelUp = "Inkonsistenter Levelanstieg: %s. Der Level ist ausserhalb des Wechselbereichs von %s auf %s gestiegen.";
		supplyOrdered = "";
		supplyChanged = "";
		mailTransportError = "";
		mailBounced = "";
		syncError = "";
		generalError = "";
		deviceAdded = "Maschine: %s wurde neu aufgenommen.";
		deviceDeleted = "Maschine: %s wurde gelöscht.";
		deviceNotAccessible = "Maschine nicht erreichbar: %s Daten konnten seit dem %s nicht aktualisiert werden.";
		agentNotSyncing = "";
		deviceValidation = "Validierung fehlgeschlagen: %s. Bekannte SerienNr/Mac: %s/%s, gefundene SerienNr/Mac: %s/%s.";
		unknown = "unbekannt";
	}
	
	// alternative Übersetzung für Default Contactnamen
	@Override
	public String translateDefaults(String original)
	{
		// Matching is exact and case-sensitive: "Default Supplier" becomes "Standard Lieferant",
		// while "default supplier" or any other name comes back unchanged, and a null argument
		// throws NullPointerException.
		switch (original)
		{
			case "Default":
				return "standard";
			case "Suppliers":
				return "Lieferanten";
			case "Managers":
				return "Betreuer";
			case "Default Supplier":
				return "Standard Lieferant";
			case "Default Manager":
				return "Standard Betreuer";
			case "Sync Group":
				return "Synchronisierungs Empfänger";
			default:
				return original;
		}
	}
	
}
