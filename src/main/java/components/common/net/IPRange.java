package components.common.net;

import java.net.InetAddress;

/**
 * Addresses walked from a start to an end address.
 */
public interface IPRange {

    /**
     * The two bounds of the walk, as IPAddress so their neighbours can be reached.
     */
    IPAddress getStartIp();

    IPAddress getEndIp();

    IPAddress getFirst();

    IPAddress getCurrent();

    IPAddress getNext();

    InetAddress getNextAddress();

    int getRemaining();

    boolean contains(String address);

    void resetCurIp();
}
