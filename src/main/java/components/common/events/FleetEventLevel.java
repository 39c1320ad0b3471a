/*
 * Event severity levels with integer codes from 0 to 4 and a visibility flag. get falls back to
 * info for unknown codes, and visibleValues returns the visible levels in declaration order.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Fleet event levels.
 */
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum FleetEventLevel {
    
    /**
     * filterAll has the lowest code, 0. Only criticalError is marked invisible, so visibleValues
     * returns four of the five levels.
     */
    filterAll(0, true),
    info(1, true),
    warning(2, true),
    error(3, true),
    criticalError(4, false);

    private int value;
    private boolean visible = true;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }
    
    FleetEventLevel(int value,  boolean visible) {

        this.value = value;
        this.visible = visible;
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    /**
     * An unknown code such as 7 maps to info, the same level FleetEvent uses by default, rather
     * than to an error level.
     */
    static public FleetEventLevel get(int value) {

        for (FleetEventLevel enumConstant : FleetEventLevel.values()) {

            if (enumConstant.value == value) {
                return enumConstant;
            }
        }
        return FleetEventLevel.info;
    }

    /**
     * Each call builds a new array, so callers may change it without affecting other callers.
     */
    static public FleetEventLevel[] visibleValues() {
        
        List<FleetEventLevel> values = new ArrayList<FleetEventLevel>();
        for (FleetEventLevel enumConstant : FleetEventLevel.values()) {

            if (enumConstant.visible) {
                values.add(enumConstant);
            }
        }
        
        return values.toArray(new FleetEventLevel[values.size()]);        
    }
}
