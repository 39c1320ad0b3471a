/*
 * Fleet event types, each with an integer code, a visibility flag and a flag value, with display
 * text from the thread's enum localizer. get scans all constants and falls back to unknownEvent,
 * and visibleValues returns the types marked visible in declaration order.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Fleet event types.
 */
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum FleetEventTypes {
    
    filterAll(0, true, 0),
    unknownEvent(1, false, 0),
    /**
     * Flags in this group are single bits from 1 up to 8192. changeSuppressed and
     * changeSuppressedNoOrder share 4096, and orderSuppressed and packOrderSuppressed share 8192,
     * so a flag alone does not identify one type.
     */
    supplyOrdered(10, false, 1),
    supplyChanged(11, false, 2),
    mailTransportError(14, false, 4),
    mailBounced(15, false, 8),
    syncError(16, false, 16),
    generalError(17, false, 32),
    deviceAdded(20, true, 64),
    deviceDeleted(21, true, 128),
    deviceNotAccessible(30, true, 256),
    deviceValidation(31, true, 512),
    inconsistentLevelDown(40, true, 1024),
    inconsistentLevelUp(41, true, 2048),
    changeSuppressed(50, true, 4096),
    changeSuppressedNoOrder(52, false, 4096),
    orderSuppressed(51, true, 8192),
    packOrderSuppressed(53, false, 8192),
    
    /**
     * These agent types reuse the flag values 4, 2 and 1, which also belong to mailTransportError,
     * supplyChanged and supplyOrdered. They are declared out of code order, which get ignores
     * because it scans every constant.
     */
    agentDbError(200, false, 4),
    agentNotRunning(101, false, 2),
    agentNotSyncing(100, false, 1);
    
    private int value = 1;
    private int flag = 0;
    private boolean visible = true;

    public int getValue() {
        return value;
    }
    
    public int getFlag() {
        return flag;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public String getName() {
        return name();
    }
    
    FleetEventTypes(int value,  boolean visible,  int flag) {

        this.value = value;
        this.visible = visible;
        this.flag = flag;
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    /**
     * For example, 52 gives changeSuppressedNoOrder, and an unused code such as 12 gives
     * unknownEvent.
     */
    static public FleetEventTypes get(int value) {

        for (FleetEventTypes enumConstant : FleetEventTypes.values()) {

            if (enumConstant.value == value) {
                return enumConstant;
            }
        }
        return FleetEventTypes.unknownEvent;
    }    
    
    /**
     * Nine types qualify: filterAll, the four device types, both inconsistentLevel types,
     * changeSuppressed and orderSuppressed.
     */
    static public FleetEventTypes[] visibleValues() {
        
        List<FleetEventTypes> values = new ArrayList<FleetEventTypes>();
        for (FleetEventTypes enumConstant : FleetEventTypes.values()) {

            if (enumConstant.visible) {
                values.add(enumConstant);
            }
        }
        
        return values.toArray(new FleetEventTypes[values.size()]);        
    }
}
