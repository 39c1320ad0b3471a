/*
 * Pairs a string value with display text, and compares instances by the value alone, treating two
 * null values as equal.
 */
package components.common.objects;

public class StringValue {
	public String value;
	public String displayValue;
	
	public StringValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	/**
	 * The one-argument form uses value as its own display text.
	 */
	public StringValue(String value) {
		this.displayValue = value;
		this.value = value;
	}
	
	private StringValue() {
		
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean r = true;
		// null and other types are never equal
		if (!(obj instanceof StringValue))
			return false;
		StringValue v = (StringValue) obj;
		
		// Two nulls count as equal and a null on only one side does not, so value.equals below
		// never runs on a null receiver; displayValue is never compared.
		if (value==null && v.value==null){
			return true;
		}
		
		if (value!=null && v.value==null){
			return false;
		}
		
		if (value==null && v.value!=null){
			return false;
		}
		
		r &= value.equals(v.value);
		
		return r;
	}	
}
