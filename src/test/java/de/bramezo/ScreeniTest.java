/*
 * Runs the same parameterized tests against two Screeni window classes, reaching them only through
 * reflection and Swing component lookup. open builds the frame on the event thread and takes the
 * drawing panel to be the view of the first JScrollPane found; openWithPicture then loads a
 * synthetic picture through setCurrentScreenShot. Mouse input is dispatched straight to that
 * panel, buttons are found by tooltip and clicked, and results are read back through
 * getCurrentScreenShot, the clipboard or a saved file. Markers and selection frames are detected
 * as strongly red pixels, which the synthetic picture never contains.
 */
package de.bramezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import de.bramezo.jscreeni.NumberedItem;

/**
 * Drives both windows, the current de.bramezo.jscreeni.Screeni and the older de.bramezo.screeni.Screeni,
 * as their main methods build them. Needs an X display with a system tray (Xvfb and trayer). The
 * global hot key has its own test class, see HotKeyTest.
 */
class ScreeniTest
{
    /**
     * Set by open and disposed in close; call and press search this frame.
     */
    private JFrame frame;
    /**
     * Target of every synthesized mouse event, so its coordinates are the picture's coordinates.
     */
    private JPanel panel;

    /**
     * Each constructed window adds a tray icon, so all icons are removed here; otherwise they pile
     * up across tests and break the icon count in trayIconAndShowEntryShowWindow.
     */
    @AfterEach
    void close() throws Exception
    {
        for(TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
        {
            SystemTray.getSystemTray().remove(icon);
        }
        if(frame != null)
        {
            onEdt(() -> { frame.dispose(); return null; });
        }
    }

    /** Constructs and packs the window as main does; it stays hidden. */
    private void open(Class<?> screeni) throws Exception
    {
        // Built and packed on the event thread but never shown, matching what main leaves behind.
        frame = onEdt(() -> {
            JFrame f = (JFrame) screeni.getConstructor().newInstance();
            f.pack();
            return f;
        });
        // find walks depth first, so this is the first scroll pane in the tree; the cast fails
        // with ClassCastException if its view is not a JPanel.
        panel = (JPanel) ((JScrollPane) find(frame, JScrollPane.class::isInstance)).getViewport().getView();
    }

    /** Opens, shows and gives the window a 400x300 picture with no red in it. */
    private BufferedImage openWithPicture(Class<?> screeni) throws Exception
    {
        open(screeni);
        // Red stays 0 everywhere while green and blue follow x % 256 and y % 256, so pixel (139,
        // 89) is (0, 139, 89); crop checks rely on these positional colours.
        BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for(int x = 0; x < 400; x++)
        {
            for(int y = 0; y < 300; y++)
            {
                picture.setRGB(x, y, new Color(0, x % 256, y % 256).getRGB());
            }
        }
        // Shown first, then given the picture; validate lays out the components before the test
        // sends any events.
        onEdt(() -> {
            frame.setVisible(true);
            call("setCurrentScreenShot", picture);
            frame.validate();
            return null;
        });
        return picture;
    }

    /**
     * Matches the first public method with this name whatever its parameters, so overloads would
     * be picked in getMethods order; exceptions thrown by the target arrive wrapped in
     * InvocationTargetException.
     */
    private Object call(String name, Object... args) throws Exception
    {
        for(Method m : frame.getClass().getMethods())
        {
            if(m.getName().equals(name))
            {
                return m.invoke(frame, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private BufferedImage shown() throws Exception
    {
        return onEdt(() -> (BufferedImage) call("getCurrentScreenShot"));
    }

    private void press(String tooltip) throws Exception
    {
        // Matches the tooltip exactly; if no button matches, find returns null and the resulting
        // NullPointerException surfaces through onEdt as an AssertionError. doClick runs the
        // button's listeners before returning, so the action has finished when press returns.
        onEdt(() -> {
            ((JButton) find(frame, c -> c instanceof JButton && tooltip.equals(((JButton) c).getToolTipText()))).doClick();
            return null;
        });
    }

    /**
     * Pre-order depth-first search below container, which is itself never tested; a matching child
     * is returned without looking inside it, and null means nothing matched.
     */
    private static Component find(Container container, Predicate<Component> wanted)
    {
        for(Component child : container.getComponents())
        {
            // Every Swing component is a Container, so the search descends into all of them.
            Component found = wanted.test(child) ? child : child instanceof Container ? find((Container) child, wanted) : null;
            if(found != null)
            {
                return found;
            }
        }
        return null;
    }

    private void mouse(int id, int x, int y) throws Exception
    {
        onEdt(() -> {
            // dispatchEvent delivers synchronously to the panel's listeners without the operating
            // system, so no real pointer or focus is needed. Only drags carry BUTTON1_DOWN_MASK
            // and only clicks carry a click count of 1.
            panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y,
                    id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private void click(int x, int y) throws Exception
    {
        mouse(MouseEvent.MOUSE_CLICKED, x, y);
    }

    private void drag(int fromX, int fromY, int toX, int toY) throws Exception
    {
        // A press, a drag through the midpoint (for 50,50 to 150,130 that is 100,90, using integer
        // division), a drag to the end and a release, as a real drag would deliver them.
        mouse(MouseEvent.MOUSE_PRESSED, fromX, fromY);
        mouse(MouseEvent.MOUSE_DRAGGED, (fromX + toX) / 2, (fromY + toY) / 2);
        mouse(MouseEvent.MOUSE_DRAGGED, toX, toY);
        mouse(MouseEvent.MOUSE_RELEASED, toX, toY);
    }

    private static Dimension size(BufferedImage image)
    {
        return new Dimension(image.getWidth(), image.getHeight());
    }

    private static BufferedImage clipboardImage() throws Exception
    {
        // The cast assumes the clipboard hands back a BufferedImage for imageFlavor.
        return (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
    }

    private static boolean red(BufferedImage image, int x, int y)
    {
        Color c = new Color(image.getRGB(x, y));
        // Pure (255, 0, 0) passes; any picture pixel (0, g, b) fails because its red is 0.
        return c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
    }

    /** A marker covers its centre point +-7 px across, and not 12 px away. */
    private static void assertMarkerAt(BufferedImage image, int x, int y)
    {
        // Red at 7 px left, right and above, but not at 12 px left or right, means a marker of
        // radius between 7 and 12 roughly centred on the point.
        assertTrue(red(image, x - 7, y) && red(image, x + 7, y) && red(image, x, y - 7), "marker at " + x + "," + y);
        assertFalse(red(image, x - 12, y) || red(image, x + 12, y), "marker centred on " + x + "," + y);
    }

    /**
     * Runs task on the event thread and waits. A checked exception is wrapped in RuntimeException,
     * invokeAndWait reports any exception as InvocationTargetException, and its cause is rethrown
     * as AssertionError so the test fails. Calling this from the event thread itself makes
     * invokeAndWait throw.
     */
    static <T> T onEdt(Callable<T> task) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        try
        {
            SwingUtilities.invokeAndWait(() -> {
                try
                {
                    result.set(task.call());
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });
        }
        catch (InvocationTargetException e)
        {
            throw new AssertionError(e.getCause());
        }
        return result.get();
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void trayIconAndShowEntryShowWindow(Class<?> screeni) throws Exception
    {
        // Constructing the window must add exactly one icon, taken to be the last in the array.
        int before = SystemTray.getSystemTray().getTrayIcons().length;
        open(screeni);
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(before + 1, icons.length);
        TrayIcon icon = icons[icons.length - 1];
        ActionEvent event = new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, "");
        // Calls the icon's first action listener directly, standing in for activating the icon.
        onEdt(() -> { icon.getActionListeners()[0].actionPerformed(event); return null; });
        assertTrue(frame.isVisible());
        onEdt(() -> { frame.setVisible(false); return null; });
        // The popup's first item must be labelled Show and, after the window is hidden, bring it
        // back at (5, 5).
        assertEquals("Show", icon.getPopupMenu().getItem(0).getLabel());
        onEdt(() -> { icon.getPopupMenu().getItem(0).getActionListeners()[0].actionPerformed(event); return null; });
        assertTrue(frame.isVisible());
        assertEquals(new Point(5, 5), frame.getLocation());
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void captureTakesScreenAndDropsMarkers(Class<?> screeni) throws Exception
    {
        openWithPicture(screeni);
        // A marker at 100,100; after Capture the picture has the screen's size and no red at
        // 93,100, 7 px left of where the marker was.
        click(100, 100);
        press("Capture");
        BufferedImage image = shown();
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), size(image));
        assertFalse(red(image, 93, 100));
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void clicksPlaceNumberedMarkers(Class<?> screeni) throws Exception
    {
        openWithPicture(screeni);
        // Markers are numbered in click order, first 1 then 2.
        int[][] clicks = { { 100, 80 }, { 200, 150 } };
        for(int[] at : clicks)
        {
            click(at[0], at[1]);
        }
        BufferedImage image = shown();
        for(int number = 1; number <= clicks.length; number++)
        {
            int x = clicks[number - 1][0];
            int y = clicks[number - 1][1];
            assertMarkerAt(image, x, y);
            // The number is checked against the same item painted on a picture of its own.
            BufferedImage expected = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = expected.createGraphics();
            g.setFont(panel.getFont());
            NumberedItem item = new NumberedItem();
            item.setNumber(number);
            item.paint(g);
            g.dispose();
            for(int i = 6; i < 14; i++)
            {
                for(int j = 6; j < 14; j++)
                {
                    assertEquals(expected.getRGB(i, j), image.getRGB(x - 10 + i, y - 10 + j), "number " + number);
                }
            }
        }
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void loeschenRemovesLastMarker(Class<?> screeni) throws Exception
    {
        BufferedImage picture = openWithPicture(screeni);
        click(100, 80);
        click(200, 150);
        // Each Löschen press removes the newest marker: the one at 200,150 goes (193 is 7 px left
        // of it) while 100,80 stays.
        press("L\u00f6schen");
        BufferedImage image = shown();
        assertMarkerAt(image, 100, 80);
        assertFalse(red(image, 193, 150));
        // The second press removes the remaining marker and the third finds none left, which must
        // not fail; pixel 93,80 then shows the original colour again.
        press("L\u00f6schen");
        press("L\u00f6schen");
        assertEquals(picture.getRGB(93, 80), shown().getRGB(93, 80));
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void copyPutsSelectionWithMarkersOnClipboard(Class<?> screeni) throws Exception
    {
        openWithPicture(screeni);
        // With no selection the whole 400x300 picture is copied.
        press("Copy to Clipboard");
        assertEquals(new Dimension(400, 300), size(clipboardImage()));

        click(100, 80);
        // The selection spans 150-50 by 130-50, so the copy is 100x80, and the marker at 100,80
        // lands at 50,30 in it.
        drag(50, 50, 150, 130);
        press("Copy to Clipboard");
        BufferedImage copy = clipboardImage();
        assertEquals(new Dimension(100, 80), size(copy));
        assertMarkerAt(copy, 50, 30);
        // The selection frame is painted only in the window (red at 100,50 on its top edge), not
        // into the copy.
        assertFalse(red(copy, 0, 0) || red(copy, 50, 0) || red(copy, 0, 50), "no selection frame");
        assertTrue(red(shown(), 100, 50), "frame still shown in the window");
        // The clipboard content offers only an image, so asking for text fails.
        assertThrows(UnsupportedFlavorException.class,
                () -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // A drag along a line selects nothing, so the whole picture is copied.
        drag(50, 50, 150, 50);
        press("Copy to Clipboard");
        assertEquals(new Dimension(400, 300), size(clipboardImage()));
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void zuschneidenCropsAndMovesMarkers(Class<?> screeni) throws Exception
    {
        BufferedImage picture = openWithPicture(screeni);
        // The first drag has zero width, so Zuschneiden must leave the 400x300 picture and the
        // marker untouched.
        click(100, 80);
        // A drag along a line selects nothing: the picture and the marker stay as they are.
        drag(40, 30, 40, 90);
        press("Zuschneiden");
        assertEquals(new Dimension(400, 300), size(shown()));
        assertMarkerAt(shown(), 100, 80);
        // Cropping 40,30 to 140,90 gives 100x60; its pixel (99,59) equals picture pixel (139,89),
        // and the marker moves from 100,80 to 60,50.
        drag(40, 30, 140, 90);
        press("Zuschneiden");
        BufferedImage image = shown();
        assertEquals(new Dimension(100, 60), size(image));
        assertEquals(picture.getRGB(40 + 99, 30 + 59), image.getRGB(99, 59));
        assertMarkerAt(image, 60, 50);
        // Löschen still removes the moved marker, so it remained a separate item; 53 is 7 px left
        // of 60.
        press("L\u00f6schen");
        assertFalse(red(shown(), 53, 50), "marker not baked into the cropped picture");
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void saveWritesPngWithMarkers(Class<?> screeni, @TempDir File dir) throws Exception
    {
        openWithPicture(screeni);
        click(100, 80);
        File file = new File(dir, "shot.png");
        // The dialog is modal, so a second thread finds the file chooser and approves the file.
        Thread approver = new Thread(() -> {
            for(int i = 0; i < 100; i++)
            {
                for(Window w : Window.getWindows())
                {
                    JFileChooser fc = w.isShowing() ? (JFileChooser) find(w, JFileChooser.class::isInstance) : null;
                    if(fc != null)
                    {
                        SwingUtilities.invokeLater(() -> {
                            fc.setSelectedFile(file);
                            fc.approveSelection();
                        });
                        return;
                    }
                }
                LockSupport.parkNanos(100_000_000L);
            }
        });
        approver.start();
        press("Save");
        // join also waits when no chooser turned up within about 10 s, so the file checks that
        // follow then fail.
        approver.join();
        // Bytes 1 to 3 of the PNG signature read as ASCII PNG.
        assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), 1, 3, StandardCharsets.US_ASCII));
        BufferedImage saved = ImageIO.read(file);
        assertEquals(new Dimension(400, 300), size(saved));
        assertMarkerAt(saved, 100, 80);
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void dragUpLeftSelectsSameAsDownRight(Class<?> screeni) throws Exception
    {
        openWithPicture(screeni);
        // The same rectangle dragged both ways must produce identical pixels over the whole
        // 400x300 picture, with red at both the 50,40 and 150,100 corners.
        drag(50, 40, 150, 100);
        BufferedImage downRight = shown();
        drag(150, 100, 50, 40);
        BufferedImage upLeft = shown();
        assertTrue(red(upLeft, 50, 40) && red(upLeft, 150, 100), "frame drawn");
        for(int x = 0; x < 400; x++)
        {
            for(int y = 0; y < 300; y++)
            {
                assertEquals(downRight.getRGB(x, y), upLeft.getRGB(x, y));
            }
        }
        // The selected image is 150-50 by 100-40, that is 100x60, whichever corner the drag
        // started from.
        assertEquals(new Dimension(100, 60), size(onEdt(() -> (BufferedImage) call("getSelectedImage", true))));
    }

    @ParameterizedTest
    @ValueSource(classes = { de.bramezo.jscreeni.Screeni.class, de.bramezo.screeni.Screeni.class })
    void scaleImageFitsKeepingAspect(Class<?> screeni) throws Exception
    {
        // scaleImage is static, so it is invoked with a null receiver.
        Method scale = screeni.getMethod("scaleImage", BufferedImage.class, int.class, int.class, int.class);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        // 200x100 into a 100x100 box scales by 0.5 to 100x50; with 0,0 bounds the image keeps its
        // 200x100 size.
        assertEquals(new Dimension(100, 50), size((BufferedImage) scale.invoke(null, image, 100, 100, AffineTransformOp.TYPE_BILINEAR)));
        assertEquals(new Dimension(200, 100), size((BufferedImage) scale.invoke(null, image, 0, 0, AffineTransformOp.TYPE_BILINEAR)));
    }
}
