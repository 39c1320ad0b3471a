/*
 * Walks a span of IPv4 addresses one at a time. The first two constructors take their bounds from
 * an IPv4Network's low and high addresses, and the third parses both ends directly. curIp starts
 * one below startIp, so the first getNext yields startIp; getFirst jumps straight to it, and
 * resetCurIp restores the before-start position. The position-moving and field methods are
 * synchronized on the range.
 */
package components.common.net;

import components.base.error.ErrorHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv4Range implements IPRange {

    private IPAddress startIp;
    private IPAddress endIp;
    private IPAddress curIp;

    public IPv4Range(String address, boolean inclusive) {
        IPv4Network ipV = new IPv4Network(address);
        ipV.setInclusiveHostCount(inclusive);
        this.startIp = new IPv4Address(ipV.getLowAddress());
        this.endIp = new IPv4Address(ipV.getHighAddress());
        // Starting one before startIp lets a plain loop of getNext calls begin at startIp.
        this.curIp = new IPv4Address(startIp.getValue() - 1);
    }

    public IPv4Range(String firstAddress, String secondAddress, boolean inclusive) {
        IPv4Network ipV = new IPv4Network(firstAddress, secondAddress);
        ipV.setInclusiveHostCount(inclusive);
        this.startIp = new IPv4Address(ipV.getLowAddress());
        this.endIp = new IPv4Address(ipV.getHighAddress());
        this.curIp = new IPv4Address(startIp.getValue() - 1);
    }

    public IPv4Range(String address, String address2) {
        this.startIp = new IPv4Address(address);
        this.endIp = new IPv4Address(address2);
        this.curIp = new IPv4Address(startIp.getValue() - 1);
    }

    public synchronized IPAddress getStartIp() {
        return startIp;
    }

    public synchronized void setStartIp(IPAddress startIp) {
        this.startIp = startIp;
    }

    public synchronized IPAddress getEndIp() {
        return endIp;
    }

    public synchronized void setEndIp(IPAddress endIp) {
        this.endIp = endIp;
    }

    public synchronized IPAddress getCurIp() {
        return curIp;
    }

    public synchronized void setCurIp(IPAddress curIp) {
        this.curIp = curIp;
    }

    public synchronized int getRemaining() {
        return endIp.getValue() - curIp.getValue();
    }

    public synchronized int getValue() {
        return curIp.getValue();
    }

    public synchronized IPAddress getFirst() {
        curIp = new IPv4Address(startIp.getValue());
        return curIp;
    }

    @Override
    public synchronized void resetCurIp() {
        curIp = new IPv4Address(startIp.getValue() - 1);
    }

    public synchronized IPAddress getCurrent() {
        return curIp;
    }

    public synchronized IPAddress getNext() {
        // endIp is returned once; after that, each call returns null until curIp is reset or set
        // again.
        if (!curIp.equals(endIp)) {
            curIp = curIp.getNext();
            return curIp;
        }
        return null;
    }

    /**
     * Converts the current position from its literal text, which InetAddress.getByName parses
     * without a name lookup. On UnknownHostException it passes the exception to ErrorHandler and
     * returns null.
     */
    public InetAddress getAddress() {
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(curIp.getAddress());
        } catch (UnknownHostException e) {
            ErrorHandler.handleException(e);
        }
        return inetAddress;
    }

    /**
     * Advances first, then converts, so null means either the range is exhausted or the conversion
     * failed.
     */
    public InetAddress getNextAddress() {
        InetAddress inetAddress = null;
        IPAddress next = getNext();
        if (next != null) {
            try {
                inetAddress = InetAddress.getByName(next.getAddress());
            } catch (UnknownHostException e) {
                ErrorHandler.handleException(e);
            }
        }
        return inetAddress;
    }

    public boolean contains(String address) {
        IPAddress iph = new IPv4Address(address);
        return ((Integer.compareUnsigned(iph.getValue(), startIp.getValue()) >= 0)
                && (Integer.compareUnsigned(iph.getValue(), endIp.getValue()) <= 0));
    }
}
