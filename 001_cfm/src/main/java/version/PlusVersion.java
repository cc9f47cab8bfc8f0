package version;

import java.util.StringTokenizer;

import org.galletia.util.Unsigned;

/**
 * Represents the version of a suite or an app to be a 3-part value made up of a major and a minor
 * version pair for the first two values. Both of these values are in the range 0
 * through 255 inclusive. The third part of the version is limited to a short, in the range 0
 * through 65,535 inclusive. This version is often expressed as a string like
 * &quot;1.1.999&quot;.
 *
 */
public class PlusVersion extends AbstractVersion {

    /**
     * Construct a 3-part version from its int format.
     * @param ver the packed version
     */
    public PlusVersion(int ver) {
        super(ver);
    }

    /**
     * Construct a 3-part version, with major, minor and build values.
     * @param major only the low byte is used
     * @param minor only the low byte is used
     * @param build only the low 16 bits are used
     */
    public PlusVersion(int major, int minor, int build) {
        super(major & 0xff, minor & 0xff, build & 0xffff);
    }

    public PlusVersion(byte major, byte minor, int build) {
        this(Unsigned.toInt(major), Unsigned.toInt(minor), build);
    }

    public PlusVersion(float ver) {
        super(ver);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }

    public static PlusVersion fromFileName(String fileName) {
        // Dots, underscores and spaces all split a name such as "app_1.2.3" into its number
        // tokens.
        StringTokenizer tokens = new StringTokenizer(fileName, "._ ");
        while (true) {            
            int firstValue;
            try {
                firstValue = Integer.parseInt(tokens.nextToken());
            } catch (NumberFormatException ex) {
                // Non-numeric tokens are skipped. If no token parses, nextToken throws
                // NoSuchElementException.
                continue;
            }
            // Once a number is found, the next two tokens must also be numbers, or
            // NumberFormatException propagates instead of the search resuming.
            return new PlusVersion(firstValue, Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()));
        }
    }
}
