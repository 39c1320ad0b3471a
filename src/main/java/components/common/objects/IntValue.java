/*
 * Holds an int plus two optional display strings; equality and hashing look only at the int, so
 * two instances with the same number match whatever their display text says.
 */
package components.common.objects;

public class IntValue {
	public int value;
	public String displayValue;
	public String displayValueLoc;
	
	public IntValue(int value, String displayValue, String displayValueLoc) {
		this.value = value;
		this.displayValue = displayValue;
		this.displayValueLoc = displayValueLoc;
	}

	public IntValue(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public IntValue(int value) {
		this.value = value;
	}
	
	private IntValue() {
		
	}
	
	/**
	 * Compares value alone, so IntValue(3, "a") equals IntValue(3, "b"), and hashCode returns that
	 * same int.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean r = true;
		IntValue v = (IntValue) obj;
		
		r &= value == v.value;
		
		return r;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
