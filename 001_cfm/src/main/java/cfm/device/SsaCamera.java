/*
 * Camera device that is updated only through SsaCameraProgrammer. Each other operation overridden
 * here throws UnsupportedOperationException: release, package load, read, core export, restart,
 * collection start and update code. Callers therefore reach it only through the programmer's
 * program().
 */
package cfm.device;

import cfm.devicetask.CollectionTask;
import cfm.devicetask.DeviceTask;
import cfm.link.Link;
import cfm.link.Portal;

import java.io.File;

public class SsaCamera extends AbstractDevice {

    public SsaCamera(Link lnk, Portal<?> portal) {
        super(lnk, portal);
        programmer = new SsaCameraProgrammer(this);
    }

    @Override
    public void release() {
        // Even release throws, so code that releases devices generically gets an exception from
        // this device.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DeviceTask loadPackage(File packageFile) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public byte[] read(int startAddress, int length) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void exportCore() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void restart(byte value) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Boolean startCollectionTask(CollectionTask collectionTask) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public byte getUpdateCode() {
        throw new UnsupportedOperationException("Not supported");
    }
}
