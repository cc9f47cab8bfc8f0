/*
 * Needs an active insert set first; grinds with it and prints its portal narrowed to a byte.
 */
package widget;

public class Tool1 extends AbstractTool<Insert1> {

    @Override
    public void useTool() {
        activeInsert.grind();
        Integer value = activeInsert.getPortal();
        System.out.println(value.byteValue());
    }
}
