package de.bramezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import de.bramezo.jscreeni.Screeni;

/**
 * Ctrl+Alt+S shows the hidden current-version window. jnativehook 2.2.2 stops dispatching when its
 * hook is registered a second time in one JVM, so this class runs in a JVM of its own (see the
 * surefire settings in pom.xml) and builds the window once, as main does.
 */
class HotKeyTest
{
    @Test
    void hotKeyShowsHiddenWindow() throws Exception
    {
        Screeni frame = ScreeniTest.onEdt(() -> {
            Screeni window = new Screeni();
            window.pack();
            return window;
        });
        assertFalse(frame.isVisible());
        Robot robot = new Robot();
        // Puts 50 ms between the synthetic key events so the native hook sees each press and
        // release separately.
        robot.setAutoDelay(50);
        // Both modifiers go down before S and come up after it, so S arrives as part of the full
        // chord.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_ALT);
        robot.keyPress(KeyEvent.VK_S);
        robot.keyRelease(KeyEvent.VK_S);
        robot.keyRelease(KeyEvent.VK_ALT);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        // Polls up to 100 times at 100 ms, about ten seconds, because the hook reacts on its own
        // thread.
        for(int i = 0; i < 100 && !frame.isVisible(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(frame.isVisible());
        assertEquals(new Point(5, 5), frame.getLocation());
    }
}
