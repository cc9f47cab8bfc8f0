/*
 * Network endpoint as a portal: wraps an InetSocketAddress and reports the NETWORK_PORT type.
 */
package cfm.link;

import java.net.InetSocketAddress;

public class NetworkPortal extends AbstractPortal<InetSocketAddress> {

    NetworkPortal(InetSocketAddress p, String name) {
        super(p, name);
    }

    public Portal.PortalType getType() {
        return PortalType.NETWORK_PORT;
    }

}
