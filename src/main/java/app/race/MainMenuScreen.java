/*
 * Runs the game's main menu canvas. It picks which list of items to show from the saved owner data
 * and the race calendar, draws that list over a pre-rendered background in a four-row scrolling
 * window, and turns key releases into screen changes or setting changes. showNotify loads images
 * and bitmap fonts before the first update. hideNotify frees them, and paint and update do nothing
 * until loading succeeds. Menu levels are kept on a stack of state and selection pairs so Options
 * can be left with Back. Presses only mark highlights and releases do the work, and the
 * out-of-cash state resets the saved game on a key release.
 */
package app.race;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import com.ralvidor.bc.midlet.MainBC;
import horse.store.HorseStore;
import horse.store.OwnerData;
import horse.store.RaceCalDatabase;
import horse.store.RaceCalendar;
import ui.BitmapFont;
import ui.Button;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends FullScreenCanvas implements ScreenLifecycle {

    /**
     * Set through setListener. Every screen change and net-race login goes through it, so it must
     * be set before the first key release.
     */
    private MainBC midlet;
    /**
     * Holds one of the *_STATE constants below. It is changed only through setState, which also
     * swaps menuItems and resets selection and scroll.
     */
    int state = 0;
    private final static int INITIAL_STATE = 0;
    private final static int NORMAL_MENU_STATE = 1;
    private final static int OPTIONS_MENU_STATE = 3;
    private final static int SEASON_MENU_STATE = 4;
    private final static int OUT_OF_MONEY_STATE = 5;
    /**
     * Parallel stacks. Each pushState stores the current state and selected index at stackDepth,
     * and popState restores both from the same slot.
     */
    private int stateStack[] = new int[5];
    private int selectionStack[] = new int[5];
    private int stackDepth = 0;

    /**
     * keyReleased matches these items with ==. That works because the same string literals are
     * interned. Labels built at run time by buildOptionItems only match there through startsWith.
     */
    private final String[] newGameMenuItems =
            {"New Game", "VIEW GUIDE", "Options", "Exit"};

    private final String[] raceMenuItems =
            {"Visit Stables", "Race/Wager", "Net Races", "VIEW GUIDE", "Options", "Retire", "Exit"};

    private final String[] seasonMenuItems =
            {"Breeders'Cup", "New Season", "VIEW GUIDE", "Options", "Retire", "Exit"};

    /**
     * Set only at the end of a successful loadResources. paint and update check it so nothing is
     * drawn with missing images or fonts.
     */
    private boolean ready = false;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Vertical offset that centres item text inside itemBackground.
     */
    private int textOffsetY;
    private int itemHeight;
    /**
     * Zero or negative. It shifts the whole item list up inside the viewport so the selected row
     * stays visible.
     */
    private int scrollOffset;
    /**
     * Top of the four-row menu viewport, which sits against the bottom of the canvas.
     */
    private int clipTop;
    private int viewHeight;
    /**
     * Height of the background's top-edge image. The date and cash row is drawn just below it.
     */
    private int menuTop;
    private String[] menuItems;
    private int selectedIndex;
    /**
     * True between a FIRE press and its release, so the selected item is drawn in selectedFont
     * while the key is held.
     */
    private boolean itemPressed;
    private boolean backPressed;
    private int titleFont;
    private int selectedFont;
    private int itemFont;
    private int labelFont;
    private Image itemBackground; // Menu item background image
    private Image cursorImage; // Cursor image drawn behind the selected item
    private Image scrollUpArrow; // Arrow indicating that more items are available above
    private Image scrollDownArrow; // Arrow indicating that more items are available below
    private Image backBuffer; // Pre-rendered background image
    private Graphics backGraphics; // Screen off-screen graphics
    Button messageBox; // Out of cash message box
    /**
     * Started when the out-of-cash box appears. It is cancelled on hide and when that state is
     * left.
     */
    private Timer timer;
    /**
     * Time the out-of-cash box appeared. keyReleased ignores keys until more than 1000 ms have
     * passed.
     */
    long startTime;
    /**
     * Marks that the out-of-cash box has already been shown during this showing of the screen. A
     * second switch into that state goes straight to the new-game menu.
     */
    private boolean gameOver;
    private Button retireDialog;
    /**
     * 0 selects Retire and 1 selects CANCEL in the retire dialog.
     */
    private int dialogSelection;
    private boolean retireYesFocused;
    private boolean retireCancelFocused;
    /**
     * -1 means no dialog font is registered. Release paths check it or reset it to avoid releasing
     * twice.
     */
    private int dialogFont = -1;

    public MainMenuScreen() {
    }

    /**
     * Clears the state stack and picks the base menu. Saved data with cash at or below zero and no
     * owned horse gives the out-of-cash state, other saved data gives the race menu, and no saved
     * data gives the new-game menu.
     */
    public final void init(int fromScreen, Object[] data) {
        OwnerData od = OwnerData.getInstance();
        stackDepth = 0;
        if (od.isLoaded()) {
            if (od.getCash() <= 0 && od.ownedHorse == null) {
                setState(OUT_OF_MONEY_STATE);
            } else {
                setState(NORMAL_MENU_STATE);
            }
        } else {
            setState(INITIAL_STATE);
        }
        // Screen 2 is opened from CREDITS and screen 10 from turning Net Races on. Arriving back
        // from either reopens Options above the base menu, so Back returns there.
        if (fromScreen == 2 || fromScreen == 10) {
            pushState(OPTIONS_MENU_STATE);
        }
    }

    public final void setListener(MainBC app) {
        this.midlet = app;
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void release() {
    }

    /**
     * Composes the static background once into backBuffer, then registers the four menu fonts and
     * loads the item images. A failure in either block frees everything and leaves ready false.
     */
    private void loadResources() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        backGraphics = getGraphics();
        backBuffer = GameUtils.getBufferImage(canvasWidth, canvasHeight);
        Graphics g = backBuffer.getGraphics();
        try {
            // Draw background
            Image background = GameUtils.loadImage(76);
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            background = null;

            // Draw background's top edge
            background = GameUtils.loadImage(72);
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            // The top edge's height decides where the body, bottom edge and toolbar images start,
            // and also where paint puts the date and cash row.
            menuTop = background.getHeight();
            background = null;

            // Draw background's body
            background = GameUtils.loadImage(70);
            g.drawImage(background, 0, menuTop, Graphics.LEFT | Graphics.TOP);

            // Draw background's bottom edge
            g.drawImage(GameUtils.loadImage(69), 0, menuTop + background.getHeight(), Graphics.LEFT | Graphics.TOP);

            // Draw toolbar region
            background = GameUtils.loadImage(75);
            // The toolbar image is centred horizontally: canvasWidth >> 1 with HCENTER anchoring.
            g.drawImage(background, this.getWidth() >> 1, menuTop, Graphics.HCENTER | Graphics.TOP);
            background = null;
        } catch (Exception e) {
            // Returning here keeps ready false, so update and paint draw nothing rather than use
            // half-loaded images.
            releaseResources();
            return;
        }

        try {
            titleFont = BitmapFont.registerImage(GameUtils.loadImage(120));
            BitmapFont.setSpacing(titleFont, -5, 0);
            selectedFont = BitmapFont.registerImage(GameUtils.loadImage(119));
            BitmapFont.setSpacing(selectedFont, -2, 0);
            itemFont = BitmapFont.registerImage(GameUtils.loadImage(123));
            BitmapFont.setSpacing(itemFont, -2, 0);
            labelFont = BitmapFont.registerImage(GameUtils.loadImage(128));
            BitmapFont.setSpacing(labelFont, -2, 0);
            itemBackground = GameUtils.loadImage(74);
            cursorImage = GameUtils.loadImage(77);
            scrollUpArrow = GameUtils.loadImage(73);
            scrollDownArrow = GameUtils.loadImage(67);
        } catch (Exception e) {
            releaseResources();
            return;
        }
        // The subtraction binds before the shift. With a 30 px item background and a 20 px line
        // height, the text sits (30 - 20) >> 1 = 5 px down.
        textOffsetY = itemBackground.getHeight() - BitmapFont.lineHeight(itemFont) >> 1;
        itemHeight = itemBackground.getHeight() + 2;
        scrollOffset = 0;
        // The viewport is exactly four rows high and sits at the bottom. With a 320 px canvas and
        // 32 px rows, clipTop is 192 and viewHeight is 128.
        clipTop = canvasHeight - (4 * itemHeight);
        viewHeight = 4 * itemHeight;
        itemPressed = false;
        backPressed = false;
        ready = true;
    }

    /**
     * Drops image references and releases every registered font. It can be called twice, because
     * each handle is set back to -1 after release.
     */
    private void releaseResources() {
        ready = false;
        backBuffer = null;
        itemBackground = null;
        cursorImage = null;
        scrollUpArrow = null;
        scrollDownArrow = null;

        if (titleFont != -1) {
            BitmapFont.releaseImage(titleFont);
        }
        if (itemFont != -1) {
            BitmapFont.releaseImage(itemFont);
        }
        if (selectedFont != -1) {
            BitmapFont.releaseImage(selectedFont);
        }
        if (labelFont != -1) {
            BitmapFont.releaseImage(labelFont);
        }
        if (dialogFont != -1) {
            BitmapFont.releaseImage(dialogFont);
        }
        titleFont = -1;
        itemFont = -1;
        selectedFont = -1;
        labelFont = -1;
        dialogFont = -1;
        System.gc();
    }

    /**
     * The current state and selection are saved before setState overwrites them and resets
     * selectedIndex to 0.
     */
    private void pushState(int newState) {
        stateStack[stackDepth] = state;
        selectionStack[stackDepth++] = selectedIndex;
        setState(newState);
    }

    /**
     * Does nothing on an empty stack. Otherwise it returns to the saved menu level.
     */
    private void popState() {
        if (stackDepth > 0) {
            --stackDepth;
            setState(stateStack[stackDepth]);
            // Must follow setState, which resets selectedIndex to 0. Restoring the selection here
            // puts the cursor back on the item that was chosen, such as Options.
            selectedIndex = selectionStack[stackDepth];
        }
    }

    /**
     * Swaps the item list for the new state, then resets selection, press highlight and scroll for
     * every state. The only exception is the out-of-cash redirect, which returns after its own
     * recursive call.
     */
    private void setState(int newState) {
        switch (newState) {
            case INITIAL_STATE:
                RaceScreen.resetStatics();
                menuItems = newGameMenuItems;
                break;
            case NORMAL_MENU_STATE:
                menuItems = raceMenuItems;
                break;
            case SEASON_MENU_STATE:
                menuItems = seasonMenuItems;
                break;
            case OPTIONS_MENU_STATE:
                menuItems = buildOptionItems();
                break;
            case OUT_OF_MONEY_STATE:
                // On the second entry in one showing, the screen goes to the new-game menu. The
                // recursive call already set all fields, so the return skips the common reset
                // below.
                if (gameOver) {
                    setState(INITIAL_STATE);
                    return;
                } else {
                    gameOver = true;
                    try {
                        dialogFont = BitmapFont.registerImage(GameUtils.loadImage(126));
                        BitmapFont.setSpacing(dialogFont, -5, 0);
                    } catch (IOException e) {
                    }
                    // If the dialog font fails to load, the exception is swallowed and the box is
                    // built with whatever handle dialogFont still holds.
                    messageBox = new Button(this.getWidth() * 2 / 3, dialogFont, "Out of cash!\n\n\nGame Over");
                    messageBox.setBorderColor(0xFFFFFFFF);
                    messageBox.setFillColor(0xFFFFFFFF);
                    // The box starts at x = getWidth(), just past the right edge, and is centred
                    // vertically because the subtraction binds before >> 1.
                    messageBox.setPosition(getWidth(), getHeight() - messageBox.getHeight() >> 1);
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    startTime = System.currentTimeMillis();
                    // Any earlier timer is cancelled first so only one task runs. The task is
                    // scheduled at once and then every 83 ms.
                    timer.schedule(new StateScrollTask(this), 0, 83);
                }
        }
        // Every new menu level opens with its first item selected and scrolled to the top.
        selectedIndex = 0;
        itemPressed = false;
        state = newState;
        scrollOffset = 0;
    }

    /**
     * Rebuilt after every options change so the On/Off text reflects the current GameUtils flags.
     */
    private String[] buildOptionItems() {
        return new String[]{
                    "TUTORIALS: " + (GameUtils.tutorialsOn ? "On" : "Off"),
                    "Net Races: " + (GameUtils.netRacesOn ? "On" : "Off"),
                    "CREDITS"
                };
    }

    /**
     * Switches to the season menu on the calendar's last day, keeps the selected row inside the
     * viewport, then paints into backGraphics and calls flushScreen.
     */
    private void update() {
        if (ready) {
            if (RaceCalendar.getSelected() == RaceCalendar.maxDay && state == NORMAL_MENU_STATE) {
                setState(SEASON_MENU_STATE);
            }
            // On-screen y of the selected row. Scrolling changes scrollOffset just enough to bring
            // that row back into view.
            int cursorY = scrollOffset + clipTop + selectedIndex * itemHeight;
            // Scrolling down puts the row on the bottom line. With 32 px rows, viewHeight 128 and
            // index 5, scrollOffset becomes 128 - (160 + 32) = -64, so the row starts 96 px below
            // clipTop. Scrolling up puts the row on the top line: index 0 gives 0.
            if (cursorY < clipTop) {
                // Selection above the view: scroll up
                scrollOffset = -(selectedIndex * itemHeight);
            } else if (cursorY + itemBackground.getHeight() > clipTop + viewHeight) {
                // Selection below the view: scroll down
                scrollOffset = viewHeight - (selectedIndex * itemHeight + itemHeight);
            }
            // Painting goes to backGraphics here rather than through repaint.
            paint(backGraphics);
            flushScreen();
        }
    }

    /**
     * Starts at day 1, ages the owned horse (which ageAll does not reach) and all stored horses,
     * and clears the race calendar store.
     */
    private void startNewSeason() {
        // The day is reset before setState. Otherwise update would see the last calendar day again
        // and switch straight back to the season menu.
        RaceCalendar.setSelected(1);
        if (OwnerData.getInstance().ownedHorse != null) {
            OwnerData.getInstance().ownedHorse.advanceDay(false);
        }
        HorseStore.getInstance().ageAll();
        RaceCalDatabase.getInstance().resetStore();
        RaceScreen.resetStatics();
        setState(NORMAL_MENU_STATE);
    }

    /**
     * Acts only when the value changes. Turning on goes to screen 10 without setting the flag
     * here. Turning off sets the flag and drops the login session.
     */
    private void toggleNetRaces(boolean newVal) {
        if (newVal != GameUtils.netRacesOn) {
            if (newVal) {
                midlet.changeScreen(10, null);
            } else {
                GameUtils.setNetRacesOn(newVal);
                LoginScreen.getSession().clearSession();
                LoginScreen.setSession(null);
            }
        }
    }

    public final void showNotify() {
        // Cleared so that entering the out-of-cash state during this showing displays the box
        // instead of redirecting.
        gameOver = false;
        loadResources();
        update();
    }

    public final void hideNotify() {
        if (timer != null) {
            timer.cancel();
        }
        // The dialog font is released and set to -1 before releaseResources, so that method does
        // not release it again.
        if (dialogFont != -1) {
            BitmapFont.releaseImage(dialogFont);
            dialogFont = -1;
        }
        releaseResources();
    }

    public final void paint(Graphics g) {
        int oldClipX, oldClipY, oldClipW, oldClipH, itemY, i;

        if (!ready) {
            return;
        }

        // Save old clip
        oldClipX = g.getClipX();
        oldClipY = g.getClipY();
        oldClipW = g.getClipWidth();
        oldClipH = g.getClipHeight();

        // The pre-rendered background covers the whole canvas each frame, so nothing from the
        // previous frame needs erasing.
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        // Draw title
        if (state != OUT_OF_MONEY_STATE) {
            BitmapFont.drawString(g, titleFont, "Main Menu", canvasWidth, 0, Graphics.RIGHT | Graphics.TOP);
        }

        // Draw date and cash
        if (state == NORMAL_MENU_STATE || state == SEASON_MENU_STATE) {
            int day = RaceCalendar.getSelected();
            int month = RaceCalendar.monthOfDay(day);
            int dayInMonth = RaceCalendar.dayInMonth(day);
            BitmapFont.drawString(g, labelFont, RaceCalendar.monthName(month) + " " + dayInMonth, 10, menuTop + 2, Graphics.LEFT | Graphics.TOP);
            String currency = GameUtils.formatMoney(OwnerData.getInstance().getCash(), false);
            BitmapFont.drawString(g, itemFont, currency, canvasWidth - 2, menuTop + 2, Graphics.RIGHT | Graphics.TOP);
            // The label's right edge sits at canvasWidth - 4 - amount width, 2 px left of the
            // amount drawn at canvasWidth - 2. With width 240 and an amount 50 px wide, the amount
            // spans 188 to 238 and the label ends at 186.
            BitmapFont.drawString(g, labelFont, "CASH:", canvasWidth - 4 - BitmapFont.stringWidth(itemFont, currency), menuTop + 2, Graphics.RIGHT | Graphics.TOP);
        }

        // Draw the out of cash message box
        if (state == OUT_OF_MONEY_STATE) {
            messageBox.paint(g);
            // In the out-of-cash state only the background and the box are drawn, with no items,
            // arrows or dialog.
            return;
        }
        itemY = scrollOffset + clipTop;
        // Short lists are pushed down so their last row lines up with the bottom of the viewport.
        // Three items start one row lower.
        if (menuItems.length < 4) {
            itemY += itemHeight * (4 - menuItems.length);
        }

        // Draw cursor image
        g.drawImage(cursorImage, canvasWidth >> 1, itemY + (itemHeight * selectedIndex) + (itemBackground.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);

        // Clipping viewable area
        g.clipRect(0, clipTop, canvasWidth, viewHeight);

        // Draw menu items
        for (i = 0; i < menuItems.length; ++i) {
            g.drawImage(itemBackground, canvasWidth >> 1, itemY, Graphics.TOP | Graphics.HCENTER);
            // The selected item uses selectedFont only while FIRE is held. The cursor image behind
            // it is drawn before clipping, so it is not cut by the viewport.
            if (itemPressed && selectedIndex == i) {
                BitmapFont.drawString(g, selectedFont, menuItems[i], canvasWidth >> 1, itemY + textOffsetY, Graphics.HCENTER | Graphics.TOP);
            } else {
                BitmapFont.drawString(g, itemFont, menuItems[i], canvasWidth >> 1, itemY + textOffsetY, Graphics.HCENTER | Graphics.TOP);
            }
            itemY += itemHeight;
        }

        // Restore old clip region
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        // Draw scroll indicators
        if (scrollOffset < 0) {
            // Scroll Up indicator
            g.drawImage(scrollUpArrow, ((canvasWidth - itemBackground.getWidth()) >> 1) - 2, clipTop + (itemBackground.getHeight() >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
        // The down arrow shows while the list's bottom is below the viewport. With seven 32 px
        // rows it shows at offset 0 (224 > 128) but not at -96 (128 is not greater than 128).
        if (scrollOffset + (menuItems.length * itemHeight) > viewHeight) {
            // Scroll Down indicator
            g.drawImage(scrollDownArrow, ((canvasWidth - itemBackground.getWidth()) >> 1) - 2, clipTop + viewHeight - (itemBackground.getHeight() >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }

        // Draw back soft key label
        if (stackDepth > 0) {
            BitmapFont.drawString(g, backPressed ? selectedFont : itemFont, "Back", 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
        }

        // Draw the retire dialog
        if (retireDialog != null) {
            retireDialog.paint(g);
            // Both buttons sit 4 px inside the dialog's bottom corners, and both use the width of
            // "Retire" plus 6. The last two flags mark the highlighted button and the one whose
            // FIRE is held down.
            GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
            int cx, cy, cw, ch;
            cx = retireDialog.getX() + 4;
            cy = retireDialog.getY() + retireDialog.getHeight() - 4;
            cw = BitmapFont.stringWidth(itemFont, "Retire") + 6;
            ch = BitmapFont.lineHeight(itemFont) + 2;
            GameUtils.drawButton(g, "Retire", itemFont, cx, cy, cw, ch, Graphics.LEFT | Graphics.BOTTOM, true, dialogSelection == 0, retireYesFocused);
            GameUtils.drawButton(g, "CANCEL", itemFont, cx + retireDialog.getWidth() - cw - 8, cy, cw, ch, Graphics.LEFT | Graphics.BOTTOM, true, dialogSelection == 1, retireCancelFocused);
        }
    }

    public final void keyPressed(int keyCode) {
        int gameAction;
        // The out-of-cash box ignores presses; keyReleased treats every key there alike.
        if (state == OUT_OF_MONEY_STATE) {
            return;
        }

        gameAction = getGameAction(keyCode);

        // While the retire dialog is open, FIRE only shows the selected button as pressed, and the
        // choice is made on release. Other keys are not consumed here and reach the switch below.
        if (retireDialog != null && gameAction == FIRE) {
            if (dialogSelection == 0) {
                retireYesFocused = true;
                retireCancelFocused = false;
                repaint();
            } else {
                retireYesFocused = false;
                retireCancelFocused = true;
                repaint();
            }
            return;
        }

        switch (gameAction) {
            case UP:
                // UP and DOWN clamp at the ends of the list rather than wrapping, and update then
                // scrolls the new selection into view.
                if (--selectedIndex < 0) {
                    selectedIndex = 0;
                }
                break;
            case LEFT:
                // Options settings are matched by label prefix, because the labels are built at
                // run time. The list is rebuilt so the On/Off text updates at once.
                if (state == OPTIONS_MENU_STATE) {
                    if (menuItems[selectedIndex].startsWith("Music")) {
                        GameUtils.setMusicOn(false);
                    } else if (menuItems[selectedIndex].startsWith("SFX")) {
                        GameUtils.setSfxOn(false);
                    } else if (menuItems[selectedIndex].startsWith("Volume")) {
                        GameUtils.setVolume(GameUtils.volume - 1);
                    } else if (menuItems[selectedIndex].startsWith("TUTORIALS")) {
                        GameUtils.tutorialsOn = false;
                    }
                    menuItems = buildOptionItems();
                }
                break;
            case RIGHT:
                if (state == OPTIONS_MENU_STATE) {
                    if (menuItems[selectedIndex].startsWith("Music")) {
                        GameUtils.setMusicOn(true);
                    } else if (menuItems[selectedIndex].startsWith("SFX")) {
                        GameUtils.setSfxOn(true);
                    } else if (menuItems[selectedIndex].startsWith("Volume")) {
                        GameUtils.setVolume(GameUtils.volume + 1);
                    } else if (menuItems[selectedIndex].startsWith("TUTORIALS")) {
                        GameUtils.tutorialsOn = true;
                    }
                    menuItems = buildOptionItems();
                }
                break;
            case DOWN:
                if (++selectedIndex >= menuItems.length) {
                    selectedIndex = menuItems.length - 1;
                }
                break;
            case FIRE:
                itemPressed = true;
                break;
            // Game action 30 only highlights the Back label here, and its release pops the menu
            // level.
            case 30:
                backPressed = true;
                break;
        }
        update();
    }

    private void showRetireDialog() {
        retireYesFocused = false;
        retireCancelFocused = false;
        retireDialog = new Button(getWidth() * 2 / 3, itemFont, "RETIRING WILL END YOUR CURRENT GAME.\n\nARE YOU SURE?\n\n\n");
        retireDialog.setFillColor(0x26465B);
        retireDialog.setBorderColor(0xFFD73C);
        // x = width / 6 centres a box two-thirds as wide. On a 240 px screen the box is 160 px
        // wide at x 40.
        retireDialog.setPosition(getWidth() / 6, getHeight() - retireDialog.getHeight() >> 1);
        // The dialog opens with CANCEL selected, so an immediate FIRE does not retire.
        dialogSelection = 1;
     }

     public final void keyReleased(int keyCode) {
        int gameAction;
        // Get game input action from key code
        if (state == OUT_OF_MONEY_STATE) {
            // Releases within the first second after the box appears are ignored. After that, any
            // key deletes the saved game and returns to the new-game menu.
            if ((System.currentTimeMillis() - startTime) > 1000) {
                if (timer != null) {
                    timer.cancel();
                }
                BitmapFont.releaseImage(dialogFont);
                dialogFont = -1;
                resetGame();
                update();
            }
            return;
        }
        gameAction = getGameAction(keyCode);

        if (retireDialog != null) {
            // While the dialog is open, LEFT and RIGHT pick the button and FIRE acts on it. Every
            // key is consumed, so the menu underneath does not change.
            if (gameAction == LEFT) {
                dialogSelection = 0;
                repaint();
            } else if (gameAction == RIGHT) {
                dialogSelection = 1;
                repaint();
            } else if (gameAction == FIRE) {
                if (dialogSelection == 0) {
                    // Confirming retire deletes all saved data and returns to the new-game menu.
                    // popState does nothing on an empty stack.
                    popState();
                    resetGame();
                }
                retireDialog = null;
                repaint();
            }
            return;
        }
        
        switch (gameAction) {
            case LEFT:
                // Net Races is toggled on release, not on press like the other options, because
                // turning it on leaves this screen.
                if (state == OPTIONS_MENU_STATE && menuItems[selectedIndex].startsWith("Net Races")) {
                    toggleNetRaces(false);
                    menuItems = buildOptionItems();
                }
                break;
            case RIGHT:
                if (state == OPTIONS_MENU_STATE && menuItems[selectedIndex].startsWith("Net Races")) {
                    toggleNetRaces(true);
                    menuItems = buildOptionItems();
                }
                break;
            case FIRE:
                // Cleared before acting so the item returns to its normal font, even when the
                // action stays on this screen.
                itemPressed = false;

                // Identity comparison against the same literals used in the item arrays. Run-time
                // option labels fall through to the OPTIONS_MENU_STATE branch at the end.
                if (menuItems[selectedIndex] == "New Game") {
                    midlet.changeScreen(8, null);
                } else if (menuItems[selectedIndex] == "Breeders'Cup") {
                    midlet.changeScreen(1, null);
                } else if (menuItems[selectedIndex] == "New Season") {
                    startNewSeason();
                } else if (menuItems[selectedIndex] == "VIEW GUIDE") {
                    midlet.changeScreen(4, null);
                } else if (menuItems[selectedIndex] == "Options") {
                    pushState(OPTIONS_MENU_STATE);
                } else if (menuItems[selectedIndex] == "Exit") {
                    midlet.changeScreen(-1, null);
                } else if (menuItems[selectedIndex] == "Visit Stables") {
                    if (GameUtils.tutorialsOn) {
                        try {
                            InputStream is = this.getClass().getResourceAsStream("/tut_stable.txt");
                            // With tutorials on, the tutorial text is parsed and passed to the
                            // next screen with a title and Integer 0. If reading fails, the trace
                            // is printed and the menu stays.
                            String infoMessage[][] = TutorialScreen2.parseTutorial(is);
                            is.close();
                            midlet.changeScreen(5, new Object[]{"Visit Stables", infoMessage[0], infoMessage[1], new Integer(0)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    } else {
                        midlet.changeScreen(9, null);
                    }
                } else if (menuItems[selectedIndex] == "Race/Wager") {
                    if (GameUtils.tutorialsOn) {
                        try {
                            InputStream is = this.getClass().getResourceAsStream("/tut_racecal.txt");
                            String infoMessage[][] = TutorialScreen2.parseTutorial(is);
                            is.close();
                            midlet.changeScreen(7, new Object[]{"Calendar", infoMessage[0], infoMessage[1], new Integer(0)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    } else {
                        midlet.changeScreen(11, null);
                    }
                } else if (menuItems[selectedIndex] == "Retire") {
                    showRetireDialog();
                } else if (menuItems[selectedIndex] == "CREDITS") {
                    midlet.changeScreen(2, null);
                } else if (menuItems[selectedIndex] == "Net Races") {
                    if (GameUtils.netRacesOn) {
                        // Leads to screen 11 like Race/Wager, but with a one-element data array
                        // instead of null.
                        midlet.changeScreen(11, new Object[]{new Object()});
                    } else {
                        toggleNetRaces(true);
                    }
                } else if (state == OPTIONS_MENU_STATE) {
                    // Reached only for run-time option labels. FIRE flips the matched setting, and
                    // the list is rebuilt to show it.
                    if (menuItems[selectedIndex].startsWith("Music")) {
                        GameUtils.setMusicOn(!GameUtils.musicOn);
                    } else if (menuItems[selectedIndex].startsWith("SFX")) {
                        GameUtils.setSfxOn(!GameUtils.sfxOn);
                    } else if (menuItems[selectedIndex].startsWith("TUTORIALS")) {
                        GameUtils.tutorialsOn = !GameUtils.tutorialsOn;
                    } else if (menuItems[selectedIndex].startsWith("Net Races")) {
                        toggleNetRaces(!GameUtils.netRacesOn);
                    }
                    menuItems = buildOptionItems();
                }
                break;
            case 30:
                backPressed = false;
                // Clears the Back highlight and returns to the previous menu level. It does
                // nothing at the base level.
                popState();
                break;
        }
        update();
    }

    private void resetGame() {
        // Deletes the owner and horse stores, drops the calendar database and the RaceScreen key,
        // then shows the new-game menu, whose setState also resets RaceScreen statics.
        OwnerData.deleteStore();
        HorseStore.deleteStore();
        RaceCalDatabase.releaseInstance();
        RaceScreen.clearCachedKey();
        setState(INITIAL_STATE);
    }
}
