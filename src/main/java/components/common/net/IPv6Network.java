/*
 * Fills the IPNetwork contract for IPv6 without parsing anything. Both constructors ignore their
 * arguments, so Network can build one for any non-IPv4 type without failing.
 */
package components.common.net;

/**
 * Placeholder IPv6 network; all queries return empty values.
 */
public class IPv6Network implements IPNetwork {

    public IPv6Network(String address) {
    }

    public IPv6Network(String address, String address2) {
    }

    /**
     * The inclusive flag is never stored, so this stays false even after
     * setInclusiveHostCount(true).
     */
    public boolean isInclusiveHostCount() {
        return false;
    }

    public void setInclusiveHostCount(boolean inc) {
    }

    public String getBroadcastAddress() {
        return null;
    }

    public String getNetworkAddress() {
        return null;
    }

    public String getNetmask() {
        return null;
    }

    public String getAddress() {
        return null;
    }

    public String getLowAddress() {
        return null;
    }

    public String getHighAddress() {
        return null;
    }

    public int getAddressCount() {
        return 0;
    }

    public int asInteger(String addr) {
        return 0;
    }

    public String getCidrSignature() {
        return null;
    }

    /**
     * Callers get null here rather than an empty array.
     */
    public String[] getAllAddresses() {
        return null;
    }
}
