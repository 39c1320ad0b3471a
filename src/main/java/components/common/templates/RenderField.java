/*
 * RenderField holds one typed value together with its formatting settings and the nested field
 * lists that are bound to XML. setValue converts raw input, such as text, into the declared type.
 * render turns the stored value back into text, using a format chosen by getFieldFormat, or joins
 * the output of its inline fields. The type and format must be set before setValue, because the
 * conversion reads both of them. Every accessor is synchronized on the instance, but render and
 * the typed getters read value without locking.
 */
package components.common.templates;

import components.base.utils.StringUtils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class RenderField {

	private int ordinal;
	private String name = "";
	private String sourceField = "";
	private String sourceClass;
	/**
	 * Holds the converted value, for example a Date, Timestamp, Double, Integer, Long or Boolean
	 * according to type. For a Dummy type, or a null type, it holds dummyValue instead.
	 */
	private Object value;
	/**
	 * Replaces value in setValue and in render whenever getType() reports Dummy, whatever value
	 * was passed in.
	 */
	private String dummyValue;
	private FieldTypes type;
	/**
	 * When non-empty, this pattern takes precedence over both the type default and any renderer
	 * default, in getFieldFormat and render.
	 */
	private String format;
	private String prefix;
	
	private String concatEl; // Concatenate characters
	
	private String align; // Alignment center, left, right
	private int length; // String maximum length (0: no padding)


	private String nodeStart = "";
	private String nodeEnd = "";
	private String listStart = "";
	private String listEnd = "";
	
	private String function = "";
	private String params = ""; // Pass parameters to function

	private String listElement = "";

	/**
	 * A numeric sentinel value: render compares the number with it and prints emptyString when
	 * they are equal. For example, a Long value of -99999 renders as "-" with the defaults.
	 */
	private long emptyValue = -99999;
	private String emptyString = "-";

	/**
	 * When this list is non-empty, render ignores this field's own value and joins the rendered
	 * inline fields instead.
	 */
	protected List<RenderField> inlineFieldList = new ArrayList<>();
	protected List<RenderField> fieldList = new ArrayList<>();
	protected List<RenderField> sourceList = new ArrayList<>();
	
	
	
	
	@XmlElement(name="inlinefield")
	public synchronized List<RenderField> getInlineFieldList() {
		return inlineFieldList;
	}
	
	@XmlElement(name="field")
	public synchronized List<RenderField> getFieldList() {
		return fieldList;
	}
	
	@XmlElement(name="listSource")
	public synchronized List<RenderField> getSourceList() {
		return sourceList;
	}
	
	public synchronized void setInlineFieldList(List<RenderField> inlineFieldList) {
		this.inlineFieldList = inlineFieldList;
	}
	
	public synchronized void setFieldList(List<RenderField> fieldList) {
		this.fieldList = fieldList;
	}
	
	public synchronized void setSourceList(List<RenderField> sourceList) {
		this.sourceList = sourceList;
	}

	public synchronized String getName() {
		return name;
	}
	
	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized String getListElement() {
		return listElement;
	}
	
	public synchronized void setListElement(String listElement) {
		this.listElement = listElement;
	}
	
	public synchronized long getEmptyValue() {
		return emptyValue;
	}
	
	public synchronized String getEmptyString() {
		return emptyString;
	}
	
	public synchronized void setEmptyValue(long emptyValue) {
		this.emptyValue = emptyValue;
	}
	
	public synchronized void setEmptyString(String emptyString) {
		this.emptyString = emptyString;
	}
	
	/**
	 * value is excluded from XML binding, so a field read from XML carries no value until setValue
	 * is called.
	 */
	@XmlTransient
	public synchronized Object getValue() {
		return value;
	}

	@XmlTransient
	public synchronized boolean isPlaceholder() {
		return getType() == FieldTypes.Placeholder;
	}
	
	/**
	 * The raw input is stored first, so a null input stays null and skips conversion. Empty text
	 * becomes null for Date and Timestamp, 0 for the numeric types and false for Boolean. Input
	 * that is already of the target class is kept unchanged.
	 */
	public synchronized void setValue(Object value) throws ParseException {
		this.value = value;
		if (value == null) {
			return;
		}

		switch (getType()) {

		case Date:
			if (value instanceof Date) {
				break;
			}
			// Empty text, such as a column missing from a short CSV row, leaves no date, as in the
			// Timestamp case.
			if (StringUtils.isNullOrEmpty(value.toString())) {
				this.value = null;
				break;
			}
			// Non-Date input is parsed with this field's format, as the Timestamp case does.
			DateFormat dateFormat = new SimpleDateFormat(getFieldFormat(null));

			this.value = dateFormat.parseObject(value.toString());
			break;

		case Timestamp:
			
			if (StringUtils.isNullOrEmpty(value.toString())) 
			{
					this.value = null;
			}
			else if (value instanceof Timestamp) 
			{
				break;
			}
			else {

			String sFormat = getFieldFormat(null);

			if (!StringUtils.isNullOrEmpty(this.format)) {
				sFormat = this.format;
			}

			SimpleDateFormat timestampFormat = new SimpleDateFormat(sFormat);

			// The text is parsed to a Date, and its milliseconds are then wrapped in a
			// java.sql.Timestamp.
			this.value = new Timestamp(timestampFormat.parse(value.toString()).getTime());
			}
			
			break;

		case Double:
			if (StringUtils.isNullOrEmpty(value.toString())) 
			{
				this.value =  0d;
			}
			else if (value instanceof Double) {
				break;
			}
			else 
			{
			// The number instance follows the default locale's grouping and decimal signs. In an
			// English locale, for example, "1,234.5" becomes 1234.5.
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			this.value = numberFormat.parse(value.toString()).doubleValue();
			}
			break;

		case Integer:
			if (StringUtils.isNullOrEmpty(value.toString())) 
			{ this.value = 0; }
			else if (value instanceof Integer) 
			{
				break;
			}
			else 
			{
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			// intValue truncates the parsed number, so "12.9" is stored as 12.
			this.value = numberFormat.parse(value.toString()).intValue();
			}
			break;

		case Long:
			if (StringUtils.isNullOrEmpty(value.toString())) 
			{
				this.value =  0;
			}
			else if (value instanceof Long) 
			{
				break;
			}
			else 
			{
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			this.value = numberFormat.parse(value.toString()).longValue();
			}
			break;

		case Boolean:
			if (StringUtils.isNullOrEmpty(value.toString())) 
			{
				this.value = false;
			}
			else if (value instanceof Boolean) 
			{
				break;
			}
			else 
			{
			// parseBoolean returns true only for "true", in any letter case, so "yes" or "1" is
			// stored as false.
			this.value = Boolean.parseBoolean(value.toString());
			}
			break;

		// A field whose type is null also lands here, because getType() reports Dummy.
		case Dummy:
			this.value = dummyValue;
			break;

		default:
			break;

		}

	}

	/**
	 * A null type is reported as Dummy; isNumber reads the field directly and gives false for it.
	 */
	public synchronized FieldTypes getType() {
		if (type == null) {
			return FieldTypes.Dummy;
		} else {
			return type;
		}
	}
	
	public synchronized void setType(FieldTypes type) {
		this.type = type;
	}
	
	public synchronized String getFormat() {
		return format;
	}
	
	public synchronized void setFormat(String format) {
		this.format = format;
	}
	
	public synchronized String getDummyValue() {
		return dummyValue;
	}
	
	public synchronized void setDummyValue(String dummyValue) {
		this.dummyValue = dummyValue;
	}
	
	@XmlAttribute(name = "nodeStart")
	public synchronized String getNodeStart() {
		return nodeStart;
	}

	public synchronized void setNodeStart(String nodeStart) {
		this.nodeStart = nodeStart;
	}

	@XmlAttribute(name = "nodeEnd")
	public synchronized String getNodeEnd() {
		return nodeEnd;
	}

	public synchronized void setNodeEnd(String nodeEnd) {
		this.nodeEnd = nodeEnd;
	}

	@XmlAttribute(name = "listStart")
	public synchronized String getListStart() {
		return listStart;
	}

	public synchronized void setListStart(String listStart) {
		this.listStart = listStart;
	}

	@XmlAttribute(name = "listEnd")
	public synchronized String getListEnd() {
		return listEnd;
	}

	public synchronized void setListEnd(String listEnd) {
		this.listEnd = listEnd;
	}

	public synchronized String getFunction() {
		return function;
	}
	
	public synchronized void setFunction(String function) {
		this.function = function;
	}
	
	public synchronized String getParams() {
		return params;
	}
	
	public synchronized void setParams(String params) {
		this.params = params;
	}
	
	/**
	 * Only Double, Integer and Long count as numbers. Date, Timestamp, Boolean and the remaining
	 * types return false.
	 */
	public synchronized boolean isNumber() {
		
		if (type == null) {
			return false;
		}
		switch(type) {
		
		case Double:
		case Integer:
		case Long:
			return true;
		
		case Date:
		case Timestamp:
		default:
			return false;
		
		}
	}
	
	public synchronized int getOrdinal() {
		return ordinal;
	}
	
	public synchronized String getAlign() {
		return align;
	}
	
	public synchronized void setAlign(String align) {
		this.align = align;
	}
	
	public synchronized String getConcatEl() {
		return concatEl;
	}
	
	public synchronized void setConcatEl(String concatEl) {
		this.concatEl = concatEl;
	}
	
	public synchronized String getPrefix() {
		return (prefix == null ? "" : prefix);
	}
	
	public synchronized void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	

	public synchronized void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public synchronized String getSourceField() {
		return sourceField;
	}

	public synchronized void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public synchronized String getSourceClass() {
		return (sourceClass == null ? "" : sourceClass);
	}

	public synchronized void setSourceClass(String sourceClass) {
		this.sourceClass = sourceClass;
	}

	public synchronized int getLength() {
		return length;
	}

	public synchronized void setLength(int length) {
		this.length = length;
	}
	
	public RenderField(String name, String sourceName, String prefix, FieldTypes type, String format) {
		this.name = name;
		this.sourceField = sourceName;
		this.type = type;
		this.format = format;
		this.prefix = prefix;
	}

	public RenderField() {
		
	}
	
	/**
	 * With no renderer, getFieldFormat falls back only to this field's own format or the type
	 * default.
	 */
	public String render() {
		return render(null, null, null);
	}
	
	public String render(String find, String replace) {
		return render(null, find, replace);
	}
	
	public String get() {
		if (value == null) return "";
		return value.toString();
	}
	
	/**
	 * The value is cast directly, so it must be an Integer. A Long value, for example, throws
	 * ClassCastException here, whereas getLong accepts any Number.
	 */
	public int getInt() {
		if (value == null) return 0;
		return (int) value;
	}
	
	public long getLong() {
		if (value == null) return 0;
		return ((Number) value).longValue();
	}
	
	/**
	 * Unboxing from Object requires a Double. Integer or Long values fail the cast.
	 */
	public double getDouble() {
		if (value == null) return 0;
		return (double) value;
	}

	public boolean getBool() {
		if (value == null) return false;
		return (boolean) value;
	}
	
	public Date getDate() {
		if (value == null) return null;
		return (Date) value;
	}

	/**
	 * The cast is unchecked, so a wrong T only fails where the caller assigns or uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T renderValue() {
		
		return (T) value;
		
	}

	/**
	 * The renderer is used only to pick default formats. find and replace apply only to the
	 * default/Dummy branch, both as literal text.
	 */
	public String render(FieldRenderer renderer, String find, String replace) {

		// With inline fields, each one is rendered without a renderer and followed by its own
		// concatEl. For example, inline values "12" and "5", where the first has concatEl "/",
		// give "12/5".
		String sValue = "";

		// If field has inline field, render parts with given rendering definition
		
		if (hasInlineFields()) {
			for (RenderField inlineField : inlineFieldList) {
				sValue += inlineField.render() + (inlineField.concatEl == null? "" : inlineField.concatEl);
			}
		}
		else {
		
		// Else, format given value
		String sFormat = getFieldFormat(renderer);

		if (!StringUtils.isNullOrEmpty(format)) {
			sFormat = format;
		}

		switch (getType()) {

		case Date:
		case Timestamp:
			if (value != null) {
				SimpleDateFormat df = new SimpleDateFormat(sFormat);

				sValue = df.format(value);
			}
			break;

		case Double:
		case Integer:
		case Long:
			if (value != null) {
				
				// The number is compared as a double via its text form, so an Integer 5 and a Long
				// 5 are treated alike against emptyValue.
				if (Double.valueOf(value.toString()) != emptyValue) {
				DecimalFormat df = new DecimalFormat(sFormat);

				// DecimalFormat multiplies by 100 for a percent pattern. Dividing first makes a
				// stored 25 print as "25%" with "0%" rather than "2500%".
				if (sFormat.contains("%")) {
					sValue = df.format(Double.valueOf(value.toString()) / 100);
				} else {
					sValue = df.format(value);
				}
				}
				else {
					if (!StringUtils.isNullOrEmpty(emptyString)) {
						sValue = emptyString;
					}
					else {
						sValue = emptyString;
					}
				}
			}
			break;
			
		// This falls through to the default case. Rendering a Dummy field overwrites value with
		// dummyValue for good.
		case Dummy:
			value = dummyValue;
		default:
			if (value != null) {
				
				Object oValue = value;
				
				// Replacement happens only when both find and replace are given, and it changes
				// every literal occurrence of find.
				if (find != null && replace != null) {
					oValue = oValue.toString().replace(find, replace);
				}
				
				// With a positive length the text is padded to that width. Left alignment pads on
				// the right, right alignment pads on the left. With no align set, or an unknown one,
				// it defaults to left-aligned.
				if (length > 0) {
					if (!StringUtils.isNullOrEmpty(align)) {
						if (align.equalsIgnoreCase("left")) {
							sValue = StringUtils.padRight(oValue.toString(), length);
						}
						else if (align.equalsIgnoreCase("center")) {
							sValue = StringUtils.padCenter(oValue.toString(), length);
						}
						else if (align.equalsIgnoreCase("right")) {
							sValue = StringUtils.padLeft(oValue.toString(), length);
						}
						else sValue = StringUtils.padRight(oValue.toString(), length);
						break;
					}
	                sValue = StringUtils.padRight(oValue.toString(), length);
					break;
				}
	            sValue = oValue.toString();
			}
			break;

		}

		}

		return sValue;
	}

	/**
	 * Precedence is this field's format first, then the renderer's default for the type, then the
	 * type's own default. For example, a Date field with no format and a renderer dateFormat of
	 * "dd.MM.yyyy" uses "dd.MM.yyyy". Types other than the four date and number kinds always get
	 * the type default unless format is set.
	 */
	public String getFieldFormat(FieldRenderer defaultRenderer) {
		String sFormat = getType().getFormat();
		if (defaultRenderer != null && StringUtils.isNullOrEmpty(format)) {
			switch (getType()) {

			case Date:
				if (!StringUtils.isNullOrEmpty(defaultRenderer.dateFormat)) {
					sFormat = defaultRenderer.dateFormat;
				}
				break;

			case Timestamp:
				if (!StringUtils.isNullOrEmpty(defaultRenderer.timeFormat)) {
					sFormat = defaultRenderer.timeFormat;
				}
				break;

			case Double:
				if (!StringUtils.isNullOrEmpty(defaultRenderer.decimalFormat)) {
					sFormat = defaultRenderer.decimalFormat;
				}
				break;

			case Integer:
			case Long:
				if (!StringUtils.isNullOrEmpty(defaultRenderer.integerFormat)) {
					sFormat = defaultRenderer.integerFormat;
				}
				break;

			default:
				break;

			}
		}
		if (!StringUtils.isNullOrEmpty(format)) {
			sFormat = format;
		}
		return sFormat;
	}

	@Override
	public String toString() {
		// Null members are left out, while ordinal is always shown. prefix is read raw, so a null
		// prefix is omitted here even though getPrefix returns "".
		return "RenderField [ordinal=" + ordinal + ", "
				+ (name != null ? "name=" + name + ", " : "")
				+ (sourceField != null ? "sourceName=" + sourceField + ", " : "")
				+ (value != null ? "value=" + value + ", " : "")
				+ (type != null ? "type=" + type + ", " : "")
				+ (format != null ? "format=" + format + ", " : "")
				+ (prefix != null ? "prefix=" + prefix : "") + "]";
	}
	
	/**
	 * A null list counts as empty. This check decides which branch render takes.
	 */
	public boolean hasInlineFields() {
		boolean result = false;
		
		if (inlineFieldList != null && inlineFieldList.size() > 0) {
			result = true;
		}
		
		return result;
	}

	/**
	 * This applies the same null-or-empty rule to fieldList, which render itself never reads.
	 */
	public boolean hasFields() {
		boolean result = false;
		
		if (fieldList != null && fieldList.size() > 0) {
			result = true;
		}
		
		return result;
	}
	
}
