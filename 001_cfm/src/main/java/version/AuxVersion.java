package version;

import org.galletia.util.Unsigned;

/**
 * Represents the version of a suite or an app to be a 2-part value made up of a major and a minor
 * version. Both values are in the range 0 through 255 inclusive.
 *
 */
public class AuxVersion extends AbstractVersion {

    /**
     * Construct a 2-part version from a short holding the major in its high byte and the minor
     * in its low byte.
     * @param ver the packed version
     */
    public AuxVersion(short ver) {
        // The short is widened as unsigned so that the minor byte lands in bits 16-23 with no sign
        // fill; 0x0102 gives 1.2.
        super(Unsigned.toInt(ver) << 16);
    }

    public AuxVersion(byte major, byte minor) {
        super(Unsigned.toInt(major), Unsigned.toInt(minor));
    }

    public AuxVersion(int major, int minor) {
        // Values outside 0-255 wrap, so 256 becomes 0.
        super(major & 0xff, minor & 0xff);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }

}
