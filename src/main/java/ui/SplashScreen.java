package ui;

import app.ui.FullScreenCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro screen that reveals a logo tile by tile over a tiled background.
 */
public class SplashScreen extends FullScreenCanvas implements Runnable {
    private boolean running = true;
    private byte[] tileOrder;
    private boolean[] tileDrawn;

    private int revealed;
    private int tileRows;
    private int tileCols;
    private Image tileImage;
    private Image logoImage;

    private int offsetX = 8;
    private int offsetY = 8;

    private int logoWidth;
    private int logoHeight;

    private Image backBuffer = null;
    private int canvasWidth;
    private int canvasHeight;

    /**
	 * Loads the background tiles and the logo and creates the splash screen.
     *
     * @return the splash screen, or null if an image can't be loaded
     */
    public static final SplashScreen create() {
        // If either image fails to load, this returns null instead of throwing, so callers must
        // handle a missing splash.
        Image tiles = null;
        Image logo = null;
        try {
            tiles = Image.createImage("/lib-intro_bg.png");
            logo = Image.createImage("/lib-intro_ralvidor_logo.png");
        } catch (Exception ex) {
            return null;
        }
        return new SplashScreen(tiles, logo);
    }

    /**
     * default constructor
     */
    private SplashScreen() {
    }

    /**
     * Constructor, initializes the instance variables
     *
     * @param tiles2 A sprite image
     * @param logo2 An image for the logo tiles
     */
    private SplashScreen(final Image tiles2, final Image logo2) {
        tileImage = tiles2;
        logoImage = logo2;
        // initialize instance variables like the width, height,
        // arrays, etc. based on the image
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        if (tileImage == null) {
            throw new NullPointerException();
        }
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        // Partial tiles are dropped: a 100x50 logo gives 12 columns and 6 rows, 72 tiles.
        tileRows = logoHeight / 8; // 8x8 pixel tiles
        tileCols = logoWidth / 8;  // " "
        // Tile indices are stored as bytes, so the logo must give at most 127 tiles to keep them
        // non-negative.
        tileOrder = new byte[tileRows * tileCols];
        for (int i = 0; i < tileOrder.length; i++) {
            tileOrder[i] = (byte) i;
        }
        tileDrawn = new boolean[tileRows * tileCols];
        for (int i = 0; i < tileDrawn.length; i++) {
            tileDrawn[i] = false;
        }
        // randomize the tile order 2 times
        Random rand = new Random();
        int j;
        for (int i = 0; i < 2; i++) {
            for (j = 0; j < tileOrder.length; j++) {
                // Swaps with a random position in j..length-1. Masking the sign bit keeps the
                // modulo non-negative. An empty logo skips the loop.
                int target = j + (rand.nextInt() & 0x7fffffff) % (tileOrder.length - j);
                byte storage = tileOrder[target];
                tileOrder[target] = tileOrder[j];
                tileOrder[j] = storage;
            }
        }
        // The background uses whole 32-pixel tiles centred on the canvas. E.g. width 176 gives 160
        // and an offset of 8.
        int backWidth = (canvasWidth / 32) * 32;
        int backHeight = (canvasHeight / 32) * 32;
        offsetX = (canvasWidth - backWidth) / 2;
        offsetY = (canvasHeight - backHeight) / 2;
    }

    /**
     * This method has all the logic that will allow the splash screen to
     * animate the tiles being drawn across the screen.
     */
    public final void run() {
        int tilesPerCall = 1;
        Thread thr = null;
        long then, wait_time;
        while (running) {
            // Any exception, including the sleep error below, is absorbed so the loop keeps
            // running until stopAnimation.
            try {
                then = System.currentTimeMillis();
                // show so many tiles
                for (int j = 0; j <= tilesPerCall && revealed < tileOrder.length; j++) {
                    // reveal the next tile in the shuffled order
                    byte tile = tileOrder[revealed++];
                    // Marks are made by tile value, and paint maps each marked index through
                    // tileOrder again. Because tileOrder is a permutation, every tile is drawn
                    // once all are revealed.
                    tileDrawn[tile] = true;
                }
                tilesPerCall++;
                // make sure the timer is running to remove the splash screen
                if (revealed >= tileOrder.length) {
                    // The timer is started once, after the last tile; it ends this loop by
                    // clearing running.
                    if (thr == null) {
                        thr = new Thread(new SplashTimer(this));
                        thr.start();
                    }
                }
                flushScreen();
                // if the draw time took less than 50 ms, wait for the difference
                wait_time = 50 - (System.currentTimeMillis() - then);
                try {
                    Thread.sleep(wait_time);
                } catch (InterruptedException ex) {
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * flushes the display
     */
    public final void flushScreen() {
        // serviceRepaints blocks until paint has run, so the frame time measured in run includes
        // drawing.
        repaint();
        serviceRepaints();
    }

    /**
     * This method is responsible for putting the sprite image tiles on
     * this canvas, thus putting the tiles on the screen for the player to
     * see.
     */
    public final void paint(Graphics g) {
        // backBuffer must be set through setBackground before the first paint.
        g.setClip(0, 0, screenWidth(), screenHeight());
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < tileDrawn.length; i++) {
            if (tileDrawn[i]) {
                byte t = tileOrder[i];
                int left = (t % tileCols) * 8;
                int top = (t / tileCols) * 8;
                // The logo is centred by halving the spare space with >> 1. Source and destination
                // use the same offset within the logo, e.g. tile 13 of 12 columns sits at left 8,
                // top 8.
                drawTile(g, logoImage, ((canvasWidth - logoWidth) >> 1) + left, ((canvasHeight - logoHeight) >> 1) + top, 8, 8, left, top);
            }

        }
    }

    private void drawBackground(Graphics g) {
        int x, y;
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // Source offsets 0, 32 and 64 pick cells of a 3x3 grid of 32-pixel pieces: corners, edges
        // and centre. Below two tiles across or down, the edge loops run zero times and the
        // corners overlap.
        int numCol = canvasWidth / 32;
        int numRow = canvasHeight / 32;
        // draw the top-left corner
        drawTile(g, tileImage, offsetX, offsetY, 32, 32, 0, 0);
        x = 32 + offsetX;
        y = offsetY;
        // draw the top edge
        for (int i = 0; i < numCol - 2; i++) {
            drawTile(g, tileImage, x, y, 32, 32, 32, 0);
            x += 32;
        }
        // draw the top-right corner
        drawTile(g, tileImage, canvasWidth - offsetX - 32, offsetY, 32, 32, 64, 0);
        // draw the left and right edges
        y = 32 + offsetY;
        for (int i = 0; i < numRow - 2; i++) {
            drawTile(g, tileImage, offsetX, y, 32, 32, 0, 32);
            drawTile(g, tileImage, canvasWidth - offsetX - 32, y, 32, 32, 64, 32);
            x = 32 + offsetX;
            for (int j = 0; j < numCol - 2; j++) {
                drawTile(g, tileImage, x, y, 32, 32, 32, 32);
                x += 32;
            }
            y += 32;
        }
        // draw the bottom-left corner
        drawTile(g, tileImage, offsetX, canvasHeight - 32 - offsetY, 32, 32, 0, 64);
        drawTile(g, tileImage, canvasWidth - offsetX - 32, canvasHeight - 32 - offsetY, 32, 32, 64, 64);
        // draw the bottom edge.
        x = 32 + offsetX;
        y = canvasHeight - 32 - offsetY;
        for (int i = 0; i < numCol - 2; i++) {
            drawTile(g, tileImage, x, y, 32, 32, 32, 64);
            x += 32;
        }
    }

    /**
     * Sets the background for this screen
     *
     * @param img The new background image
     */
    public final void setBackground(Image img) {
        backBuffer = img;
        // Draws into the given image, which must be mutable, since Image.getGraphics throws for
        // immutable images.
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        drawBackground(g);
    }

    /**
     * Draws specified portion of image into the specified position and clipping
     * rectangle of the graphics context.
     */
    private void drawTile(Graphics g, Image img, int x, int y, int rectWidth, int rectHeight, int xSrc, int ySrc) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        // setClip replaces the clip, so drawing is confined to one cell. The image is shifted so
        // the source cell lands at x, y, and the previous clip is restored afterwards.
        g.setClip(x, y, rectWidth, rectHeight);
        g.drawImage(img, x - xSrc, y - ySrc, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public final void stopAnimation() {
        running = false;
    }

}
