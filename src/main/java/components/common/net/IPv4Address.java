/*
 * Wraps one IPv4 address as a 32-bit int. It parses and prints dotted text through the helpers
 * inherited from IPv4Common, and it reaches neighbouring addresses by integer arithmetic.
 */
package components.common.net;

public class IPv4Address extends IPv4Common implements IPAddress {

    private final int address;

    public IPv4Address(int address) {
        this.address = address;
    }

    public IPv4Address(String str) {
        this.address = toInteger(str);
    }

    public String getAddress() {
        return format(toArray(address));
    }

    public boolean equals(Object obj) {
        boolean result;
        if (obj instanceof IPv4Address) {
            IPv4Address ipV = (IPv4Address) obj;
            result = (this.address == ipV.address);
        } else {
            result = false;
        }
        return result;
    }

    public int hashCode() {
        return address;
    }

    public int getValue() {
        return address;
    }

    public IPAddress getNext() {
        return new IPv4Address(address + 1);
    }

    public IPAddress getPrevious() {
        return new IPv4Address(address - 1);
    }
}
