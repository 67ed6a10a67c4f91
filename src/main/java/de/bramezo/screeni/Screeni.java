/*
 * Main window of a screen-capture tool. It captures the whole screen into an ImagePanel, lets the
 * user drag a selection rectangle and click to drop numbered markers, and offers save, clipboard
 * copy, crop and undo actions from a toolbar. The marker list, the selection and the
 * paintSelection flag are shared by the mouse listener, the actions and the panel's painting.
 * Exports render the panel offscreen, so markers are included, and then crop to the selection. The
 * window is reached through a system tray icon whose menu shows it or exits the program.
 */
package de.bramezo.screeni;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import de.bramezo.jscreeni.ImageTransferable;
import de.bramezo.jscreeni.PaintedItem;

public class Screeni extends JFrame
{
  private ImagePanel imagePanel;

  /**
   * Markers painted over the screenshot, in insertion order, in image pixel coordinates, because
   * the image is drawn at the panel's origin. They are cleared on each capture, and the back
   * action removes the newest one.
   */
  private List<PaintedItem> paintedItems = new ArrayList<PaintedItem>();

  /**
   * Dragged rectangle in panel coordinates, or null when there is none. CutAction resets it to
   * null.
   */
  private Rectangle selection;

  /**
   * Switched off only while getSelectedImage renders an export, so the red frame does not end up
   * in the copied or saved picture.
   */
  private boolean paintSelection = true;

  public Screeni() throws AWTException, IOException
  {
    setTitle("JScreeni");
    JToolBar tbar = new JToolBar();
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(tbar, BorderLayout.NORTH);
    imagePanel = new ImagePanel();
    // One listener handles both press and drag events, because the drag needs the point stored at
    // press time.
    ImageMouseListener ml = new ImageMouseListener();
    imagePanel.addMouseListener(ml);
    imagePanel.addMouseMotionListener(ml);
    JScrollPane spane = new JScrollPane(imagePanel);
    getContentPane().add(spane, BorderLayout.CENTER);
    CaptureAction caction = new CaptureAction(this);
    tbar.add(caction);
    SaveAction saction = new SaveAction(this);
    tbar.add(saction);
    ClipboardAction cbaction = new ClipboardAction(this);
    tbar.add(cbaction);
    BackAction backaction = new BackAction();
    tbar.add(backaction);
    CutAction cutaction = new CutAction();
    tbar.add(cutaction);
    // getSystemTray throws UnsupportedOperationException on platforms without a tray, and
    // construction then fails.
    SystemTray tray = SystemTray.getSystemTray();
    BufferedImage image = ImageIO
        .read(getClass().getResource("/icons/tray.jpg"));
    Dimension size = tray.getTrayIconSize();
    // Fits the tray image into the platform's icon size while keeping its aspect ratio.
    image = scaleImage(image, size.width, size.height,
        AffineTransformOp.TYPE_BICUBIC);
    TrayIcon icon = new TrayIcon(image);
    tray.add(icon);
    PopupMenu menu = new PopupMenu();
    // Shared by the Show menu item and the tray icon's own action event, so both re-show the
    // window near the top-left corner.
    ActionListener showAction = new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        setVisible(true);
        setLocation(5, 5);
      }
    };
    MenuItem show = new MenuItem("Show");
    menu.add(show);
    show.addActionListener(showAction);
    MenuItem exit = new MenuItem("Exit");
    menu.add(exit);
    exit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        System.exit(0);
      }
    });
    icon.addActionListener(showAction);
    icon.setPopupMenu(menu);
  }

  public static void main(String[] args) throws AWTException, IOException
  {
    Screeni sc = new Screeni();
    // pack only lays the window out; it stays hidden until Show is chosen from the tray.
    sc.pack();
  }

  /**
   * Macht einen Screenshot.
   */
  public void makeScreenShot()
  {
    // Hides the window first so it does not appear in the capture. The two-second sleep gives the
    // desktop time to redraw before the Robot grabs the screen.
    setState(Frame.ICONIFIED);
    setVisible(false);
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
        }
        BufferedImage image = null;
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        try
        {
          Robot robot = new Robot();
          // Captures an area the size of the screen, starting at the origin.
          image = robot.createScreenCapture(new Rectangle(dim));
          setCurrentScreenShot(image);
        }
        catch (AWTException ex)
        {
          ex.printStackTrace();
        }
      }
    };
    t.start();
    try
    {
      // The caller blocks until the capture thread ends, so the marker clearing and re-showing
      // below happen after the new image is set. If the Robot fails, the old image stays, but its
      // markers are still cleared.
      t.join();
    }
    catch (InterruptedException e1)
    {
    }
    // Markers belong to the previous picture, so a new capture drops them.
    paintedItems.clear();
    setVisible(true);
    setState(Frame.NORMAL);
  }

  /**
   * Bild in der Imagepanel anzeigen.
   * 
   * @param image
   */
  public void setCurrentScreenShot(BufferedImage image)
  {
    imagePanel.setImage(image);
    // Every new image enlarges the window to the full screen size at the origin. CutAction calls
    // pack afterwards to shrink it back to the cropped image.
    setSize(Toolkit.getDefaultToolkit().getScreenSize());
    setLocation(0, 0);
    repaint();
  }

  class ImagePanel extends JPanel
  {
    private BufferedImage image;

    public ImagePanel()
    {
    }

    public BufferedImage getImage()
    {
      return image;
    }

    public void setImage(BufferedImage image)
    {
      this.image = image;
    }

    @Override
    public Dimension getPreferredSize()
    {
      // Reporting the image size lets the scroll pane scroll large screenshots. Before any image
      // is set, the default size is kept.
      Dimension dim = super.getPreferredSize();
      if (image != null)
      {
        dim = new Dimension(image.getWidth(null), image.getHeight(null));
      }
      return dim;
    }

    @Override
    public void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      g.drawImage(image, 0, 0, null);

      Graphics2D g2d = (Graphics2D) g;
      // Painting order sets the layering: image first, then markers, then the selection frame on
      // top.
      for (PaintedItem pi : paintedItems)
      {
        pi.paint(g2d);
      }
      if (selection != null && paintSelection)
      {
        g.setColor(Color.red);
        g.drawRect(selection.x, selection.y, selection.width, selection.height);
      }
    }
  }

  /**
   * @return Aktuelles Bild (mit allen Zeichnungen).
   */
  public BufferedImage getCurrentScreenShot()
  {
    BufferedImage plain = imagePanel.getImage();
    // Null if no screenshot has been taken yet.
    if (plain == null)
    {
      return null;
    }
    // The buffer matches the picture's size, so any panel area beyond the image is clipped away.
    // The type has no alpha channel.
    BufferedImage image = new BufferedImage(plain.getWidth(), plain
        .getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = image.createGraphics();
    // Rendering the live panel offscreen is how the markers, and the selection frame unless
    // paintSelection is off, get into the result.
    imagePanel.paint(g2d);
    g2d.dispose();
    return image;
  }

  /**
   * Skaliert das Bild.
   * 
   * @param quality
   *          Interpolation: 1: NearestNeighbor, 2: Bilinear, 3: BiCubic
   */
  public static BufferedImage scaleImage(BufferedImage image, int width,
      int height, int quality)
  {
    // Comparing aspect ratios picks the limiting side. For example, a 100x50 image (ratio 2)
    // fitted to 16x16 (ratio 1) uses 16 / 100 = 0.16, giving 16x8.
    double ifactor = 1.0 * image.getWidth() / image.getHeight();
    double cfactor = 1.0 * width / height;
    double scaleFactor = 0;
    if (ifactor < cfactor)
    {
      scaleFactor = 1.0 * height / image.getHeight();
    }
    else
    {
      scaleFactor = 1.0 * width / image.getWidth();
    }
    // A zero or negative target dimension yields a factor of zero or below; the image is then kept
    // at its original size.
    if (scaleFactor <= 0)
    {
      scaleFactor = 1;
    }
    AffineTransformOp op = new AffineTransformOp(AffineTransform
        .getScaleInstance(scaleFactor, scaleFactor), quality);
    // A null destination makes the op create and return a new image.
    image = op.filter(image, null);
    return image;
  }

  /**
   * Entfernt die zuletzt hinzugefügte Zeichnung.
   */
  class BackAction extends AbstractAction
  {
    public BackAction()
    {
      super("L\u00f6schen");
      putValue(SMALL_ICON, new ImageIcon(getClass().getResource(
          "/icons/undo.png")));
      putValue(SHORT_DESCRIPTION, getValue(NAME));
    }

    public void actionPerformed(ActionEvent e)
    {
      // An empty list is a no-op. Removing the newest marker can free its number for the next
      // click.
      if (paintedItems.size() > 0)
      {
        paintedItems.remove(paintedItems.size() - 1);
        repaint();
      }
    }
  }

  class CutAction extends AbstractAction
  {
    public CutAction()
    {
      super("Zuschneiden");
      putValue(SHORT_DESCRIPTION, getValue(NAME));
      putValue(SMALL_ICON, new ImageIcon(getClass().getResource(
          "/icons/cut.png")));
    }

    public void actionPerformed(ActionEvent e)
    {
      // The plain image is cropped here, because the markers stay separate objects and are shifted
      // instead. Cropping the rendered version would bake them in and draw them twice.
      BufferedImage image = getSelectedImage(false);
      if (selection != null && !selection.isEmpty())
      {
        for (PaintedItem item : paintedItems)
        {
          // Shifts each marker by the selection origin so it stays over the same picture content;
          // markers outside the selection end up off the new image.
          item.setX(item.getX() - selection.x);
          item.setY(item.getY() - selection.y);
        }
      }
      selection = null;
      setCurrentScreenShot(image);
      // pack runs after setCurrentScreenShot has resized the window to full screen, shrinking it
      // to fit the cropped image.
      pack();
      repaint();
    }
  }

  class ImageMouseListener extends MouseAdapter
  {
    /**
     * Stays set after release, so each drag builds the selection from the most recent press.
     */
    Point pressLocation;

    @Override
    public void mousePressed(MouseEvent e)
    {
      super.mousePressed(e);
      pressLocation = e.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
      super.mouseMoved(e);
      if (pressLocation != null)
      {
        // Normalized so that dragging up or left still gives a valid rectangle
        selection = new Rectangle(Math.min(pressLocation.x, e.getX()),
            Math.min(pressLocation.y, e.getY()),
            Math.abs(e.getX() - pressLocation.x),
            Math.abs(e.getY() - pressLocation.y));
      }
      imagePanel.repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
      super.mouseClicked(e);
      // Centres the new marker on the click. With the default size of 20, a click at (100, 50)
      // places it at (90, 40).
      NumberedItem ni = new NumberedItem();
      ni.setX(e.getX() - ni.getSize() / 2);
      ni.setY(e.getY() - ni.getSize() / 2);
      int nextnumber = 1;
      for (PaintedItem pi : paintedItems)
      {
        if (pi instanceof NumberedItem)
        {
          NumberedItem npi = (NumberedItem) pi;
          // Steps past each number met in list order, so 1,2,3 gives 4 and 1,2,4 gives 3;
          // numbers out of order, such as 2 then 1, give a duplicate 2.
          if (npi.getNumber() == nextnumber)
          {
            nextnumber++;
          }
        }
      }
      ni.setNumber(nextnumber);
      paintedItems.add(ni);
      repaint();
    }
  }

  class CaptureAction extends AbstractAction
  {
    public CaptureAction(Screeni screeni)
    {
      super("Capture");
      putValue(SMALL_ICON, new ImageIcon(getClass().getResource(
          "/icons/camera.png")));
      putValue(SHORT_DESCRIPTION, getValue(NAME));
    }

    public void actionPerformed(ActionEvent e)
    {
      makeScreenShot();
    }
  }

  class ClipboardAction extends AbstractAction
  {
    private Screeni screeni;

    public ClipboardAction(Screeni screeni)
    {
      super("Copy to Clipboard");
      this.screeni = screeni;
      putValue(SMALL_ICON, new ImageIcon(getClass().getResource(
          "/icons/copy.png")));
      putValue(SHORT_DESCRIPTION, getValue(NAME));
    }

    public void actionPerformed(ActionEvent e)
    {
      // Copies the rendered picture with its markers, cropped to the selection when there is one.
      // It is null before the first capture.
      BufferedImage image = screeni.getSelectedImage(true);
      if (image == null)
      {
        return;
      }
      Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
      // No clipboard owner is registered, so no notice arrives when another program replaces the
      // contents.
      cb.setContents(new ImageTransferable(image), null);
    }
  }

  /**
   * Ermittelt das ggfs. ausgewählte Teilbild.
   * 
   * @param drawItems
   *          Wenn <tt>true</tt>, wird es mit den Zeichnungen zurück geliefert,
   *          sonst nackt.
   * @return Ausgewähltes Teilbild.
   */
  public BufferedImage getSelectedImage(boolean drawItems)
  {
    // The frame is suppressed only while getCurrentScreenShot renders, then restored before
    // cropping.
    paintSelection = false;
    BufferedImage image = null;
    if (drawItems)
    {
      image = getCurrentScreenShot();
    }
    else
    {
      image = imagePanel.getImage();
    }
    paintSelection = true;
    // A zero-width or zero-height selection, as left by a drag along a line, counts as none.
    if (selection != null && !selection.isEmpty())
    {
      // The crop is copied 1:1 from the selection's area. For example, the selection (10, 20, 100,
      // 50) yields a 100x50 image taken from x 10 to 110 and y 20 to 70. Any part of the selection
      // past the image edge stays black.
      BufferedImage nimage = new BufferedImage(selection.width,
          selection.height, BufferedImage.TYPE_INT_RGB);
      Graphics g = nimage.getGraphics();
      g.drawImage(image, 0, 0, selection.width, selection.height, selection.x,
          selection.y, selection.x + selection.width, selection.y
              + selection.height, null);
      g.dispose();
      image = nimage;
    }
    return image;
  }
}
