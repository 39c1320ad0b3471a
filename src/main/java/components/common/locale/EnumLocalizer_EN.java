/*
 * Supplies English display texts for the same enum types that EnumLocalizer_DE covers, overriding
 * each EnumLocalizer method with a switch that maps every listed constant to a fixed string. A
 * constant without a case reaches the return after the switch, which gives an empty string for
 * most types and an "unknown" label for colors, components and filling types. For the widget
 * statuses, the short and long variants return templates whose %s markers have the same count and
 * order as the German ones, so one call site can fill either language with the same arguments. The
 * class has no fields and keeps no state.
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
 * Mirrors EnumLocalizer_DE case by case; a new enum constant needs a case in both classes, or this
 * one returns the fallback after its switch.
 */
public class EnumLocalizer_EN extends EnumLocalizer
{
	@Override
	public String translate(MailStoreTypes mst)
	{
		// A null argument makes this switch throw NullPointerException, as it does in every method
		// of the class.
		switch (mst)
		{
		case IMAP:
			return "IMAP";
		case IMAP_SSL:
			return "IMAP SSL secured";
		case IMAP_TLS:
			return "IMAP with TLS";
		case IMAP_TLS_SSL:
			return "IMAP with TLS SSL secured";
		case POP3:
			return "POP3";
		case POP3_SSL:
			return "POP3 SSL secured";
		case POP3_TLS:
			return "POP3 with TLS";
		case POP3_TLS_SSL:
			return "POP3 with TLS SSL secured";
		case O365_IMAP:
			return "Office365 IMAP/OAUTH2 Client flow";
		case O365_POP:
			return "Office365 POP/OAUTH2 Client flow";
		}
		// Reached only for a constant with no case above; it returns an empty label, not an error.
		return "";
	}

	@Override
	public String translate(IntervalUnitEnum iue)
	{
		switch (iue)
		{
		case Day:
			return "Day";
		case Hour:
			return "Hour";
		case Minute:
			return "Minute";
		case Month:
			return "Month";
		case Week:
			return "Week";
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
			return "SMTP SSL secured";
		case TLS:
			return "SMTP with TLS";
		case TLS_SSL:
			return "SMTP with TLS SSL secured";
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
			return "Daily";
		case Monthly:
			return "Monthly";
		case Off:
			return "Off";
		case Weekly:
			return "Weekly";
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
			return "Slack Service";
		case smtp:
			return "Local SMTP";
		}
		return "";
	}

	@Override
	public String translate(LoginTypes lt)
	{
		switch (lt)
		{
		case emailPassword:
			return "2 Factor eMail";
		case password:
			return "Password";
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
		case filterAll:
			// filterAll renders as "all" here and also in the FleetEventLevel method below.
			return "all";
		case changeSuppressed:
			return "Change suppressed";
		case changeSuppressedNoOrder:
			// Both suppression types read "Change suppressed", so the label alone cannot
			// distinguish them.
			return "Change suppressed";
		case deviceAdded:
			return "Device added";
		case deviceDeleted:
			return "Device deleted";
		case deviceNotAccessible:
			return "Device not reachable";
		case deviceValidation:
			return "Validation failed";
		// The Up and Down cases are listed in the opposite order from the German class; the order
		// of cases inside a switch does not change any result.
		case inconsistentLevelUp:
			return "inconsistent Supply Level rise";
		case inconsistentLevelDown:
			return "inconsistent Supply Level fall";
		case orderSuppressed:
			return "Order suppressed";
		case unknownEvent:
			return "unspecified Event";
		}
		return "";
	}

	@Override
	public String translate(FleetEventLevel fel)
	{
		switch (fel)
		{
		case filterAll:
			return "all";
		case criticalError:
			return "critical Error";
		case error:
			return "Error";
		case info:
			return "Info";
		case warning:
			return "Warning";
		}
		return "";
	}

	@Override
	public String translate(ContactTypes ct)
	{
		switch (ct)
		{
		case Client:
			// Client is shown as "Dealer", matching the German "Händler", rather than as the
			// constant name.
			return "Dealer";
		case Customer:
			return "Customer";
		case Location:
			return "Location";
		case Manager:
			return "Manager";
		case Other:
			return "Other";
		case Supplier:
			return "Supplier";
		}
		return "";
	}

	@Override
	public String translate(TonerColors tc)
	{
		switch (tc)
		{
		case black:
			return "Black";
		case blue:
			return "Blue";
		case cyan:
			return "Cyan";
		case green:
			return "Green";
		case magenta:
			return "Magenta";
		case other:
			return "Other";
		case red:
			return "Red";
		case unknown:
			return "unknown";
		case unset:
			return "none";
		case white:
			return "White";
		case yellow:
			return "Yellow";
		case photoBlack:
			return "Photo Black";
		case matteBlack:
		// matteBlack falls through to mattBlack, so both spellings give the same label.
		case mattBlack:
			return "matt Black";
		case lightCyan:
			return "light Cyan";
		case lightMagenta:
			return "light Magenta";
		case lightYellow:
			return "light Yellow";
		case lightGray:
			return "light Gray";
		case gray:
			return "Gray";
		}
		// An unlisted color gets a visible fallback label instead of the empty string that most
		// other methods return.
		return "unknown Color";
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
			return "Cleaner Unit";
		case coronaWire:
			return "Corona Wire";
		case covers:
			return "Covers";
		case developer:
			return "Developer";
		case fuser:
			return "Fuser";
		case fuserCleaningPad:
			return "Fuser Cleaning Pad";
		case fuserOil:
			return "fuser Oil";
		case fuserOilWick:
			return "Fuser Oil Wick";
		case fuserOiler:
			return "Fuser Oiler";
		case glueWaterAdditive:
			return "Glue Water Additive";
		case ink:
			return "Ink";
		case inkCartridge:
			return "Ink Cartridge";
		case inkRibbon:
			return "Ink Ribbon";
		case inserts:
			return "Inserts";
		case opc:
			return "Opc";
		case other:
			return "other";
		case paperWrap:
			return "Paper Wrap";
		case ribbonWax:
			return "Ribbon Wax";
		case shrinkWrap:
			return "shrink Wrap";
		case solidWax:
			return "solid Wax";
		case staples:
			return "staples";
		case stitchingWire:
			return "stitching Wire";
		case toner:
			return "Toner";
		case tonerCartridge:
			return "Toner Cartridge";
		case transferUnit:
			return "Transferband";
		case unknown:
			return "unknown";
		case unset:
			return "unset";
		case wasteInk:
			return "Waste Ink";
		case wastePaper:
			return "Waste Paper";
		case wasteToner:
			return "Waste Toner";
		case wasteWater:
			return "Waste Water";
		case wasteWax:
			return "Waste Wax";
		case water:
			return "Water";
		}
		// Fallback for a component type with no case, shown as a non-empty label.
		return "unknown Component";
	}

	@Override
	public String translate(FillingTypes ft)
	{
		switch (ft)
		{
		case getsFilled:
			return "gets Filled";
		case getsUsed:
			return "gets Used";
		case other:
			return "other";
		case unset:
			return "unset";
		}
		// An unlisted filling type also gets a non-empty fallback text.
		return "unknonk Filling type";
	}

	@Override
	public String translateShort(SupplyWidgetStatus sws)
	{
		switch (sws)
		{
		case supplyOk:
			// supplyOk returns the same empty string as the fallback, so the two cannot be told
			// apart from the result.
			return "";
		case supplyOrderCreated:
			// Short templates take the item, then the color; for example, "Toner" and "Black" give
			// "Supply need Toner Color: Black reported!".
			return "Supply need %s Color: %s reported!";
		case supplyOrderReceived:
			return "Supply Order %s Color: %s arrived!";
		case supplyShipped:
			return "Shipment over %s Color: %s in processing by the logistic provider!";
		case supplyShippingState:
			return "Shipment over %s Color: %s in delivery!";
		case supplyDelivered:
			return "Shipment over %s Color: %s has been delivered!";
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
			// As in the German class, the argument layout differs by status: item and color for
			// the first two, date and provider for supplyShipped, one date for
			// supplyShippingState, and date and recipient for supplyDelivered.
			return "The %s Color: %s has fallen below the order value and was ordered at yout service provider!";
		case supplyOrderReceived:
			return "The Supply order for %s Color: %s has been received and is in delivery praparation!";
		case supplyShipped:
			return "The delivery was forwared on: %s to the logistics provider: %s.";
		case supplyShippingState:
			return "The shipping is on the way. The expected delivery time is %s.";
		case supplyDelivered:
			return "The shipping was delivered at %s and received by %s.";
		}
		return "";
	}

	@Override
	public String translateShort(ServiceWidgetStatus sws)
	{
		switch (sws)
		{
		case noFailure:
			// noFailure yields an empty string, the same value as an unlisted constant.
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
			return "Die technische Stöerung wurde von Ihrem Servicepartner empfangen und befindet sich in der Bearbeitung.";
		case consultNecessary:
			return "Zur Bearbeitung des Tickets wird aktuell Rücksprache mit dem Ansprechpartner aus Ihrem Unternehmen gehalten.";
		case serviceScheduled:
			// The only service template with a placeholder; its single %s takes the scheduled
			// date.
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
