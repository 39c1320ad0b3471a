/*
 * Maps integer codes and case-insensitive names to toner and other supply types, with display text
 * taken from the current thread's enum localizer. Both lookups scan every constant and fall back
 * to unknownTonerType when nothing matches. translateTypeString rewrites two German words into
 * their English equivalents.
 */
package components.common.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

/**
 * Contains the values of the different toner types.
 */
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum TonerTypes {

    unknownTonerType(-2),
    unset(-1),
    /**
     * In this enum, other is 1 and unknown is 2, unlike TonerColors where unknown is 0. No
     * constant has code 0, so get(0) returns unknownTonerType.
     */
    other(1),
    unknown(2),
    toner(3),
    wasteToner(4),
    ink(5),
    inkCartridge(6),
    inkRibbon(7),
    wasteInk(8),
    opc(9),
    developer(10),
    fuserOil(11),
    solidWax(12),
    ribbonWax(13),
    wasteWax(14),
    fuser(15),
    coronaWire(16),
    fuserOilWick(17),
    cleanerUnit(18),
    fuserCleaningPad(19),
    transferUnit(20),
    tonerCartridge(21),
    fuserOiler(22),
    water(23),
    wasteWater(24),
    glueWaterAdditive(25),
    wastePaper(26),
    bindingSupply(27),
    bandingSupply(28),
    stitchingWire(29),
    shrinkWrap(30),
    paperWrap(31),
    staples(32),
    inserts(33),
    covers(34);

    private int value;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    TonerTypes(int value) {

        this.value = value;
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public static TonerTypes get(int value) {

        for (TonerTypes enumConstant : TonerTypes.values()) {

            if (enumConstant.value == value) {
                return enumConstant;
            }
        }
        return TonerTypes.unknownTonerType;
    }

    /**
     * Because matching ignores case, "WASTETONER" gives wasteToner. A null name gives
     * unknownTonerType because equalsIgnoreCase(null) is false.
     */
    public static TonerTypes get(String name) {

        for (TonerTypes enumConstant : TonerTypes.values()) {

            if (enumConstant.name().equalsIgnoreCase(name)) {
                return enumConstant;
            }
        }
        return TonerTypes.unknownTonerType;
    }
    
    /**
     * The whole text is lowercased even when nothing is replaced. For example, "Toner-Kassette"
     * becomes "toner-cartridge".
     */
    static public String translateTypeString(String text) {
        
        return text.toLowerCase()
                .replace("kassette", "cartridge")
                .replace("belichtungseinheit", "photoconductor");
    }
}
