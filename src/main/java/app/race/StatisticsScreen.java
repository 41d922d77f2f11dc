/*
 * Shows one horse's details and lifetime record on a background that is composed once each time
 * the screen is shown; only a Back label is drawn live. init takes the horse either directly from
 * a HorseRecord or from a race entry list by index. In the second case it keeps the list and
 * indices, so the owner and country can be shown and that context handed back. showNotify bakes
 * all text and the picture into the buffer, hideNotify releases it along with the kept font
 * handles, and releasing game action 30 asks the listener to change screen.
 */
package app.race;

import com.ralvidor.bc.midlet.MainBC;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import horse.store.HorseRecord;
import horse.store.RaceEntry;
import racing.constants.RaceTables;
import ui.BitmapFont;

public class StatisticsScreen extends FullScreenCanvas implements ScreenLifecycle {

    private MainBC listener;
    private HorseRecord horse;
    private RaceEntry[] entries;

    private Image background;

    private int valueFont;
    private int normalFont;
    private int pressedFont;

    /**
     * Set only when the horse came from a race entry list; they are returned unchanged to the
     * listener on Back.
     */
    private Integer raceIndex;
    private Integer tableIndex;
    private int horseIndex;

    private boolean pressed;

    public final void init(int id, Object[] args) {
        // args is either {HorseRecord} or {horse index, race index, RaceEntry[], table index},
        // with every index passed as an Integer object.
        if (args[0] instanceof HorseRecord) {
            horse = (HorseRecord) args[0];
        } else {
            // Horse picked from a race entry list.
            raceIndex = (Integer) args[1];
            entries = (RaceEntry[]) args[2];
            // The horse is taken from the selected race's horses array at the given position, and
            // that same position indexes the race's names and countryIndices later on.
            horse = entries[raceIndex.intValue()].horses[((Integer) args[0]).intValue()];

            horseIndex = ((Integer) args[0]).intValue();
            tableIndex = (Integer) args[3];
        }

        repaint();
    }

    public final void keyPressed(int keyCode) {
        // Pressing only switches Back to its pressed font; the screen change happens on release.
        if (getGameAction(keyCode) == 30) {
            pressed = true;
            repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == 30) {
            pressed = false;
            repaint();

            if (listener != null) {
                // A horse opened on its own returns with no arguments, while one taken from a race
                // list returns its race index, entry list and table index.
                if (entries == null) {
                   listener.changeScreen(-1, null);
                } else {
                    listener.changeScreen(-1, new Object[] {raceIndex, entries, tableIndex});
                }
            }
        }
    }

    protected final void showNotify() {
        loadAssets();
    }

    protected final void hideNotify() {
        background = null;

        if (valueFont != -1) {
            BitmapFont.releaseImage(valueFont);
        }
        if (normalFont != -1) {
            BitmapFont.releaseImage(normalFont);
        }
        if (pressedFont != -1) {
            BitmapFont.releaseImage(pressedFont);
        }

        // Marks the handles as released, so another hideNotify does not release them again.
        valueFont = normalFont = pressedFont = -1;
    }

    /**
     * Nothing runs in the background on this screen, so these lifecycle calls have no work to do.
     */
    public final void resume() {
    }

    public final void release() {
    }

    public final void pause() {
    }

    public final void setListener(MainBC listener) {
        this.listener = listener;
    }

    public final void paint(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Back is the only live element, drawn in the bottom-left corner with pressedFont while
        // action 30 is held.
        BitmapFont.drawString(g, pressed ? pressedFont : normalFont, "Back", 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }

    private void loadAssets() {
        try {
            int topHeight = 0;
            int imgHeight = 0;

            // Everything except Back is drawn into this canvas-sized buffer, in the same order as
            // on the credits screen: black fill, header, then two tiles.
            background = GameUtils.getBufferImage(getWidth(), getHeight());
            Graphics g = background.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            {
                // The value font stays registered for the life of the screen and is released in
                // hideNotify, whereas the title, label and section fonts are released as soon as
                // their text is baked.
                Image image = GameUtils.loadImage(122); // Value font.
                valueFont = BitmapFont.registerImage(image);
                BitmapFont.setSpacing(valueFont, 0, 0);
            }
            {
                Image image = GameUtils.loadImage(72);  // Header background.
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                topHeight += image.getHeight();
            }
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
                Image image = GameUtils.loadImage(120); // Title font.
                int font = BitmapFont.registerImage(image);
                BitmapFont.setSpacing(font, -5, 0);
                // The title is placed 4 pixels from the right edge at row 3.
                BitmapFont.drawString(g, font, "Statistics", getWidth() - 4, 3, Graphics.RIGHT | Graphics.TOP);
                BitmapFont.releaseImage(font);
                image = null;
            }
            {
                Image image = GameUtils.loadImage(127); // Label font.
                int font = BitmapFont.registerImage(image);
                BitmapFont.setSpacing(font, 0, 1);

                // topHeight is now 9 pixels below the first tile, the row where the top edge of
                // the picture goes.
                topHeight += 9;

                try {
                    // Picture chosen by stat 2.
                    int pictureId = 0;
                    // Stat values 0 to 3 pick one of four pictures. Any other value leaves pictureId at
                    // 0.
                    switch (horse.getStat(2)) {
                        case 0:
                            pictureId = 85;
                            break;
                        case 1:
                            pictureId = 82;
                            break;
                        case 2:
                            pictureId = 84;
                            break;
                        case 3:
                            pictureId = 83;
                            break;
                    }
                    image = GameUtils.loadImage(pictureId);
                    // The picture is right-aligned 2 pixels from the right edge; imgHeight records
                    // its bottom row, which anchors every later row.
                    g.drawImage(image, getWidth() - 2, topHeight, Graphics.TOP | Graphics.RIGHT);
                    imgHeight = topHeight + image.getHeight();
                    image = null;
                } catch (IOException _e) {
                }
                // Places the NAME, AGE and TYPE rows so that they end near the bottom of the
                // picture: with a label line height of 10 and imgHeight 150, the rows start at 150
                // - 38 = 112, then 125 and 138, each adding 13.
                topHeight = imgHeight - (BitmapFont.lineHeight(font) + 9) * 2;
                {
                    BitmapFont.drawString(g, font, "NAME:", 5, topHeight, Graphics.LEFT | Graphics.TOP);
                    // Each value starts right where its label ends, with no gap added.
                    int x = 5 + BitmapFont.stringWidth(font, "NAME:");
                    BitmapFont.drawString(g, valueFont, horse.getNickname(), x, topHeight, Graphics.LEFT | Graphics.TOP);
                    topHeight += BitmapFont.lineHeight(font) + 3;
                }
                {
                    BitmapFont.drawString(g, font, "AGE:", 5, topHeight, Graphics.LEFT | Graphics.TOP);
                    int x = 5 + BitmapFont.stringWidth(font, "AGE:");
                    BitmapFont.drawString(g, valueFont, Integer.toString(horse.getStat(0)), x, topHeight, Graphics.LEFT | Graphics.TOP);
                    topHeight += BitmapFont.lineHeight(font) + 3;
                }
                {
                    BitmapFont.drawString(g, font, "TYPE:", 5, topHeight, Graphics.LEFT | Graphics.TOP);
                    int x = 5 + BitmapFont.stringWidth(font, "TYPE:");
                    BitmapFont.drawString(g, valueFont, horse.getSex(), x, topHeight, Graphics.LEFT | Graphics.TOP);
                }
                // The rows below the picture start again from its bottom plus 3.
                topHeight = imgHeight + 3;

                // Owner and country exist only for a horse taken from a race entry list, and both
                // are looked up by the same horse position in the selected race.
                if (entries != null) {
                    BitmapFont.drawString(g, font, "OWNER:", 5, topHeight, Graphics.LEFT | Graphics.TOP);
                    int x = 5 + BitmapFont.stringWidth(font, "OWNER:");
                    String name = entries[raceIndex.intValue()].names[horseIndex];
                    BitmapFont.drawString(g, valueFont, name, x, topHeight, Graphics.LEFT | Graphics.TOP);
                    topHeight += BitmapFont.lineHeight(font) + 3;
                    {
                        BitmapFont.drawString(g, font, "Country: ", 5, topHeight, Graphics.LEFT | Graphics.TOP);
                        x = 5 + BitmapFont.stringWidth(font, "Country: ");
                        name = RaceTables.COUNTRY_CODES[entries[raceIndex.intValue()].countryIndices[horseIndex]];
                        BitmapFont.drawString(g, valueFont, name, x, topHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }

                {
                    image = GameUtils.loadImage(123);   // Section heading font.
                    int f = BitmapFont.registerImage(image);
                    BitmapFont.setSpacing(f, -1, 0);
                    // The heading is always placed two rows below the picture, whether or not the
                    // owner rows were drawn, so a horse shown on its own leaves that space empty;
                    // with the numbers above it is 150 + 26 = 176, drawn 3 lower at 179.
                    topHeight = imgHeight + (BitmapFont.lineHeight(font) + 3) * 2;
                    BitmapFont.drawString(g, f, "LIFETIME RECORD", 5, topHeight + 3, Graphics.LEFT | Graphics.TOP);
                    topHeight += BitmapFont.lineHeight(f) + 6;
                    BitmapFont.releaseImage(f);
                    image = null;
                }
                {
                    // Labels on one row, values centred under them on the next.
                    BitmapFont.drawString(g, font, "STARTS:", 5, topHeight, Graphics.LEFT | Graphics.TOP);
                    // Each value is centred on the middle of its label, and the next label starts
                    // 2 pixels after the previous one ends.
                    int x = 5 + BitmapFont.stringWidth(font, "STARTS:") / 2;
                    // Stats 27, 4, 5 and 6 fill the STARTS, WIN, PLACE and SHOW columns, in that
                    // order.
                    BitmapFont.drawString(g, valueFont, Integer.toString(horse.getStat(27)), x, topHeight + BitmapFont.lineHeight(font) + 3, Graphics.HCENTER | Graphics.TOP);
                    x = 5 + BitmapFont.stringWidth(font, "STARTS:") + 2;
                    BitmapFont.drawString(g, font, "WIN:", x, topHeight, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString(g, valueFont, Integer.toString(horse.getStat(4)), x + BitmapFont.stringWidth(font, "WIN:") / 2, topHeight + BitmapFont.lineHeight(font) + 3, Graphics.HCENTER | Graphics.TOP);
                    x += BitmapFont.stringWidth(font, "WIN:") + 2;
                    BitmapFont.drawString(g, font, " PLACE:", x, topHeight, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString(g, valueFont, Integer.toString(horse.getStat(5)), x + BitmapFont.stringWidth(font, " PLACE:") / 2, topHeight + BitmapFont.lineHeight(font) + 3, Graphics.HCENTER | Graphics.TOP);
                    x += BitmapFont.stringWidth(font, " PLACE:") + 2;
                    BitmapFont.drawString(g, font, " SHOW:", x, topHeight, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString(g, valueFont, Integer.toString(horse.getStat(6)), x + BitmapFont.stringWidth(font, " SHOW:") / 2, topHeight + BitmapFont.lineHeight(font) + 3, Graphics.HCENTER | Graphics.TOP);
                    // Moves past both the label row and the value row, plus 6 pixels of spacing.
                    topHeight += BitmapFont.lineHeight(font) * 2 + 6;
                }
                {
                    BitmapFont.drawString(g, font, "EARNINGS:", 5, topHeight, Graphics.LEFT | Graphics.TOP);
                    int x = 5 + BitmapFont.stringWidth(font, "EARNINGS:");
                    // Stat 19 goes through GameUtils.formatMoney before it is drawn.
                    String money = GameUtils.formatMoney(horse.getStat(19), false);
                    BitmapFont.drawString(g, valueFont, money, x, topHeight, Graphics.LEFT | Graphics.TOP);
                }

                BitmapFont.releaseImage(font);
                image = null;
            }

            {
                // Back uses a normal font and a pressed font, both kept registered until
                // hideNotify.
                Image image = GameUtils.loadImage(123);   // Back button font.
                normalFont = BitmapFont.registerImage(image);
                BitmapFont.setSpacing(normalFont, -2, 0);
                image = GameUtils.loadImage(119);   // Back button font while pressed.
                pressedFont = BitmapFont.registerImage(image);
                BitmapFont.setSpacing(pressedFont, -2, 0);
            }
        } catch (IOException e) {
            // A failed load prints the trace and stops the layout at that point; handles already
            // stored in fields are still released by hideNotify.
            e.printStackTrace();
        }
    }

}
