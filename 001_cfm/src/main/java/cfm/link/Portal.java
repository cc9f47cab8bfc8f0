/*
 * A named connection endpoint of type P, tagged with its port kind.
 */
package cfm.link;

public interface Portal<P> {
    
    enum PortalType{SERIAL_PORT, NETWORK_PORT, AUXBUS_PORT}
    
    
    public P getPortal();
    
    public String toString();
    
    PortalType getType();
    
}
