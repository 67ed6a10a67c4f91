/*
 * Paints a numbered marker: a filled red circle of the set diameter, with a darker red outline and
 * the number centred in bold white, drawn on top of whatever the parent class paints at the item's
 * x and y.
 */
package de.bramezo.screeni;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import de.bramezo.jscreeni.PaintedItem;

public class NumberedItem extends PaintedItem
{
  private int number;

  /**
   * Circle diameter in pixels, 20 by default; x and y give the top-left corner of the circle's
   * bounding box, not its centre.
   */
  private int size = 20;

  @Override
  public void paint(Graphics2D g)
  {
    super.paint(g);
    // The hint is set on the caller's Graphics, so antialiasing stays on for whatever that
    // Graphics paints afterwards.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    Ellipse2D ellipse = new Ellipse2D.Double(getX(), getY(), size, size);
    g.setColor(Color.RED);
    g.fill(ellipse);
    g.setColor(Color.RED.darker().darker());
    g.draw(ellipse);
    Font font = g.getFont();
    font = font.deriveFont(Font.BOLD);
    g.setFont(font);
    g.setColor(Color.white);
    FontMetrics fm = g.getFontMetrics();
    // Centres the text. With size 20, a text width of 6 and an ascent of 12, the string starts at
    // x + 10 - 3 = x + 7 and the baseline lands at y + 10 + 6 - 1 = y + 15.
    g.drawString("" + number, getX() + size / 2 - fm.stringWidth("" + number) / 2,
        getY() + size / 2 + fm.getAscent() / 2 - 1);
  }

  /**
   * @return Größe des Kreisdurchmessers.
   */
  public int getSize()
  {
    return size;
  }

  /**
   * Setzt die Größe des Kreisdurchmessers.
   * 
   * @param size
   *          Durchmesser.
   */
  public void setSize(int size)
  {
    this.size = size;
  }

  /**
   * @return Wert, der angezeigt wird.
   */
  public int getNumber()
  {
    return number;
  }

  /**
   * @param number
   *          Wert, der angezeigt werden soll.
   */
  public void setNumber(int number)
  {
    this.number = number;
  }
}
