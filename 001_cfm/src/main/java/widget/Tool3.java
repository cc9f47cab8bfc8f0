/*
 * A raw-typed tool whose use always throws UnsupportedOperationException.
 */
package widget;

public class Tool3 extends AbstractTool {

    @Override
    public void useTool() {
        throw new UnsupportedOperationException("Not supported");
    }
}
