/*
 * Toolbar action that writes the current screenshot, drawings included, to a file chosen in a save
 * dialog. It does nothing when no screenshot exists yet, and it reports write errors in a dialog.
 */
package de.bramezo.screeni;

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
    // The action name also becomes the tooltip, through the SHORT_DESCRIPTION copy below.
    super("Save");
    this.screeni = screeni;
    putValue(SMALL_ICON, new ImageIcon(getClass().getResource(
        "/icons/save.png")));
    putValue(SHORT_DESCRIPTION, getValue(NAME));
  }

  public void actionPerformed(ActionEvent e)
  {
    BufferedImage image = screeni.getCurrentScreenShot();
    if (image == null)
    {
      return;
    }
    // The chooser starts in the working directory.
    JFileChooser fc = new JFileChooser(".");
    int ret = fc.showSaveDialog((Component) e.getSource());
    if (ret == JFileChooser.APPROVE_OPTION)
    {
      File file = fc.getSelectedFile();
      try
      {
        // The format is always PNG, and the chosen file name is used as typed, whatever its
        // extension.
        ImageIO.write(image, "PNG", file);
      }
      catch (IOException ex)
      {
        // Write failures are printed and shown to the user.
        ex.printStackTrace();
        JOptionPane.showMessageDialog((Component) e.getSource(),
            "Could not save " + file, "Save", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
