package cfm.link;

import java.util.EventListener;

/**
 * Common base for listeners notified by a Link.  Listener methods have no
 * return value.
 * <p>
 * Classes implementing MessageListener only recieve messages after
 * beginning to listen with <code>addMessageListener(MessageListener)</code>.
 */
public interface LinkListener extends EventListener{

}
