package version;

abstract class AbstractVersion implements Version {

    public final int version;       //Contains the version in the form of an integer
    public final int major;         //Major version number, unsigned byte
    public final int minor;         //Minor version number, unsigned byte
    public final int build;         //Point release number, unsigned short

    AbstractVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        // Packs major into bits 24-31, minor into 16-23 and build into 0-15; 1.2.3 gives
        // 0x01020003. Callers must pass values already in range, since no masking happens here.
        version = (major << 24) | (minor << 16) | build;
    }

    AbstractVersion(int major, int minor) {
        this(major, minor, 0);
    }

    AbstractVersion(int ver) {
        version = ver;
        // Masking the major makes it 0-255 even when the sign bit is set, but version keeps its
        // signed value.
        major = (ver >> 24) & 0xff;
        minor = (ver >> 16) & 0xff;
        build = ver & 0xffff;
    }

    AbstractVersion(short ver) {
        // Puts the 16-bit value into the major and minor bytes, so build is 0. A negative short
        // sign-extends, and major then reads back as 0xff.
        this( ver << 16);
    }

    AbstractVersion(float ver) {
        // Reads minor as two decimal digits and build as four more, rounded to the nearest
        // millionth so that float rounding does not lower a part; 1.02 gives major 1, minor 2.
        major = (int)ver;
        int millionths = Math.round((ver - major) * 1000000);
        minor = millionths / 10000;
        build = millionths % 10000;
        version = (major << 24) | (minor << 16) | build;
    }

    @Override
    public int asInt() {
        return version;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 37 * hash + version;
        hash = 37 * hash + major;
        hash = 37 * hash + minor;
        hash = 37 * hash + build;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AbstractVersion)) {
            return false;
        }
        final AbstractVersion other = (AbstractVersion) obj;
        // Only the packed int decides equality, so two different subclasses with the same bits are
        // equal.
        if (this.version != other.version) {
            return false;
        }
        return true;
    }

    @Override
    public boolean greaterThan(Version second) {
        if(second == null) {
            throw new NullPointerException("Can not compare Version to null");
        }
        // Unsigned, as major is an unsigned byte: a major of 128 or more is the larger.
        return Integer.compareUnsigned(version, second.asInt()) > 0;
    }

    @Override
    public boolean greaterThanOrEqualTo(Version second) {
        return greaterThan(second) || equals(second);
    }

    @Override
    public boolean lessThanOrEqualTo(Version second) {
        // Equal versions also count as less than or equal, because this only negates the strict
        // test.
        return !greaterThan(second);
    }

    @Override
    public boolean lessThan(Version second) {
        return !greaterThanOrEqualTo(second);
    }
}
