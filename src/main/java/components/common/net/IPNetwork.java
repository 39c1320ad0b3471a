/*
 * Describes a network by its address, netmask, network and broadcast addresses, host bounds and
 * host count, as dotted texts or ints.
 */
package components.common.net;

/**
 * A network: its addresses, mask and bounds as texts.
 */
public interface IPNetwork {

    /**
     * Whether the low and high bounds and the count take in the network and broadcast addresses.
     */
    boolean isInclusiveHostCount();

    void setInclusiveHostCount(boolean inc);

    String getBroadcastAddress();

    String getNetworkAddress();

    String getNetmask();

    String getAddress();

    String getLowAddress();

    String getHighAddress();

    int getAddressCount();

    int asInteger(String addr);

    String getCidrSignature();

    String[] getAllAddresses();
}
