package components.common.net;

/**
 * An IP address packed into an int, with its neighbours.
 */
public interface IPAddress {

    /**
     * The dotted text of the address; getValue holds the same address packed into an int.
     */
    String getAddress();

    int getValue();

    IPAddress getNext();

    IPAddress getPrevious();
}
