/*
 * Grooves with the first held insert, then tests the active portal against "abc" ignoring case.
 */
package widget;

class Tool2 extends AbstractTool<Insert2> {

    @Override
    public void useTool() {
        final Insert2 first = getAllInserts().get(0);
        first.cutGroove();

        System.out.println(activeInsert.getPortal().equalsIgnoreCase("abc"));
    }
}
