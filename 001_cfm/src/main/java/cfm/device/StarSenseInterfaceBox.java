/*
 * Describes an aux-bus device whose programmer takes packages from Packages/SsInterface and which
 * reports a fixed core map.
 */
package cfm.device;

import cfm.link.AuxBusCommander;
import cfm.link.Link;
import cfm.link.Portal;

public class StarSenseInterfaceBox extends AuxBusDevice
{
   public StarSenseInterfaceBox(Link lnk, Portal<?> portal, AuxBusCommander auxCommander)
   {
      super(lnk, portal, auxCommander);
      programmer = new AuxBusProgrammer(this, "Packages/SsInterface", "SSA interface for Sky-Watcher", "SSI");
   }

   @Override
   PlusDevice.CoreMap getCoreMap()
   {
      // A new map object is built on every call.
      return new PlusDevice.CoreMap(0, 0x10000);
   }
}
