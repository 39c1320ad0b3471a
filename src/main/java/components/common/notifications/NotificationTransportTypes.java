/*
 * Lists the notification transports with the fixed integer codes that
 * NotificationBase.transportType stores; getDisplayValue asks the current thread's enum localizer
 * for a translated label.
 */
package components.common.notifications;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

/**
 * The OBJECT shape makes Jackson write each constant as an object of its getter properties, such
 * as value, name and displayValue, not as a bare name.
 */
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum NotificationTransportTypes {

    smtp(0),
    https(1),
    http(2),
    slack(3);

    private int value;

    public int getValue( ) { return value;}

    public String getName() {return this.name(); }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    // constructor
    NotificationTransportTypes(int value) {
        this.value = value;
    }

    /**
     * Get a NotificationTransportTypes by its integer value
     * @param value
     * @return NotificationTransportTypes
     */
    public static NotificationTransportTypes get(int value) {
        // Linear scan; a code without a constant, such as 7, returns null.
        for (NotificationTransportTypes status : NotificationTransportTypes.values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }


}
