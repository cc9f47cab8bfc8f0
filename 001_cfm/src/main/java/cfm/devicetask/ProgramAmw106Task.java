/*
 * Adapts the inherited ZentriOS programming task by setting a datagram validator at construction,
 * which getDatagramValidator later returns, and by starting the update with one "ota -b" command
 * carrying the target version.
 */
package cfm.devicetask;

import cfm.device.Device;
import cfm.link.NetworkBroadcastListener;
import cfm.link.NetworkPortal;
import cfm.link.WifiCommander;

import version.Version;

public class ProgramAmw106Task extends ProgramZentriOsTask {

	public ProgramAmw106Task(Device device, NetworkPortal port3000, Version version) {
		super(device, port3000, version);
		this.validator = new NetworkBroadcastListener.CelestronDatagramValidator();
	}

	@Override
	void startUpdate(WifiCommander commander) throws InterruptedException {

		// The command string ends in CRLF, and "stopped" is passed along with it to the commander.
		commander.command("ota -b " + targetVersion + "\r\n", "stopped");
	}
	@Override
	int minimumDuration() {
		return 30000;
	}
	@Override
	NetworkBroadcastListener.DatagramPacketValidator getDatagramValidator() {
		return validator;
	}
}
