package components.common.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <p>Simple methods for checking if a string is a valid
 * IPV4 or IPV6 based hostname and/or address.
 *
 */
public class InetAddresses {

    /**
     * Determines whether or not the given string is an IPV4-based address/hostname.
     *
     * @param address The address/hostname value to use in the check.
     * @return <i>true</i> if the given address is a valid IPV4-based address, <i>false</i> otherwise.
     */
    public static boolean isIPV4(String address) {
        boolean valid = false;
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (inetAddress instanceof Inet4Address) {
                if (inetAddress.getHostAddress().equals(address)) {
                    valid = true;
                }
            }
        } catch (UnknownHostException ignored) {
        }
        return valid;
    }

    /**
     * Determines whether or not the given string is an IPV6-based address/hostname.
     *
     * @param address The address/hostname value to use in the check.
     * @return <i>true</i> if the given address is a valid IPV6-based address, <i>false</i> otherwise.
     */
    public static boolean isIPV6(String address) {
        boolean valid = false;
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (inetAddress instanceof Inet6Address) {
                // a literal keeps no host name, so its text starts with the slash
                if (inetAddress.toString().startsWith("/")) {
                    valid = true;
                }
            }
        } catch (UnknownHostException ignored) {
        }
        return valid;
    }

    /**
     * Determines whether or not the given host address/hostname is valid, and then
     * resolves the host's proper system name.
     *
     * @param hostaddr - The IPV4 address or hostname of the host in question.
     * @return The host's canonical name, or <i>null</i> if it cannot be resolved to an IPV4 address.
     */
    public static String getHostname(String hostaddr) {
        String hostname = null;
        try {
            InetAddress inetAddress = Inet4Address.getByName(hostaddr);
            if (inetAddress instanceof Inet4Address) {
                hostname = inetAddress.getCanonicalHostName();
            }
        } catch (UnknownHostException ignored) {
        }
        return hostname;
    }

    /**
     * Determines whether or not the given host address/hostname is valid, and then
     * resolves the host's IP address.
     *
     * @param hostname - The address or hostname of the host in question.
     * @return The host's IP address, or <i>null</i> if it cannot be resolved.
     */
    public static String getIPAddress(String hostname) {
        String hostaddr = null;
        try {
            InetAddress inetAddress = InetAddress.getByName(hostname);
            hostaddr = inetAddress.getHostAddress();
        } catch (UnknownHostException ignored) {
        }
        return hostaddr;
    }

    /**
     * Returns null unless the name resolves to an IPv4 address.
     */
    public static InetAddress getIPV4Address(String hostname) {
        InetAddress inetAddress = null;
        try {
            InetAddress hostAddress = Inet4Address.getByName(hostname);
            if (hostAddress instanceof Inet4Address) {
                inetAddress = hostAddress;
            }
        } catch (UnknownHostException ignored) {
        }
        return inetAddress;
    }

    /**
     * Returns null unless the name resolves to an IPv6 address.
     */
    public static InetAddress getIPV6Address(String hostname) {
        InetAddress inetAddress = null;
        try {
            InetAddress hostAddress = Inet6Address.getByName(hostname);
            if (hostAddress instanceof Inet6Address) {
                inetAddress = hostAddress;
            }
        } catch (UnknownHostException ignored) {
        }
        return inetAddress;
    }
}
