/*
 * Pairs a NetworkInterface with an IPNetwork chosen by NetworkTypeEnum. IPV4 builds an
 * IPv4Network, while IPV6 and Unsupported both take the IPv6Network branch. getHardwareAddress
 * formats the interface's hardware bytes as colon-separated hex.
 */
package components.common.net;

import java.net.NetworkInterface;
import java.net.SocketException;

public class Network {

    public NetworkTypeEnum networkType;
    public IPNetwork network;
    public NetworkInterface netInterface;

    public String getHardwareAddress() throws SocketException {
        String result = "";
        byte[] addrBytes = this.netInterface.getHardwareAddress();
        // an interface without a hardware address, such as loopback, gives an empty string
        if (addrBytes == null)
            return result;
        StringBuilder addr = new StringBuilder();
        for (byte b : addrBytes) {
            // Each byte becomes two uppercase hex digits followed by a colon; for example, bytes
            // 0x00 and 0x1A give "00:1A:".
            addr.append(String.format("%02X:", b));
        }
        // Only text longer than 8 characters (at least three bytes) has its trailing colon dropped
        // and is returned. Shorter addresses yield an empty string.
        if (addr.length() > 8) {
            result = addr.deleteCharAt(addr.length() - 1).toString();
        }
        return result;
    }

    public Network(NetworkTypeEnum type, String address, NetworkInterface netInterface) {
        this.networkType = type;
        this.netInterface = netInterface;
        if (type == NetworkTypeEnum.IPV4) {
            this.network = new IPv4Network(address);
        } else {
            this.network = new IPv6Network(address);
        }
    }

    public Network(NetworkTypeEnum type, String address, String cidrSignature, NetworkInterface netInterface) {
        this.networkType = type;
        this.netInterface = netInterface;
        if (type == NetworkTypeEnum.IPV4) {
            this.network = new IPv4Network(address, cidrSignature);
        } else {
            this.network = new IPv6Network(address, cidrSignature);
        }
    }
}
