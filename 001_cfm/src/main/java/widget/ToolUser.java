/*
 * Drives a tool by making its first insert active and then using it.
 */
package widget;

import java.util.List;

public class ToolUser {

    private final Tool<?> tool;

    public ToolUser(Tool<?> tool) {
        this.tool = tool;
    }

    public void userMethod() {
        innerUserMethod(tool);
    }

    /**
     * Captures the wildcard as E so an insert read from the list can be passed back to
     * setActiveInsert.
     */
    private <E extends Insert<?>> void innerUserMethod(Tool<E> tool) {
        final List<E> list = tool.getAllInserts();
        final E value = list.get(0);
        System.out.println("Activating Insert called: " + value.getName());
        tool.setActiveInsert(value);
        tool.useTool();
    }

    public static void main(String[] args) {
        Tool<Insert1> tool = new Tool1();
        // Also fills the list userMethod reads from.
        tool.setActiveInsert(new Insert1());
        ToolUser drillController = new ToolUser(tool);
        drillController.userMethod();
    }
}
