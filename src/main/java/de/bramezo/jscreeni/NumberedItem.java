/*
 * Draws a numbered marker: after the base painting, a red filled circle of diameter size with a
 * darker outline sits at the item's position, with the number in bold white text centred on it.
 */
package de.bramezo.jscreeni;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

public class NumberedItem extends PaintedItem
{
    private int number;
    private int size = 20;
    
    @Override
    public void paint(Graphics2D g)
    {
        super.paint(g);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Ellipse2D ellipse = new Ellipse2D.Double(getX(), getY(), size, size);
        g.setColor(Color.RED);
        g.fill(ellipse);
        g.setColor(Color.RED.darker().darker());
        g.draw(ellipse);
        
        Font font = g.getFont().deriveFont(Font.BOLD);
        g.setFont(font);
        g.setColor(Color.white);
        FontMetrics fm = g.getFontMetrics();
        
        // Centres the digits, with integer division: for size 20 at x=100, a 10-pixel-wide string
        // starts at 100+10-5=105, and the baseline sits half the ascent below the circle's middle,
        // less one pixel.
        g.drawString("" + number, getX() + size/2 -fm.stringWidth("" + number)/2, getY() + size/2 + fm.getAscent()/2 -1);
    }

    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
}
