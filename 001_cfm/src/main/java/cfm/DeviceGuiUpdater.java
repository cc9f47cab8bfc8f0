/*
 * Turns a list update into a task queued through MasterTask.updateLater that redraws the device
 * list and sets a success status naming the device.
 */
package cfm;

import cfm.device.Device;

public class DeviceGuiUpdater implements GuiUpdater<Device> {

    final DeviceDisplay deviceDisplay;
    
    public DeviceGuiUpdater(DeviceDisplay deviceDisplay) {
        this.deviceDisplay = deviceDisplay;
    }

    @Override
    public <T> void scheduleUpdate(T element) {
        // The element must be a Device; any other type fails at this cast.
        MasterTask.updateLater(new UpdateTask((Device)element));
    }
    
    private class UpdateTask implements Runnable {
        final Device newDevice;
        
        UpdateTask(Device element) {
            this.newDevice = element;
        }
        
        @Override
        public void run() {
            // Redraws the whole list, not just the new device.
            deviceDisplay.receiveEvent();
            String deviceName = newDevice.getName();
            String status = deviceName + "  :  " +
                    MasterTask.getBasicViewBundle().getString("DEVICE_ID_SUCESS")
                    + " . . . " + MasterTask.getBasicViewBundle()
                    .getString("SEEKING_COMPATIBLE_TELESCOPES...");
            MasterTask.setDeviceStatus(MasterTask.StatusValues.SUCCESS, status);
        }
    }
}
