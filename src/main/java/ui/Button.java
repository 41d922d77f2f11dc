package ui;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle with wrapped, centered text.
 */
public class Button {
    private int x;
    private int y;
    private int w;
    private int h;
    private int fillColor;
    private int fontIndex;
    private String text;
    private int borderColor;
    private int[] lines;

    /**
	 * Constructor.
     *
     * @param width the button width
     * @param t_font the font index
     * @param ownerText the text to show
     */
    public Button(int width, int t_font, String ownerText) {
        // set the button specifics and draw the rectangle then
        fontIndex = t_font;
        // imitate given width and dynamic height from font size and width
        setText(width, ownerText);
    }

    /**
     * Leaves text and lines unset; setText must be called before paint.
     */
    public Button() {}

    public void setPosition(int x1, int y1) {
        x = x1;
        y = y1;
    }

    /**
     * Height is the wrapped line count times the line height, plus 4 pixels above and below. E.g.
     * 3 lines of 12 pixels give 44.
     */
    public final void setText(int width, String ownerText) {
        // imitate given width and dynamic height from font size and width
        w = width;
        text = ownerText;
        lines = BitmapFont.wrapLines(ownerText, fontIndex, width, false);
        h = (lines.length * BitmapFont.lineHeight(fontIndex))+8;
    }

    /**
	 * get width
     */
    public int getWidth() {
        return w;
    }

    /**
     *  return height
     */
    public int getHeight() {
        return h;
    }

    /**
	 * return x
     */
    public int getX() {
        return x;
    }

    /**
	 * return y
     */
    public int getY() {
        return y;
    }

    /**
	 * sets the fill color, -1 for none
     *
     * @param color
     */
    public final void setFillColor(int color) {
        fillColor = color;
    }

    /**
	 * sets the border color, -1 for none
     *
     * @param color
     */
    public final void setBorderColor(int color) {
        borderColor = color;
    }

    /**
	 * This method is responsible for painting the button rectangle and
     * string onto the screen in the correct location.
     *
     * @param g The graphics for this screen
     */
    public void paint(Graphics g) {
    	// -1 skips the fill. A new Button has fill and border colour 0, so both draw black until
    	// set.
    	if( fillColor != -1 ) {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
    	}
    	if( borderColor != -1 ) {
            g.setColor(borderColor);
            // Two nested rectangles make a 2-pixel border inside the w by h area. drawRect covers
            // width + 1 pixels, hence w-1.
            g.drawRect(x, y, w-1, h-1);
            g.drawRect(x+1, y+1, w-3, h-3);
    	}
        BitmapFont.drawLines(g, fontIndex, text, lines, x + (w >> 1), y+4, Graphics.TOP | Graphics.HCENTER);
    }

}
