/*
 * Receives the averaged clock offset that SntpOp reports after querying servers.
 */
package cfm;

public interface SntpListener {
    
    void sntpEvent(Double result);
    
}
