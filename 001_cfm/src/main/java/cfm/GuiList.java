package cfm;

import java.util.ArrayList;

/**
 * List which will provide a callback when an element is added to it such
 * that the new element can be attached to the GUI.
 *
 * @param <T> The element type of the list.
 */
public class GuiList<T> extends ArrayList<T> {

    private final GuiUpdater<T> guiUpdater;

    GuiList(GuiUpdater<T> guiUpdater) {

        this.guiUpdater = guiUpdater;
    }

    /**
     * Only add(T) is overridden; addAll and add(int, T) insert without notifying the updater.
     */
    @Override
    public boolean add(T element) {

        boolean result = super.add(element);

        if (result) {
            // Called after the element is already in the list, so the updater can find it there.
            guiUpdater.scheduleUpdate(element);
        }

        return result;
    }
}
