import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Shared set-up of the window tests: a temporary home folder, and ways to press buttons and menu
 * items and to answer the dialogs they open. Every window and child process ends with the test.
 */
public abstract class GuiTest {

    protected File home;
    private String realHome;

    @Before
    public void makeHome() throws Exception {
        realHome = System.getProperty("user.home");
        home = Files.createTempDirectory("javapp").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void cleanUp() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
        for (ProcessHandle p : ProcessHandle.current().descendants().toArray(ProcessHandle[]::new)) {
            p.destroyForcibly();
            p.onExit().get(20, TimeUnit.SECONDS);
        }
        // the editor's colours are static, so each test starts from the defaults
        JavaEditor.backgroundColor = Color.white;
        JavaEditor.selectionColor = Color.gray;
        JavaEditor.commentColor = new Color(0, 100, 0);
        JavaEditor.keywordColor = new Color(100, 0, 0);
        JavaEditor.reservedwordColor = new Color(0, 0, 255);
        System.setProperty("user.home", realHome);
        try (Stream<Path> s = Files.walk(home.toPath())) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Writes a file below the home folder, making its folders. */
    protected File file(String name, String text) throws Exception {
        File f = new File(home, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** Makes ~/JavApp.jar point at the built classes, so the editor processes can start. */
    protected void installJar() throws Exception {
        Files.createSymbolicLink(new File(System.getProperty("user.home"), "JavApp.jar").toPath(),
                new File(JavaEditor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath());
    }

    /** A drop of these files, as a file manager sends it. */
    protected static Transferable files(File... f) {
        return drop(DataFlavor.javaFileListFlavor, Arrays.asList(f));
    }

    /** A drop that offers its data in this one flavour. */
    protected static Transferable drop(DataFlavor only, Object data) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {only};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return only.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return data;
            }
        };
    }

    /** Waits for a child process that has each of the given words as a whole argument. */
    protected static void childRuns(String... words) throws Exception {
        until(() -> ProcessHandle.current().children().anyMatch(p ->
                Arrays.asList(p.info().arguments().orElse(new String[0])).containsAll(Arrays.asList(words))));
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for a showing window with this title. */
    static Window window(String title) throws Exception {
        Window[] found = new Window[1];
        until(() -> {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Dialog ? ((Dialog) w).getTitle()
                        : w instanceof Frame ? ((Frame) w).getTitle() : null;
                if (w.isShowing() && title.equals(t)) found[0] = w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** All components of a type below c, menu items included, in tree order. */
    static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component k : kids) found.addAll(all(k, type));
        return found;
    }

    /** The first button or menu item below c whose text holds text. */
    static AbstractButton button(Component c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (b.getText() != null && b.getText().contains(text)) return b;
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks and waits for the action to end. */
    static void click(Component c, String text) throws Exception {
        AbstractButton b = button(c, text);
        onEdt(b::doClick);
    }

    /** Clicks without waiting, for an action that opens a modal dialog. */
    static void press(Component c, String text) {
        AbstractButton b = button(c, text);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Answers the dialog with this title: types into its text field when given, then presses. */
    static void answer(String title, String field, String buttonText) throws Exception {
        Window d = window(title);
        onEdt(() -> {
            if (field != null) all(d, JTextField.class).get(0).setText(field);
            button(d, buttonText).doClick();
        });
        onEdt(() -> { });  // lets the action that opened the dialog finish
    }

    /** Chooses a file in the file dialog with this title, or cancels it for null. */
    static void choose(String title, File f) throws Exception {
        Window d = window(title);
        onEdt(() -> {
            JFileChooser fc = all(d, JFileChooser.class).get(0);
            if (f == null) {
                fc.cancelSelection();
                return;
            }
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
        onEdt(() -> { });
    }
}
