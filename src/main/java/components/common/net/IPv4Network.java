/*
 * Parses an IPv4 network either from CIDR text or from an address and netmask, and keeps four
 * ints: the given address, the mask, the network (address AND mask) and the broadcast (network OR
 * inverted mask). All bounds, counts and address lists are derived from these on each call, so
 * switching the inclusive flag takes effect at once. Addresses are signed ints, so counts are
 * taken in unsigned long arithmetic.
 */
package components.common.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IPv4 network from a CIDR text ("192.168.1.0/24") or from an address and its netmask.
 * With the inclusive host count on, the low and high addresses are the network and broadcast
 * addresses; off, they are the first and last host.
 */
public class IPv4Network extends IPv4Common implements IPNetwork {

    /**
     * The prefix length is the fifth group, after the groups that IP_ADDRESS brings.
     */
    private static final Pattern cidrPattern = Pattern.compile(IP_ADDRESS + "/(\\d{1,2})");

    private final int netmask;
    private final int address;
    private final int network;
    private final int broadcast;
    private boolean inclusiveHostCount = false;

    public IPv4Network(String cidrNotation) {
        // Trimmed first, so surrounding blanks do not fail the match.
        Matcher matcher = cidrPattern.matcher(cidrNotation.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Could not parse [" + cidrNotation + "]");
        }
        this.address = matchAddress(matcher);
        int cidrPart = rangeCheck(Integer.parseInt(matcher.group(5)), -1, 32);
        // Prefix 0 needs its own case, because Java takes a shift distance modulo 32 and -1 << 32
        // would stay -1. For /24, -1 << 8 gives 255.255.255.0.
        this.netmask = cidrPart == 0 ? 0 : -1 << (32 - cidrPart);
        this.network = address & netmask;
        this.broadcast = network | ~netmask;
    }

    public IPv4Network(String address, String mask) {
        // The mask is taken as given, so a mask whose bits are not contiguous still yields a
        // network and broadcast by the same AND and OR.
        this.address = toInteger(address);
        this.netmask = toInteger(mask);
        this.network = this.address & netmask;
        this.broadcast = network | ~netmask;
    }

    public boolean isInclusiveHostCount() {
        return inclusiveHostCount;
    }

    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        this.inclusiveHostCount = inclusiveHostCount;
    }

    private int low() {
        // Without the inclusive flag, a network with no room between network and broadcast, as /31
        // and /32, gives 0, that is 0.0.0.0.
        return inclusiveHostCount ? network : broadcast - network > 1 ? network + 1 : 0;
    }

    private int high() {
        return inclusiveHostCount ? broadcast : broadcast - network > 1 ? broadcast - 1 : 0;
    }

    public String getBroadcastAddress() {
        return format(toArray(broadcast));
    }

    public String getNetworkAddress() {
        return format(toArray(network));
    }

    public String getNetmask() {
        return format(toArray(netmask));
    }

    public String getAddress() {
        return format(toArray(address));
    }

    public String getLowAddress() {
        return format(toArray(low()));
    }

    public String getHighAddress() {
        return format(toArray(high()));
    }

    public int getAddressCount() {
        // For /24: 255 - 0 + 1 = 256 addresses inclusive, 255 - 0 - 1 = 254 hosts otherwise. For
        // /32 the exclusive count is -1, which the max turns into 0.
        long count = (broadcast & 0xFFFFFFFFL) - (network & 0xFFFFFFFFL) + (inclusiveHostCount ? 1 : -1);
        return (int) Math.max(count, 0);
    }

    public int asInteger(String addr) {
        return toInteger(addr);
    }

    public String getCidrSignature() {
        return getAddress() + "/" + pop(netmask);
    }

    public String[] getAllAddresses() {
        String[] addresses = new String[getAddressCount()];
        // Counts up from low() for getAddressCount() steps, so the list follows the inclusive flag
        // just as the bounds do.
        for (int add = low(), j = 0; j < addresses.length; ++add, ++j) {
            addresses[j] = format(toArray(add));
        }
        return addresses;
    }
}
