/*
 * Runs ToolUser's main with System.out swapped for a buffer and checks the two lines it prints.
 */
package widget;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ToolUserTest {

    @Test
    public void mainActivatesTheToolsInsertAndUsesIt() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            ToolUser.main(new String[0]);
        } finally {
            // Restores the real System.out even if main throws, so later tests print normally.
            System.setOut(out);
        }
        assertEquals("Activating Insert called: grind bit with roughness X" + System.lineSeparator()
                + "123" + System.lineSeparator(), captured.toString());
    }
}
