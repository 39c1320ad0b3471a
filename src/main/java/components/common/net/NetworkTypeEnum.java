/*
 * Names the network kinds that Network chooses between. Each has an int code equal to its ordinal,
 * so get can map a stored code back to its constant.
 */
package components.common.net;

/**
 * Provides a generic type-safe enumeration for network types.
 *
 */
public enum NetworkTypeEnum {
    Unsupported,
    IPV4,
    IPV6;

    private int value;

    private NetworkTypeEnum() {
        this.value = ordinal();
    }

    public int getValue() {
        return this.value;
    }

    public String getName() {
        return name();
    }

    /**
     * Codes outside 0 to 2 give null.
     */
    public static NetworkTypeEnum get(int value) {
        for (NetworkTypeEnum nte : values()) {
            if (nte.value == value) {
                return nte;
            }
        }
        return null;
    }
}
