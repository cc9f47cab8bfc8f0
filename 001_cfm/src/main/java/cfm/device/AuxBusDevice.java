package cfm.device;

import cfm.constant.PlusConstants;
import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;
import cfm.message.Message;
import cfm.message.PlusMessage;

/**
 * Any device on the AUX bus.
 *
 */
public abstract class AuxBusDevice extends PlusDevice {

  public AuxBusDevice(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
    super(lnk, portal);
    this.auxCommander = auxCommander;
  }

  protected final AuxBusCommander auxCommander;


  @Override
  public int requiresSmallPackets() {
    // A nonzero result asks for small packets; AUX bus devices are limited to 128 bytes.
    return 128;
  }

  @Override
  public byte getUpdateCode() {
    return 0;
  }

  @Override
  public void restart(byte value) throws InterruptedException {
    display.println("reseting device: " + this + "with value: " + value);
    // reset message: type 9 followed by the restart value
    final byte[] data = new byte[]{PlusConstants.MESS_TYPE_RESET, value};
    final Message message = new PlusMessage(data);
    display.println("sending reset command...");
    link.sendMessage(message);
    // The 500 ms pause gives the device time to reset before the caller goes on.
    Thread.sleep(500);
  }

  /**
   * Opens the portal and then starts the boot loader through the AUX
   * commander.
   *
   * @return boolean:  true if the portal is open and the boot loader started
   */
  @Override
  public boolean startBoot() {
    // Order matters: the portal must be open before the AUX commander can start the boot loader on
    // it.
    if (!super.startBoot()) {
      return false;
    }
    return auxCommander.safeStartBootLoader(portal);
  }


}
