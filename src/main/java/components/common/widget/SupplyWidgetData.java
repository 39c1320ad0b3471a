/*
 * Carries a supply status for a widget, bound for JSON and XML, with toner details that are
 * excluded from XML and only feed the message texts. localizeStatusMessages picks translations by
 * status and fills the short and long texts that are still empty. Most short and long texts get
 * the toner type and color display names. The shipped, shipping-state and delivered long texts
 * take the logistics date instead, and shipped and delivered also take the logistics name.
 * supplyOk always empties both texts.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.locale.SystemLocale;
import components.common.locale.ThreadLocalizer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
public class SupplyWidgetData extends WidgetData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@XmlTransient
	public String tonerId;
	
	/**
	 * -99999 here, and -1 on the fields below, are the values held until a caller sets them.
	 */
	@XmlTransient
	public int tonerIndex = -99999;
	@XmlTransient
	public int colorIndex = -99999;
	@XmlTransient
	public int tonerColor = -1;
	@XmlTransient
	public String tonerColorName;
	@XmlTransient
	public int tonerType = -1;
	@XmlTransient
	public String tonerTypeName;
	@XmlTransient
	public int tonerFillingType = -1;
	@XmlTransient
	public String tonerFillingTypeName;
	
	/**
	 * Has no default, so it must be set before localizeStatusMessages runs. A null value makes the
	 * switch throw NullPointerException.
	 */
	@XmlElement(required=true)
	public SupplyWidgetStatus statusMessageValue;
	@XmlElement(required=false)
	public String statusMessageShort = "";
	@XmlElement(required=false)
	public String statusMessageLong = "";
	
	@XmlElement
	public String logisticsName;
	@XmlElement
	public Date logisticsDate;
	
	
	public void localizeStatusMessages(String lang) {
		// A null or empty lang means the system language; otherwise the code is upper-cased, as in
		// ServiceWidgetData.
		if(StringUtils.isNullOrEmpty(lang)) {
			lang = SystemLocale.getLanguage();
		} else {
			lang = lang.toUpperCase();
		}
		
		switch(statusMessageValue) {
		case supplyOk:
			statusMessageShort = "";
			statusMessageLong = "";
			break;
		case supplyOrderCreated:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				// tonerType and tonerColor are looked up through TonerTypes.get and
				// TonerColors.get. Their display values fill the first and second placeholders of
				// the translation.
				statusMessageShort = new String(String.format(
						ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue),
						TonerTypes.get(tonerType).getDisplayValue(),
						TonerColors.get(tonerColor).getDisplayValue()));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				statusMessageLong = new String(String.format(
						ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue),
						TonerTypes.get(tonerType).getDisplayValue(),
						TonerColors.get(tonerColor).getDisplayValue()));
			}
			break;
		case supplyOrderReceived:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(
						ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue),
						TonerTypes.get(tonerType).getDisplayValue(),
						TonerColors.get(tonerColor).getDisplayValue()));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				statusMessageLong = new String(String.format(
						ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue),
						TonerTypes.get(tonerType).getDisplayValue(),
						TonerColors.get(tonerColor).getDisplayValue()));
			}
			break;
		case supplyShipped:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(
						ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue),
						TonerTypes.get(tonerType).getDisplayValue(),
						TonerColors.get(tonerColor).getDisplayValue()));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				String date = ThreadLocalizer.getRestLocalizer(lang).unknown;
				// Date and logistics name stay the localized unknown text when not set.
				String logistics = ThreadLocalizer.getRestLocalizer(lang).unknown;
				if(logisticsDate != null) {
					// Short date and time here; the supplyShippingState case below formats the
					// date alone.
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(lang));
					date = df.format(logisticsDate);
				}
				// An empty logistics name counts as unset, just like null.
				if(!StringUtils.isNullOrEmpty(logisticsName)) logistics = logisticsName;
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue), date, logistics));
			}
			break;
		case supplyShippingState:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(
						ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue),
						TonerTypes.get(tonerType).getDisplayValue(),
						TonerColors.get(tonerColor).getDisplayValue()));
			}
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				String date = ThreadLocalizer.getRestLocalizer(lang).unknown;
				if(logisticsDate != null) {
					// Only the short date fills the one placeholder; no logistics name is used for
					// this status.
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag(lang));
					date = df.format(logisticsDate);
				}
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue),date));
			}
			break;
		case supplyDelivered:
			if(StringUtils.isNullOrEmpty(statusMessageShort)) {
				statusMessageShort = new String(String.format(
						ThreadLocalizer.getEnumLocalizer(lang).translateShort(statusMessageValue),
						TonerTypes.get(tonerType).getDisplayValue(),
						TonerColors.get(tonerColor).getDisplayValue()));
			}
			// Same two placeholders as supplyShipped: formatted date and time first, logistics
			// name second.
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				String date = ThreadLocalizer.getRestLocalizer(lang).unknown;
				String logistics = ThreadLocalizer.getRestLocalizer(lang).unknown;
				if(logisticsDate != null) {
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(lang));
					date = df.format(logisticsDate);
				}
				if(!StringUtils.isNullOrEmpty(logisticsName)) logistics = logisticsName;
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(lang).translateLong(statusMessageValue), date, logistics));
			}
			break;
		default:
			break;
		}
	}
}
