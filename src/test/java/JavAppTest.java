/*
 * Drives the desktop icon window through start-up, mouse drags, double clicks and drops, using the
 * temporary home folder and dialog helpers of GuiTest. Each test builds the window on the event
 * thread with shown() or starts main on a thread of its own. It then feeds the window synthetic
 * mouse events or calls the label's transfer handler directly. Stored places are read back from
 * JavApp.settings, and a started editor is detected as a child process with the expected
 * arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Test;

public class JavAppTest extends GuiTest {

    /**
     * The one-element array carries the instance out of the lambda, and invokeAndWait makes sure
     * it is set before returning.
     */
    private JavApp shown() throws Exception {
        JavApp[] app = new JavApp[1];
        onEdt(() -> {
            app[0] = new JavApp();
            app[0].setVisible(true);
        });
        return app[0];
    }

    /**
     * Sends a left-button event straight to the window, with x and y in window coordinates and
     * clicks as the click count.
     */
    private static void mouse(JavApp app, int id, int x, int y, int clicks) throws Exception {
        onEdt(() -> app.dispatchEvent(new MouseEvent(app, id, 0, 0, x, y, clicks, false, MouseEvent.BUTTON1)));
    }

    /**
     * Throws FileNotFoundException when no place has been stored yet.
     */
    private Properties saved() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "JavApp.settings"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void startShowsIconAtSavedPlaceAndAsksForTheJar() throws Exception {
        file("JavApp.settings", "x=300\ny=200\n");
        // main runs off the test thread because its missing-jar message must be answered from this
        // thread; join then waits up to five seconds.
        Thread main = new Thread(() -> JavApp.main(new String[0]));
        main.start();
        JOptionPane pane = all(window("Cannot find JavApp.jar"), JOptionPane.class).get(0);
        assertTrue(pane.getMessage().toString().contains("<b>JavApp.jar</b>"));
        answer("Cannot find JavApp.jar", null, "OK");
        main.join(5000);
        JavApp app = null;
        // main returns no handle, so the showing JavApp frame is found among all frames.
        for (Frame f : Frame.getFrames()) if (f instanceof JavApp && f.isShowing()) app = (JavApp) f;
        assertEquals(new Point(300, 200), app.getLocation());
        assertEquals(new Dimension(72, 90), app.getSize());
        assertTrue(app.isUndecorated());
        // The second label carries the drag hint, while the first is the drop target.
        assertTrue(all(app, JLabel.class).get(1).getToolTipText().contains("Drag app"));
    }

    @Test
    public void startKeepsDefaultPlaceWhenSettingsHoldNoNumber() throws Exception {
        file("JavApp.settings", "x=abc\ny=200\n");
        // An unparsable x leaves the whole place at the default 20,30, so the valid y=200 is not
        // applied either.
        assertEquals(new Point(20, 30), shown().getLocation());
    }

    @Test
    public void dragMovesClampsAndStoresPlace() throws Exception {
        JavApp app = shown();
        mouse(app, MouseEvent.MOUSE_PRESSED, 10, 10, 1);
        mouse(app, MouseEvent.MOUSE_DRAGGED, 40, 30, 1);
        // The drag offset of 30,20 from the press point is added to the default place of 20,30,
        // giving 50,50.
        assertEquals(new Point(50, 50), app.getLocation());
        mouse(app, MouseEvent.MOUSE_RELEASED, 40, 30, 1);
        assertEquals("50", saved().getProperty("x"));
        assertEquals("50", saved().getProperty("y"));
        assertEquals(new Point(50, 50), shown().getLocation());

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        mouse(app, MouseEvent.MOUSE_PRESSED, 10, 10, 1);
        mouse(app, MouseEvent.MOUSE_DRAGGED, 10 + screen.width, 10 + screen.height, 1);
        // A drag by a whole screen pushes past the edge, and the window is clamped to the screen
        // size minus 75 and 95.
        assertEquals(new Point(screen.width - 75, screen.height - 95), app.getLocation());
    }

    @Test
    public void doubleClickStartsEditorOrAsksForTheJar() throws Exception {
        JavApp app = shown();
        mouse(app, MouseEvent.MOUSE_PRESSED, 10, 10, 1);
        mouse(app, MouseEvent.MOUSE_RELEASED, 10, 10, 1);
        // The double click opens the missing-jar message, so it is sent from another thread while
        // this thread answers it.
        new Thread(() -> {
            try {
                mouse(app, MouseEvent.MOUSE_CLICKED, 10, 10, 2);
            } catch (Exception e) {
            }
        }).start();
        answer("Cannot find JavApp.jar", null, "OK");
        // a click without a drag stores no place
        assertFalse(new File(home, "JavApp.settings").exists());

        // a home folder whose path holds a space
        File spaced = new File(home, "my home");
        spaced.mkdir();
        // With a space in the home path, childRuns checks that the jar path arrives as one whole
        // argument after -cp.
        System.setProperty("user.home", spaced.getPath());
        installJar();
        mouse(app, MouseEvent.MOUSE_CLICKED, 10, 10, 2);
        childRuns("-cp", new File(spaced, "JavApp.jar").getPath(), "JavaEditor");
    }

    @Test
    public void droppedFilesOpenInEditors() throws Exception {
        installJar();
        File f = file("Dropped.java", "class Dropped {}\n");
        JLabel label = all(shown(), JLabel.class).get(0);
        assertTrue(label.getTransferHandler().importData(label, files(f)));
        childRuns("JavaEditor", f.getPath());
        assertFalse(label.getTransferHandler().importData(label, new StringSelection("text")));

        // a drop that only offers a text/uri-list string
        File g = file("Dropped Too.java", "class DroppedToo {}\n");
        // The raw URI path has its space percent-encoded, so the drop must be decoded back to the
        // file's own path.
        assertTrue(label.getTransferHandler().importData(label, drop(new DataFlavor(
                "text/uri-list;class=java.lang.String"), "file://localhost" + g.toURI().getRawPath() + "\r\n")));
        childRuns("JavaEditor", g.getPath());
    }
}
