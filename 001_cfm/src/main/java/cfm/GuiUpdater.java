/*
 * Callback that GuiList invokes with each element it successfully adds.
 */
package cfm;

public interface GuiUpdater<T> {

    public <T> void scheduleUpdate(T element);
}
