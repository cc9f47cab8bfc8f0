package version;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A version read from a decimal number keeps the parts written.
 */
public class PlusVersionTest {

    @Test
    public void aDecimalVersionKeepsItsParts() {
        // 1.02 reads as minor 2, not 20.
        PlusVersion v = new PlusVersion(1.02f);
        assertEquals(1, v.major);
        assertEquals(2, v.minor);
        assertEquals(0, v.build);
    }
}
