/*
 * Lists the kinds of notification, each tied to a fixed integer code from 1 to 18; get turns a
 * stored code back into its constant.
 */
package components.common.notifications;

public enum NotificationTypes {
    alert(1),
    suppliesLevel(2),
    suppliesChange(3),
    suppliesOrder(4),
    suppliesChangeRequest(5),
    counter(6),
    counterClearing(7),
    contingent(8),
    contingentWarning(9),
    service(10),
    mibWalk(11),
    suppliesOrdered(12),
    ticket(13),
    contingentClearing(14),
    syncData(15),
    newDeviceNotification(16),
    eventNotification(17),
    trayLevelNotification(18);

    private int value;

    public int getValue( ) { return value;}

    public String getName() {return this.name(); }

    // constructor
    NotificationTypes(int value) {
        this.value = value;
    }

    /**
     * Get a NotificationTypes by its integer value
     * @param value
     * @return NotificationTypes
     */
    public static NotificationTypes get(int value) {
        // Linear scan over values(). 0 and any code above 18 match no constant and return null, so
        // callers must handle null.
        for (NotificationTypes status : NotificationTypes.values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
