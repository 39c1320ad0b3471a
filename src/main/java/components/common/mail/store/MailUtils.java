/*
 * Compares a mail address with a plain string, using only the bare address for rfc822 addresses.
 */
package components.common.mail.store;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

public class MailUtils {
    private static final String INTERNET_ADDRESS_TYPE = "rfc822";

    public static boolean addressEquals(Address address, String other) {
        String plainAddress = "";
        // For rfc822 (InternetAddress) types, only the address part is compared, so a display name
        // never blocks a match. Other types fall back to trimmed toString(). The check is
        // case-sensitive, and other must not be null.
        if (INTERNET_ADDRESS_TYPE.equals(address.getType())) {
            plainAddress = ((InternetAddress) address).getAddress();
        } else {
            plainAddress = address.toString().trim();
        }
        return plainAddress.equals(other.trim());
    }
}
