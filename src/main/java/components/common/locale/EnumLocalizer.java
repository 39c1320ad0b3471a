/*
 * Declares one abstract text lookup per enum, which each language subclass implements. Java picks
 * the overload at compile time from the argument's declared type, so a bare null argument won't
 * compile unless cast to one enum. The two widget status enums each get a short and a long text;
 * every other enum gets one.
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
 * Display texts of the enum constants in one language.
 */
public abstract class EnumLocalizer {
	/**
	 * Each overload takes a single constant; what a null argument returns is left to the subclass.
	 */
	public abstract String translate(MailStoreTypes mst);

	public abstract String translate(IntervalUnitEnum iue);

	public abstract String translate(SMTPTransports st);

	public abstract String translate(BackupIntervalEnum bie);

	public abstract String translate(NotificationTransportTypes ntt);

	public abstract String translate(LoginTypes lt);

	public abstract String translate(FleetEventTypes fet);

	public abstract String translate(FleetEventLevel fel);

	public abstract String translate(ContactTypes ct);

	public abstract String translate(TonerColors tc);

	public abstract String translate(TonerTypes tt);

	public abstract String translate(FillingTypes ft);

	/**
	 * There is no plain translate for either widget status enum, so callers must choose between
	 * this and translateLong.
	 */
	public abstract String translateShort(SupplyWidgetStatus sws);

	public abstract String translateLong(SupplyWidgetStatus sws);

	public abstract String translateShort(ServiceWidgetStatus sws);

	public abstract String translateLong(ServiceWidgetStatus sws);
}
