/*
 * Amw006 device that differs only in reporting the name "SkyQLink".
 */
package cfm.device;

import cfm.link.Link;
import cfm.link.Portal;

public class SkyQLink extends Amw006 {

    public SkyQLink(Link link, Portal<?> portal) {
        super(link, portal);
    }

    @Override
    public String getName() {
        return "SkyQLink";
    }
}
