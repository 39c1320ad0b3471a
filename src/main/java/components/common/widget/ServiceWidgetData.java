/*
 * Carries a service status for a widget, bound for JSON and XML. localizeStatusMessages fills the
 * short and long message texts from the status value. Texts that are already set are kept, except
 * that noFailure always empties both. For serviceScheduled, the formatted service date goes into
 * the long text.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.locale.SystemLocale;
import components.common.locale.ThreadLocalizer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
public class ServiceWidgetData extends WidgetData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to noFailure, so a fresh object localizes to two empty messages.
	 */
	@XmlElement(required=true)
	public ServiceWidgetStatus statusMessageValue = ServiceWidgetStatus.noFailure;
	@XmlElement(required=false)
	public String statusMessageShort = "";
	@XmlElement(required=false)
	public String statusMessageLong = "";
	
	@XmlElement
	public Date serviceDate;
	
	
	/**
	 * A null or empty lang falls back to the system language; any other value is upper-cased
	 * before the localizer lookups. Locale.forLanguageTag accepts the tag in either case.
	 */
	public void localizeStatusMessages(String lang) {
		if(StringUtils.isNullOrEmpty(lang)) {
			lang = SystemLocale.getLanguage();
		} else {
			lang = lang.toUpperCase();
		}
		
		// additionalServiceNecessary has no case here and reaches default, so its messages stay
		// exactly as given.
		switch(statusMessageValue) {
		case noFailure:
			statusMessageShort = "";
			statusMessageLong = "";
			break;
		case consultNecessary:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				// String.format with no arguments still reads the translation as a pattern, so a
				// literal percent sign in it has to be written as %%.
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue)));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue)));
			}
			break;
		case failureCommitted:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue)));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue)));
			}
			break;
		case serviceScheduled:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue)));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				String date = ThreadLocalizer.getRestLocalizer(lang).unknown;
				if(serviceDate != null) {
					// Short date and time in the locale of lang. With no serviceDate, the
					// localized unknown text fills the single placeholder instead.
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(lang));
					date = df.format(serviceDate);
				}
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue), date));
			}
			break;
		case technicianOnTheWay:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue)));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue)));
			}
			break;
		case technicianOnSite:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue)));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue)));
			}
			break;
		default:
			break;
		}
	}
}
