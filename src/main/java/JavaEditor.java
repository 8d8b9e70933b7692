/*
 * A single-window Swing editor for Java and Python source that loads and saves text files,
 * optionally colours keywords and comments, keeps a line-number gutter in step with the text,
 * prints pages, and launches compile and run commands whose output goes to a console window. The
 * JavaEditor frame owns the text pane and shared state such as the current file, the changed flag
 * and the colour attribute sets. Inner listener classes (file, edit, options, command, print,
 * colour) are wired to the menu items and buttons in the constructor and act on that state. A
 * document listener marks the text changed, grows the gutter and records a pending range to
 * recolour; the next mouse move over the text applies it. updateSwitches derives the classpath and
 * class name from the file path and its package line, and the Compile and Run dialogs start with
 * those values.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * JavAppEditor is small java-enabled text editor.
 */
public class JavaEditor extends JFrame {

    /**
     * Holds the Save, Compile and Run buttons; the Toolbar check item in the Options menu hides
     * and shows it.
     */
    private JToolBar toolbar;
    /**
     * Shown as the title of the window opened by the code info command.
     */
    public final String version = "Version 9 September 2016";

    /**
     * Loaded once from the settings file in the user's home directory; if loading fails it is
     * filled with built-in defaults, so later lookups of size, position, font size and the three
     * commands find a value, while the three decoration colours have no default entry.
     */
    private Properties settings;

    /**
     * Text is held in a styled document, so decoration can colour ranges without changing the
     * characters.
     */
    private JTextPane ta;  // the editing area

    /**
     * Sits beside the text inside the same scroll pane so it scrolls with it; it always lists one
     * more number than number_of_lines, starting from 1.
     */
    private JTextArea linenumbers; // to display the line numbers
    /**
     * Last count returned by numberOfLines for the text; the gutter methods compare a fresh count
     * against it to decide whether to append or rebuild.
     */
    private int number_of_lines; // the current number of lines displayed

    private String fontName;
    private int fontStyle;
    private int fontSize;

    /**
     * Modifier mask combined with every accelerator key: the Meta key on Mac, Ctrl elsewhere.
     */
    private int keyAccelerator;  // for Win or Mac or Linux

    /**
     * Vertical bar of the main scroll pane, moved directly by the "up" options command.
     */
    private JScrollBar vert;
    /**
     * Set by the document listener on every insertion or removal and cleared only after a
     * successful load or save; it decides whether exit and open ask to save and whether compile
     * may proceed.
     */
    public boolean changed;

    /**
     * The two Compile controls and the two Run controls are enabled or disabled together by
     * updateSwitches according to the file's extension.
     */
    private JMenuItem compile;
    private JMenuItem run;
    private JButton compileButton;
    private JButton runButton;


    // editor display colors (user configurable)
    public static Color backgroundColor = Color.white;
    public static Color selectionColor = Color.gray;
    public static Color fontColor = Color.black;
    public static Color commentColor = new Color(0, 100, 0);  // dark green
    public static Color keywordColor = new Color(100, 0, 0);  // dark red
    public static Color reservedwordColor = new Color(0, 0, 255);  // blue
    /**
     * Background for the gutter and the toolbar; unlike the colours above it is never read from or
     * written to the settings.
     */
    public static Color shadeColor = Color.lightGray;

    // Java keywords and reserved words for decoration
    public final String[] keywords = {
            "abstract", "double", "int", "strictfp",
            "boolean", "else", "interface", "super",
            "break", "extends", "long", "switch",
            "byte", "final", "native", "synchronized",
            "case", "finally", "new", "this",
            "catch", "float", "package", "throw",
            "char", "for", "private", "throws",
            "class", "protected", "transient",
            "const", "if", "public", "try",
            "continue", "implements", "return", "void",
            "default", "import", "short", "volatile",
            "do", "instanceof", "static", "while"};
    /**
     * Coloured by decorateReservedWords with their own attribute set, using the same boundary
     * rules as keywords.
     */
    public final String[] reservedwords = {"true", "false", "null"};

    /**
     * Each of these sets carries only a foreground colour; decoration replaces a range's
     * attributes with one of them, and the colour widget changes a set in place so later
     * decoration uses the new colour.
     */
    public SimpleAttributeSet fontForeground;  // regular fore color (default is black)
    public SimpleAttributeSet keyWordForeground;
    public SimpleAttributeSet commentForeground;
    public SimpleAttributeSet reservedWordForeground;

    // characters before and after a keyword
    static final char[] lefts = {'=', ' ', ')', ';', ']', '\n', '}'};
    /**
     * Together with lefts these are the only characters accepted right before and right after a
     * word for it to be coloured; both must be sorted for Arrays.binarySearch, which the
     * constructor does.
     */
    static final char[] rights = {' ', ')', '(', '.', ';', '[', '\n', '{'};


    /**
     * Undo and redo actions share undoManager and refresh each other's enabled state and label
     * after every edit, undo or redo.
     */
    protected UndoAction undoAction;
    protected RedoAction redoAction;
    protected UndoManager undoManager = new UndoManager();

    /**
     * The current file, or the working directory when no file has been loaded or saved yet; a
     * directory here makes save fall through to Save As and makes the title show "[unsaved]".
     */
    private File fileSpec;
    /**
     * Created on first use and shared by Open and Save As, so each dialog starts in the folder
     * last used.
     */
    private JFileChooser fileChooser; // file choosing dialog
    /**
     * Both are derived by updateSwitches from fileSpec and the package line, and seed the Run and
     * Compile dialogs.
     */
    private String classPath;
    private String classSpec;
    /**
     * Copy, Cut and Paste popup shown over the text on the platform's popup trigger.
     */
    private JPopupMenu popedit;

    /**
     * Status line, rewritten by reportNews with the line count and the changed marker.
     */
    private JLabel news;  // the bottom panel
    /**
     * Separate frame that receives compile and run output and forwards typed input to the running
     * program.
     */
    private JavaConsole console; // for runtime msgs


    /**
     * Remember whether the console and colour windows were showing when the editor was minimized,
     * so that restoring shows only those again.
     */
    private boolean console_visible;
    private boolean colorWidget_visible;

    /**
     * Shared by Page Setup, which replaces it with the user's choice, and Print, which lays pages
     * out with it.
     */
    private PageFormat pageformat;
    /**
     * Also decides whether printed lines carry a number.
     */
    private boolean linenumbersFlag;
    /**
     * When true, edits schedule recolouring and colour changes recolour the whole text.
     */
    private boolean decorateTextFlag;


    /**
     * Pending range to recolour, from the lowest to the highest edited offset since the last mouse
     * move; (-1, -1) means nothing is pending.
     */
    private Point redecorate;
    /**
     * BorderLayout panel holding the gutter on the west and the text in the centre; the gutter is
     * removed and re-added here when toggled.
     */
    JPanel togetherPanel;

    // for inner classes to refer to outer class
    private final JavaEditor activatorFor = this;

    public FileActivator fileActivator;
    private CommandActivator commandActivator;
    private EditActivator editActivator;
    /**
     * Colour chooser frame, created hidden in the constructor and shown by the Color Chooser menu
     * item.
     */
    private FullColorWidget colorWidget;


    /**
     * Sets the look and feel, builds one editor, loads the file named by the first argument if
     * any, and shows the window on the event thread.
     */
    public static void main(String[] args) {

        // The look and feel must be installed before any component is created, which is why main
        // reads the settings file itself here rather than waiting for the constructor.
        try (FileInputStream in = new FileInputStream(System.getProperty("user.home") + File.separator + "JavAppEditor.settings")) {
            Properties props = new Properties();
            props.load(in);
            UIManager.setLookAndFeel(props.getProperty("lookandfeel"));
        } catch (Exception e) {
           // Any failure (no settings file, no lookandfeel key, an unknown class name) falls back
           // to the platform's own look and feel.
           try {
               UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e1) {
            }
        }

        final JavaEditor tje = new JavaEditor("JavaEditor");
        try {
            // With no argument args[0] throws, which lands in the catch below and just reports
            // that there is no input file; the editor then starts empty.
            tje.open(new File(args[0]).getAbsoluteFile());
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("JavaEditor -- no input file");
        }
        // The Thread object is only used as a Runnable here: invokeLater runs its run method on
        // the event dispatch thread and the thread is never started.
        EventQueue.invokeLater(new Thread() {

            @Override
            public void run() {
                tje.setVisible(true);
            }
        });
    }

    /**
     * Constructor for JavaEditor.
     */
    public JavaEditor(String title) {
        // Sets up colours, settings, window geometry, menus, the text area with its listeners, the
        // gutter, toolbar, colour widget, font, window listeners and console, in that order.
        super(title);

        // initialize lefts and rights arrays (for binary search)
        Arrays.sort(lefts);
        Arrays.sort(rights);

        // initialize colors
        fontForeground = new SimpleAttributeSet();
        // Each attribute set starts with the built-in colour; later the settings may overwrite the
        // colour inside the same set.
        StyleConstants.setForeground(fontForeground, fontColor);

        commentForeground = new SimpleAttributeSet();
        StyleConstants.setForeground(commentForeground, commentColor);

        keyWordForeground = new SimpleAttributeSet();
        StyleConstants.setForeground(keyWordForeground, keywordColor);

        reservedWordForeground = new SimpleAttributeSet();
        StyleConstants.setForeground(reservedWordForeground, reservedwordColor);

        // Mac gets the monaco font and the Meta key; every other system gets the logical
        // monospaced font and Ctrl.
        if (System.getProperty("os.name").indexOf("Mac") >= 0) {
            fontName = "monaco";
            keyAccelerator = InputEvent.META_DOWN_MASK;
        } else {
            fontName = "monospaced";
            keyAccelerator = InputEvent.CTRL_DOWN_MASK;
        }

        fontStyle = Font.PLAIN;

        // get user settings
        settings = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("user.home") + File.separator + "JavAppEditor.settings")) {
            settings.load(in);
        } catch (Exception e) {
            // The printed exception is the only trace that the file was missing or unreadable; the
            // values put below then act as the settings.
            System.out.println(e);
            // set defaults
            settings.put("width", "500");
            settings.put("height", "555");
            settings.put("x", "400");
            settings.put("y", "100");
            settings.put("fontsize", "14");
            // Colours are stored as "red,green,blue" text, e.g. white becomes "255,255,255", and
            // are parsed back by splitting on commas further down.
            settings.put("backgroundcolor", String.valueOf(backgroundColor.getRed()) + "," + String.valueOf(backgroundColor.getGreen()) + "," + String.valueOf(backgroundColor.getBlue()));
            settings.put("selectioncolor", String.valueOf(selectionColor.getRed()) + "," + String.valueOf(selectionColor.getGreen()) + "," + String.valueOf(selectionColor.getBlue()));
            settings.put("compilecommand", "javac");
            settings.put("runcommand", "java");
            settings.put("runPYcommand", "python");

        }

        // set window size and location
        try {
            // Any missing or non-numeric size or position entry makes parseInt or trim throw, and
            // the whole window falls back to 500 by 500 at (400, 100).
            setSize(Integer.parseInt(settings.getProperty("width").trim()),
                    Integer.parseInt(settings.getProperty("height").trim()));
            setLocation(Integer.parseInt(settings.getProperty("x").trim()),
                    Integer.parseInt(settings.getProperty("y").trim()));
        } catch (Exception e) {
            setSize(500, 500);
            setLocation(400, 100);
        }

        // instances of the inner classes that do the work
        fileActivator = new FileActivator();
        commandActivator = new CommandActivator();
        editActivator = new EditActivator();

        // Closing the window does nothing by itself; the window listener below calls exitExam,
        // which decides whether to save, exit or stay.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        // Starts as the working directory, meaning no file yet, until open or Save As sets a real
        // file.
        fileSpec = new File(System.getProperty("user.dir"));
        fileChooser = null;  // lazy intialize

        boolean isWindows = System.getProperty("os.name").indexOf("Windows") >= 0;

        undoAction = new UndoAction();
        // Undo is bound to the accelerator modifier plus U and Redo to the modifier plus R.
        undoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, keyAccelerator));
        redoAction = new RedoAction();
        redoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, keyAccelerator));

        // Menus, accelerator keys and action listeners
        JMenuBar mainmenu = new JMenuBar();
        setJMenuBar(mainmenu);

        // Swing renders menu labels that begin with an html tag as HTML, which gives this menu its
        // coloured symbol.
        JMenu filemenu = new JMenu("<html><font color=\"RED\">&hearts;</font> JavApp");
        mainmenu.add(filemenu);

        JMenuItem menuitem;
        menuitem = new JMenuItem("New");
        menuitem.addActionListener(fileActivator);
        menuitem.setActionCommand("new");
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, keyAccelerator));
        filemenu.add(menuitem);

        menuitem = new JMenuItem("Open");
        menuitem.addActionListener(fileActivator);
        menuitem.setActionCommand("open");
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, keyAccelerator));
        filemenu.add(menuitem);

        menuitem = new JMenuItem("Save");
        menuitem.addActionListener(fileActivator);
        menuitem.setActionCommand("save");
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyAccelerator));
        filemenu.add(menuitem);

        menuitem = new JMenuItem("Save As");
        menuitem.addActionListener(fileActivator);
        menuitem.setActionCommand("saveas");
        // Save As uses the same letter as Save with Shift added to the modifier mask.
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK + keyAccelerator));
        filemenu.add(menuitem);

        filemenu.addSeparator();

        // One print activator serves both Page Setup and Print, so both share pageformat.
        PrintActivator pa = new PrintActivator();
        menuitem = new JMenuItem("Page Setup");
        menuitem.addActionListener(pa);
        menuitem.setActionCommand("pagesetup");
        filemenu.add(menuitem);

        menuitem = new JMenuItem("Print");
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, keyAccelerator));
        menuitem.addActionListener(pa);
        menuitem.setActionCommand("print");
        filemenu.add(menuitem);

        JMenu editmenu = new JMenu("Edit");
        mainmenu.add(editmenu);

        menuitem = new JMenuItem("Select All");
        menuitem.addActionListener(editActivator);
        menuitem.setActionCommand("selectall");
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, keyAccelerator));
        editmenu.add(menuitem);
        editmenu.addSeparator();

        JMenuItem copyItem = new JMenuItem("Copy");
        copyItem.addActionListener(editActivator);
        copyItem.setActionCommand("copy");
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, keyAccelerator));

        JMenuItem cutItem = new JMenuItem("Cut");
        cutItem.addActionListener(editActivator);
        cutItem.setActionCommand("cut");
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, keyAccelerator));

        JMenuItem pasteItem = new JMenuItem("Paste");
        pasteItem.addActionListener(editActivator);
        pasteItem.setActionCommand("paste");
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, keyAccelerator));


        editmenu.add(copyItem);
        editmenu.add(cutItem);
        editmenu.add(pasteItem);

        editmenu.addSeparator();
        JMenuItem undo = new JMenuItem("Undo");
        // setAction takes the label, enabled state and accelerator from the action, so the item
        // follows updateUndoState and updateRedoState.
        undo.setAction(undoAction);
        JMenuItem redo = new JMenuItem("Redo");
        redo.setAction(redoAction);
        editmenu.add(undo);
        editmenu.add(redo);

        editmenu.addSeparator();
        JMenuItem find = new JMenuItem("Find");
        find.addActionListener(editActivator);
        find.setActionCommand("find");
        find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, keyAccelerator));
        JMenuItem findagain = new JMenuItem("Find Again");
        findagain.addActionListener(editActivator);
        findagain.setActionCommand("findagain");
        findagain.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, keyAccelerator));
        editmenu.add(find);
        editmenu.add(findagain);

        editmenu.addSeparator();
        menuitem = new JMenuItem("Indent selection");
        menuitem.addActionListener(editActivator);
        menuitem.setActionCommand("indent");
        editmenu.add(menuitem);

        editmenu.addSeparator();
        menuitem = new JMenuItem("goto line");
        menuitem.addActionListener(editActivator);
        menuitem.setActionCommand("goline");
        editmenu.add(menuitem);

        // define popup menu for text menu options
        popedit = new JPopupMenu();
        // the same menu items appear
        JMenuItem copyItem2 = new JMenuItem("Copy");
        copyItem2.addActionListener(editActivator);
        copyItem2.setActionCommand("copy");
        JMenuItem cutItem2 = new JMenuItem("Cut");
        cutItem2.addActionListener(editActivator);
        cutItem2.setActionCommand("cut");
        JMenuItem pasteItem2 = new JMenuItem("Paste");
        pasteItem2.addActionListener(editActivator);
        pasteItem2.setActionCommand("paste");
        popedit.add(copyItem2);
        popedit.add(cutItem2);
        popedit.add(pasteItem2);


        OptionsActivator options = new OptionsActivator();
        JMenu optionsmenu = new JMenu("Options");
        // Only on Windows does the Options menu get a keyboard mnemonic.
        if (isWindows) optionsmenu.setMnemonic('O');
        mainmenu.add(optionsmenu);

        // Starts checked with the gutter shown; selecting it sends "showlinenumbers", which
        // toggles the flag set next.
        JCheckBoxMenuItem linenumberItem = new JCheckBoxMenuItem("Line Numbers", true);
        linenumberItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, keyAccelerator));
        linenumberItem.addActionListener(options);
        linenumberItem.setActionCommand("showlinenumbers");
        linenumbersFlag = true;
        optionsmenu.add(linenumberItem);


        // Starts unchecked; the decorate command toggles decoration on the whole text.
        JCheckBoxMenuItem decorateItem = new JCheckBoxMenuItem("Java Decoration", false);
        decorateItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, keyAccelerator));
        decorateItem.addActionListener(options);
        decorateItem.setActionCommand("decorate");
        decorateTextFlag = false;
        optionsmenu.add(decorateItem);


        // No action command is set, so Swing reports the item's label "Toolbar" as the command,
        // which is what OptionsActivator tests for.
        JCheckBoxMenuItem toolbarItem = new JCheckBoxMenuItem("Toolbar", true);
        toolbarItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, keyAccelerator));
        toolbarItem.addActionListener(options);
        optionsmenu.add(toolbarItem);


        JMenu fontmenu = new JMenu("Font Size");
        optionsmenu.add(fontmenu);

        // The group keeps at most one size selected; the constructor later selects the one
        // matching the loaded font size.
        ButtonGroup bg = new ButtonGroup();
        JRadioButtonMenuItem rb10 = new JRadioButtonMenuItem("10");
        bg.add(rb10);
        rb10.addActionListener(options);
        // The command is "fontsize" followed by the number, so the options activator gets the size
        // by cutting off the first eight characters.
        rb10.setActionCommand("fontsize10");
        fontmenu.add(rb10);
        JRadioButtonMenuItem rb12 = new JRadioButtonMenuItem("12");
        bg.add(rb12);
        rb12.addActionListener(options);
        rb12.setActionCommand("fontsize12");
        fontmenu.add(rb12);
        JRadioButtonMenuItem rb14 = new JRadioButtonMenuItem("14");
        bg.add(rb14);
        rb14.addActionListener(options);
        rb14.setActionCommand("fontsize14");
        fontmenu.add(rb14);
        JRadioButtonMenuItem rb16 = new JRadioButtonMenuItem("16");
        bg.add(rb16);
        rb16.addActionListener(options);
        rb16.setActionCommand("fontsize16");
        fontmenu.add(rb16);
        JRadioButtonMenuItem rb18 = new JRadioButtonMenuItem("18");
        bg.add(rb18);
        rb18.addActionListener(options);
        rb18.setActionCommand("fontsize18");
        fontmenu.add(rb18);
        JRadioButtonMenuItem rb20 = new JRadioButtonMenuItem("20");
        bg.add(rb20);
        rb20.addActionListener(options);
        rb20.setActionCommand("fontsize20");
        fontmenu.add(rb20);
        JRadioButtonMenuItem rb22 = new JRadioButtonMenuItem("22");
        bg.add(rb22);
        rb22.addActionListener(options);
        rb22.setActionCommand("fontsize22");
        fontmenu.add(rb22);
        JRadioButtonMenuItem rb24 = new JRadioButtonMenuItem("24");
        bg.add(rb24);
        rb24.addActionListener(options);
        rb24.setActionCommand("fontsize24");
        fontmenu.add(rb24);


        menuitem = new JMenuItem("Color Chooser");
        menuitem.addActionListener(options);
        menuitem.setActionCommand("colors");
        optionsmenu.add(menuitem);

        optionsmenu.addSeparator();
        menuitem = new JMenuItem("Save Settings");
        menuitem.addActionListener(options);
        menuitem.setActionCommand("save_settings");
        optionsmenu.add(menuitem);

        menuitem = new JMenuItem("About JavaEditor");
        menuitem.addActionListener(options);
        menuitem.setActionCommand("info");
        optionsmenu.add(menuitem);

        // files dropped on the menu bar open in JavaEditor, as on the launcher icon
        mainmenu.setTransferHandler(new AppDropFileHandler());

        // code menu
        JMenu codemenu = new JMenu("Code");
        mainmenu.add(codemenu);

        // compile and run accelerator keys
        compile = new JMenuItem("Compile");
        compile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, keyAccelerator));
        compile.addActionListener(commandActivator);
        compile.setActionCommand("compile");
        run = new JMenuItem("Run");
        run.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, keyAccelerator));
        run.addActionListener(commandActivator);
        run.setActionCommand("run");
        codemenu.add(compile);
        codemenu.add(run);

        codemenu.addSeparator();
        menuitem = new JMenuItem("KILL run");
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, keyAccelerator));
        menuitem.addActionListener(commandActivator);
        menuitem.setActionCommand("kill");
        codemenu.add(menuitem);

        codemenu.addSeparator();
        menuitem = new JMenuItem("<html><font color=\"RED\">?<font color=\"GREEN\">?<font color=\"BLUE\">?</font></font></font> code info");
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, keyAccelerator));
        menuitem.addActionListener(commandActivator);
        menuitem.setActionCommand("info");
        codemenu.add(menuitem);


        // The text pane is created only after the menus, since the menu listeners reach it only
        // when they fire.
        ta = new JTextPane();
        ta.setDragEnabled(true); // for dnd
        ta.setMargin(new Insets(0, 5, 0, 5));

        // The document listener tracks changes, the gutter and the pending recolour range; the
        // undo listener feeds undoManager; the mouse listener shows the popup.
        ta.getDocument().addDocumentListener(new DocumentActivator());
        ta.getDocument().addUndoableEditListener(new QUndoableEditListener());
        ta.addMouseListener(editActivator);

        // Starts with no pending range.
        redecorate = new Point(-1, -1);
        // Recolouring is deferred to the next mouse move because the styled document may not be
        // modified from inside its own DocumentListener callbacks.
        ta.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                // Applies the range collected since the last move, then clears it even when
                // decoration is off, so stale offsets never accumulate.
                if (decorateTextFlag && redecorate.x >= 0) {
                    redecorate(redecorate.x, redecorate.y);
                }
                redecorate.x = -1;
                redecorate.y = -1;
            }
        });

        linenumbers = new JTextArea();
        // The gutter is read-only; its only interaction is the double click below.
        linenumbers.setBackground(shadeColor);
        linenumbers.setEditable(false);
        linenumbers.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A double click rebuilds the gutter when its count is out of step with the text,
                // then puts its caret back; the catch covers a position that no longer exists in
                // the shorter list.
                if (e.getClickCount() > 1) {
                    int pos = linenumbers.getCaretPosition();
                    renumberLines();
                    try {
                        linenumbers.setCaretPosition(pos);
                    } catch (Exception ee) {
                    }
                }
            }
        });

        news = new JLabel("<html>   <b>JavaEditor</b> is <i>ready</i> </html> ");

        togetherPanel = new JPanel();

        // toolbar buttons

        toolbar = new JToolBar();
        toolbar.setBackground(shadeColor);

        // createToolTip only builds a tooltip object; the text set next is what is displayed.
        JButton savebutton = new JButton("Save");
        savebutton.createToolTip();
        savebutton.setToolTipText("<html><b>save</b> to file");
        savebutton.setBackground(shadeColor);
        savebutton.addActionListener(fileActivator);
        savebutton.setActionCommand("save");
        toolbar.add(savebutton);

        compileButton = new JButton("Compile");
        compileButton.createToolTip();
        compileButton.setToolTipText("<html><b>compile</b>");
        compileButton.setBackground(shadeColor);
        compileButton.addActionListener(commandActivator);
        compileButton.setActionCommand("compile");
        toolbar.add(compileButton);

        runButton = new JButton("Run");
        runButton.createToolTip();
        runButton.setToolTipText("<html><b>run</b> <tt>main</tt>");
        runButton.setBackground(shadeColor);
        runButton.addActionListener(commandActivator);
        runButton.setActionCommand("run");
        toolbar.add(runButton);

        togetherPanel.setLayout(new BorderLayout());
        // The flag was set to true a few lines above, so the gutter is always present in a new
        // window.
        if (linenumbersFlag) {
            togetherPanel.add("West", linenumbers);
        }

        togetherPanel.add("Center", ta);

        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add("North", toolbar);

        // The gutter and text scroll together as one panel; unit and block increments are set in
        // pixels for both bars.
        JScrollPane scrollpane = new JScrollPane(togetherPanel);
        vert = scrollpane.getVerticalScrollBar();
        vert.setUnitIncrement(20);
        vert.setBlockIncrement(40);
        JScrollBar hor = scrollpane.getHorizontalScrollBar();
        hor.setUnitIncrement(20);
        hor.setBlockIncrement(40);

        cp.add("Center", scrollpane);
        cp.add("South", news);

        try {
            // Each of the five colours is read and applied in turn; a missing key gives null and
            // throws, stopping the remaining ones.
            String[] backgroundRgb = settings.getProperty("backgroundcolor").trim().split(",");
            backgroundColor = new Color(Integer.parseInt(backgroundRgb[0]),
                    Integer.parseInt(backgroundRgb[1]), Integer.parseInt(backgroundRgb[2]));
            ta.setBackground(backgroundColor);

            String[] selectionRgb = settings.getProperty("selectioncolor").trim().split(",");
            selectionColor = new Color(Integer.parseInt(selectionRgb[0]),
                    Integer.parseInt(selectionRgb[1]), Integer.parseInt(selectionRgb[2]));
            ta.setSelectionColor(selectionColor);

            String[] commentRgb = settings.getProperty("commentcolor").trim().split(",");
            commentColor = new Color(Integer.parseInt(commentRgb[0]),
                    Integer.parseInt(commentRgb[1]), Integer.parseInt(commentRgb[2]));
            StyleConstants.setForeground(commentForeground, commentColor);

            String[] keywordRgb = settings.getProperty("keywordcolor").trim().split(",");
            keywordColor = new Color(Integer.parseInt(keywordRgb[0]),
                    Integer.parseInt(keywordRgb[1]), Integer.parseInt(keywordRgb[2]));
            StyleConstants.setForeground(keyWordForeground, keywordColor);

            String[] reservedwordRgb = settings.getProperty("reservedwordcolor").trim().split(",");
            reservedwordColor = new Color(Integer.parseInt(reservedwordRgb[0]),
                    Integer.parseInt(reservedwordRgb[1]), Integer.parseInt(reservedwordRgb[2]));
            StyleConstants.setForeground(reservedWordForeground, reservedwordColor);


        } catch (Exception e) {
            System.out.println("Color not set.");
            ta.setBackground(backgroundColor);
            ta.setSelectionColor(selectionColor);
        }

        // Editor colors chooser widget
        colorWidget = new FullColorWidget();

        try {
            // The gutter uses the same font as the text so its rows line up with text lines.
            fontSize = Integer.parseInt(settings.getProperty("fontsize").trim());
            Font font = new Font(fontName, fontStyle, fontSize);
            ta.setFont(font);
            linenumbers.setFont(font);
            // select menu radio button:
            switch (fontSize) {
                case 10:
                    rb10.setSelected(true);
                    break;
                case 12:
                    rb12.setSelected(true);
                    break;
                case 14:
                    rb14.setSelected(true);
                    break;
                case 16:
                    rb16.setSelected(true);
                    break;
                case 18:
                    rb18.setSelected(true);
                    break;
                case 20:
                    rb20.setSelected(true);
                    break;
                case 22:
                    rb22.setSelected(true);
                    break;
                case 24:
                    rb24.setSelected(true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Used when the font size entry is missing or not a number.
            fontSize = 14;
            Font font = new Font(fontName, fontStyle, fontSize);
            ta.setFont(font);
            linenumbers.setFont(font);
            rb14.setSelected(true);

        }

        // Building the text pane fires no edits, but this resets the state explicitly before the
        // window is shown.
        changed = false;
        console_visible = false;
        colorWidget_visible = false;

        // handle minimize to dock and restore
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {

                exitExam();

            }

            @Override
            public void windowIconified(WindowEvent e) {
                // console is created later in this constructor, but these callbacks fire only once
                // the window exists on screen, by which time it is set.
                if (console.isVisible()) {
                    console_visible = true;
                    console.setVisible(false);
                } else {
                    console_visible = false;
                }

                if (colorWidget.isVisible()) {
                    colorWidget_visible = true;
                    colorWidget.setVisible(false);
                } else {
                    colorWidget_visible = false;
                }

            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                if (console_visible) {
                    console.setVisible(true);
                }
                if (colorWidget_visible) {
                    colorWidget.setVisible(true);
                }

            }
        });

        // set cursor
        ta.setCaretPosition(0);
        ta.setCaretColor(Color.blue);

        // Created after fontSize and the colour statics are final, because the console reads them
        // for its own font and colours.
        console = new JavaConsole(this);
        console.setSize(500, 300);
        console.setLocation(0, 0);

        // initialize line numbers
        number_of_lines = 1;

        linenumbers.append("1 \n");
        linenumbers.append("2 \n");

        // Default page layout until the user runs Page Setup.
        pageformat = new PageFormat();

    }// end of constructor


    /**
     * Turning on colours keywords, then reserved words, then comments over the whole text, so a
     * keyword inside a comment ends up in the comment colour; turning off resets every character
     * to the plain foreground. Empty text returns at once.
     */
    void decorateText(boolean on) { // decorate or plain-ize the text widget ...
        int nn = ta.getText().length();
        if (nn == 0) return;
        if (on) { // DECORATE IT
            try {
                decorateKeyWords(0, nn - 1);
                decorateReservedWords(0, nn - 1);
                decorateComments(0, nn - 1);
            } catch (Exception e1) {
                System.out.println(e1);
            }
        } else { // PLAIN-IZE IT
            ta.getStyledDocument().setCharacterAttributes(0, nn, fontForeground, true);
        }
    }

    /**
     * Colours block comments starting within start..stop, and line comments introduced by "//" or
     * "%%" that start at or before stop.
     */
    void decorateComments(int start, int stop) {

        StyledDocument doc = ta.getStyledDocument();
        String tt = ta.getText();
        int at, til;

        // special-case comments: /* and */
        at = tt.indexOf("/*", start);
        while (at >= 0 && at <= stop) {
            // make sure /* is not inside a string
            if (at == 0 || (at > 0 && tt.charAt(at - 1) != '\"')) {
                til = tt.indexOf("*/", at);
                if (til >= at) { // matches /*
                    // color the /*   */ combo
                    doc.setCharacterAttributes(at, til - at + 2, commentForeground, true);
                    at = tt.indexOf("/*", til + 2);
                } else { // doesn't match
                    at = tt.indexOf("/*", at + 2);
                }
            } else {
                // Skips past the quote-prefixed opener before searching again.
                at = tt.indexOf("/*", at + 3);
            }
        }
        // special-case comments: //
        at = tt.indexOf("//", 0);
        while (at >= 0 && at <= stop) {
            til = tt.indexOf('\n', at);
            // indexOf returns -1 when the comment is on the last line with no newline, so the end
            // becomes the last character; e.g. "a // b" colours offsets 2 to 5.
            if (at > til) til = tt.length() - 1; // for very last line ..
            doc.setCharacterAttributes(at, til - at + 1, commentForeground, true);
            at = tt.indexOf("//", til);
        }
        // special-case comments: % %
        at = tt.indexOf("%%", 0);
        // "%%" line comments are coloured the same way as "//" comments.
        while (at >= 0 && at <= stop) {
            til = tt.indexOf('\n', at);
            if (at > til) til = tt.length() - 1; // for very last line ..
            doc.setCharacterAttributes(at, til - at + 1, commentForeground, true);
            at = tt.indexOf("%%", til);
        }
    }

    /**
     * Colours every keyword occurrence starting between start and stop that is preceded by a
     * character in lefts (or starts the text) and followed by one in rights (or ends the text).
     */
    void decorateKeyWords(int start, int stop) {

        StyledDocument doc = ta.getStyledDocument();
        String tt = ta.getText();
        int at, til;

        for (int i = 0; i < keywords.length; i++) {
            String kw = keywords[i];
            int kwlen = kw.length();
            at = tt.indexOf(kw, start);
            while (at >= 0 && at <= stop) {
                til = at + kwlen;  // position beyond the keyword
                if (at == 0 || Arrays.binarySearch(lefts, tt.charAt(at - 1)) >= 0) // left OK, test right
                    if (til == tt.length() || Arrays.binarySearch(rights, tt.charAt(til)) >= 0) {
                        doc.setCharacterAttributes(at, kwlen, keyWordForeground, true);
                    }
                // The next search begins one past the character that follows the match.
                at = tt.indexOf(kw, til + 1);
            }
        }
    }

    /**
     * Same scan and boundary rules as decorateKeyWords, applied to true, false and null with the
     * reserved-word colour.
     */
    void decorateReservedWords(int start, int stop) {

        StyledDocument doc = ta.getStyledDocument();
        String tt = ta.getText();
        int at, til;

        for (int i = 0; i < reservedwords.length; i++) {
            String kw = reservedwords[i];
            int kwlen = kw.length();
            at = tt.indexOf(kw, start);
            while (at >= 0 && at <= stop) {
                til = at + kwlen;  // position beyond the keyword
                if (at == 0 || Arrays.binarySearch(lefts, tt.charAt(at - 1)) >= 0) // left OK, test right
                    if (til == tt.length() || Arrays.binarySearch(rights, tt.charAt(til)) >= 0) {
                        doc.setCharacterAttributes(at, kwlen, reservedWordForeground, true);
                    }
                at = tt.indexOf(kw, til + 1);
            }
        }
    }

    /**
     * Walks back from k to just after the previous newline; e.g. in "ab\ncd" position 4 gives 3.
     * Returns -1 when k is outside the text.
     */
    int lineStart(String s, int k) { // return start index of line containing k

        int at;
        if (k < 0 || k >= s.length()) {
            return -1;
        } else if (k == 0) return 0; // first line
        // find preceding newline
        at = k;
        while (at > 0) {
            if (s.charAt(at - 1) == '\n') break;
            at--;
        }
        return at;
    }

    /**
     * Walks forward from k to the next newline or to the text length; unlike lineStart, k equal to
     * the length is accepted and returned as is.
     */
    int lineEnd(String s, int k) { // return end index of the line containing k
        int at;
        if (k < 0 || k > s.length()) return -1;
        at = k;
        while (at < s.length()) {
            if (s.charAt(at) == '\n') break;
            at++;
        }
        return at; // '\n' may not exist--maybe after-the-end position
    }

    Point commentBoundary(String s, int k) { // k is offset on a line ...

        int at, til;
        // special-case comments: /* and */
        at = s.indexOf("/*", 0);
        while (at >= 0 && at <= k) {
            // make sure /* is not inside a string
            if (at == 0 || (at > 0 && s.charAt(at - 1) != '\"')) {
                til = s.indexOf("*/", at);
                if (til >= k) { // matches /*
                    return new Point(at, til);
                } else { // doesn't match
                    at = s.indexOf("/*", at + 2);
                }
            } else {
                at = s.indexOf("/*", at + 3);
            }
        }
        // k in a regular comment (not /* */)
        // return half-baked pair
        return new Point(k, k);
    }

    /**
     * Recolours the edited range widened to whole lines and, where a block comment encloses an
     * end, to that comment; the range is first reset to plain text and then decorated again.
     */
    void redecorate(int last, int future) {

        String s = ta.getText();
        int n = s.length();
        // Clamps the range to the text, which matters after a removal, whose recorded end can
        // point past the now shorter text.
        int start = last <= 0 ? 0 : last;
        int stop = future < n ? future : n - 1;
        Point p1 = commentBoundary(s, lineStart(s, start));
        Point p2 = commentBoundary(s, lineEnd(s, stop));
        // style enclosed portion:
        ta.getStyledDocument().setCharacterAttributes(p1.x, p2.y - p1.x + 1, fontForeground, true);
        // now re-color keywords
        try {
            decorateKeyWords(p1.x, p2.y);
            decorateReservedWords(p1.x, p2.y);
            decorateComments(p1.x, p2.y);
        } catch (Exception e) {
            System.out.println(e);
        }
    }


    // ************************************************************************
    // *****************      A C T I V A T O R S      ************************
    // ************************************************************************

    // handles undoable edits
    protected class QUndoableEditListener implements UndoableEditListener {

        @Override
        public void undoableEditHappened(UndoableEditEvent e) {
            // Attribute changes made by decoration arrive with the presentation name "style
            // change" and are filtered here.
            if (!e.getEdit().getPresentationName().trim().equals("style change")) {
                //Remember the edit and update the menus
                undoManager.addEdit(e.getEdit());
                undoAction.updateUndoState();
                redoAction.updateRedoState();
            }
        }
    }// end of inner class QUndoableEditListener

    /**
     * Undoes one step of undoManager and refreshes both actions; disabled until there is something
     * to undo.
     */
    class UndoAction extends AbstractAction {

        public UndoAction() {
            super("Undo");
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                undoManager.undo();

            } catch (CannotUndoException ex) {
                System.out.println("Unable to undo: " + ex);
                ex.printStackTrace();
            }
            updateUndoState();
            redoAction.updateRedoState();
        }

        protected void updateUndoState() {
            if (undoManager.canUndo()) {
                setEnabled(true);
                // The label follows the manager's wording, such as "Undo addition", while an undo
                // is available.
                putValue(Action.NAME, undoManager.getUndoPresentationName());
            } else {
                setEnabled(false);
                putValue(Action.NAME, "Undo");
            }
        }
    }// end of inner class UndoAction

    /**
     * Mirror of UndoAction for redo, refreshing both actions after each redo.
     */
    class RedoAction extends AbstractAction {

        public RedoAction() {
            super("Redo");
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                undoManager.redo();
            } catch (CannotRedoException ex) {
                System.out.println("Unable to redo: " + ex);
                ex.printStackTrace();
            }
            updateRedoState();
            undoAction.updateUndoState();
        }

        protected void updateRedoState() {
            if (undoManager.canRedo()) {
                setEnabled(true);
                putValue(Action.NAME, undoManager.getRedoPresentationName());
            } else {
                setEnabled(false);
                putValue(Action.NAME, "Redo");
            }
        }
    }// end of inner class RedoAction

    // *************************************************************************

    public synchronized void open(File fileSpec) {
        try {
            FileReader fr = new FileReader(fileSpec);
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sbuf = new StringBuffer();
            String sep = "\n";
            String line = "";
            while (line != null) {
                // readLine strips the line terminator and every line gets "\n" back, so CRLF files
                // become LF and the text always ends with a newline.
                if ((line = br.readLine()) != null) {
                    sbuf.append(line);
                    sbuf.append(sep);
                }
            }
            br.close();
            String ss = sbuf.toString();
            ta.setText(ss);
            renumberLines();
            // These run after setText on purpose: setText fires insert events that set changed, so
            // it must be cleared afterwards.
            this.fileSpec = fileSpec;
            changed = false;
            reportNews();
            updateSwitches();
            ta.setCaretPosition(0);
        } catch (Exception e) {
            this.fileSpec = new File(System.getProperty("user.dir"));
            reportNews();
            updateSwitches();
        }
    }

    /**
     * Only a changed, non-empty text prompts; Yes saves and exits if the save cleared changed, No
     * exits at once, Cancel or closing the dialog keeps the editor open. System.exit ends the
     * process, closing every window opened with New.
     */
    public void exitExam() {
        if (changed && !ta.getText().equals("")) {
            Toolkit.getDefaultToolkit().beep();
            int reply = JOptionPane.showConfirmDialog(this, "Save before exit?", "Document has changed",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (reply == JOptionPane.YES_OPTION) { // save, then exit
                fileActivator.save();
                // a cancelled or failed save leaves the text changed and the editor open
                if (!changed) System.exit(0);
            } else if (reply == JOptionPane.NO_OPTION) { // exit without saving
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
    }

    // *************************************************************************

    // the doc insertion-removal listener
    class DocumentActivator implements DocumentListener {

        /**
         * On insert: mark changed, append gutter numbers if the count grew, and widen the pending
         * recolour range; e.g. pending (10, 15) and an insert of 3 at offset 4 become (4, 15).
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
            changed = true;
            updateLineNumbering();
            if (decorateTextFlag) {
                int at = e.getOffset();
                int num = e.getLength();
                // expect future decoration on change:
                if (redecorate.x < 0) {
                    redecorate.x = at;
                    redecorate.y = at + num;
                } else {
                    redecorate.x = Math.min(redecorate.x, at);
                    redecorate.y = Math.max(at + num, redecorate.y);
                }
            }
            reportNews();
        }

        /**
         * Fired for attribute changes such as decoration, so it refreshes the status line but
         * leaves changed untouched.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
            reportNews();
            updateLineNumbering();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // Removal can lower the line count, which appending cannot handle, so the gutter is
            // rebuilt here instead.
            changed = true;
            renumberLines();
            if (decorateTextFlag) {
                // The removed length is still added to the end, so the range may extend past the
                // shortened text; redecorate clamps it.
                int at = e.getOffset();
                int num = e.getLength();
                // expect future decoration on change:
                if (redecorate.x < 0) {
                    redecorate.x = at;
                    redecorate.y = at + num;
                } else {
                    redecorate.x = Math.min(redecorate.x, at);
                    redecorate.y = Math.max(at + num, redecorate.y);
                }
            }
            reportNews();
        }

    }//end of inner class DocumentActivator
    // *************************************************************************

    /**
     * File action activator and associated methods
     */
    class FileActivator implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();

            if (cmd.equals("new")) {
                // New builds a separate editor window in the same process with its own text, file
                // and settings read from the file again.
                final JavaEditor newed = new JavaEditor("JavaEditor");

                EventQueue.invokeLater(new Thread() {

                    @Override
                    public void run() {
                        newed.setVisible(true);
                    }
                });

            } else if (cmd.equals("save")) save();
            else if (cmd.equals("saveas")) saveAs();
            else if (cmd.equals("open")) {
                if (changed == false) {  // open allowed
                    open();
                } else if (changed == true) {
                    Toolkit.getDefaultToolkit().beep();
                    int reply = JOptionPane.showConfirmDialog(activatorFor,
                            "Save before open?", "Document has changed", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                    if (reply == JOptionPane.YES_OPTION) { // save, open
                        save();
                        // a cancelled or failed save keeps the text, and nothing is opened
                        if (!changed) open();
                    } else if (reply == JOptionPane.NO_OPTION) { // open without saving
                        open();
                    }
                }
            }
            reportNews();
        }

        /**
         * Shows the open dialog starting at the current file, loads the chosen file line by line
         * and makes it current; a read error shows a dialog and keeps the old text.
         */
        synchronized void open() {

            String line;
            String sep = "\n";

            // Lazy creation; preselecting fileSpec puts the dialog in that file's folder, or in
            // the working directory before any file.
            if (fileChooser == null) fileChooser = new JFileChooser();
            fileChooser.setSelectedFile(fileSpec);
            int rval = fileChooser.showOpenDialog(activatorFor);
            if (rval == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                try {
                    FileReader fr = new FileReader(selectedFile);
                    BufferedReader br = new BufferedReader(fr);
                    StringBuffer sbuf = new StringBuffer();
                    line = "";
                    while (line != null) {
                        if ((line = br.readLine()) != null) {
                            sbuf.append(line);
                            sbuf.append(sep);
                        }
                    }
                    br.close();
                    String ss = sbuf.toString();
                    ta.setText(ss);
                    renumberLines();

                    // reset variables
                    changed = false;
                    fileSpec = selectedFile;
                    reportNews();
                    updateSwitches();
                } catch (Exception ee) {
                    Toolkit.getDefaultToolkit().beep();
                    JOptionPane.showMessageDialog(activatorFor, ee.toString(),
                            "Bad file name ...", JOptionPane.WARNING_MESSAGE);
                }
            }
            // The caret moves to the top even when the dialog is cancelled.
            ta.setCaretPosition(0);  // move to top ...
        }// end-of-open

        /**
         * Writes the text to the current file; when there is no file yet (fileSpec is a directory)
         * it defers to saveAs. A write error is only printed and leaves changed set, which
         * exitExam and Open rely on.
         */
        synchronized void save() {
            if (!fileSpec.isDirectory()) {  // ok to save
                try {
                    FileWriter fw = new FileWriter(fileSpec);
                    fw.write(ta.getText());
                    fw.close();
                    changed = false;
                } catch (IOException ee) {
                    System.out.println(ee);
                }
                updateSwitches();
                reportNews();
            } else {
                saveAs();
            }
        }// end-of-save

        /**
         * Asks for a target file, confirms overwriting an existing one, writes the text and makes
         * that file current; cancelling the chooser leaves everything as is.
         */
        synchronized void saveAs() {
            boolean ok = true;
            if (fileChooser == null) fileChooser = new JFileChooser();
            fileChooser.setSelectedFile(fileSpec);
            int rval = fileChooser.showSaveDialog(activatorFor);
            if (rval == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile.isFile()) {
                    Toolkit.getDefaultToolkit().beep();
                    int reply = JOptionPane.showConfirmDialog(activatorFor,
                            selectedFile + " already exists.  Save anyway?", "Existing file ... ",
                            JOptionPane.YES_NO_OPTION);
                    // Only an explicit No skips the write; closing the confirmation dialog still
                    // saves.
                    if (reply == JOptionPane.NO_OPTION) ok = false;
                }
                if (ok) {
                    try {
                        FileWriter fw = new FileWriter(selectedFile);
                        fw.write(ta.getText());
                        fw.close();
                        fileSpec = selectedFile;
                        changed = false;
                        reportNews();
                        updateSwitches();
                    } catch (Exception ee) {
                        Toolkit.getDefaultToolkit().beep();
                        JOptionPane.showMessageDialog(activatorFor, ee.toString(), "Bad file name ...",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }// end-of-saveAs

    }// end inner class FileActivator
    // *************************************************************************

    class OptionsActivator implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            System.out.println(cmd); // debug

            if (cmd.equals("Toolbar")) {
                if (toolbar.isVisible()) {
                    toolbar.setVisible(false);
                } else {
                    toolbar.setVisible(true);
                }
            } else if (cmd.equals("showlinenumbers")) {
                // Removing or re-adding the gutter on the west side of the panel and laying the
                // panel out again toggles its display; the flag also controls numbering when
                // printing.
                if (linenumbersFlag) {
                    togetherPanel.remove(linenumbers);
                    linenumbersFlag = false;
                    togetherPanel.doLayout();
                } else {
                    togetherPanel.add("West", linenumbers);
                    linenumbersFlag = true;
                    togetherPanel.doLayout();
                }
            } else if (cmd.equals("decorate")) {
                // The flag is updated after decorating, so while the whole text is recoloured the
                // document listener does not record ranges.
                if (decorateTextFlag) {
                    decorateText(false);
                    decorateTextFlag = false;
                } else { // set on
                    decorateText(true);
                    decorateTextFlag = true;
                }
            } else if (cmd.indexOf("fontsize") == 0) {
                // e.g. "fontsize18" gives 18; text and gutter get the new font together so their
                // rows stay aligned.
                fontSize = Integer.parseInt(cmd.substring(8, cmd.length()));
                Font font = new Font(fontName, fontStyle, fontSize);
                ta.setFont(font);
                linenumbers.setFont(font);
                // should also reset font on console ...

            } else if (cmd.equals("colors")) {
                colorWidget.setVisible(true); // initially invisible
            } else if (cmd.equals("save_settings")) {
                // The dialog lists the target path, a note, and two radio buttons for the look and
                // feel, with the current one preselected: Metal counts as cross-platform, anything
                // else as system.
                Object[] message = new Object[6];
                final String S1 = "Save settings to: " + System.getProperty("user.home") + File.separator + "JavAppEditor.settings";
                final String S2 = "... save window location & size, colors, commands and  ";

                message[0] = S1;
                message[1] = S2;
                message[2] = "Your Look and Feel preference:  ";
                JRadioButton cross = new JRadioButton(UIManager.getCrossPlatformLookAndFeelClassName() + " (cross-platform LAF) ");
                JRadioButton system = new JRadioButton(UIManager.getSystemLookAndFeelClassName() + " (your system LAF) ");
                ButtonGroup bb = new ButtonGroup();
                bb.add(cross);
                bb.add(system);
                if (UIManager.getLookAndFeel().getID().equals("Metal")) {
                    cross.setSelected(true);
                } else {
                    system.setSelected(true);
                }
                message[3] = cross;
                message[4] = system;
                message[5] = "A new Look and Feel only appears the next time JavaEditor starts.";
                Object[] options = {"Ok", "Cancel"};


                int result = JOptionPane.showOptionDialog(activatorFor, message, "Save user settings ",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, options, options[0]);

                // Option index 0 is Ok; Cancel or closing the dialog writes nothing.
                if (result == 0) { // user hit Ok

                    // A fresh Properties is stored, so the file holds exactly these keys:
                    // geometry, font size, the three commands, five colours and the look and feel,
                    // which main reads at the next start.
                    Properties props = new Properties();
                    Dimension dim = activatorFor.getSize();
                    props.put("width", String.valueOf(dim.width));
                    props.put("height", String.valueOf(dim.height));
                    Point p = activatorFor.getLocation();
                    props.put("x", String.valueOf(p.x));
                    props.put("y", String.valueOf(p.y));
                    props.put("fontsize", String.valueOf(ta.getFont().getSize()));
                    // The commands saved are the ones last confirmed in the Run and Compile
                    // dialogs, not the values originally loaded.
                    props.put("compilecommand", activatorFor.commandActivator.compilecommand);
                    props.put("runcommand", activatorFor.commandActivator.runcommand);
                    props.put("runPYcommand", activatorFor.commandActivator.runPYcommand);

                    props.put("backgroundcolor", String.valueOf(backgroundColor.getRed()) + "," + String.valueOf(backgroundColor.getGreen()) + "," + String.valueOf(backgroundColor.getBlue()));

                    props.put("selectioncolor", String.valueOf(selectionColor.getRed()) + "," + String.valueOf(selectionColor.getGreen()) + "," + String.valueOf(selectionColor.getBlue()));
                    props.put("commentcolor", String.valueOf(commentColor.getRed()) + "," + String.valueOf(commentColor.getGreen()) + "," + String.valueOf(commentColor.getBlue()));
                    props.put("keywordcolor", String.valueOf(keywordColor.getRed()) + "," + String.valueOf(keywordColor.getGreen()) + "," + String.valueOf(keywordColor.getBlue()));
                    props.put("reservedwordcolor", String.valueOf(reservedwordColor.getRed()) + "," + String.valueOf(reservedwordColor.getGreen()) + "," + String.valueOf(reservedwordColor.getBlue()));


                    if (cross.isSelected()) {
                        props.put("lookandfeel", UIManager.getCrossPlatformLookAndFeelClassName());
                    } else {
                        props.put("lookandfeel", UIManager.getSystemLookAndFeelClassName());
                    }

                    try (FileOutputStream out = new FileOutputStream(System.getProperty("user.home") + File.separator + "JavAppEditor.settings")) {
                        props.store(out, "JavaEditor user properties");
                    } catch (Exception eee) {
                        System.out.println(eee);
                    }
                }
            } else if (cmd.equals("info")) {
                // Shows a short fixed help message about dropping files on the menu bar and where
                // classes are compiled.
                Object[] message = new Object[7];

                message[0] = "User can open file by dropping it on menubar.";
                message[1] = "   ";
                message[2] = "JavaEditor compiles Java source file to the file's opening directory";
                message[3] = "unless user modifies \"Other Switches\" field in popup.";
                message[4] = "   ";
                message[5] = "support@mail.example  (mention JavaEditor on subject line)";
                message[6] = "   ";
                JOptionPane.showMessageDialog(activatorFor, message, "About JavaEditor",
                        JOptionPane.INFORMATION_MESSAGE);

            } else if (cmd.equals("up")) {
                try {
                    // Scrolls the main view up by 50 units; a value below the minimum is clamped
                    // by the scroll bar model.
                    vert.setValue(vert.getValue() - 50);
                } catch (Exception exc) {
                    System.out.println(exc);
                }
            }
        }
    }// end inner class OptionsActivator
    // *************************************************************************

    class EditActivator implements ActionListener, MouseListener {
        /**
         * The last search string, kept between Find and Find Again.
         */
        String stringToFind = "";
        JTextField whatToFind = new JTextField(stringToFind);

        @Override
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            if (cmd.equals("selectall")) {
                ta.requestFocus();
                // The selection runs to the text length, covering every character.
                ta.setSelectionStart(0);
                ta.setSelectionEnd(ta.getText().length());
            } else if (cmd.equals("copy")) {
                ta.copy();
            } else if (cmd.equals("cut")) {
                // Cut only when something is selected, so an empty cut does not mark the text
                // changed.
                if (ta.getSelectedText() != null) {
                    ta.cut();
                    changed = true;
                }
            } else if (cmd.equals("paste")) {
                try {
                    ta.paste();
                    changed = true;
                } catch (Exception ex) {
                }
            } else if (cmd.equals("find")) {
                String ss = JOptionPane.showInputDialog(activatorFor, "Find (case sensitive): ", stringToFind);
                if (ss != null) { // user did not hit 'cancel'
                    stringToFind = ss;
                    // Searches forward from the caret; selecting a match moves the caret to its
                    // end, so the next search starts after it, e.g. "abab" with "ab" selects 0 to
                    // 2 and then 2 to 4.
                    int k = ta.getText().indexOf(stringToFind, ta.getCaretPosition());

                    if (k != -1) {
                        ta.select(k, k + stringToFind.length());
                        ta.requestFocus();
                    } else { // reached end (no match yet)
                        JOptionPane.showMessageDialog(activatorFor,
                                "Finished search -- to end of document ! ",
                                "Find " + stringToFind, JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } else if (cmd.equals("findagain")) {
                try {
                    // Find Again reuses stringToFind without asking; the catch ignores any failure
                    // during the search or selection.
                    int k = ta.getText().indexOf(stringToFind, ta.getCaretPosition());
                    if (k != -1) {
                        ta.select(k, k + stringToFind.length());
                    } else { // reached end (no match yet)
                        JOptionPane.showMessageDialog(activatorFor,
                                "Finished search -- end of document ! ",
                                "Find " + stringToFind, JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                }
            } else if (cmd.equals("indent")) {
                String ss = JOptionPane.showInputDialog(activatorFor, "Indent selected text: ", "5");
                try {
                    if (ss != null) { // user did not hit 'cancel'
                        int indent = Integer.parseInt(ss);

                        int start = ta.getSelectionStart();
                        int stop = ta.getSelectionEnd();

                        String bl = "";
                        for (int k = 0; k < indent; k++) bl += " ";

                        // Each selected line gets the given number of spaces in front and a
                        // newline after; e.g. "a\nb" indented by 2 becomes "  a\n  b\n". split
                        // drops a trailing empty piece, so a selection ending in a newline keeps
                        // just one.
                        String[] linesToIndent = ta.getSelectedText().split("\n");

                        StringBuilder addedIndentSB = new StringBuilder();
                        for (int i = 0; i < linesToIndent.length; i++) {
                            addedIndentSB.append(bl);
                            addedIndentSB.append(linesToIndent[i]);
                            addedIndentSB.append("\n");
                        }
                        // add indent to selected lines (text insertion)
                        StringBuilder sb = new StringBuilder(ta.getText());
                        sb.replace(start, stop, addedIndentSB.toString());
                        ta.setText(sb.toString());
                        JOptionPane.showMessageDialog(activatorFor, "Undo twice to revert",
                                " Indented ", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                }
            } else if (cmd.equals("goline")) {
                String ss = JOptionPane.showInputDialog(activatorFor, "Goto line: ", "");
                try {
                    // Selects the given line; a non-numeric entry is ignored.
                    if (ss != null) activatorFor.hiliteLine(Integer.parseInt(ss));
                } catch (Exception ex) {
                }
            }
        }// end-of-actionPerformed

        @Override
        public void mouseReleased(MouseEvent e) {
            // popup trigger may come on release or on press, depending on platform
            if (e.isPopupTrigger()) {
                popedit.show(ta, e.getX(), e.getY());

            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popedit.show(ta, e.getX(), e.getY());
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

    }// end-of-EditActivator
    // *************************************************************************

    /**
     * Handle compile, run, kill and info.
     */
    class CommandActivator implements ActionListener {

        /**
         * Run and compile commands start from settings; the rest start empty and are filled from
         * the dialogs.
         */
        String runcommand = "";
        String runPYcommand = "";
        String compilecommand = "";
        String lineparams = "";
        String otherCompileSwitches = "";
        String otherRunSwitches = "";
        String class_Path_Switch = "";

        /**
         * Cached file path and class name; previous_file_Spec and previous_class_Spec detect when
         * the editor's current file or class changed since the dialogs were last seeded.
         */
        String file_Spec;
        String previous_file_Spec;
        String class_Spec;
        String previous_class_Spec;

        /**
         * Every process started by Run, so Kill can destroy all of them.
         */
        Vector<Process> p;

        CommandActivator() {
            try {
                // The three reads happen in order, so a missing runcommand or runPYcommand leaves
                // the commands after it empty as well.
                runcommand = settings.getProperty("runcommand").trim();
                runPYcommand = settings.getProperty("runPYcommand").trim();
                compilecommand = settings.getProperty("compilecommand").trim();
            } catch (Exception e) {
                System.out.println(e);
            }
            p = new Vector<Process>();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();

            if (cmd.equals("run")) { /* running java prog */
                console.output.setText("");
                console.setVisible(true);

                // The null tests come first so the equals calls on the previous values only run
                // once those values exist; the dialog fields are reseeded from the editor only on
                // the first run or after the file or class changed, otherwise the user's earlier
                // edits stay.
                if (file_Spec == null || class_Spec == null
                        || !previous_file_Spec.equals(fileSpec.toString())
                        || !previous_class_Spec.equals(classSpec)) {
                    file_Spec = fileSpec.toString();
                    previous_file_Spec = file_Spec;
                    class_Spec = classSpec;
                    previous_class_Spec = classSpec;
                    // e.g. a classPath of "/home/u/src/" gives "-classpath /home/u/src/".
                    class_Path_Switch = "-classpath " + classPath;
                }

                try {
                    // setup a message for JOptionPane
                    Object[] textBoxes = new Object[5];
                    Object[] options = {"Ok", "Cancel"};

                    textBoxes[0] = new JTextField(runcommand);
                    ((JTextField) textBoxes[0]).setBorder(BorderFactory.createTitledBorder("Run command "));
                    textBoxes[1] = new JTextField(class_Path_Switch);
                    ((JTextField) textBoxes[1]).setBorder(BorderFactory.createTitledBorder("Classpath switch "));
                    textBoxes[2] = new JTextField(otherRunSwitches);
                    ((JTextField) textBoxes[2]).setBorder(BorderFactory.createTitledBorder("Other switches "));
                    textBoxes[3] = new JTextField(class_Spec);
                    ((JTextField) textBoxes[3]).setBorder(BorderFactory.createTitledBorder("Class (or file) spec "));
                    textBoxes[4] = new JTextField(lineparams);
                    ((JTextField) textBoxes[4]).setBorder(BorderFactory.createTitledBorder("Command line parameters "));

                    Font f = ta.getFont();

                    ((JTextField) textBoxes[0]).setFont(f);
                    ((JTextField) textBoxes[1]).setFont(f);
                    ((JTextField) textBoxes[2]).setFont(f);
                    ((JTextField) textBoxes[3]).setFont(f);
                    ((JTextField) textBoxes[4]).setFont(f);
                    // A Python file replaces the Java defaults in the dialog: the Python command,
                    // no classpath or switches, and the full file path as the target.
                    if (file_Spec.endsWith(".py")) {
                        ((JTextField) textBoxes[0]).setText(runPYcommand);
                        ((JTextField) textBoxes[1]).setText("");
                        ((JTextField) textBoxes[2]).setText("");
                        ((JTextField) textBoxes[3]).setText(file_Spec);
                    }


                    int result = JOptionPane.showOptionDialog(
                            activatorFor,
                            textBoxes,
                            "Run",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null, options, options[0]);
                    if (result == 0) { // user hit Ok
                        runcommand = ((JTextField) textBoxes[0]).getText();
                        class_Path_Switch = ((JTextField) textBoxes[1]).getText();
                        otherRunSwitches = ((JTextField) textBoxes[2]).getText();
                        class_Spec = ((JTextField) textBoxes[3]).getText();
                        lineparams = ((JTextField) textBoxes[4]).getText();

                        // Fields are joined with single spaces; Runtime.exec(String) splits on
                        // whitespace, so empty fields only add spaces, while a value containing
                        // spaces becomes several arguments.
                        String jcommand = runcommand + " " + class_Path_Switch + " "
                                + otherRunSwitches + " " + class_Spec + " " + lineparams;

                        System.out.println(jcommand); // debug

                        final Process pp = Runtime.getRuntime().exec(jcommand);

                        // Output and error streams are each drained by their own thread into the
                        // console, 100 characters at a time, so the program is not blocked on a
                        // full pipe while the editor stays responsive.
                        Thread rti = new Thread() {
                            InputStream in = pp.getInputStream();
                            BufferedReader br;

                            {
                                br = new BufferedReader(new InputStreamReader(in));
                            }

                            @Override
                            public void run() {
                                char[] buff = new char[100];
                                int k;
                                try {
                                    while ((k = br.read(buff, 0, 100)) != -1) {
                                        console.updateConsoleWindow(new String(buff, 0, k));
                                    }

                                } catch (IOException ex) {
                                }
                            }
                        };

                        Thread rti1 = new Thread() { // take care of errors
                            InputStream err = pp.getErrorStream();
                            BufferedReader errReader;

                            {
                                errReader = new BufferedReader(new InputStreamReader(err));
                            }

                            @Override
                            public void run() {
                                char[] buff = new char[100];
                                int k;
                                try {
                                    while ((k = errReader.read(buff, 0, 100)) != -1) {
                                        console.updateConsoleWindow(new String(buff, 0, k));
                                    }
                                } catch (IOException ex) {
                                }
                            }
                        };


                        p.add(pp);

                        // Lines typed in the console's input field go to the standard input of the
                        // most recently started process.
                        console.writer = new PrintWriter(pp.getOutputStream());

                        rti.start();
                        rti1.start();
                    }
                } catch (Exception ee) {
                    System.out.println(ee);
                }// end-of-catch-block

            } else if (cmd.equals("kill")) {
                // Kill destroys every process started since the last kill and forgets them.
                for (Process pp : p) {
                    try {
                        pp.destroy();
                    } catch (Exception ee) {
                    }
                }
                p.clear();

            } else if (cmd.equals("compile")) { /* compiling java prog */
                console.output.setText("");
                console.setVisible(true);

                // Compiling only proceeds on saved text, because the command compiles the file on
                // disk, not the editor contents.
                if (changed == false) {
                    if (file_Spec == null || class_Spec == null
                            || !previous_file_Spec.equals(fileSpec.toString())
                            || !previous_class_Spec.equals(classSpec)) {
                        file_Spec = fileSpec.toString();
                        previous_file_Spec = file_Spec;
                        class_Spec = classSpec;
                        previous_class_Spec = classSpec;
                        class_Path_Switch = "-classpath " + classPath;
                    }
                    Object[] textBoxes = new Object[4];
                    Object[] options = {"Ok", "Cancel"};

                    textBoxes[0] = new JTextField(compilecommand);
                    ((JTextField) textBoxes[0]).setBorder(BorderFactory.createTitledBorder("Compile command "));
                    textBoxes[1] = new JTextField(class_Path_Switch);
                    ((JTextField) textBoxes[1]).setBorder(BorderFactory.createTitledBorder("Classpath switch "));
                    textBoxes[2] = new JTextField(otherCompileSwitches);
                    ((JTextField) textBoxes[2]).setBorder(BorderFactory.createTitledBorder("Other switches "));
                    textBoxes[3] = new JTextField(file_Spec);
                    ((JTextField) textBoxes[3]).setBorder(BorderFactory.createTitledBorder("File spec "));

                    Font f = ta.getFont();

                    ((JTextField) textBoxes[0]).setFont(f);
                    ((JTextField) textBoxes[1]).setFont(f);
                    ((JTextField) textBoxes[2]).setFont(f);
                    ((JTextField) textBoxes[3]).setFont(f);

                    // pops up the Java options dialog
                    int result = JOptionPane.showOptionDialog(
                            activatorFor,
                            textBoxes,
                            "Compile",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null, options, options[0]);
                    if (result == 0) { // user hit Ok
                        compilecommand = ((JTextField) textBoxes[0]).getText();
                        class_Path_Switch = ((JTextField) textBoxes[1]).getText();
                        otherCompileSwitches = ((JTextField) textBoxes[2]).getText();
                        file_Spec = ((JTextField) textBoxes[3]).getText();
                        String jcommand = compilecommand + " " + class_Path_Switch + " "
                                + otherCompileSwitches + " " + file_Spec;
                        console.updateConsoleWindow("!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!\n");
                        console.updateConsoleWindow("> " + jcommand + "\n");

                        int errorFound = 0;

                        // The compiler runs on the event thread, and this loop waits until its
                        // error stream closes; every line on that stream, warnings included,
                        // counts as an error, and standard output is not read.
                        try {
                            Process pp = Runtime.getRuntime().exec(jcommand);
                            InputStream err = pp.getErrorStream();
                            BufferedReader errbr = new BufferedReader(new InputStreamReader(err));
                            String xx2 = "";
                            while ((xx2 = errbr.readLine()) != null) {
                                console.updateConsoleWindow(xx2 + "\n");
                                errorFound = 1;
                            }
                        } catch (Exception ee) {
                            errorFound = 1;
                            Toolkit.getDefaultToolkit().beep();
                            Object[] errmsg = new Object[5];
                            errmsg[0] = "Compile has generated an exception ...";
                            errmsg[1] = "Check the compile parameters carefully.";
                            errmsg[2] = "Edit the JavAppEditor.settings file...";
                            errmsg[3] = "In the line which starts 'compilecommand = ', ";
                            errmsg[4] = "supply a value appropriate for your system.";

                            JOptionPane.showMessageDialog(activatorFor, errmsg,
                                    "Compile ... ", JOptionPane.WARNING_MESSAGE);
                            System.out.println(ee);
                        }

                        if (errorFound == 0)
                            console.updateConsoleWindow("No compile errors \n!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!\n");
                        else
                            console.updateConsoleWindow("!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!*!\n");
                    }
                } else { // has been changed
                    console.updateConsoleWindow("There are edit changes -- save first! \n\n");
                }
            } else if (cmd.equals("info")) {
                try {
                    final Class c = activatorFor.getClass();
                    // Help pages are loaded as resources next to this class, with a separate page
                    // when the current file is a Python file; a missing resource makes the pane
                    // constructor throw and only the exception is printed.
                    URL u = c.getResource("Info.html");

                    if (fileSpec.toString().endsWith(".py")) u = c.getResource("InfoPY.html");

                    JEditorPane p = new JEditorPane(u);

                    p.setBackground(backgroundColor);
                    p.setBorder(BorderFactory.createMatteBorder(8, 8, 0, 3, Color.gray));
                    JScrollPane scrollPane = new JScrollPane(p);

                    final JFrame jframe = new JFrame();
                    jframe.setTitle(version);
                    jframe.getContentPane().add(scrollPane);
                    // The help window is disposed on close and does not affect the editor.
                    jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    jframe.setSize(400, 650);
                    jframe.setVisible(true);

                } catch (Exception ee) {
                    System.out.println(ee);
                }
            }
        }// end of actionPerformed

    }// end of CommandActivator

    // *************************************************************************
    // ************************** printing ************************************
    class PrintActivator implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            String cmd = e.getActionCommand();
            if (cmd.equals("pagesetup")) {
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                pageformat = printerJob.pageDialog(pageformat);
            } else if (cmd.equals("print")) {
                if (ta.getText().equals("")) return;
                Graphics g = ta.getGraphics();
                JeditorPrinter doPrint = new JeditorPrinter();
                // The page count is computed once, here, from the screen font metrics; the book
                // then asks the printer for exactly that many pages.
                int pages = doPrint.totalNumberOfPages(g, pageformat);

                Book book = new Book();
                book.append(doPrint, pageformat, pages);

                PrinterJob printJob = PrinterJob.getPrinterJob();
                printJob.setPageable(book);

                if (printJob.printDialog()) {
                    try {
                        printJob.print();
                    } catch (Exception ee) {
                        System.out.println(ee);
                    }
                }
            }
        }// end-of-actionPerformed
    } // end-of PrintActivator class

    /**
     * Lays text out as fixed-height lines per page, truncating long lines, with optional
     * right-padded line numbers.
     */
    class JeditorPrinter implements Printable {

        /**
         * Captured when the printer is created, so a font change during printing does not alter
         * the layout.
         */
        Font font;

        JeditorPrinter() {
            font = ta.getFont();
        }

        int numberOfLinesPerPage(Graphics g, PageFormat pf) {
            FontMetrics fm = g.getFontMetrics(font);
            // e.g. a 648-point imageable height and a 17-point line height give 38 lines per page.
            return (int) (pf.getImageableHeight() / fm.getHeight());
        }

        int totalNumberOfPages(Graphics g, PageFormat pf) {
            // Rounds up, e.g. 100 lines at 38 per page give 3 pages.
            return (int) Math.ceil((double) numberOfLines(ta.getText())
                    / numberOfLinesPerPage(g, pf));
        }

        int startingLine(Graphics g, PageFormat pf, int pageIndex) {
            return pageIndex * numberOfLinesPerPage(g, pf);
        }

        // number of characters that fit on a line:
        int numberCharsPerLine(Graphics g, PageFormat pf) {
            FontMetrics fm = g.getFontMetrics(font);
            // Uses the width of 'A' as the width of every character, which fits the monospaced
            // editor fonts.
            return (int) (pf.getImageableWidth() / fm.charWidth('A'));
        }

        /**
         * Pads with spaces up to width, e.g. format(7, 3) gives "7  "; longer numbers are returned
         * unchanged.
         */
        String format(int n, int width) { // for line numbers ... padded on the right
            String box = String.valueOf(n);
            while (box.length() < width) {
                box = box + " ";
            }
            return box;
        }

        @Override
        public int print(Graphics g, PageFormat pf, int pageIndex) {

            int pages = totalNumberOfPages(g, pf);
            // Returning NO_SUCH_PAGE tells the printing system this page has no content.
            if (pageIndex > pages) return Printable.NO_SUCH_PAGE;
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics(font);
            int lineHeight = fm.getHeight();
            int xstart = (int) pf.getImageableX();
            int ystart = (int) pf.getImageableY();
            int charsperline = numberCharsPerLine(g, pf);
            int startLine = startingLine(g, pf, pageIndex);
            int numberOfLines = numberOfLinesPerPage(g, pf);

            String ss = ta.getText();
            if (ss.equals("")) return Printable.NO_SUCH_PAGE;

            // advance to proper starting position:
            int k = 0;
            int at = 0;
            int limit = ss.length();
            // Counts newlines from the start of the text to find the first character of this
            // page's first line.
            while (k < startLine) {
                if (ss.charAt(at) == '\n') k++;
                at++;
            }
            // Digits in the highest line number, e.g. 250 lines give 3, so every printed number is
            // padded to the same width.
            int nlen = String.valueOf(numberOfLines(ss)).length();
            int startAt = at;

            // draw `page' of text
            while ((at < limit) && (k < startLine + numberOfLines)) {
                int head = at;// line head
                while ((at < limit) && (ss.charAt(at) != '\n')) {
                    at++;
                }
                // str (1 line) ready
                k++;

                String str;
                // Empty lines are drawn as a single space.
                if (head == at) { // blank line
                    str = " ";
                } else {
                    str = ss.substring(head, at);
                }
                int len = Math.min(str.length(), charsperline);

                // k is already the 1-based number of this line, so the first line of a page has
                // its baseline one line height below the top of the imageable area, keeping it
                // inside that area.
                g.drawString((linenumbersFlag ? format(k, nlen) : "") + " " + str.substring(0, len), xstart, ystart + (k - startLine) * lineHeight);
                // Steps over the newline that ended this line.
                at++; // moves to char behind next \n
            } // end of `page'

            return Printable.PAGE_EXISTS;

        }// end of print
    }// end-of-JeditorPrinter

    // ***********************************************************************

    /**
     * Console window for compile and run output and for program input.
     */

    class JavaConsole extends JFrame implements ActionListener {

        JTextArea output; // scrollable output
        JButton gt;
        JButton clr;
        JTextField input;
        JPopupMenu consolepopedit;
        /**
         * Null until the first Run; set to the standard input of the latest process.
         */
        PrintWriter writer; // to passs console input to java

        /**
         * The editor whose lines Goto selects.
         */
        JavaEditor jed;

        JavaConsole(JavaEditor jed) {

            super("Java Console");

            this.jed = jed;

            output = new JTextArea(); // scrollable output
            // Takes the editor's font size and colours current at creation; later font changes are
            // not applied here.
            output.setFont(new Font("monospaced", Font.PLAIN, activatorFor.fontSize));
            output.setBackground(backgroundColor);
            output.setSelectionColor(selectionColor);

            Container cp = getContentPane();
            cp.setLayout(new BorderLayout());
            cp.add("Center", new JScrollPane(output));

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            gt = new JButton("Goto");
            gt.createToolTip();
            gt.setToolTipText("Select error line number and then press this button...");
            gt.setActionCommand("goto");
            gt.addActionListener(this);
            input = new JTextField();
            input.setActionCommand("input");
            input.addActionListener(this);

            JPanel jp = new JPanel();
            jp.setLayout(new BorderLayout());
            JLabel ll = new JLabel("  Inputs: ");
            ll.createToolTip();
            ll.setToolTipText("Supply inputs here for running program ...");

            jp.add("West", ll);
            jp.add("Center", input);


            clr = new JButton("Clear");
            clr.setActionCommand("clear");
            clr.addActionListener(this);

            panel.add("West", gt);
            panel.add("Center", jp);
            panel.add("East", clr);

            cp.add("South", panel);

            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {

                    // Closing only hides the console and clears the flag the editor uses when
                    // restoring from minimize, so output is kept for the next time it is shown.
                    setVisible(false);
                    console_visible = false;
                }
            });

            consolepopedit = new JPopupMenu();
            JMenuItem copyItem2 = new JMenuItem("Copy");
            copyItem2.addActionListener(this);
            copyItem2.setActionCommand("consolecopy");
            consolepopedit.add(copyItem2);

            // The console's popup offers Copy, shown on the platform's popup trigger from press or
            // release.
            output.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        consolepopedit.show(output, e.getX(), e.getY());
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        consolepopedit.show(output, e.getX(), e.getY());
                    }
                }
            });

        }// end of constructor

        // goto button, popup copy, clear and inputs
        @Override
        public void actionPerformed(ActionEvent e) {

            String cmd = e.getActionCommand();
            // Input is ignored until a program has been run; each entry adds a newline to the
            // output, then sends the field's text with a line end and flushes so the program sees
            // it at once.
            if (cmd.equals("input") && writer != null) {
                updateConsoleWindow("\n");
                writer.println(input.getText());
                writer.flush();
            } else if (cmd.equals("consolecopy")) {
                output.copy();
            } else if (cmd.equals("clear")) {
                output.setText("");
                input.setText("");
            } else if (cmd.equals("goto")) {
                try {
                    // The user selects a line number such as "42" in the output; anything that is
                    // not a plain integer is ignored.
                    jed.hiliteLine(Integer.parseInt(output.getSelectedText()));
                } catch (Exception exr) {
                }
            }
        }

        /**
         * Called from the run reader threads and from the editor's compile handler.
         */
        void updateConsoleWindow(String s) {
            output.append(s);
        }

    }// end of inner class JavaConsole

    // *************************************************************************

    private void updateSwitches() {
        try {
            String packageName = getPackageName();
            // The package name, e.g. "com.x", is as long as its folder path "com/x", so chopping
            // that many characters from the parent folder "/home/u/src/com/x" leaves the classpath
            // root "/home/u/src/".
            int length = packageName.length();
            if (length > 0) {
                classPath = chopEnd(fileSpec.getParent(), length);
            } else {
                classPath = fileSpec.getParent();
            }
            if (fileSpec != null) {
                // The class name is the file name up to its first dot, prefixed with the package,
                // e.g. "com.x.A" for A.java.
                classSpec = new StringTokenizer(
                        fileSpec.getName(), ".").nextToken();
                classSpec = packageName.equals("") ?
                        classSpec : packageName + "." + classSpec;
                if (fileSpec.toString().endsWith(".java")) {
                    compile.setEnabled(true);
                    run.setEnabled(true);
                    compileButton.setEnabled(true);
                    runButton.setEnabled(true);

                } else if (fileSpec.toString().endsWith(".py")) {
                    compile.setEnabled(false);
                    run.setEnabled(true);
                    compileButton.setEnabled(false);
                    runButton.setEnabled(true);

                } else { // .text or unknown?
                    compile.setEnabled(false);
                    run.setEnabled(false);
                    compileButton.setEnabled(false);
                    runButton.setEnabled(false);
                }
            } else {
                classSpec = "";
            }
        } catch (Exception e) {
            System.out.println(e);
            classPath = "";
            classSpec = "";
        }
    }

    /**
     * Returns the name after "package " only when the first 80 characters, once trimmed, start
     * with "package "; e.g. "package com.x;" gives "com.x", and a file that begins with a comment
     * gives "".
     */
    private String getPackageName() {

        // get name of package if any (return blank string if none)
        String ss = ta.getText();
        if (ss.equals("")) return "";
        ss = ss.substring(0, Math.min(ss.length(), 80)).trim();
        // where does "package foo" occur?
        int at = ss.indexOf("package ");
        if (at == -1 || at > 0) return "";
        else return new StringTokenizer(ss.substring(7, ss.length()), ";")
                .nextToken().trim(); // the word following "package "
    }

    /**
     * Drops the last n characters of s; n of 0 returns s unchanged.
     */
    private static String chopEnd(String s, int n) {
        if (n == 0) return s;
        return s.substring(0, s.length() - n);
    }

    private void reportNews() {
        // e.g. "12 lines  ... and CHANGED" when edited, "12 lines " otherwise.
        news.setText(changed ? String.valueOf(number_of_lines) + " lines  ... and CHANGED" : String.valueOf(number_of_lines) + " lines ");

        // A directory means no file yet, so the title shows it followed by the "[unsaved]" marker.
        if (fileSpec.isDirectory()) setTitle(fileSpec.toString() + File.separator + " [unsaved]");
        else setTitle(fileSpec.toString());
    }

    /**
     * Replaces the whole text and refreshes the status and switches; the insert events mark the
     * text changed.
     */
    public void setText(String ss) {
        ta.setText(ss);
        reportNews();
        updateSwitches();
    }


    /**
     * Only grows the gutter: for a count rising from 1 to 3 it appends "3" and "4" after the
     * existing "1" and "2", keeping one extra number; shrinking is left to renumberLines.
     */
    private void updateLineNumbering() {
        int total = numberOfLines(ta.getText());
        if (total > number_of_lines) {
            for (int k = number_of_lines + 2; k <= total + 1; k++)
                linenumbers.append(String.valueOf(k) + " \n");
            number_of_lines = total;
        }
    }

    /**
     * Rebuilds the whole gutter as 1 to total + 1 whenever the count differs, in either direction.
     */
    private void renumberLines() {
        int total = numberOfLines(ta.getText());
        if (total != number_of_lines) {
            String js = "";
            for (int k = 1; k <= total + 1; k++)
                js += String.valueOf(k) + " \n";

            linenumbers.setText(js);
            number_of_lines = total;
        }
    }

    /**
     * Counts newlines, plus one when the text does not end with a newline: "a\nb" has 2 lines,
     * "a\n" has 1, and "" has 0.
     */
    private int numberOfLines(String ss) {

        if (ss.equals("")) return 0;
        int lines = 0;
        for (int k = 0; k < ss.length(); k++) {
            if (ss.charAt(k) == '\n') {
                lines++;
            }
        }
        if (ss.charAt(ss.length() - 1) == '\n') {
            return lines;
        } else {
            return lines + 1;
        }
    }


    // locate the nth line's first character index
    private int findCaretPosition(int n) {

        if (n == 1) {
            return 0;
        } else {
            String ss = ta.getText();
            int lines = 0;
            for (int k = 0; k < ss.length(); k++) {
                if (ss.charAt(k) == '\n') {
                    lines++;
                }
                if (lines == n - 1) {
                    return k + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Selects line n from its first character up to, not including, its newline; used by Goto line
     * and the console's Goto button.
     */
    private void hiliteLine(int n) {
        int start = findCaretPosition(n);
        int stop = start;
        String ss = ta.getText();
        while (stop < ss.length() && ss.charAt(stop) != '\n') {
            stop++;
        }
        ta.select(start, stop); // hilite line n
    }

    // *************************************************************************
    class FullColorWidget extends JFrame implements ChangeListener, ActionListener {

        private JRadioButton backgroundButton;
        private JRadioButton selectionButton;
        private JRadioButton fontButton;
        private JRadioButton commentButton;
        private JRadioButton keywordButton;
        private JRadioButton reservedwordButton;

        /**
         * Its selection model reports every colour change to stateChanged.
         */
        JColorChooser jcc = new JColorChooser(Color.white);

        public FullColorWidget() {

            super("JavaEditor Colors");

            jcc.getSelectionModel().addChangeListener(this);

            jcc.setBorder(
                    BorderFactory.createTitledBorder("Select Color"));

            // Hiding on close keeps the widget and its selected mode for the next time the menu
            // shows it.
            setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

            JPanel p = new JPanel();
            p.setBorder(BorderFactory.createTitledBorder("Select Mode"));
            // Three rows of two cells hold the five mode buttons.
            p.setLayout(new GridLayout(3, 2));
            backgroundButton = new JRadioButton("Background");
            backgroundButton.addActionListener(this);
            selectionButton = new JRadioButton("Selection");
            selectionButton.addActionListener(this);
            commentButton = new JRadioButton("Comments");
            commentButton.addActionListener(this);
            keywordButton = new JRadioButton("Keywords");
            keywordButton.addActionListener(this);
            reservedwordButton = new JRadioButton("Reserved Words");
            reservedwordButton.addActionListener(this);
            ButtonGroup bg = new ButtonGroup();
            bg.add(backgroundButton);
            bg.add(selectionButton);
            bg.add(commentButton);
            bg.add(keywordButton);
            bg.add(reservedwordButton);
            p.add(backgroundButton);
            p.add(selectionButton);
            p.add(commentButton);
            p.add(keywordButton);
            p.add(reservedwordButton);

            Container fr = this.getContentPane();
            fr.setLayout(new BorderLayout());
            fr.add("North", p);
            fr.add("Center", jcc);
            this.pack();
        }

        // ChangeEvent
        @Override
        public void stateChanged(ChangeEvent ce) {
            // No mode is selected when the widget first opens, so colour changes do nothing until
            // a mode button is chosen.
            Color c = jcc.getColor();
            if (backgroundButton.isSelected()) {
                backgroundColor = c;
                ta.setBackground(c);
                console.output.setBackground(c);
            } else if (selectionButton.isSelected()) {
                selectionColor = c;
                ta.setSelectionColor(c);
            } else if (commentButton.isSelected()) {
                commentColor = c;
                StyleConstants.setForeground(commentForeground, commentColor);
                // Decoration colours update the attribute set in place and then recolour the whole
                // text, but only while decoration is on.
                if (decorateTextFlag) decorateText(true);
            } else if (keywordButton.isSelected()) {
                keywordColor = c;
                StyleConstants.setForeground(keyWordForeground, keywordColor);
                if (decorateTextFlag) decorateText(true);
            } else if (reservedwordButton.isSelected()) {
                reservedwordColor = c;
                StyleConstants.setForeground(reservedWordForeground, reservedwordColor);
                if (decorateTextFlag) decorateText(true);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Choosing a mode loads that colour into the chooser; this also fires stateChanged,
            // which reassigns the same colour.
            if (e.getSource().equals(backgroundButton)) {
                jcc.setColor(backgroundColor);
            } else if (e.getSource().equals(selectionButton)) {
                jcc.setColor(selectionColor);
            } else if (e.getSource().equals(commentButton)) {
                jcc.setColor(commentColor);
            } else if (e.getSource().equals(keywordButton)) {
                jcc.setColor(keywordColor);
            } else if (e.getSource().equals(reservedwordButton)) {
                jcc.setColor(reservedwordColor);
            }
        }

    }

}
