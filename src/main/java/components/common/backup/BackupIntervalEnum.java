/*
 * Offers four backup schedule choices, serialized by Jackson as objects with value, name and
 * localized display text; get turns a stored number back into a constant or null.
 */
package components.common.backup;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum BackupIntervalEnum {
	Off,
	Daily,
	Weekly,
	Monthly;

	/**
	 * value is the ordinal, so reordering the constants would change stored numbers.
	 */
	private int value = ordinal();

	public int getValue() {
		return value;
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	public String getName() {
		return name();
	}

	public static BackupIntervalEnum get(int value) {
		for (BackupIntervalEnum intervalEnum : BackupIntervalEnum.values()) {
			if (intervalEnum.value == value)
				return intervalEnum;
		}
		return null;
	}
}
