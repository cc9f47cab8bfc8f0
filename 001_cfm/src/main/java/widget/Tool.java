/*
 * A tool holds inserts of one type and works with an active one.
 */
package widget;

import java.util.List;

public interface Tool<T extends Insert<?>> {

    List<T> getAllInserts();

    void setActiveInsert(T insert);

    void useTool();
}
