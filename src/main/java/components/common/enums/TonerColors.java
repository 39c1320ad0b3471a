/*
 * Maps integer codes, constant names and free product text to toner colors, each paired with a web
 * color string that is either a color name or a hex value. getFromText normalises the text two
 * ways, tries three regular expressions from most to least specific, and resolves the captured
 * word through the case-insensitive get(String). The two translate helpers swap German and English
 * color words by ordered substring replacement.
 */
package components.common.enums;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import components.common.locale.ThreadLocalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum TonerColors {
    unknownColor(-2, "unknown"),
    unset(-1, "unknown"),
    unknown(0, "unknown"),
    black(1, "black"),
    cyan(2, "cyan"),
    magenta(3, "magenta"),
    yellow(4, "yellow"),
    white(5, "white"),
    red(6, "red"),
    green(7, "green"),
    blue(8, "blue"),
    /**
     * Several constants share a web color, such as photoBlack, matteBlack and mattBlack, which all
     * give "black", so webColor cannot be mapped back to a single constant.
     */
    photoBlack(9, "black"),
    matteBlack(10, "black"),
    lightCyan(11, "#E0FFFF"),
    lightMagenta(12, "#FFE0FF"),
    lightYellow(13, "#FFFFE0"),
    lightGray(14, "lightgray"),
    mattBlack(15, "black"),
    gray(16, "gray"),
    other(99, "other");


    private int value;
    private String webColor;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    public String getDisplayValue() {

        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public String getWebColor() {
        return this.webColor;
    }

    TonerColors(int value, String webColor) {

        this.value = value;
        this.webColor = webColor;
    }

    public static TonerColors get(int value) {

        for (TonerColors enumConstant : TonerColors.values()) {

            if (enumConstant.value == value) {
                return enumConstant;
            }
        }
        return unknownColor;
    }

    /**
     * Case-insensitive matching is what lets the lowercase regex captures resolve, such as
     * "photoblack" to photoBlack or "lightgray" to lightGray.
     */
    public static TonerColors get(String name) {

        for (TonerColors enumConstant : TonerColors.values()) {

            if (enumConstant.name().equalsIgnoreCase(name)) {
                return enumConstant;
            }
        }
        return TonerColors.unknownColor;
    }

    /**
     * Matched against the text with spaces, parentheses and hyphens removed, so "Photo-Black" and
     * "light cyan" become "photoblack" and "lightcyan" and can match.
     */
    @JsonIgnore
    static private Pattern colorsPattern1 = Pattern.compile(".*(photoblack|matteblack|lightcyan|lightmagenta|lightyellow|lightgray|mattblack).*");
    
    /**
     * Requires whitespace before the color word, and the greedy leading ".*" backtracks from the
     * end, so the last such word wins: "cyan black" yields black.
     */
    @JsonIgnore
    static private Pattern colorsPattern2 = Pattern.compile(".*\\s+(yellow|black|cyan|magenta|white|green|blue|gray|red).*");
    
    /**
     * Matches only a color word at the very start of the text, such as "blacktoner".
     */
    @JsonIgnore
    static private Pattern colorsPattern3 = Pattern.compile("^(yellow|black|cyan|magenta|white|green|blue|gray|red).*");

    static public TonerColors getFromText(String text) {

        // A null text throws NullPointerException here, before any pattern is tried. For example,
        // "Light Cyan (LC)" becomes "lightcyanlc".
        String fixedColorAbbrevs =  text
                .replaceAll(" ", "")
                .replaceAll("\\(", "")
                .replaceAll("\\)", "")
                .replaceAll("-", "")
                .toLowerCase();
        
        // Unlike the first form, spaces are kept and "(" becomes a space, so "Toner(Black)" turns
        // into "toner black", which the second pattern can match.
        String noBloatColors =  text
                .replaceAll("-", "")
                .replaceAll("\\(", " ")
                .replaceAll("\\)", "")
                .toLowerCase();

        
        // Try only the most specific ones.
        Matcher m = colorsPattern1.matcher(fixedColorAbbrevs);        
        // Trace: "Photo Black" becomes "photoblack" and gives photoBlack here. If this check ran
        // after the second pattern, "photo black" would be resolved to plain black instead.
        if (m.matches()) {
            return TonerColors.get(m.group(1));
        }
        
        // Second priority.
        m = colorsPattern2.matcher(noBloatColors);        
        if (m.matches()) {
            return TonerColors.get(m.group(1));
        }
        
        // Least priority.
        m = colorsPattern3.matcher(noBloatColors);        
        if (m.matches()) {
            return TonerColors.get(m.group(1));
        }        

        return TonerColors.unknownColor;
    }
    
    /**
     * The text is lowercased and the replacements run in order, matching substrings rather than
     * whole words. Trace: "Hellblau" becomes "hellblue" and then "lightblue". Letter codes in
     * parentheses, such as "(bk)", expand to full English color names.
     */
    static public String translateColorString(String text) {
        
        return text.toLowerCase()
                .replace("schwarz", "black")
                .replace("gelb", "yellow")
                .replace("rot", "red")
                .replace("blau", "blue")
                .replace("grau", "gray")
                .replace("hell", "light")
                .replace("zyan", "cyan")
                .replace("(m)", "magenta")
                .replace("(y)", "yellow")
                .replace("(c)", "cyan")
                .replace("(bk)", "black");
    }
    
    /**
     * This is the reverse of translateColorString, and the result is always lowercase. Trace:
     * "LightGray" becomes "lightgrau" and then "hellgrau". "(m)" expands to "magenta" because the
     * German word is the same.
     */
    static public String translateColorStringToGerman(String text) {
        
        return text.toLowerCase()
                .replace("black", "schwarz")
                .replace("yellow", "gelb")
                .replace("red", "rot")
                .replace("blue", "blau")
                .replace("gray", "grau")
                .replace("light", "hell")
                .replace("cyan", "zyan")
                .replace("(m)", "magenta")
                .replace("(y)", "gelb")
                .replace("(c)", "zyan")
                .replace("(bk)", "schwarz");
    }

}
