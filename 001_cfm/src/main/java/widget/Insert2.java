/*
 * An insert with a fixed name whose portal is the string "123", not a number.
 */
package widget;

public class Insert2 implements Insert<String> {

    @Override
    public String getName() {
        return "router bit";
    }

    @Override
    public String getPortal() {
        return "123";
    }

    void cutGroove() {
    }

    void roundEdge() {
    }

}
