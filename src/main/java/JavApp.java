/*
 * Shows a small undecorated 72 by 90 window with a scaled icon and a caption, which serves as a
 * launcher for JavaEditor in JavApp.jar from the user's home directory. Dragging the window moves
 * it, and the mouse listener saves the final position to JavApp.settings in the home directory.
 * The constructor reads that position back on the next start. A double-click starts a new editor
 * process, and files dropped on the icon go to AppDropFileHandler. main sets the system look and
 * feel, shows the window and warns if the jar is missing.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class JavApp extends JFrame {

    /**
     * x and y mirror the window location as the drag code updates it, down_x and down_y hold the
     * press point inside the window, and moving marks that a drag happened since the last release.
     */
    private int x, y, down_x, down_y;
    private boolean moving;
    
    private int launched = 0;
    private static Color DefaultColor = new Color(255, 255, 204);
    private Dimension screen_size;
   
    public JavApp() {
        
        ImageIcon icon = new ImageIcon(getClass().getResource("images/icon.gif"));   
        
        icon.setImage(  icon.getImage().getScaledInstance(80, 80, Image.SCALE_SMOOTH) );
        JLabel label = new JLabel(icon);
   
        JLabel tag = new JLabel("<html>&#32;&#32;&#32;<font color=\"RED\">&hearts;</font> JavApp ");
        tag.setFont(new Font("SansSerif",Font.BOLD, 10));
        tag.createToolTip();
        tag.setToolTipText("<html><blockquote>Drag app to desired screen location. <br> Double-click for new editor window."
             +"<br>Drop file on app to open in JavaEditor."
             +"<br>Do not quit app if editor windows are open."
             +"<br>This is Miller's version 8 Sep 2016."
             +"<br>");
         
        setDefaultCloseOperation(EXIT_ON_CLOSE);
     
        addMouseListener(new MouseAdapter() { 
               public void mousePressed(MouseEvent e) {
               // Records the press point in window coordinates; mouseDragged measures each
               // movement against it.
               down_x = e.getX();
               down_y = e.getY();
           }
           
           public void mouseReleased(MouseEvent e) {
               // Settings are written only after a drag, so plain clicks and double-clicks leave
               // the file alone.
               if ( moving ) { moving=false;
                   // remember last position:
                   Properties ilp = new Properties();
                   Point p = getLocation();
                   // Values are stored as strings so Properties.store can write them; the
                   // constructor parses them back.
                   ilp.put("x",String.valueOf(p.x));
                   ilp.put("y",String.valueOf(p.y));
                   try (FileOutputStream out = new FileOutputStream(System.getProperty("user.home")+File.separator+
                       "JavApp.settings")) {
                       ilp.store(out, "JavApp user properties");
                   }
                   catch (Exception ex){
                       System.out.println(ex);
                   } 
               }
           }
           
           public void mouseClicked(MouseEvent e) {
               // Every click count of two or more launches, so each further rapid click starts
               // another editor.
               if (e.getClickCount() >= 2) {
                   
                   String s = System.getProperty("user.home")+File.separator+"JavApp.jar";
                   File f = new File(s);
                   if(!f.exists()) {
                       JOptionPane.showMessageDialog(JavApp.this, 
                       "<html>Put a copy of <b>JavApp.jar</b><p> in the directory <tt>"+
                       System.getProperty("user.home"),
                       "Cannot find JavApp.jar",
                       JOptionPane.INFORMATION_MESSAGE);
                   } 
                   else {                                                                       
                       try {
                           // separate arguments so a home path containing spaces stays whole
                           Runtime.getRuntime().exec(new String[] {"java", "-cp", s, "JavaEditor"});
                       } catch (Exception x) { 
                       System.out.println(x); 
                       }
                   }
                   
               } 
           }
        });
        
       addMouseMotionListener(new MouseMotionAdapter() {
             public void mouseDragged(MouseEvent e) {
                 moving=true;
                 int runx = e.getX();
                 int runy = e.getY();
                 // Event coordinates are relative to the window, which moves with each step, so
                 // this offset is the pointer's movement since the last step. For example, a press
                 // at (10,10) and a drag event at (15,12) move the window by (5,2).
                 int plus_x = runx - down_x;
                 int plus_y = runy - down_y;
                 x = x + plus_x;
                 y = y + plus_y;
                 // Only the right and bottom edges are clamped, using the 72 by 90 window size
                 // plus a few pixels of margin; e.g. on a 1440-wide screen, x=1380 becomes 1365.
                 if (x+72>screen_size.width) { x=screen_size.width-75; }
                 if (y+90>screen_size.height) { y=screen_size.height-95; }
                 setLocation(x, y);
             }
         });
         
         add(label);
         add("South", tag);
       
         x=20; y=30;
         setLocation(x, y);
         // The screen size must be known before any drag, because mouseDragged clamps against it.
         screen_size =   getToolkit().getScreenSize();
           
         setSize(72,90);
         setUndecorated(true);
         
         getContentPane().setBackground(DefaultColor); 
         tag.setOpaque(false);
         tag.setBackground(DefaultColor);
           
         // recall last position:
         try (FileInputStream in = new FileInputStream(System.getProperty("user.home")+File.separator+
                    "JavApp.settings")) {
             Properties ilp = new Properties();
             ilp.load(in);
               
             // A missing file, a missing key or a non-number throws and is ignored, so the window
             // stays at (20,30).
             x = Integer.parseInt ((ilp.getProperty("x")).trim());
             y = Integer.parseInt ((ilp.getProperty("y")).trim());
             setLocation(x,y);
         }
         catch (Exception ex){}
         
       
         // The handler is set on the icon label only, so drops must land on the icon and not on
         // the caption.
         label.setTransferHandler(new AppDropFileHandler());
        
    }
    
    public static void main(String args[]) {
        
         try {
              // Set before the frame is built so its components use the system look; on failure
              // the default look stays.
              UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
         } catch (Exception e) {}
         
 
        JavApp c = new JavApp();
        c.setVisible(true);
        
        // tell the user where to put JavApp.jar if it is not in the user home directory:

        String s = System.getProperty("user.home")+File.separator+"JavApp.jar";
        File f = new File(s);
        // The check runs after the window is shown, and the window serves as the dialog's parent.
        if(!f.exists()) {
                JOptionPane.showMessageDialog(c,
                "<html>Put a copy of <b>JavApp.jar</b><p> in the directory <tt>"+
                System.getProperty("user.home"),
                "Cannot find JavApp.jar",
                JOptionPane.INFORMATION_MESSAGE);
         }
        
    }
}
