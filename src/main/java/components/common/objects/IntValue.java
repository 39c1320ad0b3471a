package components.common.objects;

/**
 * Equality compares only value, so two entries with different display texts still count as equal.
 */
public class IntValue {
	public int value;
	public String displayValue;
	public String displayValueLoc;
	
	public IntValue(int i, String s, String idLoc) {
		value = i;
		displayValue=s;
		displayValueLoc=idLoc;
	}

	public IntValue(int i, String s) {
		value = i;
		displayValue=s;
	}

	public IntValue(int i) {
		value = i;
	}
	
	private IntValue() {
		
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean r = true;
		// Casts without a type check, so comparing with another type throws ClassCastException and
		// null throws NullPointerException.
		IntValue v = (IntValue) obj;
		
		r &= value == v.value;
		
		return r;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
