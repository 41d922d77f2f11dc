package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Description: A panel showing an image beside scrollable wrapped text.</p>
 *
 */
public class ImageListPanel extends Button {
    /**
     * These fields hide Button's own. The overridden getters and paint read these, while Button's
     * fields stay unset.
     */
    private int         selectedIndex;
    private Image       icon;
    private String      text;
    private int         x;
    private int         y;
    private int         width;
    private int         height;
    private int[]       lineStarts;
    private int         borderColor;
    private int         borderColor2;
    private int         fontSize;
    private int         firstItem;
    private int         cursorState;
    private int         visibleCount;

    /**
     * Constructor method
     *
     * @param newText String
     * @param font Font
     * @param pic Image
     * @param newWidth Width
     */
    public ImageListPanel(final String newText, 
        final int font, final Image pic, final int newWidth) {
        // The icon width sets the text column, so an image is required.
        if (pic == null) {
            throw new IllegalArgumentException();
        }
        width = newWidth;
        icon = pic;
        fontSize = font;
        selectedIndex = 0;
        text = newText;
        // Text wraps in the width left after the icon and 12 pixels: 6 before the icon and 6 after
        // it, matching where paint draws.
        lineStarts = BitmapFont.wrapLines(text, font,
            newWidth - icon.getWidth() - 12, true);
        // Each line takes the font height plus 2, with 12 pixels of margin. The panel is never
        // shorter than the icon with margins; e.g. 5 lines at height 10 give 72.
        height = ((BitmapFont.lineHeight(fontSize) + 2) * lineStarts.length) + 12;
        if (height < icon.getHeight() + 12) {
            height = icon.getHeight() + 12;
        }
        if (icon != null) {
            // Above 68 pixels, the panel is cut to the whole lines that fit in 50 pixels and
            // scrolls. E.g. line height 10 gives 4 lines and height 60.
            if (height > 68) {
                visibleCount = 50 / (BitmapFont.lineHeight(fontSize) + 2);
                height = (visibleCount * (BitmapFont.lineHeight(fontSize) + 2))
                    + 12;
            } else {
                visibleCount = lineStarts.length;
            }
        } else {
            if (height > 68) {
                visibleCount = 56 / (BitmapFont.lineHeight(fontSize) + 2);
                height = (visibleCount * (BitmapFont.lineHeight(fontSize) + 2))
                    + 12;
            }
        }
    }

    /**
     * Sets the border color and the fill color
     */
    public final void setColors(final int c1, final int c2) {
        borderColor = c1;
        borderColor2 = c2;
    }

    /**
     * Gets X position
     *
     * @return int
     */
    public final int getX() {
        return x;
    }

    /**
     * Gets Y position
     *
     * @return int
     */
    public final int getY() {
        return y;
    }

    /**
     * Gets width
     *
     * @return int
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Gets height
     *
     * @return int
     */
    public final int getHeight() {
        return height;
    }

    /**
     * sets x and y
     *
     * @param x2 X
     * @param y2 y
     */
    public final void setPosition(final int x2, final int y2) {
        x = x2;
        y = y2;
    }

    /**
     * Scrolls the text up (UP) or down (DOWN).
     *
     * @param keyCode Int
     * @param gameAction Int
     */
    public final void handleKey(int keyCode, final int gameAction) {
        switch (cursorState) {
            case 0:
                switch (gameAction) {
                    // DOWN scrolls down one line while lines remain below; UP scrolls up to the
                    // first line.
                    case Canvas.DOWN:
                        if (firstItem + visibleCount < lineStarts.length) {
                            firstItem++;
                        }
                        break;
                    case Canvas.UP:
                        if (firstItem > 0) {
                            firstItem--;
                        }
                        break;
                    default:
                }
                break;
            default:
                break;
        }
    }

    /**
     * checks if scrolling at the end
     *
     * @return boolean
     */
    public final boolean isScrollAtEnd() {
        // Text that fits without scrolling counts as being at the end.
        if (lineStarts.length < visibleCount) {
            return true;
        }
        return (firstItem + visibleCount) >= lineStarts.length;
    }

    /**
     * Draws the panel.
     *
     * @param g Graphics
     */
    public final void paint(final Graphics g) {
        // The fill and the outline share the same size, so drawRect reaches one pixel past the
        // fill on the right and bottom.
        if (icon != null) {
            g.setColor(borderColor2);
            g.fillRect(x, y, width, height);
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
            g.drawImage(icon, x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
            drawItems(g, x + 12 + icon.getWidth(), y + 6);
        }
    }

    /**
     * Called by paint
     *
     * @param g Graphics
     * @param textX Int
     * @param textY Int
     *
     * @return Int
     */
    private int drawItems(final Graphics g, final int textX, final int textY) {
        int index, y1, linesPainted = 0;
        y1 = textY;

        index = firstItem;
        // Draws at most visibleCount lines from firstItem on. handleKey keeps firstItem +
        // visibleCount within the line count.
        linesPainted = (visibleCount < lineStarts.length) ? visibleCount : lineStarts.length;
        linesPainted += firstItem;
        for (; index < linesPainted; index++) {
            // The last line runs to the end of the text; other lines end where the next one
            // starts.
            if (index + 1 == lineStarts.length) {
                BitmapFont.drawString(g, fontSize, text, lineStarts[index], text.length()
                    - lineStarts[index], textX, y1, Graphics.TOP | Graphics.LEFT);
            } else {
                BitmapFont.drawString(g, fontSize, text, lineStarts[index], lineStarts[index
                    + 1]
                    - lineStarts[index], textX, y1, Graphics.TOP | Graphics.LEFT);
            }
            y1 += BitmapFont.lineHeight(fontSize) + 2;
        }
        return y1;
    }
}
