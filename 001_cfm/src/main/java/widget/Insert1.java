/*
 * An insert whose name is fixed and whose portal is the integer 123.
 */
package widget;

public class Insert1 implements Insert<Integer> {

    @Override
    public String getName() {
        return "grind bit with roughness X";
    }

    @Override
    public Integer getPortal() {
        return 123;
    }

    void grind() {
    }

    void buff() {
    }

}
