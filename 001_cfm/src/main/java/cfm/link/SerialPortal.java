package cfm.link;

/**
 * A serial port whose value is the port's system path, such as /dev/ttyUSB0 or COM3.
 */
public class SerialPortal extends AbstractPortal<String> {

    /**
     * portPath is the value SerialLink opens; name may be the port's descriptive name.
     */
    SerialPortal(String portPath, String name) {
        super(portPath, name);
    }

    public Portal.PortalType getType() {
        return PortalType.SERIAL_PORT;
    }

}
