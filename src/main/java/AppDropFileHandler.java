/*
 * Handles drops onto the app's icon label by starting a separate JVM that runs JavaEditor from
 * JavApp.jar in the user's home directory. importData first tries the standard file-list flavor
 * and launches one process per file. If that flavor is absent or reading it throws, it falls back
 * to a text/uri-list string flavor, turns the URI into a path and launches one process for it.
 * canImport accepts everything, so importData alone decides whether a drop succeeds.
 */
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class AppDropFileHandler extends TransferHandler { 
    
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
    {
        // Accepts every drop regardless of flavor; a drop is refused only when importData returns
        // false.
        return true;
    }
    
    public boolean importData(JComponent comp, Transferable transferable)
    {
        // a list of files dropped onto the app icon: open each in JavaEditor
        if ( transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ) {
            try {
                List files = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                for (Iterator iter = files.iterator(); iter.hasNext();) 
                {
                    Object fn = iter.next();  
                    // This command string is only printed for logging; the exec below passes the
                    // same pieces as an array.
                    String command = "java -cp  "+System.getProperty("user.home")+
                      File.separator+"JavApp.jar JavaEditor "+fn.toString();
                    System.out.println(command);
                    try {
                        // separate arguments so paths containing spaces stay whole
                        Runtime.getRuntime().exec(new String[] {"java", "-cp",
                          System.getProperty("user.home")+File.separator+"JavApp.jar",
                          "JavaEditor", fn.toString()});
                    } catch (Exception x) { 
                       System.out.println(x); 
                    }
                }
                // Reports success once the list has been read, even if some of the launches threw.
                return true;
            } catch (Exception ufe) {
                System.out.println(ufe);
            } 
        } 
        
        // otherwise look for a text/uri-list flavor
        
        DataFlavor[] flavors = transferable.getTransferDataFlavors();
        int id=-1;
        String p = "java.awt.datatransfer.DataFlavor[mimetype=text/uri-list;representationclass=java.lang.String]";
        for (int i=0;i<flavors.length;i++) {
            // Flavors are matched by their printed form, and since the loop never breaks, the last
            // matching flavor wins.
            if ( flavors[i].toString().startsWith(p) ) {
                id=i;
            }
        }
        
        // With neither a file list nor a matching uri-list flavor, the drop is refused.
        if (id==-1) return false;
        
        try {
            String s = (String) transferable.getTransferData(flavors[id]);
            s=s.trim();
            int k = s.indexOf("localhost");
            if ( k > -1 ) {
                s = s.substring(0,k)+s.substring(k+9,s.length());
            }
            System.out.println(s);

            try {
                // the dropped file's path as its own argument, as for a file list
                Runtime.getRuntime().exec(new String[] {"java", "-cp",
                  System.getProperty("user.home")+File.separator+"JavApp.jar",
                  "JavaEditor", new File(new URI(s)).getPath()});
            } catch (Exception x) { 
                System.out.println(x); 
            }
             return true;
         } catch (Exception ufe) {
            System.out.println(ufe);
            return false;
         }
         
        
    }
}
