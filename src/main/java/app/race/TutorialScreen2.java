/*
 * Shows a paged, scrollable tutorial on a full-screen canvas. init stores a header, per-page
 * titles and bodies, and a start page, and builds resultArgs from the page index plus any further
 * arguments. showNotify paints a background buffer, registers bitmap fonts and wraps the current
 * page's body into line offsets, and hideNotify releases them again. paint draws the buffer,
 * title, visible lines, scroll arrows, a Back label and, when open, a choice menu. Key presses
 * scroll or move the menu highlight, while key releases open, pick from or close the menu, or hand
 * resultArgs to the listener.
 */
package app.race;

import com.ralvidor.bc.midlet.MainBC;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import ui.BitmapFont;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts, arrow images and the buffer exist only between showNotify and hideNotify, so paint relies
 * on showNotify having run first.
 */
public class TutorialScreen2
extends FullScreenCanvas
implements ScreenLifecycle {
    private Image                    buffer;
    private Image                    upArrow;
    private Image                    downArrow;
    
    /**
     * Handles returned by BitmapFont.registerImage; hideNotify sets them to -1 to mark that
     * nothing is registered.
     */
    private int                      titleFont;
    private int                      bodyFont;
    private int                      menuFont;
    private int                      backFont;
    
    private int                      backFocusedFont;
    private boolean                  backKeyDown;

    private String                   header;
    private String                   titles[];
    private String                   bodies[];
    /**
     * Index into lineOffsets of the first body line drawn; scrolling keeps it at or above 0.
     */
    private int                      scrollLine;
    private int                      pageIndex;
    /**
     * Start offset of each wrapped line within the current body string; the last entry's line runs
     * to the end of the string.
     */
    private int                      lineOffsets[];
    private int                      bodyTop;
    private int                      margin;
    private int                      bottomArrowY;
    private int                      rightEdge;
    private int                      linesPerPage;

    /**
     * Menu labels; when there is exactly one, a release of code 31 picks it without opening the
     * menu.
     */
    private String[] choices;
    private boolean menuOpen;
    private boolean rightKeyDown;
    private int choiceIndex;
    private int menuWidth;
    private int itemHeight;
    private boolean fireKeyDown;
    /**
     * Handed to the listener on dismiss; element 0 is the page index that init received.
     */
    Object[] resultArgs;
    private MainBC listener;
    
    public TutorialScreen2() {
    }
    
    public final void init(int id, Object[] arg) {
        
        // Expects at least four arguments: header, titles, bodies and an Integer start page, with
        // titles and bodies indexed alike.
        header = (String) arg[0];
        titles = (String[])arg[1];
        bodies = (String[])arg[2];
        pageIndex = (Integer)arg[3];
        
        // result keeps the page index followed by any arguments after the fourth
        Object[] result = new Object[arg.length - 4 + 1];
        result[0] = arg[3];
        int itsSize = arg.length - 4;
        if(itsSize > 0 ){
            // For six arguments itsSize is 2, so result[1] = arg[4] and result[2] = arg[5].
            for(int i=1;i<itsSize+1;i++){
                result[i] = arg[i + 3];
            }
        }
        
        resultArgs = result;
        
    }
    
    public final void pause() {}
    
    public final void resume() {}
    
    public final void release() {}

    /**
     * buildLayout must run first, because showPage wraps with bodyFont and the margins it sets,
     * and setChoices measures with menuFont. Each showing restarts the page at its top with the
     * menu closed.
     */
    protected final void showNotify() {
        buildLayout();
        showPage(pageIndex);
        setChoices(new String[] {
            "Next", "SKIP", "DISABLE ALL TUTORIALS"
        });
    }
    
    /**
     * Releases every registered font and drops the images so they can be rebuilt on the next
     * showNotify.
     */
    protected final void hideNotify() {
        buffer = null;
        if (titleFont != -1) {
            BitmapFont.releaseImage(titleFont);
        }
        if (bodyFont != -1) {
            BitmapFont.releaseImage(bodyFont);
        }
        if (menuFont != -1) {
            BitmapFont.releaseImage(menuFont);
        }
        if (backFont != -1) {
            BitmapFont.releaseImage(backFont);
        }
        if (backFocusedFont != -1) {
            BitmapFont.releaseImage(backFocusedFont);
        }
        // Resetting to -1 makes a repeated hideNotify skip the releases.
        titleFont = bodyFont = menuFont = backFont = backFocusedFont = -1;
        upArrow = downArrow = null;
    }

    public final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = bodyTop;
        BitmapFont.drawString(g, titleFont, titles[pageIndex],  margin + (rightEdge - margin)/2, y, Graphics.TOP | Graphics.HCENTER);
        y += BitmapFont.lineHeight(titleFont) + 2;
        int iLast = scrollLine + (linesPerPage < lineOffsets.length ? linesPerPage : lineOffsets.length);
        for (int i = scrollLine; i < iLast; ++i) {
            // The final wrapped line has no following offset, so its length is measured to the end
            // of the body.
            if (i + 1 == lineOffsets.length) {
                BitmapFont.drawString(g, bodyFont, bodies[pageIndex], lineOffsets[i], bodies[pageIndex].length() - lineOffsets[i],
                                      margin, y, Graphics.TOP | Graphics.LEFT);
            }
            else {
                BitmapFont.drawString(g, bodyFont, bodies[pageIndex], lineOffsets[i], lineOffsets[i + 1] - lineOffsets[i],
                                      margin, y, Graphics.TOP | Graphics.LEFT);
            }
            y += BitmapFont.lineHeight(bodyFont);
        }
        // The up arrow shows only when lines are hidden above.
        if (scrollLine > 0) {
            // Both arrows are pinned to the right edge.
            g.drawImage(upArrow, this.getWidth() - 1, bodyTop, Graphics.TOP | Graphics.RIGHT);
        }
        // The down arrow shows while lines remain below the visible window.
        if (iLast < lineOffsets.length) {
            g.drawImage(downArrow, this.getWidth() - 1, bottomArrowY, Graphics.BOTTOM | Graphics.RIGHT);
        }
        BitmapFont.drawString(g, backKeyDown ? backFocusedFont : backFont, "Back", 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        // The menu is drawn only with two or more choices.
        if (menuOpen && choices != null && choices.length > 1) {
            GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
            // Shift binds looser than minus, so this centres the menu: a width of 176 and a
            // menuWidth of 100 give 38.
            final int menuLeft = this.getWidth() - menuWidth >> 1;
            final int menuHeight = choices.length * (itemHeight + 2);
            int menuTop = this.getHeight() - menuHeight >> 1;
            
            g.setColor(0x0);
            // Three layers form the frame: a black fill, a grey outline two pixels out, and an
            // inner black fill.
            g.fillRect(menuLeft, menuTop, menuWidth + 4, menuHeight + 2);
            g.setColor(0x7F7F7F);
            g.drawRect(menuLeft - 2, menuTop - 2, menuWidth + 3, menuHeight + 1);
            g.setColor(0x0);
            g.fillRect(menuLeft - 1, menuTop - 1, menuWidth + 2, menuHeight);
            for (int j = 0; j < choices.length; ++j) {
                // The highlighted item is drawn pressed while FIRE is held.
                GameUtils.drawButton(g, choices[j], menuFont, menuLeft, menuTop, menuWidth, itemHeight, Graphics.TOP | Graphics.LEFT, true, choiceIndex == j, choiceIndex == j && fireKeyDown);
                menuTop += itemHeight + 2;
            }
        }
    
    }

    /**
     * With the menu open, UP and DOWN move the highlight within bounds; otherwise they scroll
     * three lines. FIRE, 30 and 31 only set pressed flags for drawing here, and their actions
     * happen on release.
     */
    public final void keyPressed(int keyCode) {
        int gameCode = getGameAction(keyCode);
        if (menuOpen) {
            if (gameCode == UP) {
                if (choiceIndex > 0) {
                    --choiceIndex;
                    this.repaint();
                }
            } else
                if (gameCode == DOWN) {
                    if (choiceIndex < choices.length - 1) {
                        ++choiceIndex;
                        this.repaint();
                    }
                }
        } else {
            if (gameCode == UP) {
                scrollLine -= 3;
                if (scrollLine < 0) {
                    scrollLine = 0;
                }
                this.repaint();
            } else
                if (gameCode == DOWN) {
                    // Example: with 20 lines and 8 per page, scrollLine 10 becomes 13, which
                    // overshoots, so it clamps to 12; with fewer lines than a page it clamps to 0.
                    scrollLine += 3;
                    if (scrollLine + linesPerPage > lineOffsets.length) {
                        scrollLine = lineOffsets.length - linesPerPage;
                        if (scrollLine < 0) {
                            scrollLine = 0;
                        }
                    }
                    this.repaint();
                }
        }
        if (gameCode == FIRE) {
            fireKeyDown = true;
            this.repaint();
        }
        else if(gameCode == 30){
            backKeyDown = true;
            this.repaint();
        }
        else if(gameCode == 31){
            
            rightKeyDown = true;
            this.repaint();
        }
    }
    
    public final void keyReleased(int keyCode) {
        int gameCode = getGameAction(keyCode);
        // Closes an open menu first; only a release with the menu closed leaves the screen.
        if (gameCode == 30) {
            backKeyDown = false;
            if (menuOpen) {
                menuOpen = false;
                this.repaint();
            } else {
                dismiss();
            }
        } else
            if (gameCode == 31) {
                rightKeyDown = false;
                if (choices != null) {
                    if (choices.length == 1) {
                        onChoice(choices[0]);
                        this.repaint();
                    } else {
                        if (menuOpen) {
                            menuOpen = false;
                            onChoice(choices[choiceIndex]);
                            this.repaint();
                        } else {
                            menuOpen = true;
                        }
                        this.repaint();
                    }
                } else {
                    menuOpen = false;
                }
            } else
                if (gameCode == FIRE) {
                    fireKeyDown = false;
                    rightKeyDown = false;
                    if (!menuOpen) {
                        this.dismiss();
                    } else {
                        menuOpen = false;
                        onChoice(choices[choiceIndex]);
                        this.repaint();
                    }
                }
    }

    /**
     * Without a listener this does nothing and the screen stays; otherwise it asks for screen -1
     * with resultArgs.
     */
    private void dismiss() {
        if(this.listener != null){
            this.listener.changeScreen(-1, resultArgs);
        }
    }
    
    public final void setListener(MainBC midlet) {
        listener = midlet;
    }

    /**
     * Menu width is the widest label plus 6 pixels; labels 40 and 90 pixels wide give 96.
     */
    private void setChoices(final String[] c) {
        menuOpen = false;
        choiceIndex = 0;
        choices = c;
        menuWidth = 0;
        for (int i = 0; i < c.length; ++i) {
            if (BitmapFont.stringWidth(menuFont, c[i]) + 6 > menuWidth) {
                menuWidth = BitmapFont.stringWidth(menuFont, c[i]) + 6;
            }
        }
    }

    /**
     * Next advances to the following page or leaves after the last one; the other two choices
     * leave at once.
     */
    private void onChoice(final String choice) {
        if (choice == "Next") {
            if (pageIndex < titles.length - 1) {
                showPage(pageIndex + 1);
            }
            else {

                dismiss();
            }
        }
        else if (choice == "SKIP") {

            dismiss();
        }
        else if (choice == "DISABLE ALL TUTORIALS") {
            // Clears GameUtils.tutorialsOn before leaving.
            GameUtils.tutorialsOn = false;

            dismiss();
        }
    }

    /**
     * Wraps the page body to the width between margin and rightEdge and starts at its first line.
     */
    public final void showPage(final int page) {
        this.lineOffsets = BitmapFont.wrapLines(this.bodies[page], this.bodyFont, this.rightEdge - this.margin, false);
        this.scrollLine = 0;
        this.pageIndex = page;
    }

    // Each entry is a title line followed by body lines, terminated by an empty line.
    public static final String[][] parseTutorial(final InputStream is) throws IOException {
        // Titles and bodies are paired by index; the result's width comes from the title count.
        final Vector titles = new Vector();
        final Vector bodies = new Vector();
        final StringBuffer body = new StringBuffer();
        boolean isTitle = true;
        final InputStreamReader r = new InputStreamReader(is);
        String line;
        while ((line = readLine(r)) != null) {
            if (isTitle) {
                titles.addElement(line);
                isTitle = false;
            }
            else if (line.length() > 0) {
                body.append(line).append('\n');
            }
            else {
                bodies.addElement(body.toString());
                body.setLength(0);
                isTitle = true;
            }
        }
        // A last body without a trailing blank line is still kept.
        if (body.length() > 0) {
            bodies.addElement(body.toString());
        }
        // Example: the text "A\nx\n\nB\ny" yields titles {A, B} and bodies {"x\n", "y\n"}.
        final String[][] result = new String[2][titles.size()];
        titles.copyInto(result[0]);
        bodies.copyInto(result[1]);
        return result;
    }

    /**
     * Reads up to a line feed, skipping carriage returns, so CRLF and LF both end a line. At end
     * of stream it returns any pending text, or null when nothing was read.
     */
    private static final String readLine(final InputStreamReader r) throws IOException {
        final StringBuffer sb = new StringBuffer();
        boolean complete = false;
        while (!complete) {
            final int c = r.read();
            switch (c) {
                case -1: {
                    return (sb.length() > 0) ? sb.toString() : null;
                }
                case 13: {
                    continue;
                }
                case 10: {
                    complete = true;
                    continue;
                }
                default: {
                    sb.append((char)c);
                    continue;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Paints the fixed background once into buffer: three stacked images, then the header
     * right-aligned with a temporary font that is released straight after. It then sets margins,
     * registers the five fonts and derives the menu item height and the lines per page.
     */
    private void buildLayout() {
        try {
            buffer = GameUtils.getBufferImage(this.getWidth(), this.getHeight());
            final Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, this.getWidth(), this.getHeight());
            int y = 0;
            final Image top = GameUtils.loadImage(72);
            bg.drawImage(top, 0, y, Graphics.TOP | Graphics.LEFT);
            y += top.getHeight();
            // The body begins 5 pixels below the top image.
            final int headerBottom = y;
            final Image middle = GameUtils.loadImage(70);
            bg.drawImage(middle, 0, y, Graphics.TOP | Graphics.LEFT);
            y += middle.getHeight();
            final Image bottom = GameUtils.loadImage(69);
            bg.drawImage(bottom, 0, y, Graphics.TOP | Graphics.LEFT);
            final Image headerImage = GameUtils.loadImage(120);
            final int headerFont = BitmapFont.registerImage(headerImage);
            BitmapFont.setSpacing(headerFont, -5, 0);
            BitmapFont.drawString(bg, headerFont, this.header, this.getWidth() - 4, 2, Graphics.TOP | Graphics.RIGHT);
            BitmapFont.releaseImage(headerFont);
            margin = 5;
            bodyTop = headerBottom + 5;
            bottomArrowY = this.getHeight() - 5;
            rightEdge = this.getWidth() - 5;
            titleFont = BitmapFont.registerImage(GameUtils.loadImage(129));
            BitmapFont.setSpacing(titleFont, 0, 1);
            bodyFont = BitmapFont.registerImage(GameUtils.loadImage(122));
            BitmapFont.setSpacing(bodyFont, 0, 2);
            backFont = BitmapFont.registerImage(GameUtils.loadImage(123));
            BitmapFont.setSpacing(backFont, -2, 0);
            backFocusedFont = BitmapFont.registerImage(GameUtils.loadImage(119));
            BitmapFont.setSpacing(backFocusedFont, -2, 0);
            menuFont = BitmapFont.registerImage(GameUtils.loadImage(128));
            BitmapFont.setSpacing(menuFont, -2, 0);
            itemHeight = BitmapFont.lineHeight(menuFont) + 2;
            // Two title heights are reserved; for example, with bottomArrowY 203, bodyTop 40,
            // title height 12 and body height 14, (203 - 40 - 24) / 14 gives 9 lines.
            linesPerPage = (bottomArrowY - bodyTop - BitmapFont.lineHeight(titleFont) * 2) / BitmapFont.lineHeight(bodyFont);
            upArrow = GameUtils.loadImage(73);
            downArrow = GameUtils.loadImage(67);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
