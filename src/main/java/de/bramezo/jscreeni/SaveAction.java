/*
 * Toolbar action that writes the window's rendered screenshot to a PNG file the user picks, and
 * does nothing when no screenshot exists yet.
 */
package de.bramezo.jscreeni;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class SaveAction extends AbstractAction
{
    private Screeni screeni;
    
    public SaveAction(Screeni screeni)
    {
        super("Save");
        this.screeni = screeni;
        putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/icons/save.png")));
        putValue(SHORT_DESCRIPTION, getValue(NAME));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The image is rendered with markers and, since paintSelection is normally on, with the
        // red selection frame as well; it is null before the first capture, so the dialog never
        // opens then.
        BufferedImage image = screeni.getCurrentScreenShot();
        if(image == null)
            return;

        // The chooser starts in the working directory.
        JFileChooser fc = new JFileChooser(".");
        
        // The event source serves as the dialog parent, so the action is expected to fire from a
        // component such as its toolbar button.
        int ret = fc.showSaveDialog((Component) e.getSource());
        if(ret == JFileChooser.APPROVE_OPTION)
        {
            File file = fc.getSelectedFile();
            try
            {
                // The file is written under exactly the chosen name; no extension is added.
                ImageIO.write(image, "PNG", file);
            }
            catch (IOException ex)
            {
                // A failed write is printed and shown to the user.
                ex.printStackTrace();
                JOptionPane.showMessageDialog((Component) e.getSource(), "Could not save " + file, "Save",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
