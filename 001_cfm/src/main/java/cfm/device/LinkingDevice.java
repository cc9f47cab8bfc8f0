/*
 * A PlusDevice that is also a Link, wrapping an underlying link. Opening, closing, portal listing,
 * type, seeking and the boot update code go through a BridgeLink built over a bridge. Connection
 * state, listeners, sending, task execution, messages and monitoring go straight to the underlying
 * link. open attaches the queue as a message listener on the underlying link before opening the
 * bridge link, and close detaches it again. Device seeks behind it use SeekAuxBusTask.
 */
package cfm.device;

import cfm.devicetask.DeviceTask;
import cfm.devicetask.MessageQueue;
import cfm.devicetask.SeekAuxBusTask;
import cfm.link.Bridge;
import cfm.link.BridgeLink;
import cfm.link.DataListener;
import cfm.link.HcBridge;
import cfm.link.Link;
import cfm.link.MessageListener;
import cfm.link.Portal;
import cfm.message.Message;

import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.galletia.util.ErrorCode;

public abstract class LinkingDevice extends PlusDevice implements Link {

  /**
   * Shared by the bridge and the bridge link. It is a listener on the underlying link only between
   * a successful open and close.
   */
  MessageQueue queue = new MessageQueue(5);
  /**
   * These run after PlusDevice's constructor, so display is already set. A subclass that assigns a
   * new queue leaves these two on this one unless it rebuilds them.
   */
  Bridge bridge = new HcBridge(this, queue, display);
  BridgeLink bridgeLink = new BridgeLink(bridge, this, queue);

  LinkingDevice(Link link, Portal<?> portal) {
    super(link, portal);
  }

  @Override
  public DeviceTask getSeekAuxDeviceTask(List<Device> list) {
    return new SeekAuxBusTask(this, list);
  }

  @Override
  public Portal<?> getActivePortal() {
    // A LinkingDevice has no active portal of its own, so asking for one always throws.
    throw new UnsupportedOperationException("called getActivePortal() on BridgeLink");
  }

  @Override
  public byte getUpdateCode() {
    // Taken from the underlying link's boot update code, unlike getBootUpdateCode below, which
    // asks the bridge link.
    return link.getBootUpdateCode();
  }

  @Override
  public boolean open(Portal<?> portal) {
    // The queue is attached before opening so that messages arriving during the open reach it. On
    // failure it is detached, so a failed open leaves no listener behind.
    link.addMessageListener(queue);
    boolean result = bridgeLink.open(portal);
    if (!result) {
      link.removeMessageListener(queue);
    }
    return result;
  }

  @Override
  public void close() {
    bridgeLink.close();
    link.removeMessageListener(queue);
  }

  @Override
  public ErrorCode acquireLink(Portal<?> newPortal) {
    // A null portal produces an error code rather than an exception.
    if (newPortal == null) {
      return new ErrorCode("Device.acquire() called with portal == null");
    }
    // A second acquire while the underlying link is connected only logs a warning and returns
    // null, leaving the link untouched.
    if (link.isConnected()) {
      display.println("Warning:: underlying link of PTE acquired twice.  second one ignored.");
      return null;
    }
    return link.acquireLink(portal);
  }

  @Override
  public ErrorCode releaseLink() {
    return link.releaseLink();
  }

  @Override
  public void terminate() {
    // Only the bridge link is terminated here; the underlying link is not.
    bridgeLink.terminate();
  }

  @Override
  public void buildPortalList() {
    bridgeLink.buildPortalList();
  }

  @Override
  public List<Portal<?>> getPortals() {
    return bridgeLink.getPortals();
  }

  @Override
  public Type getType() {
    return bridgeLink.getType();
  }

  @Override
  public byte getBootUpdateCode() {
    return bridgeLink.getBootUpdateCode();
  }

  @Override
  public Device seekDevice(Portal<?> p) {
    return bridgeLink.seekDevice(p);
  }

  @Override
  public ErrorCode getSeekError() {
    return bridgeLink.getSeekError();
  }

  @Override
  public boolean isConnected() {
    // From here on, each Link method passes straight to the underlying link, so connection,
    // listeners, messages and the monitor list all belong to that link.
    return link.isConnected();
  }

  @Override
  public boolean reacquireLink(long timeout) throws InterruptedException {
    return link.reacquireLink(timeout);
  }

  @Override
  public void addDataListener(DataListener listener) {
    link.addDataListener(listener);
  }

  @Override
  public void addMessageListener(MessageListener listener) {
    link.addMessageListener(listener);
  }

  @Override
  public void removeDataListener(DataListener listener) {
    link.removeDataListener(listener);
  }

  @Override
  public void removeMessageListener(MessageListener listener) {
    link.removeMessageListener(listener);
  }

  @Override
  public int sendData(byte[] data, int offset, int length) {
    return link.sendData(data, offset, length);
  }

  @Override
  public int sendData(byte[] data) {
    return link.sendData(data);
  }

  @Override
  public int sendMessage(Message message) {
    return link.sendMessage(message);
  }

  @Override
  public int getMaximumPacketSize() {
    return link.getMaximumPacketSize();
  }

  @Override
  public void execute(Runnable task) {
    link.execute(task);
  }

  @Override
  public List<Runnable> cancelAll() {
    return link.cancelAll();
  }

  @Override
  public Message getMessage() {
    return link.getMessage();
  }

  @Override
  public void setMessage(Message message) {
    link.setMessage(message);
  }

  @Override
  public long[] getMonitorList() {
    return link.getMonitorList();
  }

  @Override
  public int getMonitorIndex() {
    return link.getMonitorIndex();
  }

  @Override
  public ThreadFactory getMonitorThreadFactory() {
    return link.getMonitorThreadFactory();
  }

  @Override
  public void enableMessageParsing(boolean enabled) {
    link.enableMessageParsing(enabled);
  }

  @Override
  public void receiveLinkData(byte[] data) {
    link.receiveLinkData(data);
  }

  @Override
  public void setAcquireLock(boolean newSetting) {
    link.setAcquireLock(newSetting);
  }
}
