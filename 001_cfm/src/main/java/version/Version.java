package version;

/**
 * Implementations compare by their asInt value, so versions of different part counts can still be
 * ordered against each other.
 */
public interface Version {
    /**
     * Get an integer representation of this Version.
     * @return The entire version in an unsigned int.
     */
    int asInt();

    /**
     * To see if Version is greater than another. A version 2 of 1.2 is considered greater than
     * 1.1.999 because 1.2.0 is greater than 1.1.0. If the major and minor version are the same,
     * then the build version is compared.
     *
     * @param second the version you are testing against
     * @return true if this version is greater than the given. Note that the reverse method can be
     * derived by returning the exact opposite.
     */
    boolean greaterThan(Version second);

    /**
     * To see if Version is greater than or equal to another one
     * @param second the version you are testing against
     * @return true if this version is greater than or equal to the given one
     */
    boolean greaterThanOrEqualTo(Version second);

    /**
     * To see if Version is less than or equal to another one
     * @param second the version you are testing against
     * @return true if this version is less than or equal to the given one
     */
    boolean lessThanOrEqualTo(Version second);

    /**
     * To see if Version is less than another one
     * @param second the version you are testing against
     * @return true if this version is less than the given one
     */
    boolean lessThan(Version second);

    @Override
    public String toString();
}
