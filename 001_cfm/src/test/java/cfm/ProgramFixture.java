package cfm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program as its main does, in the tests' working directory, and finds and clicks its
 * windows.
 */
public final class ProgramFixture {

    /** Link settings under which a seek finds nothing, at once. */
    public static final String NETWORK_NOWHERE = "ConnectionType=Network\nDiscoveryMode=Manual\n"
            + "DefaultIpAddress=127.0.0.1\nDefaultIpPort=1\nUpdateDefaultsUponDiscovery=False\n";

    /**
     * @param settings the program's settings file, or null for its defaults
     * @param packages files to put under Packages/, e.g. "Plus/BOOT_1.0.0.cfm"
     */
    public static MasterTask start(String linkConfig, String settings, String... packages) throws Exception {
        // A cfm.ini left by an earlier start would otherwise be read in place of the defaults when
        // settings is null.
        Files.deleteIfExists(Path.of("cfm.ini"));
        // Clearing Packages means only the packages named in this call exist.
        deleteTree(Path.of("Packages"));
        // linkConfig is always written, so every start reads the link settings given here.
        Files.writeString(Path.of("linkConfig.ini"), linkConfig);
        if (settings != null) {
            Files.writeString(Path.of("cfm.ini"), settings);
        }
        for (String name : packages) {
            Path path = Path.of("Packages", name);
            Files.createDirectories(path.getParent());
            Files.write(path, new byte[40]);
        }
        MasterTask.main(new String[0]);
        // An empty task run through invokeAndWait returns only after the events main queued on the
        // event thread have run.
        SwingUtilities.invokeAndWait(() -> { });
        return MasterTask.getInstance();
    }

    public static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order deletes children before their directory, since Files.delete fails
                // on a directory that is not empty.
                for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each wait gets 240 s in all, and the condition is polled every 50 ms.
        long end = System.currentTimeMillis() + 240_000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Must not be called on the event thread, where invokeAndWait throws. Exceptions thrown by c
     * are rethrown here. Errors, including failed assertions, come back wrapped by invokeAndWait.
     */
    public static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** The showing window with this title, or null. */
    public static Window window(String title) {
        for (Window w : Window.getWindows()) {
            // Only frames and dialogs carry a title, so other windows never match.
            String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
            // getWindows also lists hidden and disposed windows, and isShowing skips them.
            if (w.isShowing() && title.equals(t)) {
                return w;
            }
        }
        return null;
    }

    /** Waits for the window with this title, then returns its labels' texts. */
    public static String awaitMessage(String title) throws Exception {
        waitFor(title, () -> window(title) != null);
        // The window is looked up again on the event thread. If it closed in between, texts gets
        // null and throws.
        return onEdt(() -> texts(window(title)));
    }

    /** Closes the window with this title. */
    public static void close(String title) throws Exception {
        onEdt(() -> {
            // Throws NullPointerException when no showing window has this title.
            window(title).dispose();
            return null;
        });
    }

    private static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            // A JLabel is itself a Container, so labels are taken here and not descended into. The
            // result is depth-first, one line per label.
            if (child instanceof JLabel && ((JLabel) child).getText() != null) {
                sb.append(((JLabel) child).getText()).append('\n');
            } else if (child instanceof Container) {
                sb.append(texts((Container) child));
            }
        }
        return sb.toString();
    }

    /** The component of this type and name (any name if null) in the container, or null. */
    public static <T extends Component> T find(Container c, String name, Class<T> type) {
        // A JMenu keeps its items in its popup, not among its components, so getMenuComponents is
        // needed to reach them.
        for (Component child : c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents()) {
            // Depth-first, and the first match in component order wins. The container passed in is
            // never itself a match.
            if ((name == null || name.equals(child.getName())) && type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the component as its mouse listeners see a click. */
    public static void click(Component c) throws Exception {
        onEdt(() -> {
            long now = System.currentTimeMillis();
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // Press, release and click go straight to this component at (2, 2) with click
                // count 1, bypassing the event queue.
                c.dispatchEvent(new MouseEvent(c, id, now, MouseEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false,
                        MouseEvent.BUTTON1));
            }
            return null;
        });
    }

    /** Waits for a window holding a component of this type, and returns that component. */
    public static <T extends Component> T await(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                // There is no break, so when several windows qualify, the last one in getWindows
                // is returned.
                if (w.isShowing() && (type.isInstance(w) || find(w, null, type) != null)) {
                    found.set(type.isInstance(w) ? type.cast(w) : find(w, null, type));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Picks the file in the file chooser that shows next, or cancels it when null. */
    public static void chooseFile(File file) throws Exception {
        JFileChooser chooser = await(JFileChooser.class);
        onEdt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
            return null;
        });
    }

    /**
     * Answers the question with this title: with the first choice of the given class, or with the
     * given option.
     */
    public static void answer(String title, Object answer) throws Exception {
        waitFor(title, () -> window(title) != null);
        onEdt(() -> {
            JOptionPane pane = find(window(title), null, JOptionPane.class);
            // If no choice is of the class, the input value stays as it was, but OK is still set.
            if (answer instanceof Class) {
                for (Object choice : pane.getSelectionValues()) {
                    if (((Class<?>) answer).isInstance(choice)) {
                        pane.setInputValue(choice);
                        break;
                    }
                }
                pane.setValue(JOptionPane.OK_OPTION);
            } else {
                pane.setValue(answer);
            }
            return null;
        });
    }

    /** Clicks the debug window's button with this name. */
    public static void press(String name) throws Exception {
        click(find(await(AdvancedView.class), name, JButton.class));
    }

    /** Waits for the debug window's output to show this text. */
    public static void awaitOutput(String text) throws Exception {
        AdvancedView debugWindow = await(AdvancedView.class);
        // contains matches anywhere in the accumulated output, including text that was shown
        // before this call.
        waitFor(text, () -> debugWindow.outputTextArea.getText().contains(text));
    }

    private ProgramFixture() {
    }
}
