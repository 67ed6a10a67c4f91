package de.bramezo.jscreeni;

import java.awt.Graphics2D;

/**
 * Something drawn over the screenshot at x/y, in image coordinates. A plain item draws nothing;
 * subclasses such as NumberedItem paint themselves.
 */
public class PaintedItem
{
    private int x;
    private int y;

    /**
     * Draws nothing here. Subclasses override this to paint themselves at their x/y.
     */
    public void paint(Graphics2D g)
    {
    }

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
}
