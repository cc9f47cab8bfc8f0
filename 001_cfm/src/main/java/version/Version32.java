package version;

import org.galletia.util.Unsigned;

/**
 * Represents the version of a suite or an app to be a 4-part version made up of bytes.
 */
public class Version32 extends AbstractVersion {

    /**
     * Together with release, this splits the 16-bit build field from the base class into two
     * bytes.
     */
    public final int build8;       //Next byte of build
    public final int release;      //Low order byte of the version

    /**
     * Construct a 4-part version from its int format.
     * @param ver the packed version
     */
    public Version32(int ver) {
        super(ver);
        build8 = (ver >> 8) & 0xff;
        release = ver & 0xff;
    }

    /**
     * Construct a 4-part version, with four values.
     * @param major only the low byte is used
     * @param minor only the low byte is used
     * @param build only the low byte is used
     * @param release only the low byte is used
     */
    public Version32(int major, int minor, int build, int release) {
        super(major & 0xff, minor & 0xff, ((build & 0xff) << 8) + (release & 0xff));
        this.build8 = build & 0xff;
        this.release = release & 0xff;
    }

    public Version32(byte major, byte minor, byte build, byte release) {
        super(Unsigned.toInt(major), Unsigned.toInt(minor), (Unsigned.toInt(build) << 8) + Unsigned.toInt(release));
        this.build8 = Unsigned.toInt(build);
        this.release = Unsigned.toInt(release);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build8 + "." + release;
    }

}
