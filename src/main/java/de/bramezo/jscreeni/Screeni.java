/*
 * Runs a screenshot tool window: it hides itself, captures the whole screen with a Robot and shows
 * the capture in a scrollable panel, where a drag marks a selection rectangle and a click drops a
 * numbered marker. The marker list, the selection and the paintSelection flag are state shared by
 * the panel's painting and by the renderers behind the toolbar actions, which save, copy, undo the
 * last marker and crop. A global Ctrl+Alt+S hot key and, where supported, a tray icon bring the
 * window back.
 */
package de.bramezo.jscreeni;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.SwingKeyAdapter;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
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
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class Screeni extends JFrame
{
    private ImagePanel imagePanel;
    /**
     * Markers in the order they were added; they are painted in that order, BackAction removes the
     * last one and each capture clears the list.
     */
    private List<PaintedItem> paintedItems = new ArrayList<PaintedItem>();
    /**
     * Selection in panel coordinates, which match image pixels because the image is drawn at the
     * origin; it is null until the first drag and after a crop.
     */
    private Rectangle selection;
    /**
     * Switched off only while getSelectedImage renders, so the red frame stays out of copied and
     * cropped images.
     */
    private boolean paintSelection = true;
    
    public Screeni() throws AWTException, IOException, NativeHookException
    {
        // The hook must be registered before listeners are added; if registration fails, the
        // NativeHookException aborts construction.
        GlobalScreen.registerNativeHook();
        
        GlobalScreen.addNativeKeyListener(new SwingKeyAdapter()
        {

            @Override
            public void nativeKeyReleased(NativeKeyEvent nativeEvent)
            {
                super.nativeKeyReleased(nativeEvent);
                
                // Ctrl+Alt+S, either Ctrl and either Alt key, is the global hot key that shows the
                // window again.
                if((nativeEvent.getModifiers() & NativeKeyEvent.CTRL_MASK) > 0)
                {
                    if((nativeEvent.getModifiers() & NativeKeyEvent.ALT_MASK) > 0)
                    {
                        if(nativeEvent.getKeyCode() == NativeKeyEvent.VC_S)
                        {
                            // The native callback runs outside the Swing event thread, so moving
                            // and showing the window is handed to it.
                            SwingUtilities.invokeLater(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    Screeni.this.setLocation(5, 5);
                                    Screeni.this.setVisible(true);
                                }
                            });
                        }
                    }
                }
            }
            
        });
        setTitle("JScreeni");
        JToolBar tbar = new JToolBar();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tbar, BorderLayout.NORTH);
        
        imagePanel = new ImagePanel();
        ImageMouseListener ml = new ImageMouseListener();
        imagePanel.addMouseListener(ml);
        imagePanel.addMouseMotionListener(ml);
        // The scroll pane uses ImagePanel's preferred size, which becomes the image size, so
        // captures larger than the window can be scrolled.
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
        
        if(SystemTray.isSupported()) 
        {
            SystemTray tray = SystemTray.getSystemTray();

            // A missing or unreadable tray resource makes the constructor fail with an exception.
            BufferedImage image = ImageIO.read(getClass().getResource("/icons/tray.jpg"));
            Dimension size = tray.getTrayIconSize();
            image.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH);
            final TrayIcon icon = new TrayIcon(image);
            // Auto-size lets the tray fit the icon image to its slot.
            icon.setImageAutoSize(true);
            tray.add(icon);
            PopupMenu menu = new PopupMenu();
            // Shared by the Show menu item and the tray icon's own action event.
            ActionListener showAction = new ActionListener()
            {
                
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    Screeni.this.setVisible(true);
                    Screeni.this.setLocation(5, 5);
                }
            };
            MenuItem show = new MenuItem("Show");
            menu.add(show);
            show.addActionListener(showAction);

            MenuItem exit = new MenuItem("Exit");
            menu.add(exit);
            exit.addActionListener(new ActionListener()
            {
                
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    System.exit(0);
                }
            });
            
            icon.addActionListener(showAction);
            icon.setPopupMenu(menu);
        }        
    }
    
    public static void main(String[] args) throws AWTException, IOException, NativeHookException
    {
        Screeni sc = new Screeni();
        // The frame is packed but not made visible here; it appears through the hot key or the
        // tray's Show entry.
        sc.pack();
    }
    
    /**
     * Hides the window, lets a worker thread wait two seconds and capture the screen, then joins
     * it; when called from a toolbar button this blocks the event thread for the whole delay.
     */
    public void makeScreenShot()
    {
        setState(Frame.ICONIFIED);
        setVisible(false);
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // An interrupt only cuts the wait short; the capture still runs.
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
                    // Captures a rectangle the size of the default toolkit's screen, starting at
                    // the origin.
                    image = robot.createScreenCapture(new Rectangle(dim));
                    setCurrentScreenShot(image);
                }
                catch (AWTException ex)
                {
                    // On failure the previous image stays in the panel.
                    ex.printStackTrace();
                }
            }
        };
        t.start();
        try
        {
            t.join();
        }
        catch (InterruptedException e1)
        {
        }
        // Markers are dropped after every capture attempt, including one that failed.
        paintedItems.clear();
        setVisible(true);
        setState(Frame.NORMAL);
    }
    
    /**
     * Stores the image, enlarges the window to the full screen size at the origin and repaints;
     * CutAction packs afterwards to shrink the window to the crop.
     */
    public void setCurrentScreenShot(BufferedImage image)
    {
        imagePanel.setImage(image);
        setSize(Toolkit.getDefaultToolkit().getScreenSize());
        setLocation(0,0);
        repaint();
    }
    
    /**
     * Paints in layers: the image at the origin, then the markers, then the selection frame.
     */
    class ImagePanel extends JPanel
    {
        private BufferedImage image;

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
            Dimension dim = super.getPreferredSize();
            if(image != null)
            {
                // Without an image the panel keeps its default preferred size.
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
            // Later markers are drawn over earlier ones where they overlap.
            for(PaintedItem ni : paintedItems)
            {
                ni.paint(g2d);
            }
            if(selection != null && paintSelection)
            {
                g.setColor(Color.red);
                g.drawRect(selection.x, selection.y, selection.width, selection.height);
            }
        }
    }

    /**
     * Renders the panel, items and selection frame included if paintSelection is set, into a new
     * RGB image the size of the plain screenshot, or null while no image is set.
     */
    public BufferedImage getCurrentScreenShot()
    {
        BufferedImage plain = imagePanel.getImage();
        if (plain == null)
            return null;
        // Sized to the plain image, so any panel area beyond it is clipped from the result.
        BufferedImage image = new BufferedImage(plain.getWidth(), plain.getHeight(), BufferedImage.TYPE_INT_RGB); 
        Graphics2D g2d = image.createGraphics();
        // Uses the panel's regular painting, so the result holds exactly the layers drawn on
        // screen, including the frame unless paintSelection is off.
        imagePanel.paint(g2d);
        g2d.dispose();
        return image;
    }

    /**
     * Fits the image inside width by height with its aspect ratio kept: a 1920x1080 image in an
     * 800x600 box is scaled by 800/1920, about 0.417, to 800x450, while a 1000x2000 image in a
     * 400x400 box is scaled by 400/2000=0.2 to 200x400. The quality argument is an
     * AffineTransformOp interpolation type. With height 0, cfactor is infinite, the height branch
     * gives a factor of 0, and the fallback to 1 returns an unscaled copy.
     */
    public static BufferedImage scaleImage(BufferedImage image, int width, int height, int quality)
    {
        double ifactor = (1.0 * image.getWidth()) / image.getHeight();
        double cfactor = (1.0 * width) / height;
        double scaleFactor = 0;
        if (ifactor < cfactor)
        {
            scaleFactor = (1.0 * height) / image.getHeight();
        }
        else
        {
            scaleFactor = (1.0 * width) / image.getWidth();
        }
        if (scaleFactor <= 0.0)
            scaleFactor = 1;
        AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(scaleFactor, scaleFactor), quality);
        
        image = op.filter(image, null);
        return image;

    }

    /**
     * Removes the most recently added marker and does nothing when there are none; the freed
     * number is handed out again by the next click.
     */
    class BackAction extends AbstractAction
    {
        public BackAction()
        {
            super("Löschen");
            putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/icons/undo.png")));
            putValue(SHORT_DESCRIPTION, getValue(NAME));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if(paintedItems.size()>0)
            {
                paintedItems.remove(paintedItems.size()-1);
                repaint();
            }
        }
    }

    /**
     * Crops the plain image to the selection and shifts every marker by the selection's origin, so
     * each marker stays over the same pixels of the smaller image; the selection is then cleared.
     */
    class CutAction extends AbstractAction
    {
        public CutAction()
        {
            super("Zuschneiden");
            putValue(SHORT_DESCRIPTION, getValue(NAME));
            putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/icons/cut.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Markers stay out of the cropped pixels because they remain separate objects that are
            // moved below; with no usable selection the panel's own image object is set again
            // unchanged.
            BufferedImage image = getSelectedImage(false);
            if(selection != null && !selection.isEmpty())
            {
                for(PaintedItem item : paintedItems)
                {
                    item.setX(item.getX()-selection.x);
                    item.setY(item.getY()-selection.y);
                }
            }
            selection = null;
            setCurrentScreenShot(image);
            pack();
            repaint();
        }
    }

    class ImageMouseListener extends MouseAdapter
    {
        /**
         * Set on every press and never cleared.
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
            if(pressLocation != null)
            {
                // Normalises the rectangle for any drag direction: a press at (100,50) dragged to
                // (40,80) gives x=40, y=50, width 60 and height 30.
                selection = new Rectangle(Math.min(pressLocation.x, e.getX()), Math.min(pressLocation.y, e.getY()),
                        Math.abs(e.getX()-pressLocation.x), Math.abs(e.getY()-pressLocation.y));
            }
            imagePanel.repaint();
        }
        
        /**
         * A click adds a marker centred on the pointer: with the default size 20, a click at
         * (200,120) places its corner at (190,110).
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            super.mouseClicked(e);
            NumberedItem ni = new NumberedItem();
            ni.setX(e.getX() - ni.getSize() / 2);
            ni.setY(e.getY() - ni.getSize() / 2);
            // Finds the next number in a single pass that counts up whenever the candidate
            // appears, so markers 1, 2 and 3 yield 4; this relies on the list holding numbers in
            // ascending order, as this method and BackAction keep it.
            int nextnumber = 1;
            for (PaintedItem pi : paintedItems)
            {
                if (pi instanceof NumberedItem)
                {
                    if (((NumberedItem) pi).getNumber() == nextnumber)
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
            putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/icons/camera.png")));
            putValue(SHORT_DESCRIPTION, getValue(NAME));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Runs on the event thread, so the window stays unresponsive until the capture
            // returns.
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
            putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/icons/copy.png")));
            putValue(SHORT_DESCRIPTION, getValue(NAME));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Copies the selection, or the whole image, with markers drawn in; no copy happens
            // before the first capture.
            BufferedImage image = screeni.getSelectedImage(true);
            if(image == null)
                return;
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            // No clipboard owner is registered, so nothing is told when other content replaces the
            // image.
            cb.setContents(new ImageTransferable(image), null);
        }

    }

    /**
     * Returns the image, with items if drawItems is set, cropped to the selection when there is
     * one; a selection of zero width or height counts as none. The selection frame is switched
     * off while rendering so it does not end up in the result.
     */
    public BufferedImage getSelectedImage(boolean drawItems)
    {
        paintSelection  = false;
        BufferedImage image = null;
        if(drawItems)
        {
            image = getCurrentScreenShot();
        }
        else
        {
            // Without markers the panel's own image object is used, not a copy.
            image = imagePanel.getImage();
        }
        // Turned back on at once, so the on-screen frame keeps showing after rendering.
        paintSelection = true;
        if (selection != null && !selection.isEmpty())
        {
            // Copies the selected source pixels into a new RGB image of the selection's size: a
            // selection at (40,50) of 60x30 takes source pixels x 40 to 100 and y 50 to 80.
            BufferedImage nimage = new BufferedImage(selection.width, selection.height, BufferedImage.TYPE_INT_RGB);
            Graphics g = nimage.getGraphics();
            g.drawImage(image, 0, 0, selection.width, selection.height, selection.x, selection.y, selection.x + selection.width,
                    selection.y + selection.height, null);
            g.dispose();
            image = nimage;
        }
        
        return image;
    }

}
