/*
 * Scrolls a fixed block of credit text and images upward inside a clipped window, over a
 * background that is composed once each time the screen is shown. showNotify builds the
 * background, fonts and clip window, sets the starting scroll offset and starts a scroll thread.
 * run then advances the shared scrollOffset every 60 ms and repaints, and paint draws the credits
 * at the position that offset gives, resetting it once the last line has left the window.
 * hideNotify stops the thread and releases images and font handles, and releasing game action 30
 * ends the screen through the listener.
 */
package app.race;

import com.ralvidor.bc.midlet.MainBC;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import horse.store.OwnerData;
import ui.BitmapFont;

public class CreditsScreen extends FullScreenCanvas implements ScreenLifecycle, Runnable {

    private MainBC listener;
    private boolean running;
    /** The scroll thread started last; an older one leaves its loop, so only one scrolls. */
    private Thread scroller;
    /**
     * Scroll position in 1/256 pixel units, written both by the scroll thread and by paint; a
     * negative value places the first line below the window top.
     */
    private int scrollOffset;
    /**
     * Top edge of the text window, 5 pixels below the header image; paint uses it both as the clip
     * top and as the row the scroll position is measured from.
     */
    private int topY;
    /**
     * clipX, clipRight and clipBottom inset the window 5 pixels from the left, right and bottom
     * edges of the canvas.
     */
    private int clipX;
    private int clipRight;
    private int clipBottom;

    private Image background;
    private Image logoImage;
    private Image pictureImage;

    /**
     * Handles returned by BitmapFont.registerImage; after hideNotify they hold -1, so a later
     * hideNotify skips releasing them again.
     */
    private int headingFont;
    private int bodyFont;
    private int smallFont;
    private int tinyFont;

    private boolean fireHeld;

    /**
     * Game actions that must arrive in exactly this order, one per key press, to set the owner's
     * cash; cheatIndex is the position of the next expected action.
     */
    private static final int[] CHEAT_SEQUENCE = new int[] {
        Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT
    };
    private int cheatIndex;

    /**
     * Nothing is set up here; assets are loaded in showNotify each time the canvas becomes
     * visible.
     */
    public final void init(int id, Object[] args) {
    }

    public final void pause() {
        running = false;
    }

    /**
     * Restarts scrolling from the current offset rather than the initial one, because only
     * showNotify and the wrap test in paint reset scrollOffset.
     */
    public final void resume() {
        running = true;
        (scroller = new Thread(this)).start();
    }

    public final void release() {
        running = false;
    }

    protected final void showNotify() {
        // Starts the first line two thirds of the screen height below the window top: with a
        // height of 320, h/3 is 106 and 320 - 106 = 214, so the offset is -(214 << 8) = -54784 and
        // paint computes y = 214 + topY.
        scrollOffset = -((getHeight() - getHeight() / 3) << 8);
        // Assets must be loaded before the thread starts, since the first repaint uses the fonts,
        // images and clip bounds.
        loadAssets();

        running = true;
        (scroller = new Thread(this)).start();
    }

    protected final void hideNotify() {
        running = false;

        background = null;
        logoImage = null;
        pictureImage = null;

        if (headingFont != -1) {
            BitmapFont.releaseImage(headingFont);
        }
        if (bodyFont != -1) {
            BitmapFont.releaseImage(bodyFont);
        }
        if (smallFont != -1) {
            BitmapFont.releaseImage(smallFont);
        }
        if (tinyFont != -1) {
            BitmapFont.releaseImage(tinyFont);
        }

        headingFont = bodyFont = smallFont = tinyFont = -1;
    }

    public final void keyPressed(int keyCode) {
        // Each press is compared with the next expected action; a mismatch resets to the start
        // without counting the current press as a new first step, so UP, UP, UP leaves cheatIndex
        // at 0 rather than 2.
        if (getGameAction(keyCode) == CHEAT_SEQUENCE[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex >= CHEAT_SEQUENCE.length) {
                // After all eight actions the cash is set to 10,000,000 outright rather than added
                // to, and the sequence can be entered again.
                OwnerData.getInstance().setCash(10000000);
                cheatIndex = 0;
            }
        } else {
            cheatIndex = 0;
        }
        // On press, action 30 only records that it is held and repaints; the screen change happens
        // on its release.
        if (getGameAction(keyCode) == 30) {
            fireHeld = true;
            repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == 30) {
            fireHeld = false;
            // Clearing running makes the scroll thread leave its loop at its next check.
            running = false;
            if (listener != null) {
                listener.changeScreen(-1, null);
            }
        }
    }

    public final void setListener(MainBC listener) {
        this.listener = listener;
    }

    public final void paint(Graphics graphics) {
        final int HALF_WIDTH = getWidth() >> 1;
        final int h = getHeight();
        final int BODY_LINE_HEIGHT = BitmapFont.lineHeight(bodyFont);
        final int HEADING_LINE_HEIGHT = BitmapFont.lineHeight(headingFont);

        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Converts the fixed-point offset to pixels rounded to the nearest pixel: the +128 adds
        // half a pixel before the arithmetic shift floors. With -54784, (-54656 >> 8) is -214, so
        // y starts at 214.
        int y = -((scrollOffset + 128) >> 8);
        {
            // With a width of 240 the window spans x 5 to 235, 230 pixels wide.
            graphics.clipRect(clipX, topY, clipRight - clipX, clipBottom - topY);

            // From here y is an absolute canvas row; each block advances it by its line height
            // plus a gap of 2 within a group and 4 or 6 between groups.
            y += topY;

            BitmapFont.drawString(graphics, headingFont, "AN", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, headingFont, "TRACKWAY / BRIGHTFORGE", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, headingFont, "PRODUCTION", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT + 4;

            graphics.drawImage(logoImage, HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            // The images are spaced by their own heights, so changing either asset moves
            // everything drawn below it.
            y += logoImage.getHeight() + 2;
            graphics.drawImage(pictureImage, HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += pictureImage.getHeight() + 6;

            BitmapFont.drawString(graphics, headingFont, "Executive", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT;
            BitmapFont.drawString(graphics, headingFont, "Producer", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "Sam Harlow", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 6;

            BitmapFont.drawString(graphics, headingFont, "Developers", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "Chris Delano", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "Robin Vale", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "Jordan Kestrel", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "Morgan Tate", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 6;

            BitmapFont.drawString(graphics, headingFont, "Graphics", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "Casey Brooke", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "Taylor Wren", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 6;

            BitmapFont.drawString(graphics, headingFont, "MANY THANKS TO", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += HEADING_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "QUINN ASHFORD", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 6;

            BitmapFont.drawString(graphics, bodyFont, "ENJOY HORSE RACING!", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "GO TO THE TRACK TODAY", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "AND HAVE FUN!", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 6;

            BitmapFont.drawString(graphics, bodyFont, "FOR MORE INFORMATION VISIT:", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 2;
            BitmapFont.drawString(graphics, bodyFont, "BRIGHTFORGE.EXAMPLE/HORSERACING", HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
            y += BODY_LINE_HEIGHT + 6;

            // The version text comes from the MIDlet-Version application property and is the last
            // item, so y is left at its top row for the wrap test below.
            BitmapFont.drawString(graphics, bodyFont, "v" + MainBC.instance.getAppProperty("MIDlet-Version"), HALF_WIDTH, y, Graphics.HCENTER | Graphics.TOP);
        }

        // Restores the full-canvas clip narrowed by clipRect above, so later drawing on this
        // Graphics is not confined to the window.
        graphics.setClip(0, 0, getWidth(), h);

        // Once the top of the last line has scrolled above the window top, the whole block has
        // left the window and the offset returns to its starting value, so the scroll begins again
        // from below.
        if (y < topY) {
            scrollOffset = -((h - h / 3) << 8);
        }
    }

    public final void run() {
        while (running && scroller == Thread.currentThread()) {
            // Each pass adds 368/256 = 1.4375 pixels of scroll, about 24 pixels per second at the
            // 60 ms frame period.
            long now = System.currentTimeMillis();

            // Scroll step in 1/256 pixel units.
            scrollOffset += 368;

            // running may have been cleared while this pass ran; checking again skips one last
            // repaint.
            if (!running) {
                return;
            }
            repaint();
            // serviceRepaints waits for the pending paint to finish, so the time measured below
            // includes drawing.
            serviceRepaints();

            // Sleeps for what is left of a 60 ms frame: 15 ms of work gives a 45 ms sleep, and a
            // frame taking 60 ms or more gives a negative delay, so the next pass starts at once.
            long delay = 60 - (System.currentTimeMillis() - now);
            if (delay >= 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException _e) {
                }
            }
        }
    }

    private void loadAssets() {
        try {
            logoImage = GameUtils.loadImage(14);   // Logo.
            pictureImage = GameUtils.loadImage(13);   // Picture below the logo.

            // The background is composed into a canvas-sized buffer so that paint only copies it:
            // a black fill, the header image at the top and two tiles stacked below it.
            background = GameUtils.getBufferImage(getWidth(), getHeight());
            Graphics g = background.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());

            int topHeight = 0;
            {
                Image image = GameUtils.loadImage(72);  // Header background.
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                topHeight += image.getHeight();
            }
            // Only the header height is kept, because the text window starts 5 pixels below it,
            // over the tiles.
            int headerHeight = topHeight;
            {
                Image image = GameUtils.loadImage(70);  // Background tile 1.
                g.drawImage(image, 0, topHeight, Graphics.TOP | Graphics.LEFT);
                topHeight += image.getHeight();
            }
            {
                Image image = GameUtils.loadImage(69);  // Background tile 2.
                g.drawImage(image, 0, topHeight, Graphics.TOP | Graphics.LEFT);
            }

            {
                // The title is drawn into the buffer itself, 4 pixels from the right edge, so its
                // font is released straight after.
                Image image = GameUtils.loadImage(120); // Title font.
                int font = BitmapFont.registerImage(image);
                BitmapFont.setSpacing(font, -5, 0);
                BitmapFont.drawString(g, font, "Credits", getWidth() - 4, 2, Graphics.RIGHT | Graphics.TOP);
                BitmapFont.releaseImage(font);
                image = null;
            }

            clipX = 5;
            // With a 40-pixel header the window top is 45, and on a 240 by 320 canvas the window
            // then covers rows 45 to 315.
            topY = headerHeight + 5;
            clipBottom = getHeight() - 5;
            clipRight = getWidth() - 5;

            headingFont = BitmapFont.registerImage(GameUtils.loadImage(129));   // Heading font.
            BitmapFont.setSpacing(headingFont, 0, 0);
            bodyFont = BitmapFont.registerImage(GameUtils.loadImage(122));    // Body font.
            BitmapFont.setSpacing(bodyFont, 0, 0);
            smallFont = BitmapFont.registerImage(GameUtils.loadImage(123));
            BitmapFont.setSpacing(smallFont, -2, 0);
            tinyFont = BitmapFont.registerImage(GameUtils.loadImage(119));
            BitmapFont.setSpacing(tinyFont, -2, 0);
        } catch (IOException _e) {
            // Ignored.
        }
    }

}
