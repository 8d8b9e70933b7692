/*
 * Exercises the editor window through its menus, toolbar, popup and console, and each test builds
 * an editor the way main does. Actions that open a modal dialog are started with press and then
 * answered by dialog title. Actions without a dialog use click, which waits for them to finish.
 * Results are read from the text pane, the line-number area, the status label, files in the
 * temporary home folder, the console window tied to the editor, and child processes. GuiTest
 * resets the static editor colours after each test, since settings and menus change them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JColorChooser;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.tools.ToolProvider;

import org.junit.Test;

public class JavaEditorTest extends GuiTest {

    static final String HELLO = "public class Hello {\n    public static void main(String[] a) {\n"
            + "        System.out.println(\"hi\");\n    }\n}\n";

    /** An editor as main() makes it: constructed, given the file, shown. */
    private JavaEditor editor(File f) throws Exception {
        JavaEditor[] ed = new JavaEditor[1];
        onEdt(() -> {
            ed[0] = new JavaEditor("JavaEditor");
            if (f != null) ed[0].open(f);
            ed[0].setVisible(true);
        });
        return ed[0];
    }

    /**
     * The editing pane is the first JTextPane in the window's component tree.
     */
    private static JTextPane ta(JavaEditor ed) {
        return all(ed, JTextPane.class).get(0);
    }

    private static JMenuBar menu(JavaEditor ed) {
        return ed.getJMenuBar();
    }

    private static void type(JavaEditor ed, String s) throws Exception {
        onEdt(() -> ta(ed).replaceSelection(s));
    }

    private static void select(JavaEditor ed, int start, int stop) throws Exception {
        onEdt(() -> ta(ed).select(start, stop));
    }

    /**
     * The console is matched to its editor through its jed field, and the search fails when no
     * such window exists.
     */
    private static JavaEditor.JavaConsole console(JavaEditor ed) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JavaEditor.JavaConsole && ((JavaEditor.JavaConsole) w).jed == ed) {
                return (JavaEditor.JavaConsole) w;
            }
        }
        throw new AssertionError("no console");
    }

    /**
     * Output appears after the action returns, so it is polled until the text shows up or the wait
     * times out.
     */
    private static void consoleShows(JavaEditor ed, String text) throws Exception {
        until(() -> console(ed).output.getText().contains(text));
    }

    /**
     * Reads the foreground colour of the character run at that offset, which is how decoration is
     * checked.
     */
    private static Color colourAt(JavaEditor ed, int at) {
        return StyleConstants.getForeground(ta(ed).getStyledDocument().getCharacterElement(at).getAttributes());
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void startOpensTheFileOrStartsUnsaved() throws Exception {
        File f = file("Hello.java", HELLO);
        JavaEditor ed = editor(f);
        assertEquals(f.getPath(), ed.getTitle());
        assertEquals(HELLO, ta(ed).getText());
        // Five newline-ended lines give six numbers, the last for the empty line after the final
        // newline, while the status label counts five lines.
        assertEquals("1 \n2 \n3 \n4 \n5 \n6 \n", all(ed, JTextArea.class).get(0).getText());
        assertTrue(all(ed, JLabel.class).stream().anyMatch(l -> "5 lines ".equals(l.getText())));

        // from a terminal, a name relative to the working folder opens as an absolute file
        String relative = new File("").getAbsoluteFile().toPath().relativize(f.toPath()).toString();
        JavaEditor.main(new String[] {relative});
        window(new File(relative).getAbsolutePath());

        // A file that does not exist leaves an empty editor marked unsaved rather than failing.
        JavaEditor bad = editor(new File(home, "missing.java"));
        assertTrue(bad.getTitle().endsWith(" [unsaved]"));
        assertEquals("", ta(bad).getText());
    }

    @Test
    public void startReadsSettingsOrUsesDefaults() throws Exception {
        JavaEditor plain = editor(null);
        assertEquals(new Dimension(500, 555), plain.getSize());
        assertEquals(14, ta(plain).getFont().getSize());
        assertEquals(Color.white, ta(plain).getBackground());

        // Colours are written as comma-separated RGB values, and every key is set so each parsed
        // value can be checked.
        file("JavAppEditor.settings", "width=600\nheight=400\nx=10\ny=20\nfontsize=20\n"
                + "backgroundcolor=1,2,3\nselectioncolor=4,5,6\ncommentcolor=7,8,9\n"
                + "keywordcolor=10,11,12\nreservedwordcolor=13,14,15\n");
        JavaEditor ed = editor(null);
        assertEquals(new Dimension(600, 400), ed.getSize());
        assertEquals(new Point(10, 20), ed.getLocation());
        assertEquals(20, ta(ed).getFont().getSize());
        assertEquals(new Color(1, 2, 3), ta(ed).getBackground());
        assertEquals(new Color(4, 5, 6), ta(ed).getSelectionColor());
        assertEquals(new Color(13, 14, 15), JavaEditor.reservedwordColor);
    }

    @Test
    public void newOpensAnotherEditor() throws Exception {
        click(menu(editor(null)), "New");
        // New opens a second editor in this process, so the count of showing editor frames reaches
        // two.
        until(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof JavaEditor && f.isShowing()).count() == 2);
    }

    @Test
    public void openAsksToSaveChangedText() throws Exception {
        File a = file("A.java", "class A {}\n");
        File b = file("B.java", "class B {}\n");
        JavaEditor ed = editor(a);
        // The typed line marks the text as changed, so Open asks first; No discards the edit, B is
        // loaded, and A on disk stays unchanged.
        type(ed, "// edit\n");
        press(menu(ed), "Open");
        answer("Document has changed", null, "No");
        choose("Open", b);
        assertEquals("class B {}\n", ta(ed).getText());
        assertEquals(b.getPath(), ed.getTitle());
        assertEquals("class A {}\n", read(a));

        // Yes, then cancelling the Save As of a never-saved text, opens nothing
        JavaEditor fresh = editor(null);
        type(fresh, "kept\n");
        press(menu(fresh), "Open");
        // On a never-saved text, Yes runs Save As in a dialog titled Save; cancelling it must
        // abort the open, so no Open chooser appears and the text remains.
        answer("Document has changed", null, "Yes");
        choose("Save", null);
        for (Window w : Window.getWindows()) {
            assertFalse(w.isShowing() && w instanceof Dialog && "Open".equals(((Dialog) w).getTitle()));
        }
        assertEquals("kept\n", ta(fresh).getText());
    }

    @Test
    public void saveWritesAndSaveAsAsksBeforeOverwriting() throws Exception {
        File a = file("A.java", "class A {}\n");
        JavaEditor ed = editor(a);
        type(ed, "// edit\n");
        click(ed, "Save");
        // Text is typed at the caret at offset 0, so the edit comes before the file's original
        // text.
        assertEquals("// edit\nclass A {}\n", read(a));

        JavaEditor fresh = editor(null);
        onEdt(() -> fresh.setText("fresh\n"));
        // A text with no file makes Save act as Save As, and the chosen file becomes the title.
        press(menu(fresh), "Save");
        File n = new File(home, "N.txt");
        choose("Save", n);
        assertEquals("fresh\n", read(n));
        assertEquals(n.getPath(), fresh.getTitle());

        press(menu(fresh), "Save As");
        choose("Save", a);
        // Saving as an existing file asks first, and No leaves its contents as they were.
        answer("Existing file ... ", null, "No");
        assertEquals("// edit\nclass A {}\n", read(a));

        // a save that fails leaves the text marked as changed
        File gone = file("gone/G.java", "class G {}\n");
        onEdt(() -> ed.open(gone));
        Files.delete(gone.toPath());
        Files.delete(gone.getParentFile().toPath());
        type(ed, "x");
        // With the file and its folder deleted, the save fails, and the status still shows the
        // single line and CHANGED.
        click(ed, "Save");
        assertTrue(all(ed, JLabel.class).stream().anyMatch(l -> "1 lines  ... and CHANGED".equals(l.getText())));
    }

    @Test
    public void printerCountsPagesRoundingUpAndDrawsThem() throws Exception {
        JavaEditor ed = editor(null);
        BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        PageFormat pf = new PageFormat();
        // JeditorPrinter is an inner class, so it is created on this editor and prints that
        // editor's text.
        JavaEditor.JeditorPrinter printer = ed.new JeditorPrinter();
        int perPage = printer.numberOfLinesPerPage(g, pf);
        StringBuilder text = new StringBuilder();
        // One line more than a page holds must yield two pages, which shows that the count rounds
        // up.
        for (int i = 0; i <= perPage; i++) text.append("line\n");
        onEdt(() -> ed.setText(text.toString()));
        assertEquals(2, printer.totalNumberOfPages(g, pf));

        // Index 1 is the second, partly filled page; drawn holds when any pixel differs from the
        // image's initial opaque black.
        assertEquals(Printable.PAGE_EXISTS, printer.print(g, pf, 1));
        boolean drawn = false;
        for (int x = 0; x < 612; x++) for (int y = 0; y < 792; y++) drawn |= img.getRGB(x, y) != 0xff000000;
        assertTrue(drawn);
    }

    @Test
    public void editCopiesCutsAndPastesFromMenuAndPopup() throws Exception {
        JavaEditor ed = editor(null);
        type(ed, "alpha\n");
        click(menu(ed), "Select All");
        click(menu(ed), "Copy");
        click(menu(ed), "Cut");
        assertEquals("", ta(ed).getText());
        // A right-button press flagged as a popup trigger opens the popup menu, which is then
        // found as the showing JPopupMenu in any window.
        onEdt(() -> ta(ed).dispatchEvent(new MouseEvent(ta(ed), MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true,
                MouseEvent.BUTTON3)));
        JPopupMenu popup = null;
        for (Window w : Window.getWindows()) {
            for (JPopupMenu p : all(w, JPopupMenu.class)) if (p.isShowing()) popup = p;
        }
        // Paste brings back alpha, the text put on the clipboard before Cut emptied the pane.
        click(popup, "Paste");
        assertEquals("alpha\n", ta(ed).getText());
    }

    @Test
    public void undoAndRedoStepOverStyleChanges() throws Exception {
        JavaEditor ed = editor(null);
        type(ed, "int x;\n");
        click(menu(ed), "Java Decoration");
        // Decoration changes only styles, yet one Undo must remove the typed text, so style
        // changes do not stand as undo steps of their own.
        click(menu(ed), "Undo");
        assertEquals("", ta(ed).getText());
        click(menu(ed), "Redo");
        assertEquals("int x;\n", ta(ed).getText());
    }

    @Test
    public void findAndFindAgainStopAtTheEnd() throws Exception {
        JavaEditor ed = editor(null);
        onEdt(() -> {
            ed.setText("ab Ab ab\n");
            ta(ed).setCaretPosition(0);
        });
        press(menu(ed), "Find");
        // Search is case-sensitive from the caret: ab is found at 0, Find Again skips Ab at 3 and
        // lands on 6, and a third search shows a Find ab message instead of wrapping.
        answer("Input", "ab", "OK");
        assertEquals(0, ta(ed).getSelectionStart());
        click(menu(ed), "Find Again");
        assertEquals(6, ta(ed).getSelectionStart());
        press(menu(ed), "Find Again");
        answer("Find ab", null, "OK");
    }

    @Test
    public void indentShiftsSelectedLines() throws Exception {
        JavaEditor ed = editor(null);
        onEdt(() -> ed.setText("a\nb\nc\n"));
        // Offsets 0 to 4 cover a and b with b's newline, so indenting by 2 shifts those two lines,
        // a confirmation titled Indented follows, and c stays as it was.
        select(ed, 0, 4);
        press(menu(ed), "Indent selection");
        answer("Input", "2", "OK");
        answer(" Indented ", null, "OK");
        assertEquals("  a\n  b\nc\n", ta(ed).getText());
    }

    @Test
    public void gotoLineSelectsThatLine() throws Exception {
        JavaEditor ed = editor(null);
        onEdt(() -> ed.setText("one\ntwo\nthree\n"));
        press(menu(ed), "goto line");
        answer("Input", "2", "OK");
        // The second line is selected without its newline.
        assertEquals("two", ta(ed).getSelectedText());
    }

    @Test
    public void optionsToggleLineNumbersAndToolbarAndSetFontSize() throws Exception {
        JavaEditor ed = editor(null);
        JTextArea numbers = all(ed, JTextArea.class).get(0);
        click(menu(ed), "Line Numbers");
        // Turning line numbers off detaches the number area, and turning them on again puts it in
        // the same container as the text pane.
        assertNull(numbers.getParent());
        click(menu(ed), "Line Numbers");
        assertEquals(ta(ed).getParent(), numbers.getParent());
        click(menu(ed), "Toolbar");
        assertFalse(all(ed, JToolBar.class).get(0).isVisible());
        click(menu(ed), "20");
        assertEquals(20, ta(ed).getFont().getSize());
    }

    @Test
    public void decorationColoursWordsAndCommentsAndRecoloursEdits() throws Exception {
        JavaEditor ed = editor(null);
        String text = "int x = null; // int\nx = true";
        type(ed, text);
        click(menu(ed), "Java Decoration");
        // The leading int takes the keyword colour, null the reserved-word colour, and the int
        // after the double slash the comment colour, so the comment wins over the word.
        assertEquals(JavaEditor.keywordColor, colourAt(ed, 0));
        assertEquals(JavaEditor.reservedwordColor, colourAt(ed, text.indexOf("null")));
        assertEquals(JavaEditor.commentColor, colourAt(ed, text.lastIndexOf("int")));

        int line2 = text.indexOf('\n') + 1;
        select(ed, line2, line2);
        type(ed, "false ");
        onEdt(() -> ta(ed).dispatchEvent(new MouseEvent(ta(ed), MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false)));
        assertEquals(JavaEditor.reservedwordColor, colourAt(ed, line2));

        // off makes every character plain, the last one too
        click(menu(ed), "Java Decoration");
        // Both the first and the last character are checked for plain black.
        assertEquals(Color.black, colourAt(ed, 0));
        assertEquals(Color.black, colourAt(ed, ta(ed).getText().length() - 1));
    }

    @Test
    public void colourChooserSetsTheBackground() throws Exception {
        JavaEditor ed = editor(null);
        click(menu(ed), "Color Chooser");
        Window chooser = window("JavaEditor Colors");
        click(chooser, "Background");
        // Picking Background and then a colour changes this editor's text pane and its console
        // output together, with no confirm step.
        onEdt(() -> all(chooser, JColorChooser.class).get(0).setColor(Color.red));
        assertEquals(Color.red, ta(ed).getBackground());
        assertEquals(Color.red, console(ed).output.getBackground());
    }

    @Test
    public void saveSettingsIsReadByTheNextEditor() throws Exception {
        JavaEditor ed = editor(null);
        click(menu(ed), "16");
        press(menu(ed), "Save Settings");
        answer("Save user settings ", null, "Ok");
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "JavAppEditor.settings"))) {
            p.load(in);
        }
        // Picking 16 before saving makes fontsize 16, the file also holds javac as compilecommand,
        // and the next editor reads it at start.
        assertEquals("16", p.getProperty("fontsize"));
        assertEquals("javac", p.getProperty("compilecommand"));
        assertEquals(16, ta(editor(null)).getFont().getSize());
    }

    @Test
    public void compileReportsSuccessErrorsOrUnsavedEdits() throws Exception {
        File f = file("Hello.java", HELLO);
        JavaEditor ed = editor(f);
        press(menu(ed), "Compile");
        answer("Compile", null, "Ok");
        consoleShows(ed, "No compile errors");
        // The class file is written beside the source in the home folder.
        assertTrue(new File(home, "Hello.class").exists());

        File bad = file("Bad.java", "class Bad { int x }\n");
        onEdt(() -> ed.open(bad));
        press(ed, "Compile");
        answer("Compile", null, "Ok");
        consoleShows(ed, "Bad.java:1: error");

        type(ed, " ");
        // An unsaved edit makes Compile report save first in the console, with no dialog, which is
        // why click is used here.
        click(menu(ed), "Compile");
        consoleShows(ed, "save first");
    }

    @Test
    public void fileKindAndPackageSetTheCommands() throws Exception {
        JavaEditor ed = editor(file("a/b/Name.java", "package a.b;\npublic class Name {}\n"));
        press(menu(ed), "Run");
        List<JTextField> fields = all(window("Run"), JTextField.class);
        // For a source in package a.b under folder a/b, the classpath field points at the package
        // root, the home folder, and the class field holds a.b.Name.
        assertEquals("-classpath " + home.getPath() + File.separator, fields.get(1).getText());
        assertEquals("a.b.Name", fields.get(3).getText());
        answer("Run", null, "Cancel");

        File py = file("hi.py", "print('hi')\n");
        onEdt(() -> ed.open(py));
        // A .py file disables Compile but keeps Run, whose command becomes python with the file's
        // path as its target.
        assertFalse(button(menu(ed), "Compile").isEnabled());
        assertTrue(button(ed, "Run").isEnabled());
        press(menu(ed), "Run");
        fields = all(window("Run"), JTextField.class);
        assertEquals("python", fields.get(0).getText());
        assertEquals(py.getPath(), fields.get(3).getText());
        answer("Run", null, "Cancel");

        File txt = file("notes.txt", "x\n");
        onEdt(() -> ed.open(txt));
        // A .txt file disables both Compile and Run.
        assertFalse(button(ed, "Compile").isEnabled());
        assertFalse(button(menu(ed), "Run").isEnabled());
    }

    @Test
    public void runShowsOutputTakesInputAndIsKilled() throws Exception {
        File f = file("Echo.java", "public class Echo {\n    public static void main(String[] a) throws Exception {\n"
                + "        System.out.println(\"ready\");\n        java.io.BufferedReader in = new java.io.BufferedReader("
                + "new java.io.InputStreamReader(System.in));\n        System.out.println(\"got \" + in.readLine());\n"
                + "        Thread.sleep(60000);\n    }\n}\n");
        // Echo prints ready, echoes one input line, and then sleeps a minute so it is still alive
        // when KILL run is used; it is compiled beforehand with the system compiler.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, f.getPath()));
        JavaEditor ed = editor(f);
        press(menu(ed), "Run");
        answer("Run", null, "Ok");
        consoleShows(ed, "ready");
        onEdt(() -> {
            // Text posted from the console's input field reaches the program's standard input.
            console(ed).input.setText("hello");
            console(ed).input.postActionEvent();
        });
        consoleShows(ed, "got hello");
        childRuns("Echo");
        click(menu(ed), "KILL run");
        // After KILL run, no child with Echo in its command line may remain.
        until(() -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().commandLine().orElse("").contains("Echo")));
    }

    @Test
    public void consoleGotoHighlightsLineAndClearEmptiesIt() throws Exception {
        JavaEditor ed = editor(file("Hello.java", HELLO));
        JavaEditor.JavaConsole console = console(ed);
        onEdt(() -> {
            console.setVisible(true);
            console.output.setText("Hello.java:3: error\n");
            console.output.select(11, 12);
            console.input.setText("typed");
        });
        click(console, "Goto");
        assertEquals("        System.out.println(\"hi\");", ta(ed).getSelectedText());
        // Clear empties both the output and the input field.
        click(console, "Clear");
        assertEquals("", console.output.getText());
        assertEquals("", console.input.getText());
    }

    @Test
    public void codeInfoShowsTheJavaOrPythonPage() throws Exception {
        JavaEditor ed = editor(file("Hello.java", HELLO));
        click(menu(ed), "code info");
        // The info window is titled with the editor's version, and its page is polled until it
        // holds the expected words.
        Window java = window(ed.version);
        JEditorPane page = all(java, JEditorPane.class).get(0);
        until(() -> page.getText().contains("Java code"));
        File py = file("hi.py", "print('hi')\n");
        onEdt(() -> {
            java.dispose();
            // After a .py file is opened, the same menu action shows the Python page.
            ed.open(py);
        });
        click(menu(ed), "code info");
        JEditorPane pyPage = all(window(ed.version), JEditorPane.class).get(0);
        until(() -> pyPage.getText().contains("Python code"));
    }

    @Test
    public void aboutTellsOfTheMenuBarDrop() throws Exception {
        JavaEditor ed = editor(null);
        press(menu(ed), "About JavaEditor");
        JOptionPane pane = all(window("About JavaEditor"), JOptionPane.class).get(0);
        // The message is an array, and this sentence is its first element.
        assertEquals("User can open file by dropping it on menubar.", ((Object[]) pane.getMessage())[0]);
        answer("About JavaEditor", null, "OK");
    }

    @Test
    public void filesDroppedOnTheMenuBarOpenInEditors() throws Exception {
        installJar();
        File f = file("Dropped.java", "class Dropped {}\n");
        JMenuBar bar = menu(editor(null));
        // A file dropped on the menu bar starts a child editor process for that file.
        assertTrue(bar.getTransferHandler().importData(bar, files(f)));
        childRuns("JavaEditor", f.getPath());
    }

    @Test
    public void exitWithChangesCanBeCancelled() throws Exception {
        JavaEditor ed = editor(null);
        type(ed, "kept\n");
        // The close request is queued with invokeLater because closing shows a modal question,
        // which this thread answers.
        SwingUtilities.invokeLater(() -> ed.dispatchEvent(new WindowEvent(ed, WindowEvent.WINDOW_CLOSING)));
        answer("Document has changed", null, "Cancel");
        assertTrue(ed.isShowing());

        // Yes, then cancelling the Save As of the never-saved text, stays too
        SwingUtilities.invokeLater(() -> ed.dispatchEvent(new WindowEvent(ed, WindowEvent.WINDOW_CLOSING)));
        // Yes leads to Save As for the never-saved text, and cancelling that keeps the window
        // showing as well.
        answer("Document has changed", null, "Yes");
        choose("Save", null);
        assertTrue(ed.isShowing());
    }
}
