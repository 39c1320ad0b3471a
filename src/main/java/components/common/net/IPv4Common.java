/*
 * Converts between dotted-quad text and a packed 32-bit int. toInteger matches four decimal
 * groups, then matchAddress range-checks each one and shifts it into place with the first octet
 * highest. toArray unpacks the int back into octets, and format joins them with dots.
 */
package components.common.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPv4Common {

    protected static final String IP_ADDRESS = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
    protected static final Pattern addressPattern = Pattern.compile(IP_ADDRESS);

    /**
     * Only surrounding whitespace is tolerated; any other text not shaped as n.n.n.n throws
     * IllegalArgumentException.
     */
    protected int toInteger(String address) {
        Matcher matcher = addressPattern.matcher(address.trim());
        if (matcher.matches()) {
            return matchAddress(matcher);
        } else {
            throw new IllegalArgumentException("Could not parse [" + address + "]");
        }
    }

    protected int matchAddress(Matcher matcher) {
        int addr = 0;
        for (int i = 1; i <= 4; ++i) {
            // The bounds (-1, 255] accept 0 to 255. The regex already excludes signs, so this
            // check rejects values such as 256 or 999.
            int n = (rangeCheck(Integer.parseInt(matcher.group(i)), -1, 255));
            addr |= ((n & 0xff) << 8 * (4 - i));
        }
        return addr;
    }

    protected int[] toArray(int val) {
        int[] ret = new int[4];
        for (int j = 3; j >= 0; --j) {
            ret[j] |= ((val >>> 8 * (3 - j)) & (0xff));
        }
        return ret;
    }

    protected String format(int[] octets) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < octets.length; ++i) {
            str.append(octets[i]);
            if (i != octets.length - 1) {
                str.append(".");
            }
        }
        return str.toString();
    }

    protected int rangeCheck(int value, int begin, int end) {
        if (value > begin && value <= end) {
            return value;
        }
        throw new IllegalArgumentException("Value [" + value + "] not in range (" + begin + "," + end + "]");
    }

    /**
     * Counts set bits by summing adjacent pairs, then nibbles, then bytes; for example,
     * pop(0xFF000000) is 8.
     */
    protected int pop(int x) {
        x = x - (x >>> 1 & 0x55555555);
        x = (x & 0x33333333) + (x >>> 2 & 0x33333333);
        x = (x + (x >>> 4)) & 0x0f0f0f0f;
        x = x + (x >>> 8);
        x = x + (x >>> 16);
        return x & 0x3f;
    }
}
