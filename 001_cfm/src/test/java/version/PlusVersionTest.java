package version;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Versions read from a decimal number, and their order when the major has its top bit set.
 */
public class PlusVersionTest {

    @Test
    public void aDecimalVersionKeepsItsParts() {
        PlusVersion v = new PlusVersion(1.02f);
        assertEquals(1, v.major);
        assertEquals(2, v.minor);
        assertEquals(0, v.build);
    }

    @Test
    public void aMajorOf128OrMoreIsTheNewer() {
        PlusVersion high = new PlusVersion(200, 0, 0), low = new PlusVersion(7, 12, 100);
        assertTrue(high.greaterThan(low));
        assertTrue(low.lessThan(high));
        assertFalse(low.greaterThanOrEqualTo(high));
    }
}
