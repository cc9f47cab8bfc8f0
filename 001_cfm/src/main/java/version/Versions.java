package version;

import org.galletia.util.Unsigned;

public class Versions {

    /**
     * Create a new Version from a String. The string specified needs to contain at least
     * two simple valid numbers in a row. Those numbers will be parsed out and used. Extra numbers are
     * okay, additional non-numeric characters will be ignored.
     * @param input the text holding the version
     * @return A newly constructed Version
     */
    public static Version fromString(String input) {
        // Hyphen, space, comma, underscore and dot each separate parts, and the dot is escaped
        // because this is a regex character class.
        String seperators = "[\\- ,_\\.]";
        return fromString(input, seperators);
    }

    public static Version fromString(String input, String seperators) {
        final String[] pieces = input.split(seperators);
        final int length = pieces.length;

        int i = 0;
        int[] digits = new int[4];
        while (true) {
            // This finds the first piece that parses as an int; pieces from doubled separators are
            // empty and simply fail to parse.
            findFirst:
            for (; i < length; i++) {
                final int x;
                try {
                    x = Integer.parseInt(pieces[i]);
                } catch (NumberFormatException ex) {
                    continue findFirst;
                }
                digits[0] = x;
                break findFirst;
            }

            // A version needs a first number with at least one piece after it. Otherwise there is
            // no valid version and an exception is thrown.
            if (i > length - 2) {
                throw new IllegalArgumentException("String name has no valid version number: " + input);
            }

            int count = 1;
            // This collects up to three more numbers that follow directly. A non-number ends the
            // run, and extra numbers past four are ignored.
            for (i++; i < length; i++) {
                final int x;
                try {
                    x = Integer.parseInt(pieces[i]);
                } catch (NumberFormatException ex) {
                    break;
                }
                digits[count] = x;
                if (++count == 4) {
                    break; //done!
                }
            }

            switch (count) {
                case 1:
                    // Here i points at the piece that broke the run, so the search restarts after
                    // the lone number. If nothing parses, it ends in the exception above.
                    continue; //lone number, search again for a new first number
                case 2:
                    return new AuxVersion(digits[0], digits[1]);
                case 3:
                    return new PlusVersion(digits[0], digits[1], digits[2]);
                default:
                    return new Version32(digits[0], digits[1], digits[2], digits[3]);
            }
        }
    }

    /**
     * Convert a Version passed back by a Toolkit as a byte array into the exact same Version.
     *
     * @param data The array provided by the toolkit methods
     * @return the Version built from the array
     * @throws IllegalArgumentException if the data array is not 2, 3, or four array length.
     */
    public static Version fromArray(byte[] data) {
        final int length = data.length;
        if (length < 2) {
            throw new IllegalArgumentException("array too small in Versions.fromArray().");
        }
        if (length > 4) {
            throw new IllegalArgumentException("array too large in Versions.fromArray().");
        }

        if (length == 2) {
            return new AuxVersion(data[0], data[1]);
        }

        if (length == 3) {
            // The third byte becomes the build and is read as unsigned, so 0xff gives 255.
            return new PlusVersion(data[0], data[1], Unsigned.toInt(data[2]));
        }

        // A four-byte array is read big-endian as the whole packed int, giving a PlusVersion
        // rather than a Version32.
        return new PlusVersion(Unsigned.toIntBE(data, 0, length));

    }

    private Versions() {
        //no instances allowed
    }
}
