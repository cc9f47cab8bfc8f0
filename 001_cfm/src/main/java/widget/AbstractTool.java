/*
 * Holds a tool's inserts and the active one; setting an insert active first adds it to the list
 * when absent.
 */
package widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTool<R extends Insert<?>> implements Tool<R> {

    List<R> inserts = new ArrayList<>();
    R activeInsert = null;

    @Override
    public List<R> getAllInserts() {
        // Returns null, not an empty list, when no insert is held.
        if (inserts.isEmpty()) {
            return null;
        }
        return Collections.unmodifiableList(inserts);
    }

    @Override
    public void setActiveInsert(R insert) {
        // The active insert is one of the tool's inserts.
        if (!inserts.contains(insert)) {
            inserts.add(insert);
        }
        activeInsert = insert;
    }
}
