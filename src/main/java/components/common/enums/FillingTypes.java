/*
 * Maps integer codes and constant names to filling types, each carrying a signed factor, with
 * display text taken from the current thread's enum localizer. Both lookups scan all constants in
 * declaration order and return unknownFillingType instead of null when nothing matches.
 */
package components.common.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

/**
 * Contains the values of the different filling types.
 */
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum FillingTypes {
    unknownFillingType(-2, 0),
    unset(-1, 0),
    other(0, 0),
    /**
     * Only these two constants carry a nonzero factor: getsUsed has +1 and getsFilled has -1, so
     * the sign alone tells them apart.
     */
    getsUsed(3, 1),
    getsFilled(4, -1);

    private int value;
    private int factor;

    public int getValue() {
        return value;
    }

    public int getFactor() {
        return factor;
    }

    public String getName() {
        return name();
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    FillingTypes(int value, int factor) {

        this.value = value;
        this.factor = factor;
    }

    public static FillingTypes get(int value) {

        for (FillingTypes enumConstant : FillingTypes.values()) {

            if (enumConstant.value == value) {
                return enumConstant;
            }
        }
        return unknownFillingType;
    }

    /**
     * The name match is case-sensitive, unlike the TonerColors and TonerTypes lookups, so
     * "GetsUsed" gives unknownFillingType; a null name matches nothing because equals(null) is
     * false.
     */
    public static FillingTypes get(String name) {

        for (FillingTypes enumConstant : FillingTypes.values()) {

            if (enumConstant.name().equals(name)) {
                return enumConstant;
            }
        }
        return unknownFillingType;
    }
}
