/*
 * Enumerates contact kinds, each with a stored number and a public flag. The number is what
 * Contact.contactType holds, and get maps it back, returning null for unknown numbers.
 * publicValues returns Supplier, Manager and Other, the constants flagged public. JSON writes each
 * constant as an object.
 */
package components.common.contacts;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.List;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ContactTypes {

	
	Client(1, false),
	Customer(2, false),
	Supplier(3, true),
	Manager(4, true),
	Other(5, true), 
	Location(6, false);
	
	private int value;
	
	public int getValue() {
		return value;
	}

	private boolean isPublic = true;
	
	public synchronized boolean isPublic() {
		return isPublic;
	}

	
	public String getName()
	{
		return this.name();
	}

	/**
	 * Returns the name translated by the current thread's enum localizer.
	 */
	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	public static ContactTypes[] publicValues() {
		List<ContactTypes> result = new ArrayList<ContactTypes>();
		for (ContactTypes item : ContactTypes.values()) {
			if (item.isPublic())
				result.add(item);
		}

		return result.toArray(new ContactTypes[result.size()]);
	}

	private ContactTypes(int value, boolean isPublic) {
		this.value = value;
		this.isPublic = isPublic;
	}
	
	public static ContactTypes get(int value) {
		for (ContactTypes item : ContactTypes.values()) {
			if (item.value==value)
				return item;
		}
		return null;
	}
}
