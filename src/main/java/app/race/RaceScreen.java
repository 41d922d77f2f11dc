/*
 * Runs the racing calendar screen as one canvas that switches views by the viewMode code: month
 * calendar (0), a day's race card (1), a race's horse list (2), winner popup (3), results (4),
 * payouts (5), hand-off to the horse screen (6), network race list (7), live network race (8),
 * race description (9) and wager ticket (10). Key events and menu choices call setViewMode, which
 * resets scrolling and rebuilds the option menu through buildMenu. paint draws a cached back
 * buffer for modes 0 to 2, then a per-mode overlay. Local races come from the RaceCalDatabase by
 * day of year, with only the game's selected day cached, while network races arrive through a
 * CommandSender whose replies land in onResult. Navigation state is mostly static, so a screen
 * returning through init resumes on the same day, race and mode, and layout and resources are
 * built in showNotify and dropped in hideNotify.
 */
package app.race;

import com.ralvidor.bc.midlet.MainBC;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import horse.store.BetSelections;
import horse.store.BetTypeNames;
import horse.store.HorseRecord;
import horse.store.HorseStore;
import horse.store.OwnerData;
import horse.store.Payouts;
import horse.store.RaceCalDatabase;
import horse.store.RaceCalendar;
import horse.store.RaceEntry;
import net.renvatec.CommandSender;
import net.renvatec.Handler;
import racing.constants.RaceTables;
import ui.BitmapFont;
import ui.Button;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen extends FullScreenCanvas implements ScreenLifecycle, Handler {
    private MainBC midlet;
    private RaceCalDatabase raceSource;
    /**
     * Month and day of the calendar cursor. They are static so the chosen day survives leaving and
     * re-entering the screen. monthIndex stays within 0 to 9, because moveSelection and selectDate
     * both clamp it.
     */
    private static int monthIndex;
    private static int dayIndex;
    /**
     * Index of the race in focus within races or networkRaces. Every source[selectedRace] access
     * relies on it being inside the list currently in use.
     */
    private static int selectedRace;
    /**
     * Races for the cursor day, as returned by raceSource. Draw and key code test it for null
     * before indexing.
     */
    private static RaceEntry[] races;
    /**
     * Race list for RaceCalendar's selected day, with cachedKey holding its day of year. Horses
     * generated for that day persist here, while any other day is fetched again from raceSource on
     * every visit.
     */
    private static RaceEntry[] cachedRaces;
    private static int cachedKey;
    /**
     * True once the owned horse is entered in the selected race or finished in the race just run.
     * It changes the horse-list menu, the Back warning text and which view follows a run race.
     */
    private boolean entryPending;
    /**
     * Finishing position, counted from 0, of the owned horse in the race just run. It indexes the
     * place label in the winner popup.
     */
    private int myHorseIndex;
    /**
     * Prize share earned by the owned horse's finish; winnings holds the summed bet returns. Both
     * are credited to cash in init and shown in the winner popup.
     */
    private int payout;
    private int winnings;
    /**
     * Set while the player has a horse or bets in the shown race. selectRace and the left and
     * right keys refuse to change race while it holds.
     */
    private boolean selectionLocked;
    /**
     * Current view code; drawView shows what each value paints. It is static so init can see the
     * mode that was active before another screen opened.
     */
    private static byte viewMode;
    /**
     * Row cursor, first visible row, number of rows that fit, and number of rows that exist in the
     * current view. selectRow keeps selectedRow inside the window of visibleRows rows starting at
     * scrollOffset.
     */
    private static int selectedRow;
    private static int scrollOffset;
    private static int visibleRows;
    private static int totalRows;
    /**
     * leftHeld, fireHeld and rightHeld record that action 30, fire or action 31 is down. They are
     * used only to highlight labels and the pressed menu button.
     */
    private boolean leftHeld;
    /**
     * When false, the Back label is highlighted and Back no longer steps out of the view. Instead
     * it does nothing or asks for confirmation, depending on the mode.
     */
    private boolean actionsEnabled;
    private boolean fireHeld;
    private boolean rightHeld;
    /**
     * Whether the option list built from menuItems is showing; menuIndex is its highlighted entry.
     */
    private boolean menuOpen;
    private String[] menuItems;
    private int menuIndex;
    /**
     * Handles returned by BitmapFont.registerImage. -1 marks a released handle, so
     * releaseResources frees each registered font only once.
     */
    private int fontTitle;
    private int fontSmall;
    private int fontNormal;
    private int fontHighlight;
    private int fontLabel;
    private int fontHeader;
    private int fontAccent;
    private Image iconImage;
    private Image altImage;
    private Image scheduleImage;
    private Image raceHeaderImage;
    private Image silkSheet;
    private Image scrollUpMarker;
    private Image scrollDownMarker;
    /**
     * Off-screen image holding the frame and, in modes 0 to 2, the rarely changing part of the
     * view. It is redrawn only while needsRedraw is set.
     */
    private Image backBuffer;
    private boolean needsRedraw = true;
    /**
     * Number of silk rows that fit below the header, computed in layout. It is static, and the
     * horse, results and live-race views size visibleRows from it.
     */
    private static int maxRows;
    private int screenWidth;
    private int screenHeight;
    /**
     * Positions computed once per layout: the left margin and header line come from the frame
     * images, and the x values are the anchors of the right-aligned table columns.
     */
    private int leftMargin;
    private int columnGap;
    private int headerY;
    private int lineHeight;
    private int titleWidth;
    private int rowHeight;
    private int calendarX;
    private int calendarY;
    private int iconWidth;
    private int iconHeight;
    private int cellHeight;
    private int headerRows;
    private int numberX;
    private int typeX;
    private int purseX;
    private int distX;
    private int surfaceX;
    private int silkWidth;
    private int silkHeight;
    private int horseX;
    private int nameX;
    private int oddsX;
    private int statsX;
    /**
     * Scratch buffer shared by describeRace and the purse column of the network list.
     */
    private StringBuffer textBuffer;
    private Button statusPopup;
    private boolean layoutDone;
    /**
     * Network race list. When it is non-null the screen is in network mode, and most methods pick
     * it over races as the data source on that test alone.
     */
    private static RaceEntry[] networkRaces;
    private CommandSender networkClient;
    /**
     * Status box created by showStatus. When loadingCancelable is set, the next key release
     * dismisses it.
     */
    private Button loadingPopup;
    /**
     * True once a race with runners and odds has arrived for the selected network race. Odds
     * display, View Race and the wager options depend on it.
     */
    private static boolean toteLoaded;
    /**
     * These flags form a two-step race download. fetchRace first requests the tote with
     * pendingRaceFetch set; a state-1 reply turns that into hasFetchedRace, so the next fetchRace
     * dispatches command 14.
     */
    private boolean hasFetchedRace = false;
    private boolean pendingRaceFetch = false;
    /**
     * Set by a successful nomination. While it stays set, every onResult ends by calling
     * fetchTote, until a state-1 reply clears it.
     */
    private boolean pendingTicket = false;
    /**
     * Drives DownloadTask in mode 7 or RepaintTask in mode 8. A new Timer is made on each switch
     * to those modes, and releaseResources cancels the current one.
     */
    private Timer refreshTimer = new Timer();
    private int savedFontId = -1;
    /**
     * Timer running ScrollTask while the winner popup shows; winnerStartTime records when that
     * started.
     */
    private Timer winnerTimer;
    private Image winnerImage;
    Button winnerPopup;
    long winnerStartTime;
    private boolean redrawActions;
    private boolean detailsShown;
    /**
     * Set on paths that land on the final calendar day. With it set, setViewMode(1) shows the list
     * instead of changing to screen 1.
     */
    private boolean viewDirty = false;
    private boolean loadingCancelable;
    /**
     * Text of each drawn horse row, indexed by screen row and holding name, odds and stats.
     * drawHorseList fills it so drawHorseListOverlay can redraw the selected row without
     * recomputing it.
     */
    private String[][] rowText;
    /**
     * Confirmation box shown by the first Back press when leaving would drop bets. keyReleased
     * clears it on any other key.
     */
    private Button confirmPopup;
    /**
     * Set when a race list request is dispatched before layout exists. showNotify then puts up the
     * download message once it can be drawn.
     */
    boolean racesDownloadPending;
    /**
     * Entry-fee box. While it is non-null it captures every key, and the next fire or action 31
     * commits the entry.
     */
    private Button horseEntryPopup;

    /**
     * Binds to the shared race database. The static navigation fields are left as they are, so a
     * new instance continues from the previous day and mode.
     */
    public RaceScreen() {
        setRaceSource(RaceCalDatabase.getInstance());
        needsRedraw = true;
    }

    /**
     * Restores the view on arrival from another screen. fromScreen identifies the caller, and
     * params carries whatever that screen passed back.
     */
    public final void init(int fromScreen, Object[] params) {
        // When GameUtils.netRacesOn is set, the screen joins the login session and takes over the
        // active CommandSender, or creates one.
        if (GameUtils.netRacesOn) {
            LoginScreen.getSession().setListener(this);
            if (!CommandSender.isActive()) {
                networkClient = new CommandSender(this);
            } else {
                networkClient = CommandSender.getInstance();
                networkClient.setHandler(this);
            }
        }
        // Screen 12 is the horse view. With params, the race and view mode come from
        // them; without, the saved statics restore the horse list.
        if (fromScreen == 12) {
            if (params != null) {
                // hasPlayerEntry reads networkRaces, so this branch expects the network list to be
                // held.
                if (hasPlayerEntry()) {
                    selectionLocked = true;
                    actionsEnabled = false;
                }
                selectedRace = ((Integer) params[0]).intValue();
                setViewMode((byte) ((Integer) params[2]).intValue());
            } else {
                // Local return: race changes are locked when the owned horse runs in this race or
                // a non-empty ticket exists.
                if (hasUserHorse() || races[selectedRace].bets != null && races[selectedRace].bets.getEntryCount() > 0) {
                    selectionLocked = true;
                    actionsEnabled = false;
                }
                redrawActions = true;
                // viewDirty makes a later Back to mode 1 on the final day show the championship
                // list rather than redirecting to screen 1.
                if (RaceCalendar.dayOfYear(monthIndex, dayIndex) == RaceCalendar.maxDay) {
                    viewDirty = true;
                }
                // The mode is assigned directly rather than through setViewMode. layout, run from
                // showNotify, ends with setViewMode(viewMode); because the old mode then already
                // equals 2, the final-day detour to mode 9 is skipped.
                viewMode = 2;
                // selectDate returns early when the date is unchanged, so the race list already
                // held is kept.
                selectDate(monthIndex, dayIndex);
            }
        } else if (fromScreen == 1) {
            // setViewMode(1) would otherwise redirect to screen 1 on the final day. Setting
            // viewDirty first keeps this path on the race card.
            viewDirty = true;
            viewMode = 1;
            selectDate(RaceCalendar.monthOfDay(RaceCalendar.maxDay), RaceCalendar.dayInMonth(RaceCalendar.maxDay));
        } else if (fromScreen == 14) {
            // Return from screen 14, which Place Wagers and View Ticket open.
            RaceEntry[] source = networkRaces == null ? races : networkRaces;
            redrawActions = true;
            // A ticket with entries locks race choice and rebuilds the menu. An empty ticket is
            // discarded so the menu stops offering View Ticket.
            if (source[selectedRace].bets != null && source[selectedRace].bets.getEntryCount() > 0) {
                selectionLocked = true;
                actionsEnabled = false;
                buildMenu(viewMode);
            } else {
                source[selectedRace].bets = null;
            }
            if (hasUserHorse()) {
                selectionLocked = true;
                actionsEnabled = false;
            }
            // The mode is restored by direct assignment, as on the screen 12 path: 2 for a local
            // race, 8 for a network race.
            viewMode = networkRaces == null ? (byte) 2 : (byte) 8;
            selectDate(monthIndex, dayIndex);
        } else if (fromScreen == 13) {
            // Screen 13 is a run race, which must already have horses.
            RaceEntry[] source = networkRaces == null ? races : networkRaces;
            // After prepareRace, getOrder lists horse indices in finishing order; drawResults
            // reads it the same way.
            source[selectedRace].prepareRace();
            int[] order = source[selectedRace].getOrder();
            for (int i = 0; i < source[selectedRace].horseCount; ++i) {
                // Each finisher is credited in finishing order with position i + 1, that
                // position's share of the prize and slot count, and the field size.
                source[selectedRace].horses[order[i]].applyWorkout(source[selectedRace].active, i + 1, GameUtils.getPercentOf(i + 1, source[selectedRace].prize), GameUtils.getSlotCount(i + 1), source[selectedRace].horseCount);
                if (source[selectedRace].horses[order[i]] == OwnerData.getInstance().ownedHorse) {
                    myHorseIndex = i;
                    entryPending = true;
                    redrawActions = true;
                }
            }
            // Example: if the owned horse finished second, myHorseIndex is 1 and payout is
            // getPercentOf(2, prize). A horse not in the race gives 0.
            payout = entryPending ? GameUtils.getPercentOf(myHorseIndex + 1, source[selectedRace].prize) : 0;
            if (source[selectedRace].bets != null) {
                // Returns per ticket entry are summed as longs and narrowed once by Payouts.toInt.
                long[] payouts = Payouts.payoutsFor(source[selectedRace].bets, source[selectedRace].getOdds(), source[selectedRace].getOrder());
                long total = 0L;
                for (int i = 0; i < payouts.length; ++i) {
                    total += payouts[i];
                }
                winnings = Payouts.toInt(total);
            } else {
                winnings = 0;
            }
            // Prize and bet returns are credited together, once per run race.
            OwnerData.getInstance().addCash(payout + winnings);
            // The winner screen (3) appears when the owned horse earned a payout, or on the final
            // day when the player had bets or an entry. Otherwise results (4) show directly.
            if ((source[selectedRace].bets == null && !entryPending || RaceCalendar.getSelected() != RaceCalendar.maxDay) && (payout <= 0 || !entryPending)) {
                setViewMode((byte) 4);
            } else {
                setViewMode((byte) 3);
            }
            // Keeps a later mode 1 on the final day showing the list instead of switching to
            // screen 1.
            if (RaceCalendar.getSelected() == RaceCalendar.maxDay) {
                viewDirty = true;
            }
            // The race is over, so race changes are allowed again.
            selectionLocked = false;
        } else if (fromScreen == 10) {
            // Screen 10 path: a logged-in session opens the network list, otherwise the calendar.
            if (LoginScreen.getSession().isLoggedIn()) {
                setViewMode((byte) 7);
            } else {
                viewMode = 0;
            }
        } else if (RaceCalendar.getSelected() == RaceCalendar.maxDay && params == null) {
            viewMode = 1;
            selectDate(RaceCalendar.monthOfDay(RaceCalendar.getSelected()), RaceCalendar.dayInMonth(RaceCalendar.getSelected()));
        } else if (fromScreen == 9) {
            viewMode = 1;
            selectDate(RaceCalendar.monthOfDay(RaceCalendar.getSelected()), RaceCalendar.dayInMonth(RaceCalendar.getSelected()));
        } else if (fromScreen == 7) {
            // No day is loaded yet when the calendar is opened from the main menu.
            if (races != null && (races[selectedRace].bets != null && races[selectedRace].bets.getEntryCount() > 0 && viewMode == 2 || hasUserHorse())) {
                selectionLocked = true;
                actionsEnabled = false;
            }
            // params[0] holds the mode to restore, and a second element asks for the network list.
            viewMode = ((Integer) params[0]).byteValue();
            selectDate(RaceCalendar.monthOfDay(RaceCalendar.getSelected()), RaceCalendar.dayInMonth(RaceCalendar.getSelected()));
            if (params.length > 1) {
                setViewMode((byte) 7);
            }
        } else {
            // Default path: calendar view. Any params switch to the network list.
            viewMode = 0;
            selectDate(RaceCalendar.monthOfDay(RaceCalendar.getSelected()), RaceCalendar.dayInMonth(RaceCalendar.getSelected()));
            if (params != null) {
                setViewMode((byte) 7);
            }
        }
    }

    /**
     * Reports whether the owned horse is among the shown race's runners, compared by reference. A
     * locked race always reports false.
     */
    private boolean hasUserHorse() {
        // The race shown: a network race while the network list is held.
        RaceEntry[] source = networkRaces == null ? races : networkRaces;
        if (source[selectedRace].locked) {
            return false;
        }
        for (int i = 0; i < source[selectedRace].horseCount; ++i) {
            if (source[selectedRace].horses[i] == OwnerData.getInstance().ownedHorse) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether any runner name in the selected network race equals the session username.
     * Requires networkRaces to be set.
     */
    private boolean hasPlayerEntry() {
        for (int i = 0; i < networkRaces[selectedRace].horseCount; ++i) {
            if (networkRaces[selectedRace].names[i].equals(LoginScreen.getSession().getUsername())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the MIDlet used for every changeScreen call. It must be set before any view change
     * that leaves this screen.
     */
    public final void setListener(MainBC listener) {
        midlet = listener;
    }

    /**
     * No work here: resources follow showNotify and hideNotify instead.
     */
    public final void pause() {
    }

    public final void resume() {
    }

    public final void release() {
    }

    /**
     * Loads images and fonts and derives every position the draw methods use. It runs once until
     * releaseResources clears layoutDone.
     */
    private void layout() {
        if (layoutDone) {
            return;
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        backBuffer = GameUtils.getBufferImage(screenWidth, screenHeight);
        Graphics g = backBuffer.getGraphics();
        Image top;
        Image side;
        Image bottom;
        // Without the three frame images nothing can be drawn. Everything is released and
        // layoutDone stays false, so the next showNotify tries again.
        try {
            top = GameUtils.loadImage(72);
            side = GameUtils.loadImage(70);
            bottom = GameUtils.loadImage(69);
        } catch (Exception e) {
            releaseResources();
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The frame images are stacked from the top. renderBackBuffer repaints the same frame
        // whenever the buffer is dirty.
        g.drawImage(top, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(side, 0, top.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(bottom, 0, top.getHeight() + side.getHeight(), Graphics.TOP | Graphics.LEFT);
        // leftMargin is the bottom image's width, and headerY starts below the top and side
        // images. columnGap becomes a quarter of the side image's width.
        leftMargin = bottom.getWidth();
        columnGap = side.getWidth();
        headerY = top.getHeight();
        headerY += side.getHeight();
        columnGap >>= 2;
        // A failed load here is ignored and leaves the image null.
        try {
            iconImage = GameUtils.loadImage(10);
            raceHeaderImage = GameUtils.loadImage(79);
            silkSheet = GameUtils.loadImage(95);
            scrollUpMarker = GameUtils.loadImage(73);
            scrollDownMarker = GameUtils.loadImage(67);
        } catch (Exception e) {
        }
        // Fonts register in order. A failure stops at that font and leaves the later handles at
        // their previous values.
        try {
            fontTitle = BitmapFont.registerImage(GameUtils.loadImage(120));
            BitmapFont.setSpacing(fontTitle, -5, 0);
            fontNormal = BitmapFont.registerImage(GameUtils.loadImage(123));
            BitmapFont.setSpacing(fontNormal, -2, 1);
            fontHighlight = BitmapFont.registerImage(GameUtils.loadImage(119));
            BitmapFont.setSpacing(fontHighlight, -2, 1);
            fontHeader = BitmapFont.registerImage(GameUtils.loadImage(128));
            BitmapFont.setSpacing(fontHeader, -2, 1);
            fontSmall = BitmapFont.registerImage(GameUtils.loadImage(122));
            BitmapFont.setSpacing(fontSmall, 0, 1);
            fontLabel = BitmapFont.registerImage(GameUtils.loadImage(127));
            BitmapFont.setSpacing(fontLabel, 0, 1);
            fontAccent = BitmapFont.registerImage(GameUtils.loadImage(129));
            BitmapFont.setSpacing(fontAccent, -1, 1);
        } catch (Exception e) {
        }
        statusPopup = new Button(screenWidth * 3 / 4, fontSmall, "");
        statusPopup.setFillColor(0x26465B);
        statusPopup.setBorderColor(0xFFD73C);
        lineHeight = BitmapFont.lineHeight(fontNormal);
        // Menu buttons take the width of the label "View network races" plus 4 pixels, so every
        // menu entry shares that width.
        titleWidth = BitmapFont.stringWidth(fontHeader, "View network races") + 4;
        rowHeight = BitmapFont.lineHeight(fontHeader) + 4;
        // Two text lines sit between the frame images and the table header line.
        headerY += lineHeight << 1;
        iconWidth = iconImage.getWidth();
        iconHeight = iconImage.getHeight();
        // The subtraction binds before the shift, so this is (screenWidth - iconWidth) / 2, which
        // centres the calendar image.
        calendarX = screenWidth - iconWidth >> 1;
        calendarY = headerY + lineHeight;
        cellHeight = lineHeight;
        // The race card shows as many rows as whole text lines fit in the race header image.
        headerRows = raceHeaderImage.getHeight() / cellHeight;
        numberX = leftMargin + 2;
        // Each column is a quarter of the width left after the race-number column. Example: width
        // 240, numberX 10 and a "10 " width of 14 give (240 - 10 - 14) >> 2 = 54, so typeX is 64
        // and purseX is 118.
        int colWidth = screenWidth - numberX - BitmapFont.stringWidth(fontSmall, "10 ") >> 2;
        typeX = numberX + colWidth;
        purseX = typeX + colWidth;
        // Surface is right-aligned to the screen edge, and Dist ends one space to the left of the
        // Surface header.
        surfaceX = screenWidth;
        distX = surfaceX - BitmapFont.stringWidth(fontHeader, "Surface") - BitmapFont.charAdvance(fontHeader, ' ');
        // The silk sheet is a grid 7 cells wide and 2 high, one cell per runner number from 1 to
        // 14.
        silkWidth = silkSheet.getWidth() / 7;
        silkHeight = silkSheet.getHeight() / 2;
        horseX = leftMargin + 2;
        nameX = horseX + silkWidth + 2;
        statsX = screenWidth;
        // In the horse views the odds column ends 6 pixels left of the widest visible stats text.
        // Elsewhere a fixed sample string reserves its width.
        if (viewMode == 2) {
            oddsX = statsX - widestOddsText(races) - 6;
        } else if (viewMode == 8) {
            oddsX = statsX - widestOddsText(networkRaces) - 6;
        } else {
            oddsX = statsX - BitmapFont.stringWidth(fontHeader, " 88,8,8,88");
        }
        // Example: height 320, headerY 100, lineHeight 12 and silkHeight 16 give (320 - 102 - 24)
        // / 18 = 10 rows.
        maxRows = (screenHeight - (headerY + 2) - 2 * lineHeight) / (silkHeight + 2);
        textBuffer = new StringBuffer();
        layoutDone = true;
        // Re-applies the current mode now that sizes exist, which sets visibleRows from maxRows or
        // headerRows.
        setViewMode(viewMode);
    }

    /**
     * Recomputes the odds column after the field changes, leaving 6 pixels before the stats text.
     */
    private void updateOddsX(RaceEntry[] list) {
        oddsX = statsX - widestOddsText(list) - 6;
    }

    /**
     * Returns the width in fontLabel of the widest stats text among visible rows. The minimum is
     * the width of "8,8,8,8" in fontHeader.
     */
    private int widestOddsText(RaceEntry[] list) {
        int max = BitmapFont.stringWidth(fontHeader, "8,8,8,8");
        int index = 0;
        int i = 0;
        // Counts rows from scrollOffset and stops at horseCount or visibleRows, whichever comes
        // first.
        while (i < list[selectedRace].horseCount) {
            if (i >= visibleRows) {
                break;
            }
            index = i + scrollOffset;
            int width = BitmapFont.stringWidth(fontLabel, horseStatsText(index, list));
            if (width > max) {
                max = width;
            }
            ++i;
        }
        return max;
    }

    /**
     * Joins stats 27, 4, 5 and 6 of the horse with hyphens, giving for example "12-3-2-1".
     */
    private String horseStatsText(int index, RaceEntry[] list) {
        return "" + list[selectedRace].horses[index].getStat(27) + '-' + list[selectedRace].horses[index].getStat(4) + '-' + list[selectedRace].horses[index].getStat(5) + '-' + list[selectedRace].horses[index].getStat(6);
    }

    /**
     * Drops images and fonts and cancels refreshTimer. layoutDone is cleared so the next layout
     * rebuilds everything; the static navigation fields are kept.
     */
    private void releaseResources() {
        layoutDone = false;
        backBuffer = null;
        iconImage = null;
        altImage = null;
        scheduleImage = null;
        raceHeaderImage = null;
        silkSheet = null;
        scrollUpMarker = null;
        scrollDownMarker = null;
        // Each handle is freed only if it is registered, and afterwards all are marked -1.
        if (fontTitle != -1) {
            BitmapFont.releaseImage(fontTitle);
        }
        if (fontNormal != -1) {
            BitmapFont.releaseImage(fontNormal);
        }
        if (fontHighlight != -1) {
            BitmapFont.releaseImage(fontHighlight);
        }
        if (fontHeader != -1) {
            BitmapFont.releaseImage(fontHeader);
        }
        if (fontSmall != -1) {
            BitmapFont.releaseImage(fontSmall);
        }
        if (fontLabel != -1) {
            BitmapFont.releaseImage(fontLabel);
        }
        if (fontAccent != -1) {
            BitmapFont.releaseImage(fontAccent);
        }
        fontAccent = -1;
        fontLabel = -1;
        fontSmall = -1;
        fontHeader = -1;
        fontHighlight = -1;
        fontNormal = -1;
        fontTitle = -1;
        textBuffer = null;
        statusPopup = null;
        // A cancelled java.util.Timer cannot take new tasks, which is why modes 7 and 8 create a
        // fresh one.
        refreshTimer.cancel();
        System.gc();
    }

    public final void setRaceSource(RaceCalDatabase source) {
        raceSource = source;
    }

    /**
     * Moves the cursor to a date and loads its races. Calls for the current date, or for a day
     * outside 1 to maxDay, are ignored.
     */
    public final void selectDate(int month, int day) {
        if (monthIndex != month || dayIndex != day) {
            int dayOfYear = RaceCalendar.dayOfYear(month, day);
            if (dayOfYear < 1 || dayOfYear > RaceCalendar.maxDay) {
                return;
            }
            // The calendar background depends on the month and on whether the final day is
            // involved, so these changes rebuild the back buffer.
            if (viewMode == 0 && (month != monthIndex || dayOfYear == RaceCalendar.maxDay || RaceCalendar.dayOfYear(monthIndex, dayIndex) == RaceCalendar.maxDay)) {
                needsRedraw = true;
            }
            // Dates before the game's selected day are refused. A month is accepted only from the
            // selected month up to month 9, and a day only from the selected day (in the selected
            // month) or 1 up to the month length. A refused part keeps its old value; e.g. with
            // the selected day in month 3, selectDate(2, 10) keeps monthIndex.
            int currentMonth = RaceCalendar.monthOfDay(RaceCalendar.getSelected());
            int currentDay = RaceCalendar.dayInMonth(RaceCalendar.getSelected());
            monthIndex = month >= currentMonth && month < 10 ? month : monthIndex;
            dayIndex = day >= (monthIndex == currentMonth ? currentDay : 1) && day <= RaceCalendar.monthLength(monthIndex) ? day : dayIndex;
            loadRacesForKey(RaceCalendar.dayOfYear(monthIndex, dayIndex));
            // A newly shown day starts on its first race.
            selectedRace = 0;
            repaint();
        }
    }

    /**
     * Forces the next load of the selected day to ask raceSource again, because -1 never equals a
     * day of year.
     */
    public static final void clearCachedKey() {
        cachedKey = -1;
    }

    /**
     * Makes the cursor day the game's selected day. If that day is not cached yet, the current
     * races list is adopted as the cache, so prepared horses and entries persist.
     */
    private static void cacheSelectedRaces() {
        int key = RaceCalendar.dayOfYear(monthIndex, dayIndex);
        RaceCalendar.setSelected(key);
        if (cachedKey != key) {
            cachedRaces = races;
            cachedKey = key;
        }
    }

    /** Run before a race starts, from View Race or the wager screen's TO THE RACE. */
    static void cacheLocalDay() {
        // Network races never go through the day cache.
        if (networkRaces == null) {
            cacheSelectedRaces();
        }
    }

    /**
     * Moves focus to another race in the current list. The call is refused while selection is
     * locked, for the same index, or for an index outside the list.
     */
    public final void selectRace(int index) {
        // The network list and the network race view select from networkRaces, and every other
        // mode uses races.
        RaceEntry[] source = viewMode == 7 || viewMode == 8 ? networkRaces : races;
        if (!selectionLocked && selectedRace != index && source != null && index >= 0 && index < source.length) {
            selectedRace = index;
            // Mode 2 shows runners, so the newly selected race gets its field generated or its
            // entry state refreshed.
            if (viewMode == 2) {
                prepareHorses();
            }
            repaint();
        }
    }

    /**
     * Loads a day's races. The selected day goes through the one-entry cache keyed by day of year;
     * every other day is fetched from raceSource each time.
     */
    private void loadRacesForKey(int dayOfYear) {
        if (dayOfYear == RaceCalendar.getSelected()) {
            if (cachedKey != dayOfYear) {
                cachedRaces = raceSource.getRaces(dayOfYear);
                cachedKey = dayOfYear;
            }
            races = cachedRaces;
        } else {
            races = raceSource.getRaces(dayOfYear);
        }
    }

    /**
     * On first view, fills an empty race with generated runners from HorseStore. For a race
     * already filled, it only recomputes entryPending by searching for the owned horse.
     */
    private void prepareHorses() {
        entryPending = false;
        if (races[selectedRace].horses == null) {
            int dayOfYear = RaceCalendar.dayOfYear(monthIndex, dayIndex);
            // Field cap: 13 on the final day, otherwise 10 plus nextInt() % 3. Java's remainder
            // keeps the sign of the dividend, so if negative draws occur the cap ranges from 8 to
            // 12.
            int maxHorses = dayOfYear == RaceCalendar.maxDay ? 13 : 10 + GameUtils.random.nextInt() % 3;
            // The array always has 14 slots; horseCount tells how many are filled.
            races[selectedRace].horses = new HorseRecord[14];
            // coin is 1 only for a positive odd draw. Both 0 and -1 take the other branch.
            int coin = GameUtils.random.nextInt() % 2;
            int minStarts = 1;
            int maxStarts = Integer.MAX_VALUE;
            int winningsFlag = dayOfYear == RaceCalendar.maxDay ? 1 : 0;
            int priority;
            // Class 0 sets both start limits to 0 and picks priority 2 or 3 for purses up to
            // 30000, or 1 or 2 above that. Class 1 picks 2 or 3 up to 60000, else 1. Any other
            // class uses 1.
            if (races[selectedRace].raceClass == 0) {
                maxStarts = 0;
                minStarts = 0;
                if (races[selectedRace].prize <= 30000) {
                    priority = coin == 1 ? 3 : 2;
                } else {
                    priority = coin == 1 ? 1 : 2;
                }
            } else if (races[selectedRace].raceClass == 1) {
                if (races[selectedRace].prize <= 60000) {
                    priority = GameUtils.random.nextInt() % 2 == 1 ? 3 : 2;
                } else {
                    priority = 1;
                }
            } else {
                priority = 1;
            }
            // The return value of selectHorses becomes horseCount.
            races[selectedRace].horseCount = HorseStore.getInstance().selectHorses(races[selectedRace].horses, 0, maxHorses, races[selectedRace].lowLimit, races[selectedRace].highLimit, races[selectedRace].direction, 0, minStarts, maxStarts, races[selectedRace].active, winningsFlag, priority);
            // If nothing matches, the search is repeated with direction -1 and the winnings flag
            // set to 0.
            if (races[selectedRace].horseCount == 0) {
                races[selectedRace].horseCount = HorseStore.getInstance().selectHorses(races[selectedRace].horses, 0, maxHorses, races[selectedRace].lowLimit, races[selectedRace].highLimit, -1, 0, minStarts, maxStarts, races[selectedRace].active, 0, priority);
            }
            // recalculate follows every change to a local field: here, in enterHorse and in
            // cancelNomination.
            races[selectedRace].recalculate();
        } else {
            // An existing field may already hold the owned horse, compared by reference. In that
            // case entry is treated as done.
            HorseRecord owned = OwnerData.getInstance().ownedHorse;
            if (owned != null) {
                for (int i = 0; i < races[selectedRace].horses.length; ++i) {
                    if (races[selectedRace].horses[i] == owned) {
                        entryPending = true;
                    }
                }
            }
        }
    }

    /**
     * Shifts the cursor by months, weeks and days, then hands the result to selectDate, which may
     * still refuse it.
     */
    private void moveSelection(int monthDelta, int weekDelta, int dayDelta) {
        int month = monthIndex;
        int dayValue = dayIndex;
        // Month moves clamp to 0 to 9. Going before month 0 lands on day 1, going past month 9
        // lands on its last day, and the day is then capped to the month length; e.g. day 31 moved
        // into a 30-day month becomes 30.
        if (monthDelta != 0) {
            month += monthDelta;
            if (month < 0) {
                month = 0;
                dayValue = 1;
            } else if (month >= 10) {
                month = 9;
                dayValue = RaceCalendar.monthLength(month);
            }
            if (dayValue > RaceCalendar.monthLength(month)) {
                dayValue = RaceCalendar.monthLength(month);
            }
        }
        // Week and day moves go through day of year so they cross month ends. The result is
        // clamped between day 1 and the last day of month 9; e.g. weekDelta 1 from day of year 40
        // gives 47.
        if (weekDelta != 0 || dayDelta != 0) {
            int day = RaceCalendar.dayOfYear(month, dayValue) + (weekDelta * 7 + dayDelta);
            if (day < 1) {
                day = 1;
            } else if (day > RaceCalendar.dayOfYear(9, 1) + RaceCalendar.monthLength(9) - 1) {
                day = RaceCalendar.dayOfYear(9, 1) + RaceCalendar.monthLength(9) - 1;
            }
            month = RaceCalendar.monthOfDay(day);
            dayValue = RaceCalendar.dayInMonth(day);
        }
        selectDate(month, dayValue);
    }

    /**
     * Switches the view. It resets the row cursor and scroll, sets row counts for the mode, may
     * redirect to another mode or screen, then rebuilds the menu and marks the back buffer dirty.
     */
    public final void setViewMode(byte mode) {
        // The old row and mode are kept for mode 6, which opens the horse at the row that was
        // selected before the reset.
        int oldRow = selectedRow;
        byte oldMode = viewMode;
        viewMode = mode;
        selectedRow = 0;
        scrollOffset = 0;
        // The window stays unlimited unless the mode sets it; views without a scrolled table keep
        // this value.
        visibleRows = Integer.MAX_VALUE;
        // From the calendar or race card, an owner with no cash and no horse is sent to screen 3.
        // viewMode is already assigned at that point, but the menu is not rebuilt.
        if ((mode == 0 || mode == 1) && OwnerData.getInstance().isLoaded()) {
            OwnerData owner = OwnerData.getInstance();
            if (owner.getCash() <= 0 && owner.ownedHorse == null) {
                midlet.changeScreen(3, null);
                return;
            }
        }
        if (viewMode == 0) {
            // The calendar ends network mode by dropping the network list.
            networkRaces = null;
            totalRows = 1;
        } else if (viewMode == 1) {
            if (races != null) {
                // On the final day the race card is replaced by screen 1 unless viewDirty has
                // been set. The init paths that land on the final day set it first.
                if (RaceCalendar.dayOfYear(monthIndex, dayIndex) == RaceCalendar.maxDay && !viewDirty) {
                    midlet.changeScreen(1, null);
                    return;
                }
                totalRows = races.length;
                visibleRows = headerRows;
                // Brings the card's scroll window to the selected race. When selectedRace is 0
                // nothing moves, since the row is already 0.
                selectRow(selectedRace);
            } else {
                totalRows = 1;
            }
        } else if (viewMode == 2) {
            // On the final day the horse list is reached only through the race description (mode
            // 9) or from mode 2 itself. Continue in mode 9 calls setViewMode(2) with old mode 9,
            // so the detour is not repeated.
            if (RaceCalendar.dayOfYear(monthIndex, dayIndex) == RaceCalendar.maxDay && oldMode != 9 && oldMode != 2) {
                setViewMode((byte) 9);
                return;
            }
            prepareHorses();
            totalRows = races[selectedRace].horseCount;
            visibleRows = maxRows;
        } else if (viewMode == 4) {
            // Results list every runner, with one row fewer than the horse list because
            // drawResults moves the header down a line.
            totalRows = (networkRaces == null ? races : networkRaces)[selectedRace].horseCount;
            visibleRows = maxRows - 1;
        } else if (mode == 6) {
            // Mode 6 hands over to screen 12. A network race passes the old row, race index, list
            // and mode to return to; a local race passes a one-element horse array.
            RaceEntry[] source = networkRaces == null ? races : networkRaces;
            HorseRecord[] horsesToShow = new HorseRecord[1];
            horsesToShow[0] = source[selectedRace].horses[oldRow];
            if (networkRaces != null) {
                midlet.changeScreen(12, new Object[]{new Integer(oldRow), new Integer(selectedRace), source, new Integer(oldMode)});
            } else {
                midlet.changeScreen(12, horsesToShow);
            }
        } else if (mode == 7) {
            // Network list: focus starts at the first race, a new DownloadTask runs every second,
            // and the old list is dropped before a fresh one is requested.
            selectedRace = 0;
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(new DownloadTask(this), 0L, 1000L);
            networkRaces = null;
            toteLoaded = false;
            requestNetworkRaces();
        } else if (mode == 8) {
            // Live race: the tote is requested and a RepaintTask repaints every second, so the
            // countdown and the owner/horse alternation stay current.
            fetchTote();
            refreshTimer.cancel();
            refreshTimer = new Timer();
            refreshTimer.schedule(new RepaintTask(this), 0L, 1000L);
            visibleRows = maxRows;
            totalRows = networkRaces[selectedRace].horseCount;
        } else if (mode != 3) {
            if (mode == 9) {
                viewDirty = true;
            } else if (mode == 10) {
                RaceEntry[] source = networkRaces == null ? races : networkRaces;
                if (source[selectedRace].bets != null) {
                    totalRows = source[selectedRace].bets.getEntryCount();
                    visibleRows = 1;
                } else {
                    visibleRows = 1;
                }
            }
        }
        needsRedraw = true;
        buildMenu(viewMode);
        repaint();
    }

    /**
     * Moves the row cursor within 0 to totalRows - 1 and scrolls so it stays visible. Example:
     * with visibleRows 5 and scrollOffset 0, moving to row 5 sets scrollOffset to 1; moving back
     * above the window sets scrollOffset to the row.
     */
    private void selectRow(int index) {
        if (selectedRow != index && index >= 0 && index < totalRows) {
            int oldScroll = scrollOffset;
            selectedRow = index;
            if (selectedRow > scrollOffset + (visibleRows - 1)) {
                scrollOffset = selectedRow - (visibleRows - 1);
            } else if (selectedRow < scrollOffset) {
                scrollOffset = selectedRow;
            }
            // Modes 1 and 2 draw their rows into the back buffer, so only a scroll needs it
            // rebuilt. The selected row is redrawn over the buffer on every paint.
            if ((viewMode == 1 || viewMode == 2) && oldScroll != scrollOffset) {
                needsRedraw = true;
            }
        }
    }

    /**
     * Sets the options for the view and re-enables actions unless the mode disables them. Entries
     * are string literals that onMenuSelect and drawLiveRace match by reference.
     */
    private void buildMenu(byte mode) {
        menuItems = null;
        menuOpen = false;
        menuIndex = 0;
        actionsEnabled = true;
        if (viewMode == 0) {
            menuItems = new String[]{"View Race Card", "View Help"};
        } else if (viewMode == 1) {
            menuItems = new String[]{"View Tote Board", "View Help"};
        } else if (viewMode == 2) {
            if (selectionLocked) {
                actionsEnabled = false;
            }
            // Horse list options. A finished race offers only results. An eligible owned horse not
            // yet entered, with no ticket, may be entered, and an existing ticket adds View
            // Ticket.
            if (races[selectedRace].isFinished()) {
                menuItems = new String[]{"View Results"};
            } else if (races[selectedRace].isEligible(OwnerData.getInstance().ownedHorse) && !entryPending && races[selectedRace].bets == null) {
                menuItems = new String[]{"Enter Horse", "Place Wagers", "View Race", "View Horse", "View Help"};
            } else if (races[selectedRace].bets != null) {
                menuItems = new String[]{"View Ticket", "Place Wagers", "View Race", "View Horse", "View Help"};
            } else {
                menuItems = new String[]{"Place Wagers", "View Race", "View Horse", "View Help"};
            }
        } else if (viewMode == 3) {
            // Winner and results screens disable Back, so Continue is the only way forward.
            menuItems = new String[]{"Continue"};
            actionsEnabled = false;
        } else if (viewMode == 4) {
            menuItems = new String[]{"Continue", "View Horse"};
            actionsEnabled = false;
        } else if (viewMode == 5) {
            menuItems = new String[]{"Continue"};
        } else if (mode == 7) {
            if (networkRaces != null) {
                menuItems = new String[]{"View Tote Board", "REFRESH"};
            } else {
                menuItems = new String[]{"REFRESH"};
            }
        } else if (mode == 8) {
            if (selectionLocked) {
                actionsEnabled = false;
            }
            // Live race: with the tote loaded, wagers are offered while the wager window is open,
            // up to 2 minutes past closeTime. Before that, while entries are open, an eligible
            // horse not yet entered may be entered.
            if (toteLoaded) {
                if (isWagerWindowOpen(networkRaces[selectedRace])) {
                    if (networkRaces[selectedRace].bets != null) {
                        menuItems = new String[]{"View Ticket", "Place Wagers", "View Race", "View Horse"};
                    } else {
                        menuItems = new String[]{"Place Wagers", "View Race", "View Horse"};
                    }
                } else {
                    menuItems = new String[]{"View Race", "View Horse"};
                }
            } else if (System.currentTimeMillis() < networkRaces[selectedRace].closeTime && networkRaces[selectedRace].isEligible(OwnerData.getInstance().ownedHorse) && !entryPending && networkRaces[selectedRace].bets == null) {
                // The received race already lists the owned horse, so entry is recorded and only
                // REFRESH remains.
                if (networkRaces[selectedRace].userHorseIndex != -1) {
                    entryPending = true;
                    menuItems = new String[]{"REFRESH"};
                    actionsEnabled = false;
                } else if (networkRaces[selectedRace].horseCount == 0) {
                    menuItems = new String[]{"Enter Horse", "REFRESH"};
                } else {
                    menuItems = new String[]{"Enter Horse", "REFRESH", "View Horse"};
                }
            } else if (networkRaces[selectedRace].horseCount == 0) {
                menuItems = new String[]{"REFRESH"};
            } else {
                menuItems = new String[]{"REFRESH", "View Horse"};
            }
        } else if (mode == 9) {
            menuItems = new String[]{"Continue"};
            actionsEnabled = true;
        } else if (mode == 10) {
            menuItems = new String[]{"Continue"};
        }
    }

    /**
     * Runs a menu choice. null stands for fire with no choice: a single entry runs at once,
     * otherwise the menu opens and no literal matches. Matching is by reference, which holds
     * because callers pass the same interned literals that buildMenu stores.
     */
    private void onMenuSelect(String selected) {
        if (selected == null && menuItems != null) {
            if (menuItems.length == 1) {
                onMenuSelect(menuItems[0]);
                return;
            }
            menuOpen = true;
        }
        if (selected == "View Race Card") {
            if (races != null) {
                setViewMode((byte) 1);
            }
        } else if (selected == "View network races") {
            setViewMode((byte) 7);
        } else if (selected == "View Tote Board") {
            if (networkRaces != null) {
                if (networkRaces[selectedRace].isFinished()) {
                    requestNetworkRaces();
                } else {
                    setViewMode((byte) 8);
                }
            } else if (races != null && selectedRace < races.length) {
                if (races[selectedRace].isFinished()) {
                    setViewMode((byte) 4);
                } else {
                    setViewMode((byte) 2);
                }
            }
        } else if (selected == "View Results") {
            setViewMode((byte) 4);
        } else if (selected == "Enter Horse") {
            enterHorse();
        } else if (selected == "Place Wagers") {
            RaceEntry[] source = networkRaces != null ? networkRaces : races;
            Object[] args = new Object[2];
            args[0] = source[selectedRace];
            args[1] = new Boolean(false);
            midlet.changeScreen(14, args);
        } else if (selected == "View Ticket") {
            RaceEntry[] source = networkRaces == null ? races : networkRaces;
            Object[] args = new Object[2];
            args[0] = source[selectedRace];
            args[1] = new Boolean(true);
            midlet.changeScreen(14, args);
        } else if (selected == "View Race") {
            if (networkRaces != null) {
                if (toteLoaded) {
                    showRaceDetails();
                }
            } else {
                showRaceDetails();
            }
        } else if (selected == "Continue") {
            // Continue walks winner (3) to results (4) to payouts (5). From there it goes to the
            // ticket (10) when bets exist, otherwise back to the network list or race card; the
            // description (9) leads on to the horse list.
            if (viewMode == 3) {
                // Drops the winner popup and stops its ScrollTask timer before leaving mode 3.
                winnerImage = null;
                winnerPopup = null;
                if (winnerTimer != null) {
                    winnerTimer.cancel();
                    winnerTimer = null;
                }
                savedFontId = -1;
                setViewMode((byte) 4);
            } else if (viewMode == 4) {
                setViewMode((byte) 5);
            } else if (viewMode == 5) {
                RaceEntry[] source = networkRaces == null ? races : networkRaces;
                if (entryPending) {
                    entryPending = false;
                }
                if (source[selectedRace].bets == null) {
                    if (networkRaces != null) {
                        setViewMode((byte) 7);
                    } else {
                        if (entryPending) {
                            midlet.changeScreen(9, null);
                        }
                        setViewMode((byte) 1);
                    }
                } else {
                    setViewMode((byte) 10);
                }
            } else if (viewMode == 10) {
                if (networkRaces != null) {
                    setViewMode((byte) 7);
                } else {
                    if (entryPending) {
                        entryPending = false;
                        midlet.changeScreen(9, null);
                    }
                    setViewMode((byte) 1);
                }
            } else if (viewMode == 9) {
                setViewMode((byte) 2);
            }
        } else if (selected == "REFRESH") {
            if (viewMode == 7) {
                requestNetworkRaces();
            } else if (viewMode == 8) {
                if (System.currentTimeMillis() > networkRaces[selectedRace].closeTime) {
                    fetchRace();
                } else {
                    fetchTote();
                }
            }
        } else if (selected == "View Horse") {
            // In results the row is a finishing position, so it is mapped through getOrder to a
            // horse index before mode 6 reads selectedRow.
            if (viewMode == 4) {
                selectedRow = (networkRaces != null ? networkRaces : races)[selectedRace].getOrder()[selectedRow];
            }
            setViewMode((byte) 6);
        } else if (selected == "View Help") {
            // Help is available only from modes 0 to 2. The mode number is sent as the fourth
            // argument to screen 7.
            int mode = -1;
            switch (viewMode) {
                case 0: {
                    mode = 0;
                    break;
                }
                case 1: {
                    mode = 1;
                    break;
                }
                case 2: {
                    mode = 2;
                    break;
                }
                default: {
                    break;
                }
            }
            if (mode != -1) {
                try {
                    // The tutorial text is parsed into two arrays that are passed on. A read
                    // failure only prints the trace and stays on this screen.
                    InputStream in = this.getClass().getResourceAsStream("/tut_racecal.txt");
                    String[][] tutLines = TutorialScreen2.parseTutorial(in);
                    in.close();
                    Object[] args = new Object[4];
                    args[0] = "Race Calendar";
                    args[1] = tutLines[0];
                    args[2] = tutLines[1];
                    args[3] = new Integer(mode);
                    midlet.changeScreen(7, args);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Two-step entry. The first call shows a popup with the fee and available cash; the second
     * removes it and commits if cash covers the fee. Network entries are sent as command 13 and
     * settled in onResult, while local ones take effect at once.
     */
    private void enterHorse() {
        if (horseEntryPopup == null) {
            RaceEntry[] source = networkRaces == null ? races : networkRaces;
            try {
                String text = "Entry Cost: " + GameUtils.formatMoney(GameUtils.getEntryFee(source[selectedRace]), true) + "\n" + "CASH AVAILABLE:" + " " + GameUtils.formatMoney(OwnerData.getInstance().getCash(), true);
                horseEntryPopup = new Button(getWidth() * 3 / 4, fontNormal, text);
                horseEntryPopup.setFillColor(0x26465B);
                horseEntryPopup.setBorderColor(0xFFD73C);
                horseEntryPopup.setPosition(getWidth() / 8, (getHeight() - horseEntryPopup.getHeight()) / 2);
            } catch (Exception e) {
            }
        } else {
            horseEntryPopup = null;
            if (networkRaces != null) {
                int entryFee = GameUtils.getEntryFee(networkRaces[selectedRace]);
                if (OwnerData.getInstance().getCash() >= entryFee) {
                    showStatus("NOMINATING HORSE...", false);
                    networkClient.dispatch((byte) 13, networkRaces[selectedRace]);
                }
            } else {
                int entryFee = GameUtils.getEntryFee(races[selectedRace]);
                // Cash is checked before race.enter, and the fee is deducted only if enter accepts
                // the horse.
                if (OwnerData.getInstance().getCash() >= entryFee && races[selectedRace].enter(OwnerData.getInstance().ownedHorse)) {
                    entryPending = true;
                    OwnerData.getInstance().addCash(-entryFee);
                    races[selectedRace].recalculate();
                    // Entry locks race choice and disables Back, so leaving needs the confirm step
                    // in keyReleased.
                    selectionLocked = true;
                    actionsEnabled = false;
                    redrawActions = false;
                    setViewMode(viewMode);
                    buildMenu(viewMode);
                }
            }
        }
    }

    /**
     * Undoes a local entry: the owned horse is removed, the same entry fee refunded and race
     * choice unlocked. Network entries are left as they are.
     */
    private void cancelNomination() {
        if (entryPending && networkRaces == null) {
            entryPending = false;
            races[selectedRace].removeHorse(OwnerData.getInstance().ownedHorse);
            int entryFee = GameUtils.getEntryFee(races[selectedRace]);
            OwnerData.getInstance().addCash(entryFee);
            races[selectedRace].recalculate();
            selectionLocked = false;
        }
    }

    /**
     * Opens screen 13 with the selected race. The local day is first fixed in the cache, so the
     * field used there is the one kept for the return.
     */
    private void showRaceDetails() {
        cacheLocalDay();
        RaceEntry[] source = networkRaces == null ? races : networkRaces;
        Object[] params = new Object[1];
        params[0] = source[selectedRace];
        midlet.changeScreen(13, params);
    }

    /**
     * Back handling: an open menu is closed first; otherwise, while actions are enabled, Back
     * steps back one view. The method returns true except when the confirmed Back leaves from mode
     * 8.
     */
    private boolean handleBackKey() {
        if (menuOpen) {
            menuOpen = false;
        } else if (actionsEnabled && !menuOpen) {
            switch (viewMode) {
                case 0: {
                    midlet.changeScreen(3, null);
                    break;
                }
                case 1: {
                    // On the final day, Back from the race card leaves to screen 3 instead of the
                    // calendar.
                    if (RaceCalendar.dayOfYear(monthIndex, dayIndex) == RaceCalendar.maxDay) {
                        midlet.changeScreen(3, null);
                        break;
                    }
                    setViewMode((byte) 0);
                    break;
                }
                case 2: {
                    setViewMode((byte) 1);
                    break;
                }
                case 5: {
                    setViewMode((byte) 4);
                    break;
                }
                case 7: {
                    networkRaces = null;
                    midlet.changeScreen(3, null);
                    break;
                }
                case 8: {
                    setViewMode((byte) 7);
                    break;
                }
                case 10: {
                    setViewMode((byte) 5);
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // With actions disabled, only mode 8 reacts. The first Back asks for confirmation, and
            // a second Back while the box shows leaves to screen 3.
            switch (viewMode) {
                case 8: {
                    if (!actionsEnabled && !selectionLocked) {
                        if (confirmPopup != null) {
                            midlet.changeScreen(3, null);
                            return false;
                        }
                        showConfirm("Pushing ESCAPE again\n will nullify all bets on this race, push any other key to continue.");
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Centres a box two thirds of the width plus 16 pixels wide. keyReleased clears it on any key
     * except Back.
     */
    private void showConfirm(String text) {
        int width = getWidth() * 2 / 3 + 16;
        confirmPopup = new Button(width, fontNormal, text);
        confirmPopup.setPosition((screenWidth - width) / 2, (screenHeight - confirmPopup.getHeight()) / 2);
        confirmPopup.setFillColor(0x26465B);
        confirmPopup.setBorderColor(0xFFD73C);
    }

    /**
     * Requests the network race list as command 11, unless that command is already current or the
     * client is in error state 4. A refused dispatch shows a dismissable busy message.
     */
    private void requestNetworkRaces() {
        if (networkClient.getCommand() != 11 && networkClient.getState() != 4) {
            if (networkClient.dispatch((byte) 11, null)) {
                if (!layoutDone) {
                    racesDownloadPending = true;
                } else {
                    racesDownloadPending = false;
                    showStatus("DOWNLOADING RACES...", false);
                }
            } else {
                showStatus("Network request in progress, please wait or try again.", true);
            }
            repaint();
        }
    }

    /**
     * Replaces any status box with a centred grey one. Before layout exists there is no font or
     * screen size, so nothing is shown.
     */
    void showStatus(String msg, boolean cancelable) {
        if (!layoutDone) {
            return;
        }
        int width = getWidth() * 2 / 3;
        loadingPopup = new Button(width, fontNormal, msg);
        loadingPopup.setPosition(screenWidth - width >> 1, (screenHeight - loadingPopup.getHeight()) / 2);
        loadingPopup.setFillColor(0x7F7F7F);
        loadingPopup.setBorderColor(0);
        loadingCancelable = cancelable;
    }

    /**
     * Without a completed tote step, first requests the tote with pendingRaceFetch set. Once a
     * state-1 reply sets hasFetchedRace, the race is requested as command 14; a duplicate request
     * or error state 4 is skipped.
     */
    private void fetchRace() {
        if (!hasFetchedRace) {
            pendingRaceFetch = true;
            fetchTote();
        } else {
            if (networkClient.getCommand() == 14 || networkClient.getState() == 4) {
                return;
            }
            if (networkClient.dispatch((byte) 14, networkRaces[selectedRace])) {
                showStatus("DOWNLOADING RACE...", false);
            } else {
                showStatus("Network request in progress, please wait or try again.", true);
            }
            repaint();
        }
    }

    /**
     * Requests the tote for the selected network race as command 12. It is skipped while that
     * command is current or the client is in error state 4.
     */
    private void fetchTote() {
        if (networkClient.getCommand() == 12 || networkClient.getState() == 4) {
            return;
        }
        if (networkClient.dispatch((byte) 12, networkRaces[selectedRace])) {
            showStatus("DOWNLOADING TOTE BOARD...", false);
        } else {
            showStatus("Network request in progress, please wait or try again.", true);
        }
        repaint();
    }

    /**
     * Handles every network reply. Only command 3 is expected, and the client state chooses how
     * the payload is read. Status 100 is success and 10 means busy; anything else shows an error
     * and sets state 4, so the next key release opens screen 10.
     */
    public final void onResult(byte command, int status, Object payload) {
        loadingPopup = null;
        try {
            switch (command) {
                case 3: {
                    switch (networkClient.getState()) {
                        case 0: {
                            loadingPopup = null;
                            racesDownloadPending = false;
                            if (status == 100) {
                                try {
                                    racesDownloadPending = false;
                                    ByteArrayInputStream in = new ByteArrayInputStream((byte[]) payload);
                                    DataInputStream dis = new DataInputStream(in);
                                    // Payload: an int count followed by that many race records.
                                    int count = dis.readInt();
                                    RaceEntry[] raceList = new RaceEntry[count];
                                    for (int i = 0; i < count; ++i) {
                                        raceList[i] = new RaceEntry();
                                        raceList[i].readFrom(dis);
                                    }
                                    dis.close();
                                    networkRaces = raceList;
                                    totalRows = networkRaces.length;
                                    // Four fewer rows than maxRows are shown, leaving room for the
                                    // details footer.
                                    visibleRows = maxRows - 4;
                                    buildMenu((byte) 7);
                                    break;
                                }
                                catch (IOException e) {
                                    showStatus("ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER", true);
                                    break;
                                }
                            }
                            if (status == 10) {
                                showStatus("Network request in progress, please wait or try again.", true);
                                break;
                            }
                            showStatus("A NETWORK ERROR HAS OCCURED, PLEASE LOGIN AGAIN", true);
                            networkClient.setState((byte) 4);
                            break;
                        }
                        case 1: {
                            if (status == 100) {
                                try {
                                    ByteArrayInputStream in = new ByteArrayInputStream((byte[]) payload);
                                    DataInputStream dis = new DataInputStream(in);
                                    // The reply is read into the entry the client holds, which
                                    // then replaces the selected race in the list.
                                    RaceEntry entry = networkClient.getEntry();
                                    entry.readDetail(dis);
                                    dis.close();
                                    networkRaces[selectedRace] = entry;
                                    totalRows = networkRaces[selectedRace].horseCount;
                                    visibleRows = maxRows - 1;
                                    // The owned horse object is placed in its slot so reference
                                    // checks such as hasUserHorse find it.
                                    if (networkRaces[selectedRace].userHorseIndex != -1) {
                                        if (networkRaces[selectedRace].horses == null) {
                                            networkRaces[selectedRace].horses = new HorseRecord[14];
                                        }
                                        networkRaces[selectedRace].horses[networkRaces[selectedRace].userHorseIndex] = OwnerData.getInstance().ownedHorse;
                                    }
                                    buildMenu((byte) 8);
                                    // Completes the tote step of fetchRace.
                                    if (pendingRaceFetch) {
                                        pendingRaceFetch = false;
                                        hasFetchedRace = true;
                                    }
                                    if (pendingTicket) {
                                        pendingTicket = false;
                                    }
                                    updateOddsX(networkRaces);
                                    break;
                                }
                                catch (Exception e) {
                                    showStatus("ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER", true);
                                    break;
                                }
                            }
                            if (status == 10) {
                                showStatus("Network request in progress, please wait or try again.", true);
                                break;
                            }
                            showStatus("A NETWORK ERROR HAS OCCURED, PLEASE LOGIN AGAIN", true);
                            networkClient.setState((byte) 4);
                            break;
                        }
                        case 2: {
                            if (status == 100) {
                                try {
                                    ByteArrayInputStream in = new ByteArrayInputStream((byte[]) payload);
                                    DataInputStream dis = new DataInputStream(in);
                                    RaceEntry raceInfo = networkClient.getEntry();
                                    raceInfo.readWithHorses(dis);
                                    raceInfo.recalculate();
                                    dis.close();
                                    networkRaces[selectedRace] = raceInfo;
                                    totalRows = networkRaces[selectedRace].horseCount;
                                    // A race with runners has arrived, so odds and viewing become
                                    // available. The next fetchRace starts again with a tote step.
                                    toteLoaded = true;
                                    buildMenu(viewMode);
                                    repaint();
                                    hasFetchedRace = false;
                                    break;
                                }
                                catch (Exception e) {
                                    showStatus("ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER", true);
                                    break;
                                }
                            }
                            if (status == 10) {
                                showStatus("Network request in progress, please wait or try again.", true);
                                break;
                            }
                            showStatus("A NETWORK ERROR HAS OCCURED, PLEASE LOGIN AGAIN", true);
                            networkClient.setState((byte) 4);
                            break;
                        }
                        case 3: {
                            loadingPopup = null;
                            if (status == 100) {
                                try {
                                    ByteArrayInputStream in = new ByteArrayInputStream((byte[]) payload);
                                    DataInputStream dis = new DataInputStream(in);
                                    RaceEntry entry = networkClient.getEntry();
                                    entry.readResult(dis);
                                    dis.close();
                                    networkRaces[selectedRace] = entry;
                                    // userHorseIndex -1 means the horse got no gate. Otherwise the
                                    // fee is charged, and the day is cached so the entry persists.
                                    if (networkRaces[selectedRace].userHorseIndex == -1) {
                                        showStatus("NO GATES LEFT", true);
                                        repaint();
                                    } else {
                                        int entryFee = GameUtils.getEntryFee(networkRaces[selectedRace]);
                                        OwnerData.getInstance().addCash(-entryFee);
                                        entryPending = true;
                                        cacheSelectedRaces();
                                        selectionLocked = true;
                                        setViewMode(viewMode);
                                        buildMenu(viewMode);
                                        // Only a new entry needs the tote again; a refused one
                                        // keeps NO GATES LEFT up.
                                        pendingTicket = true;
                                    }
                                    repaint();
                                }
                                catch (Exception e) {
                                    showStatus("ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER", true);
                                }
                            } else if (status == 402) {
                                showStatus("NO GATES LEFT", true);
                            } else if (status == 10) {
                                showStatus("Network request in progress, please wait or try again.", true);
                            } else {
                                showStatus("A NETWORK ERROR HAS OCCURED, PLEASE LOGIN AGAIN", true);
                                networkClient.setState((byte) 4);
                            }
                            // Only the nomination reply clears the nominating flag.
                            networkClient.clearNominating();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    showStatus("ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER", true);
                    break;
                }
            }
        }
        finally {
            // clearBusy runs even when reading the payload throws, so the client can accept new
            // requests.
            networkClient.clearBusy();
        }
        // The follow-up fetchTote sits after the finally block, so it dispatches only after
        // clearBusy has run.
        if (pendingTicket) {
            fetchTote();
        }
    }

    /**
     * Rebinds to the session and rebuilds layout. A race download message that was deferred while
     * layout was missing is shown now.
     */
    public final void showNotify() {
        if (GameUtils.netRacesOn) {
            LoginScreen.getSession().setListener(this);
        }
        needsRedraw = true;
        layout();
        if (racesDownloadPending) {
            showStatus("DOWNLOADING RACES...", false);
        }
    }

    /**
     * Stops the winner animation timer before releasing images and fonts.
     */
    public final void hideNotify() {
        if (winnerTimer != null) {
            winnerTimer.cancel();
            winnerTimer = null;
        }
        releaseResources();
    }

    /**
     * Draws in layers: the back buffer (rebuilt when dirty), the mode overlay, the soft key
     * labels, the open menu, then popups on top.
     */
    public final void paint(Graphics g) {
        if (needsRedraw) {
            renderBackBuffer();
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawView(g, viewMode);
        // Back is highlighted while pressed, while actions are disabled, or while the menu is
        // open.
        BitmapFont.drawString(g, leftHeld || !actionsEnabled || menuOpen ? fontHighlight : fontNormal, "Back", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        if (menuItems != null) {
            // A one-entry menu shows that entry as the right label, and the menu key runs it
            // directly. Longer menus show Options.
            if (menuItems.length > 1) {
                BitmapFont.drawString(g, rightHeld ? fontHighlight : fontNormal, "Options", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (menuItems.length == 1) {
                BitmapFont.drawString(g, rightHeld ? fontHighlight : fontNormal, menuItems[0], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (menuOpen && menuItems != null && menuItems.length > 1) {
            GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
            // The menu box is centred, with height equal to the item count times rowHeight plus 2;
            // e.g. 4 items with rowHeight 16 give 72 pixels.
            int x = screenWidth - titleWidth >> 1;
            int h = menuItems.length * (rowHeight + 2);
            int y = screenHeight - h >> 1;
            g.setColor(0);
            g.fillRect(x, y, titleWidth + 4, h + 2);
            g.setColor(0x7F7F7F);
            g.drawRect(x - 2, y - 2, titleWidth + 4 - 1, h + 2 - 1);
            g.setColor(0);
            g.fillRect(x - 1, y - 1, titleWidth + 4 - 2, h + 2 - 2);
            for (int i = 0; i < menuItems.length; ++i) {
                GameUtils.drawButton(g, menuItems[i], fontHeader, x, y, titleWidth, rowHeight, Graphics.TOP | Graphics.LEFT, true, menuIndex == i, menuIndex == i && fireHeld);
                y += rowHeight + 2;
            }
        }
        if (horseEntryPopup != null && (viewMode == 2 || viewMode == 8)) {
            detailsShown = true;
            horseEntryPopup.paint(g);
        }
        if (confirmPopup != null) {
            confirmPopup.paint(g);
        }
    }

    /**
     * Repaints the frame and, for modes 0 to 2 only, the part of the view that changes rarely.
     * Other modes draw everything on each paint in drawView.
     */
    private void renderBackBuffer() {
        Image tmpSide;
        Image tmpTop;
        Graphics g = backBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            tmpTop = GameUtils.loadImage(72);
            g.drawImage(tmpTop, 0, 0, Graphics.TOP | Graphics.LEFT);
            tmpSide = GameUtils.loadImage(70);
            g.drawImage(tmpSide, 0, tmpTop.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameUtils.loadImage(69), 0, tmpTop.getHeight() + tmpSide.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e) {
        }
        switch (viewMode) {
            case 0: {
                drawCalendarGrid(g);
                break;
            }
            case 1: {
                drawRaceCard(g);
                break;
            }
            case 2: {
                drawHorseList(g);
                break;
            }
            default: {
                break;
            }
        }
        needsRedraw = false;
    }

    /**
     * Paints the per-frame layer for the mode. Mode 6 draws nothing, having already changed to
     * screen 12.
     */
    private void drawView(Graphics g, int mode) {
        switch (mode) {
            case 0: {
                drawCalendarOverlay(g);
                break;
            }
            case 1: {
                drawTote(g);
                break;
            }
            case 2: {
                drawHorseListOverlay(g);
                break;
            }
            case 3: {
                drawWinnerScreen(g);
                break;
            }
            case 4: {
                drawResults(g);
                break;
            }
            case 5: {
                drawPayouts(g);
                break;
            }
            case 7: {
                drawNetRaces(g);
                break;
            }
            case 8: {
                drawLiveRace(g);
                break;
            }
            case 9: {
                drawRaceDescription(g);
                break;
            }
            case 10: {
                drawWagers(g);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Live network race table with odds once the tote is loaded, plus an entries or wagers
     * countdown. RepaintTask repaints it every second.
     */
    private void drawLiveRace(Graphics g) {
        drawTitle(g, BetTypeNames.trackName(networkRaces[selectedRace].trackId));
        if (networkRaces != null && selectedRace < networkRaces.length) {
            drawRaceHeader(g, networkRaces[selectedRace]);
            // alternate between owner and horse names every two seconds
            boolean showOwners = (System.currentTimeMillis() / 2000L & 1L) != 0L;
            BitmapFont.drawString(g, fontLabel, showOwners ? "Owners" : "Horse", nameX, headerY, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, fontLabel, "Odds", oddsX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontLabel, "Stats", statsX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            if (networkRaces[selectedRace].horses != null) {
                int saveClipX = g.getClipX();
                int saveClipY = g.getClipY();
                int saveClipW = g.getClipWidth();
                int saveClipH = g.getClipHeight();
                int[][] odds = null;
                if (toteLoaded) {
                    odds = networkRaces[selectedRace].getOdds();
                }
                // Rows start at scrollOffset. The selected row uses fontLabel and the others use
                // fontSmall.
                for (int i = 0; i < networkRaces[selectedRace].horseCount && i < visibleRows; ++i) {
                    int row = i + scrollOffset;
                    int f = row == selectedRow ? fontLabel : fontSmall;
                    g.setColor(0x436B7F);
                    g.fillRect(horseX + (silkWidth >> 1), headerY + 2 + i * (silkHeight + 2), screenWidth - (horseX + (silkWidth >> 1)) - 2, silkHeight);
                    drawSilk(g, row + 1, horseX, headerY + 2 + i * (silkHeight + 2));
                    // Names are clipped to end before the odds column.
                    g.clipRect(horseX + silkWidth, headerY + 2 + i * (silkHeight + 2), oddsX - nameX, silkHeight);
                    String name;
                    try {
                        if (showOwners) {
                            name = networkRaces[selectedRace].names[row];
                            if (name.length() == 0) {
                                name = "Virtual Horse";
                            }
                        } else {
                            name = networkRaces[selectedRace].horses[row].getNickname();
                        }
                    }
                    catch (Exception e) {
                        // A missing name or horse falls back to the race and row numbers.
                        name = selectedRace + " " + row;
                    }
                    BitmapFont.drawString(g, f, name, nameX, headerY + 3 + i * (silkHeight + 2), Graphics.TOP | Graphics.LEFT);
                    g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
                    if (toteLoaded) {
                        // Odds are held as numerator and denominator, and a denominator of 1 shows
                        // just the number; e.g. {5,2} shows 5-2 and {3,1} shows 3.
                        BitmapFont.drawString(g, f, odds[row][1] == 1 ? Integer.toString(odds[row][0]) : odds[row][0] + "-" + odds[row][1], oddsX, headerY + 3 + i * (silkHeight + 2), Graphics.TOP | Graphics.RIGHT);
                    }
                    String stats = horseStatsText(row, networkRaces);
                    // If the full stats would cross into the odds column, the first field is
                    // dropped.
                    if (getWidth() - BitmapFont.stringWidth(f, stats) < oddsX) {
                        stats = "" + networkRaces[selectedRace].horses[row].getStat(4) + '-' + networkRaces[selectedRace].horses[row].getStat(5) + '-' + networkRaces[selectedRace].horses[row].getStat(6);
                    }
                    BitmapFont.drawString(g, f, stats, statsX, headerY + 3 + i * (silkHeight + 2), Graphics.TOP | Graphics.RIGHT);
                }
                // A negative closeIn means entries have closed. The race is then fetched if its
                // tote is missing, and the remaining time becomes the wager window, which ends
                // 120000 ms after closeTime.
                long closeIn = networkRaces[selectedRace].closeTime - System.currentTimeMillis();
                boolean isRaceTime = false;
                boolean hasClosed = false;
                if (closeIn < 0L) {
                    isRaceTime = true;
                    if (!toteLoaded) {
                        fetchRace();
                    }
                    // wagers stay open for two minutes after entries close
                    closeIn += 120000L;
                    if (closeIn < 0L) {
                        // Once wagers close, a menu still offering Place Wagers is rebuilt without
                        // it.
                        if (menuItems != null) {
                            for (int i = 0; i < menuItems.length; ++i) {
                                if (menuItems[i] == "Place Wagers") {
                                    buildMenu(viewMode);
                                    break;
                                }
                            }
                        }
                        hasClosed = true;
                    }
                }
                String status;
                if (closeIn > 0L) {
                    // Example: 65432 ms left gives 65 seconds, shown as 1:05 min.
                    long seconds = closeIn / 1000L;
                    long secs = seconds % 60L;
                    long mins = seconds / 60L;
                    status = secs < 10L ? "" + mins + ":0" + secs + " min" : "" + mins + ':' + secs + " min";
                } else {
                    status = "Closed";
                    // After the wager window, a race whose tote is not loaded triggers fetchRace
                    // on each paint. fetchRace itself skips a duplicate request.
                    if (isRaceTime && hasClosed && !toteLoaded) {
                        fetchRace();
                    }
                }
                int msgY = getHeight() - (BitmapFont.lineHeight(fontLabel) + 1) * 3;
                if (!isRaceTime) {
                    BitmapFont.drawString(g, fontLabel, "ENTRIES CLOSE IN:", 5, msgY, Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawString(g, fontSmall, status, 5 + BitmapFont.stringWidth(fontLabel, "ENTRIES CLOSE IN:"), msgY, Graphics.TOP | Graphics.LEFT);
                } else {
                    BitmapFont.drawString(g, fontLabel, "Wagers close in: ", 5, msgY, Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawString(g, fontSmall, status, 5 + BitmapFont.stringWidth(fontLabel, "Wagers close in: "), msgY, Graphics.TOP | Graphics.LEFT);
                }
                msgY += BitmapFont.lineHeight(fontLabel);
                // The hint shows while entries are open, the owned horse is not in the race, the
                // field holds at most 14, and the horse is eligible.
                if (!isRaceTime && OwnerData.getInstance().ownedHorse != null && networkRaces[selectedRace].userHorseIndex == -1 && networkRaces[selectedRace].horseCount <= 14 && networkRaces[selectedRace].isEligible(OwnerData.getInstance().ownedHorse)) {
                    if (!entryPending) {
                        BitmapFont.drawString(g, fontNormal, "Your horse can enter!", 5, msgY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (toteLoaded) {
                    BitmapFont.drawString(g, fontNormal, "Race is ready for viewing", 5, msgY, Graphics.TOP | Graphics.LEFT);
                }
                if (scrollOffset + visibleRows < totalRows) {
                    g.drawImage(scrollDownMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
                }
                if (scrollOffset > 0) {
                    g.drawImage(scrollUpMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (loadingPopup != null) {
            loadingPopup.paint(g);
        }
    }

    /**
     * Network race list with a details footer for the selected race, or a download or empty notice
     * when no list is held.
     */
    private void drawNetRaces(Graphics g) {
        drawTitle(g, "Net Races");
        if (networkRaces != null) {
            int i = 0;
            BitmapFont.drawString(g, fontHeader, "Type", typeX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Purse", purseX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Dist", distX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Surface", surfaceX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            while (i < networkRaces.length) {
                if (i >= visibleRows) break;
                // Rows are drawn from scrollOffset, and the selected race gets a blue bar.
                RaceEntry race = networkRaces[i + scrollOffset];
                if (i + scrollOffset == selectedRace) {
                    g.setColor(0x0000FF);
                    g.fillRect(leftMargin, headerY + i * cellHeight - 1, screenWidth - leftMargin, lineHeight + 1);
                }
                String text = race.raceClass == 0 ? "MAI" : (race.raceClass == 1 ? "ALW" : "STK");
                BitmapFont.drawString(g, fontNormal, text, typeX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                GameUtils.appendMoney(textBuffer, race.prize, true);
                BitmapFont.drawString(g, fontNormal, textBuffer.toString(), purseX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, fontNormal, GameUtils.formatRatio(race.distance), distX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, fontNormal, race.active == 1 ? "DIRT" : "TURF", surfaceX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                ++i;
            }
            if (scrollOffset + visibleRows < totalRows) {
                g.drawImage(scrollDownMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
            }
            if (scrollOffset > 0) {
                g.drawImage(scrollUpMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            RaceEntry race = networkRaces[selectedRace];
            // Footer of five lines at the bottom: track, entry count (14 shows Full), conditions
            // and the entries countdown.
            i = getHeight() - (BitmapFont.lineHeight(fontLabel) + 2) * 5;
            BitmapFont.drawString(g, fontLabel, "TRACK:", 5, i, Graphics.TOP | Graphics.LEFT);
            int x = 5 + BitmapFont.stringWidth(fontLabel, "TRACK:") + 2;
            BitmapFont.drawString(g, fontNormal, BetTypeNames.trackName(race.trackId), x, i, Graphics.TOP | Graphics.LEFT);
            i += BitmapFont.lineHeight(fontLabel) + 2;
            BitmapFont.drawString(g, fontLabel, "Entries: ", 5, i, Graphics.TOP | Graphics.LEFT);
            x = 5 + BitmapFont.stringWidth(fontLabel, "Entries: ") + 2;
            String number = race.entryCount == 14 ? "Full" : Integer.toString(race.entryCount);
            BitmapFont.drawString(g, fontNormal, number, x, i, Graphics.TOP | Graphics.LEFT);
            i += BitmapFont.lineHeight(fontLabel) + 1;
            String conditions = describeRace(race);
            BitmapFont.drawString(g, fontLabel, conditions, 5, i, Graphics.TOP | Graphics.LEFT);
            i += BitmapFont.lineHeight(fontLabel) + 1;
            BitmapFont.drawString(g, fontLabel, "ENTRIES CLOSE IN:", 5, i, Graphics.TOP | Graphics.LEFT);
            x = 5 + BitmapFont.stringWidth(fontLabel, "ENTRIES CLOSE IN:");
            long closeIn = race.closeTime - System.currentTimeMillis();
            String status;
            if (closeIn > 0L) {
                long seconds = closeIn / 1000L;
                long secs = seconds % 60L;
                long mins = seconds / 60L;
                status = secs < 10L ? "" + mins + ":0" + secs + " min" : "" + mins + ':' + secs + " min";
            } else {
                status = "Closed";
            }
            BitmapFont.drawString(g, fontNormal, status, x, i, Graphics.TOP | Graphics.LEFT);
        } else if (loadingPopup == null) {
            if (networkClient.isBusy()) {
                showStatus("DOWNLOADING RACES...", false);
            } else {
                int rowH = BitmapFont.lineHeight(fontTitle) + 8;
                BitmapFont.drawString(g, fontNormal, "NO NETWORK RACES FOUND", 5, rowH, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (loadingPopup != null) {
            loadingPopup.paint(g);
        }
    }

    /**
     * Draws the month grid into the back buffer. The row count is (days + first weekday + 6) / 7;
     * e.g. 31 days starting on weekday 3 need 40 / 7 = 5 rows.
     */
    private void drawCalendarGrid(Graphics g) {
        int dayNum = 1;
        int days = RaceCalendar.monthLength(monthIndex);
        int weekday = RaceCalendar.weekdayOf(monthIndex, 1);
        int rows = (days + weekday + 7 - 1) / 7;
        int columns = 7;
        int colWidth = iconWidth / columns;
        int rowHeight = iconHeight / rows;
        int y = calendarY;
        int centerX = colWidth >> 1;
        int textY = 3;
        int style = 0;
        try {
            Image image;
            // Background: one image for months 0 to 5, another from month 6 up to the day before
            // the final day, and a third when the cursor day is the final day. The style also
            // picks the title and caption.
            if (monthIndex < 6) {
                image = GameUtils.loadImage(10);
            } else if (RaceCalendar.dayOfYear(monthIndex, dayIndex) < RaceCalendar.maxDay) {
                style = 1;
                image = GameUtils.loadImage(11);
            } else {
                style = 2;
                image = GameUtils.loadImage(12);
            }
            g.drawImage(image, calendarX + (iconWidth >> 1), calendarY + (iconHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
        catch (Exception e) {
        }
        if (style == 2) {
            drawTitle(g, "Breeders'Cup Championship Day");
        } else {
            drawTitle(g, "Calendar");
        }
        if (style == 0) {
            BitmapFont.drawString(g, fontAccent, "NTRA Races", screenWidth >> 1, calendarY + iconHeight, Graphics.TOP | Graphics.HCENTER);
        } else if (style == 1) {
            BitmapFont.drawString(g, fontHeader, "Road To The World", screenWidth >> 1, calendarY + iconHeight, Graphics.TOP | Graphics.HCENTER);
            BitmapFont.drawString(g, fontHeader, "Thoroughbred Championships", screenWidth >> 1, calendarY + iconHeight + BitmapFont.lineHeight(fontHeader), Graphics.TOP | Graphics.HCENTER);
        } else {
            BitmapFont.drawString(g, fontAccent, "Breeders'Cup", screenWidth >> 1, calendarY + iconHeight, Graphics.TOP | Graphics.HCENTER);
            BitmapFont.drawString(g, fontAccent, "Championship Day", screenWidth >> 1, calendarY + iconHeight + BitmapFont.lineHeight(fontAccent), Graphics.TOP | Graphics.HCENTER);
        }
        int row = 0;
        while (row <= rows) {
            // The first row begins at the month's first weekday, and later rows start at column 0.
            int x = calendarX + weekday * colWidth;
            int col = weekday;
            while (col < 7 && dayNum <= days) {
                int dayOfYear = RaceCalendar.dayOfYear(monthIndex, dayNum);
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, colWidth, rowHeight);
                // Days in columns 1 and 2, and days before the selected day or after maxDay, use
                // fontHighlight; the rest use fontNormal.
                int f = weekday != 1 && weekday != 2 && dayOfYear >= RaceCalendar.getSelected() && dayOfYear <= RaceCalendar.maxDay ? fontNormal : fontHighlight;
                BitmapFont.drawString(g, f, Integer.toString(dayNum), x + centerX, y + textY, Graphics.TOP | Graphics.HCENTER);
                ++col;
                x += colWidth;
                ++dayNum;
                ++weekday;
            }
            weekday = 0;
            ++row;
            y += rowHeight;
        }
    }

    /**
     * Per-frame calendar layer: date and race summary lines, then outlines for the game's selected
     * day (red, only in its month), day 29 of month 9 (blue, double) and the cursor (yellow,
     * double).
     */
    private void drawCalendarOverlay(Graphics g) {
        int selectedMonth = RaceCalendar.monthOfDay(RaceCalendar.getSelected());
        int selectedDay = RaceCalendar.dayInMonth(RaceCalendar.getSelected());
        int weekday = RaceCalendar.weekdayOf(monthIndex, 1);
        int rows = (RaceCalendar.monthLength(monthIndex) + weekday + 7 - 1) / 7;
        int columns = 7;
        int colWidth = iconWidth / columns;
        int rowHeight = iconHeight / rows;
        int centerX = colWidth >> 1;
        int textY = 3;
        int style = monthIndex < 6 ? 0 : (RaceCalendar.dayOfYear(monthIndex, dayIndex) < RaceCalendar.maxDay ? 1 : 2);
        BitmapFont.drawString(g, fontHeader, RaceCalendar.monthName(monthIndex) + " " + Integer.toString(dayIndex), calendarX - 10, calendarY - BitmapFont.lineHeight(fontNormal), Graphics.BOTTOM | Graphics.LEFT);
        if (races == null) {
            BitmapFont.drawString(g, fontNormal, "No Races", calendarX - 10, calendarY, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            BitmapFont.drawString(g, fontNormal, Integer.toString(races.length) + " " + "RACES", calendarX - 10, calendarY, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, fontNormal, BetTypeNames.trackName(races[0].trackId) + "," + BetTypeNames.trackLocation(races[0].trackId), calendarX + iconWidth + 10, calendarY - BitmapFont.lineHeight(fontNormal), Graphics.BOTTOM | Graphics.RIGHT);
            if (style == 2) {
                BitmapFont.drawString(g, fontNormal, "$14M in purses", calendarX + iconWidth + 5, calendarY, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // Top purse is the largest prize among the day's races.
                int purse = 0;
                for (int i = 0; i < races.length; ++i) {
                    if (races[i].prize <= purse) continue;
                    purse = races[i].prize;
                }
                BitmapFont.drawString(g, fontNormal, "Top Purse " + GameUtils.formatMoney(purse, true), calendarX + iconWidth + 10, calendarY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        int x;
        int y;
        if (monthIndex == selectedMonth) {
            g.setColor(0xFF0000);
            x = calendarX + RaceCalendar.weekdayOf(monthIndex, selectedDay) * colWidth;
            // A day's row is (first weekday + day - 1) / 7; e.g. first weekday 3 and day 10 give
            // row 1.
            y = calendarY + (weekday + selectedDay - 1) / 7 * rowHeight;
            g.drawRect(x, y, colWidth, rowHeight);
        }
        if (monthIndex == 9) {
            g.setColor(0x0000FF);
            x = calendarX + RaceCalendar.weekdayOf(9, 29) * colWidth;
            y = calendarY + (weekday + 29 - 1) / 7 * rowHeight;
            g.drawRect(x, y, colWidth, rowHeight);
            g.drawRect(x - 1, y - 1, colWidth + 2, rowHeight + 2);
        }
        x = calendarX + RaceCalendar.weekdayOf(monthIndex, dayIndex) * colWidth;
        y = calendarY + (weekday + dayIndex - 1) / 7 * rowHeight;
        g.setColor(0xFFFF00);
        g.drawRect(x - 1, y - 1, colWidth + 2, rowHeight + 2);
        g.drawRect(x, y, colWidth, rowHeight);
        // The cursor day number switches font while fire is held, or when the day has no races.
        int f = fireHeld && selectedRow == 0 || races == null ? fontHighlight : fontHeader;
        BitmapFont.drawString(g, f, Integer.toString(dayIndex), x + centerX, y + textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Static race card rows for the back buffer. On the final day drawTote draws
     * drawChampionshipList instead.
     */
    private void drawRaceCard(Graphics g) {
        if (RaceCalendar.dayOfYear(monthIndex, dayIndex) == RaceCalendar.maxDay) {
            return;
        }
        drawTitle(g, "Race Card");
        g.drawImage(raceHeaderImage, screenWidth >> 1, headerY - 1, Graphics.TOP | Graphics.HCENTER);
        if (races != null) {
            BitmapFont.drawString(g, fontHeader, RaceCalendar.monthName(RaceCalendar.monthOfDay(races[selectedRace].dayCode)) + " " + RaceCalendar.dayInMonth(races[selectedRace].dayCode), columnGap, headerY - lineHeight, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, fontHeader, BetTypeNames.trackName(races[selectedRace].trackId) + "," + BetTypeNames.trackLocation(races[selectedRace].trackId), screenWidth, headerY - lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Type", typeX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Purse", purseX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Dist", distX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Surface", surfaceX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            for (int i = 0; i < races.length && i < visibleRows; ++i) {
                RaceEntry race = races[i + scrollOffset];
                BitmapFont.drawString(g, fontNormal, Integer.toString(race.raceNumber), numberX, headerY + i * cellHeight, Graphics.TOP | Graphics.LEFT);
                String text = race.raceClass == 0 ? "MAI" : (race.raceClass == 1 ? "ALW" : "STK");
                BitmapFont.drawString(g, fontNormal, text, typeX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, fontNormal, GameUtils.formatMoney(race.prize, true), purseX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, fontNormal, GameUtils.formatRatio(race.distance), distX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, fontNormal, race.active == 1 ? "DIRT" : "TURF", surfaceX, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            BitmapFont.drawString(g, fontHeader, "No Races", screenWidth >> 1, headerY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Overlay for mode 1: redraws the selected race row on a blue bar, adds scroll markers and the
     * race conditions.
     */
    private void drawTote(Graphics g) {
        if (RaceCalendar.dayOfYear(monthIndex, dayIndex) == RaceCalendar.maxDay) {
            drawChampionshipList(g);
            return;
        }
        if (races != null) {
            // Screen row of the selected race within the scrolled window.
            int shiftedY = selectedRace - scrollOffset;
            RaceEntry race = races[selectedRace];
            g.setColor(0x0000FF);
            g.fillRect(leftMargin, headerY + shiftedY * cellHeight - 1, screenWidth - leftMargin, lineHeight + 1);
            BitmapFont.drawString(g, fontNormal, Integer.toString(race.raceNumber), numberX, headerY + shiftedY * cellHeight, Graphics.TOP | Graphics.LEFT);
            String text = race.raceClass == 0 ? "MAI" : (race.raceClass == 1 ? "ALW" : "STK");
            BitmapFont.drawString(g, fontNormal, text, typeX, headerY + shiftedY * cellHeight, Graphics.TOP | Graphics.RIGHT);
            BitmapFont.drawString(g, fontNormal, GameUtils.formatMoney(race.prize, true), purseX, headerY + shiftedY * cellHeight, Graphics.TOP | Graphics.RIGHT);
            BitmapFont.drawString(g, fontNormal, GameUtils.formatRatio(race.distance), distX, headerY + shiftedY * cellHeight, Graphics.TOP | Graphics.RIGHT);
            BitmapFont.drawString(g, fontNormal, race.active == 1 ? "DIRT" : "TURF", surfaceX, headerY + shiftedY * cellHeight, Graphics.TOP | Graphics.RIGHT);
            if (scrollOffset + visibleRows < totalRows) {
                g.drawImage(scrollDownMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
            }
            if (scrollOffset > 0) {
                g.drawImage(scrollUpMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            BitmapFont.drawString(g, fontHeader, describeRace(races[selectedRace]), getWidth() / 2, getHeight() - lineHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Final-day race list, drawn on each paint. The schedule image is loaded once, and the
     * calendar images are dropped to make room.
     */
    private void drawChampionshipList(Graphics g) {
        drawTitle(g, "Breeders'Cup Championship Day");
        if (scheduleImage == null) {
            iconImage = null;
            altImage = null;
            try {
                scheduleImage = GameUtils.loadImage(12);
            }
            catch (Exception e) {
                scheduleImage = null;
            }
        }
        if (scheduleImage != null) {
            g.drawImage(scheduleImage, screenWidth >> 1, headerY, Graphics.TOP | Graphics.HCENTER);
        }
        if (races != null) {
            BitmapFont.drawString(g, fontHeader, RaceCalendar.monthName(RaceCalendar.monthOfDay(races[selectedRace].dayCode)) + " " + RaceCalendar.dayInMonth(races[selectedRace].dayCode), columnGap, headerY - lineHeight, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, fontAccent, BetTypeNames.trackName(races[selectedRace].trackId), screenWidth, headerY - lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
            // There is no surface column here, so purse and distance shift right by its width.
            int xOffset = surfaceX - distX;
            BitmapFont.drawString(g, fontHeader, "RACE ", numberX, headerY, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, fontHeader, "Purse", purseX + xOffset, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, fontHeader, "Dist", distX + xOffset, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            for (int i = 0; i < races.length && i < visibleRows; ++i) {
                RaceEntry race = races[i + scrollOffset];
                if (i + scrollOffset == selectedRace) {
                    g.setColor(0x0000FF);
                    g.fillRect(leftMargin, headerY + i * cellHeight - 1, screenWidth - leftMargin, lineHeight + 1);
                }
                BitmapFont.drawString(g, fontNormal, Integer.toString(race.raceNumber), numberX, headerY + i * cellHeight, Graphics.TOP | Graphics.LEFT);
                // RACE_TYPES is indexed by race number counted from 1.
                BitmapFont.drawString(g, fontNormal, RaceTables.RACE_TYPES[race.raceNumber - 1], numberX + BitmapFont.charAdvance(fontNormal, '1') + 2, headerY + i * cellHeight, Graphics.TOP | Graphics.LEFT);
                BitmapFont.drawString(g, fontNormal, GameUtils.formatMoney(race.prize, true), purseX + xOffset, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, fontNormal, GameUtils.formatRatio(race.distance), distX + xOffset, headerY + i * cellHeight, Graphics.TOP | Graphics.RIGHT);
            }
            if (scrollOffset + visibleRows < totalRows) {
                g.drawImage(scrollDownMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
            }
            if (scrollOffset > 0) {
                g.drawImage(scrollUpMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            BitmapFont.drawString(g, fontHeader, "No Races", screenWidth >> 1, headerY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Description page for final-day races 0 to 7, picking image and text by race index. Any other
     * index leaves both null.
     */
    private void drawRaceDescription(Graphics g) {
        String descText = null;
        Image descImage = null;
        try {
            switch (selectedRace) {
                case 0: {
                    descImage = GameUtils.loadImage(1);
                    descText = "Nextel Breeders' Cup Distaff (G1)\n\n1 1/8 Miles on the Dirt\n\nFillies and Mares Three Years Old and Up\n\nPurse: $2,000,000";
                    break;
                }
                case 1: {
                    descImage = GameUtils.loadImage(2);
                    descText = "Breeders' Cup Juvenile Fillies (G1)\n\n1 1/16 miles on the dirt\n\nTwo Year Old Fillies\n\nPurse: $1,000,000";
                    break;
                }
                case 2: {
                    descImage = GameUtils.loadImage(3);
                    descText = "Breeders' Cup Mile (G1)\n\nOne Mile on the Turf\n\nThree years old and up\n\nPurse: $1,500,000";
                    break;
                }
                case 3: {
                    descImage = GameUtils.loadImage(4);
                    descText = "Breeders' Cup Sprint (G1)\n\nSix Furlongs on the dirt\n\nThree Years Old and Up\n\nPurse: $1,000,000";
                    break;
                }
                case 4: {
                    descImage = GameUtils.loadImage(5);
                    descText = "Breeders' Cup Filly & Mare Turf (G1)\n\n1 1/4 Miles on the turf\n\nFillies and Mares Three Years old and up\n\nPurse: $1,000,000";
                    break;
                }
                case 5: {
                    descImage = GameUtils.loadImage(6);
                    descText = "Breeders' Cup Juvenile (G1)\n\n1 1/16 miles on the dirt\n\nTwo Year Old Colts and Geldings\n\nPurse: $1,500,000";
                    break;
                }
                case 6: {
                    descImage = GameUtils.loadImage(7);
                    descText = "Breeders' Cup Turf (G1)\n\n1 1/2 miles on the turf\n\nThree Years old and up\n\nPurse: $2,000,000";
                    break;
                }
                case 7: {
                    descImage = GameUtils.loadImage(8);
                    descText = "Breeders' Cup Classic (G1)\n\n1 1/4 miles on the dirt\n\nThree Years old and Up\n\nPurse: $4,000,000";
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        drawTitle(g, BetTypeNames.trackName(races[selectedRace].trackId));
        g.drawImage(descImage, getWidth() / 2, headerY - lineHeight, Graphics.TOP | Graphics.HCENTER);
        // The text wraps to the screen width less columnGap and is centred.
        int[] fit = BitmapFont.wrapLines(descText, fontAccent, getWidth() - columnGap, false);
        BitmapFont.drawLines(g, fontAccent, descText, fit, getWidth() / 2, headerY - lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Back-buffer layer of the horse list: header, then every visible row in fontSmall. The drawn
     * texts are saved in rowText by screen row for the overlay.
     */
    private void drawHorseList(Graphics g) {
        drawTitle(g, BetTypeNames.trackName(races[selectedRace].trackId));
        if (races == null || selectedRace >= races.length) {
            return;
        }
        drawRaceHeader(g, races[selectedRace]);
        BitmapFont.drawString(g, fontLabel, "Horse", nameX, headerY, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, fontLabel, "Odds", oddsX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
        BitmapFont.drawString(g, fontLabel, "Stats", statsX, headerY, Graphics.BOTTOM | Graphics.RIGHT);
        if (races[selectedRace].horses == null) {
            return;
        }
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipW = g.getClipWidth();
        int saveClipH = g.getClipHeight();
        int font = fontSmall;
        // Centres text on the silk row; e.g. silkHeight 16 and line height 10 give 8 - 5 + 2 = 5.
        int yoff = (silkHeight >> 1) - (BitmapFont.lineHeight(font) >> 1) + 2;
        int[][] odds = races[selectedRace].getOdds();
        rowText = new String[races[selectedRace].horseCount][3];
        for (int i = 0; i < races[selectedRace].horseCount && i < visibleRows; ++i) {
            int row = i + scrollOffset;
            g.setColor(0x436B7F);
            g.fillRect(horseX + (silkWidth >> 1), headerY + 2 + i * (silkHeight + 2), screenWidth - (horseX + (silkWidth >> 1)) - 2, silkHeight);
            drawSilk(g, row + 1, horseX, headerY + 2 + i * (silkHeight + 2));
            // The name clip stops short of the odds column by the width of "Odds" plus 2.
            g.clipRect(horseX + silkWidth, headerY + 2 + i * (silkHeight + 2), oddsX - nameX - BitmapFont.stringWidth(font, "Odds") - 2, silkHeight);
            String name = races[selectedRace].horses[row].getNickname();
            rowText[i][0] = name;
            BitmapFont.drawString(g, font, name, nameX, headerY + yoff + i * (silkHeight + 2), Graphics.TOP | Graphics.LEFT);
            g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
            String str = odds[row][1] == 1 ? Integer.toString(odds[row][0]) : odds[row][0] + "-" + odds[row][1];
            rowText[i][1] = str;
            BitmapFont.drawString(g, font, str, oddsX, headerY + yoff + i * (silkHeight + 2), Graphics.TOP | Graphics.RIGHT);
            str = horseStatsText(row, races);
            rowText[i][2] = str;
            BitmapFont.drawString(g, font, str, statsX, headerY + yoff + i * (silkHeight + 2), Graphics.TOP | Graphics.RIGHT);
        }
        if (scrollOffset + visibleRows < totalRows) {
            g.drawImage(scrollDownMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
        if (scrollOffset > 0) {
            g.drawImage(scrollUpMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Redraws only the selected row, in fontLabel, over the back buffer using rowText. It relies
     * on drawHorseList having filled rowText, which paint runs first whenever the buffer is dirty.
     */
    private void drawHorseListOverlay(Graphics g) {
        if (races != null && selectedRace < races.length && races[selectedRace].horses != null) {
            int saveClipX = g.getClipX();
            int saveClipY = g.getClipY();
            int saveClipW = g.getClipWidth();
            int saveClipH = g.getClipHeight();
            int font = fontLabel;
            races[selectedRace].getOdds();
            int yoff = (silkHeight >> 1) - (BitmapFont.lineHeight(font) >> 1) + 2;
            // Screen row of the selection, which is also its index in rowText.
            int row = selectedRow - scrollOffset;
            g.clipRect(horseX + silkWidth, headerY + 2 + row * (silkHeight + 2), oddsX - nameX - BitmapFont.stringWidth(font, "Odds") - 2, silkHeight);
            BitmapFont.drawString(g, font, rowText[row][0], nameX, headerY + yoff + row * (silkHeight + 2), Graphics.TOP | Graphics.LEFT);
            g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
            BitmapFont.drawString(g, font, rowText[row][1], oddsX, headerY + yoff + row * (silkHeight + 2), Graphics.TOP | Graphics.RIGHT);
            BitmapFont.drawString(g, font, rowText[row][2], statsX, headerY + yoff + row * (silkHeight + 2), Graphics.TOP | Graphics.RIGHT);
        }
        if (horseEntryPopup != null && (viewMode == 2 || viewMode == 8)) {
            BitmapFont.drawString(g, fontLabel, "Click to enter horse.", getWidth() / 2, getHeight() - lineHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (!menuOpen) {
            BitmapFont.drawString(g, fontLabel, "Click for details.", getWidth() / 2, getHeight() - lineHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Builds the winner popup text from payout and winnings, then starts ScrollTask every 100 ms,
     * cancelling any earlier timer.
     */
    private void prepareWinnerPopup() {
        try {
            savedFontId = fontTitle;
            StringBuffer sb = new StringBuffer();
            if (payout == 0 && winnings == 0) {
                sb.append("NO WINNINGS");
            } else {
                if (payout > 0) {
                    // PLACE_LABELS is indexed by finishing position counted from 0.
                    sb.append(RaceTables.PLACE_LABELS[myHorseIndex]).append('\n').append(GameUtils.formatMoney(payout, true)).append("\n\n");
                }
                if (winnings > 0) {
                    sb.append("Your Winnings!").append('\n').append(GameUtils.formatMoney(winnings, true));
                }
            }
            winnerPopup = new Button(getWidth() * 2 / 3, savedFontId, sb.toString());
            winnerPopup.setBorderColor(-1);
            winnerPopup.setFillColor(-1);
            // The popup starts at the right screen edge and is vertically centred: by precedence
            // the y is (height - popup height) / 2.
            winnerPopup.setPosition(getWidth(), getHeight() - winnerPopup.getHeight() >> 1);
        }
        catch (Exception e) {
            winnerPopup = null;
        }
        if (winnerTimer != null) {
            winnerTimer.cancel();
        }
        winnerTimer = new Timer();
        winnerStartTime = System.currentTimeMillis();
        winnerTimer.schedule(new ScrollTask(this), 5L, 100L);
    }

    /**
     * The popup is built lazily on the first paint of mode 3. Continue clears it so the next race
     * builds a new one.
     */
    private void drawWinnerScreen(Graphics g) {
        if (winnerImage == null && winnerPopup == null) {
            prepareWinnerPopup();
        }
        if (winnerImage != null) {
            g.drawImage(winnerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (winnerPopup != null) {
            winnerPopup.paint(g);
        }
    }

    /**
     * Eases from one value to another. p is clamped to the range 0 to 256. At 0 or below from is
     * returned unchanged, and at 256 or above to is returned.
     */
    public static final int easeBetween(int from, int to, int p) {
        if (p <= 0) {
            return from;
        }
        if (p >= 256) {
            return to;
        }
        // The weight is p*(512-p)/256, which rises from 0 at p=0 to 256 at p=256 and eases out.
        // For example, p=64 gives 112 and p=128 gives 192, which moves 75% of the way towards to.
        int weight = (int)((long)(512 - p) * p >> 8);
        // The long arithmetic keeps the product from overflowing int.
        return from + (int)(((long)weight * ((long)to - from)) >> 8);
    }

    /**
     * Results table by finishing position, with the winner's time. The header line is moved down
     * one text line while drawing and moved back at the end, since headerY is shared layout state.
     */
    private void drawResults(Graphics g) {
        drawTitle(g, "Results");
        RaceEntry[] source = networkRaces == null ? races : networkRaces;
        if (source != null && selectedRace < source.length) {
            drawRaceHeader(g, source[selectedRace]);
            int[] order = source[selectedRace].getOrder();
            BitmapFont.drawString(g, fontHeader, "Time:", horseX, headerY - lineHeight, Graphics.TOP | Graphics.LEFT);
            // Time of the horse at order[0], the winner.
            BitmapFont.drawString(g, fontNormal, formatTime(source[selectedRace].finishTimes[order[0]]), horseX + BitmapFont.stringWidth(fontHeader, "Time:"), headerY - lineHeight, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(g, fontHeader, BetTypeNames.trackName(source[selectedRace].trackId), screenWidth, headerY - lineHeight, Graphics.TOP | Graphics.RIGHT);
            headerY += BitmapFont.lineHeight(fontNormal);
            BitmapFont.drawString(g, fontHeader, "Finish", horseX, headerY, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, fontHeader, "Horse", nameX + silkWidth, headerY, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, fontHeader, "Odds", statsX - 2, headerY, Graphics.BOTTOM | Graphics.RIGHT);
            if (order != null) {
                int[][] odds = source[selectedRace].getOdds();
                for (int i = 0; i < source[selectedRace].horseCount && i < visibleRows; ++i) {
                    // Row i shows position i + scrollOffset + 1 and the horse that finished there,
                    // with the silk of that horse's number.
                    int horse = order[i + scrollOffset];
                    int font = i + scrollOffset == selectedRow ? fontLabel : fontSmall;
                    g.setColor(0x436B7F);
                    BitmapFont.drawString(g, font, Integer.toString(i + scrollOffset + 1), horseX, headerY + 3 + i * (silkHeight + 2), Graphics.TOP | Graphics.LEFT);
                    drawSilk(g, horse + 1, horseX + (silkWidth >> 1), headerY + 2 + i * (silkHeight + 2));
                    BitmapFont.drawString(g, font, source[selectedRace].horses[horse].getNickname(), nameX + silkWidth, headerY + 3 + i * (silkHeight + 2), Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawString(g, font, odds[horse][1] == 1 ? Integer.toString(odds[horse][0]) : odds[horse][0] + "-" + odds[horse][1], statsX - 2, headerY + 3 + i * (silkHeight + 2), Graphics.TOP | Graphics.RIGHT);
                }
                if (scrollOffset + visibleRows < totalRows) {
                    g.drawImage(scrollDownMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
                }
                if (scrollOffset > 0) {
                    g.drawImage(scrollUpMarker, screenWidth >> 1, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            headerY -= BitmapFont.lineHeight(fontNormal);
        }
    }

    /**
     * Payout sheet for a finished race: the first four finishers with WIN, PLACE and SHOW amounts,
     * then exacta, trifecta and superfecta lines. Amounts from Payouts.winnerPayouts are read in
     * order, nine in all.
     */
    private void drawPayouts(Graphics g) {
        RaceEntry[] source = networkRaces == null ? races : networkRaces;
        int y = headerY;
        int i = 0;
        int rowH = silkHeight;
        drawTitle(g, "Payouts");
        BitmapFont.drawString(g, fontHeader, BetTypeNames.trackName(source[selectedRace].trackId) + "," + BetTypeNames.trackLocation(source[selectedRace].trackId), screenWidth, y - lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
        int statusX = leftMargin + BitmapFont.stringWidth(fontHeader, "Status:");
        BitmapFont.drawString(g, fontHeader, RaceCalendar.monthName(monthIndex) + " " + dayIndex, leftMargin, y, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, fontNormal, "RACE " + source[selectedRace].raceNumber, statusX, y, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, fontNormal, "PURSE " + GameUtils.formatMoney(source[selectedRace].prize, true), screenWidth, y, Graphics.BOTTOM | Graphics.RIGHT);
        BitmapFont.drawString(g, fontHeader, "Status:", leftMargin, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFF0000);
        g.fillRect(statusX - 1, y - 1, BitmapFont.stringWidth(fontNormal, "Official") + 1, lineHeight + 1);
        BitmapFont.drawString(g, fontNormal, "Official", statusX, y, Graphics.TOP | Graphics.LEFT);
        ++i;
        int moneyColWidth = BitmapFont.stringWidth(fontHeader, "$99.99") + 2;
        int dollarWidth = BitmapFont.charAdvance(fontNormal, '$');
        BitmapFont.drawString(g, fontNormal, "Payouts for a $2.00 bet", leftMargin, y + i++ * lineHeight, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x7F7F7F);
        g.fillRect(leftMargin, y + i * lineHeight, screenWidth - leftMargin, rowH);
        g.setColor(0xFFAF30);
        BitmapFont.drawString(g, fontHeader, "Results", leftMargin, y + 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, fontHeader, "WIN", screenWidth - (moneyColWidth << 1), y + 1 + i * lineHeight, Graphics.TOP | Graphics.RIGHT);
        BitmapFont.drawString(g, fontHeader, "PLACE", screenWidth - moneyColWidth, y + 1 + i * lineHeight, Graphics.TOP | Graphics.RIGHT);
        BitmapFont.drawString(g, fontHeader, "SHOW", screenWidth, y + 1 + i++ * lineHeight, Graphics.TOP | Graphics.RIGHT);
        int[] order = source[selectedRace].getOrder();
        int[] amounts = Payouts.winnerPayouts(source[selectedRace], source[selectedRace].getOdds());
        int payIdx = 0;
        // Name length limit in characters, measured by the width of 'a'.
        int nameWidth = (screenWidth - 3 * moneyColWidth - nameX) / BitmapFont.charAdvance(fontNormal, 'a');
        for (int r = 0; r < 4; ++r) {
            g.drawLine(leftMargin, y + i * rowH - 1, screenWidth, y + i * rowH - 1);
            drawSilk(g, order[r] + 1, leftMargin + dollarWidth + 2, y + i * rowH);
            BitmapFont.drawString(g, fontNormal, Integer.toString(r + 1), leftMargin, y + 1 + i * rowH, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(g, fontNormal, source[selectedRace].horses[order[r]].getNickname(), 0, source[selectedRace].horses[order[r]].getNickname().length() > nameWidth ? nameWidth : source[selectedRace].horses[order[r]].getNickname().length(), nameX, y + 1 + i * rowH, Graphics.TOP | Graphics.LEFT);
            // Row r fills columns r to 2, so the winner gets three amounts, second two, third one
            // and fourth none. That uses six amounts before the three exotic bets.
            for (int p = r; p < 3; ++p) {
                // Cents shown as dollars; e.g. 1205 gives $12.05.
                String text = "$" + (amounts[payIdx] / 100) + '.' + (amounts[payIdx] % 100 / 10) + (amounts[payIdx++] % 10);
                // Column p ends (2 - p) money columns left of the right edge, so p = 2 is SHOW at
                // the edge.
                BitmapFont.drawString(g, fontNormal, text, screenWidth - (2 - p) * moneyColWidth, y + 1 + i * rowH, Graphics.TOP | Graphics.RIGHT);
            }
            ++i;
        }
        g.drawLine(leftMargin, y + i * rowH - 1, screenWidth, y + i * rowH - 1);
        int col = 1;
        while (col <= 3) {
            // Vertical rules between the three money columns across the four finisher rows.
            g.drawLine(screenWidth - col * moneyColWidth, y + (i - 4) * rowH - 1, screenWidth - col * moneyColWidth, y + i * rowH - 1);
            ++col;
        }
        int lineY = y + i * rowH;
        BitmapFont.drawString(g, fontNormal, "$1 Exacta " + (order[0] + 1) + "-" + (order[1] + 1), leftMargin, lineY, Graphics.TOP | Graphics.LEFT);
        String text = "$" + (amounts[payIdx] / 100) + '.' + (amounts[payIdx] % 100 / 10) + (amounts[payIdx++] % 10);
        BitmapFont.drawString(g, fontNormal, text, screenWidth, lineY, Graphics.TOP | Graphics.RIGHT);
        lineY += lineHeight;
        BitmapFont.drawString(g, fontNormal, "$1 Trifecta " + (order[0] + 1) + "-" + (order[1] + 1) + "-" + (order[2] + 1), leftMargin, lineY, Graphics.TOP | Graphics.LEFT);
        text = "$" + (amounts[payIdx] / 100) + '.' + (amounts[payIdx] % 100 / 10) + (amounts[payIdx++] % 10);
        BitmapFont.drawString(g, fontNormal, text, screenWidth, lineY, Graphics.TOP | Graphics.RIGHT);
        lineY += lineHeight;
        BitmapFont.drawString(g, fontNormal, "$1 Superfecta " + (order[0] + 1) + "-" + (order[1] + 1) + "-" + (order[2] + 1) + "-" + (order[3] + 1), leftMargin, lineY, Graphics.TOP | Graphics.LEFT);
        text = "$" + (amounts[payIdx] / 100) + '.' + (amounts[payIdx] % 100 / 10) + (amounts[payIdx++] % 10);
        BitmapFont.drawString(g, fontNormal, text, screenWidth, lineY, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Ticket view: each entry from selectedRow on shows its number, each way on its own line, and
     * its payout on the first line. A TOTAL footer sits at the panel bottom.
     */
    private void drawWagers(Graphics g) {
        int font;
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipW = g.getClipWidth();
        int saveClipH = g.getClipHeight();
        RaceEntry[] source = networkRaces == null ? races : networkRaces;
        drawTitle(g, "Your Wagers");
        int panelX = leftMargin + 10;
        int panelY = headerY - lineHeight;
        int panelW = screenWidth - panelX - 10;
        int panelH = screenHeight - panelY - lineHeight - 2;
        g.setColor(0xFFFFFF);
        g.fillRect(panelX - 2, panelY - 2, panelW + 4, panelH + 4);
        g.setColor(0);
        g.setClip(panelX, panelY, panelW, panelH - lineHeight);
        try {
            // A font is registered for this paint only and released at the end. On failure
            // fontHeader is used instead and kept.
            font = BitmapFont.registerImage(GameUtils.loadImage(118));
        }
        catch (Exception e) {
            font = fontHeader;
        }
        BitmapFont.drawString(g, font, "RACE " + source[selectedRace].raceNumber, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, font, RaceCalendar.monthName(RaceCalendar.monthOfDay(source[selectedRace].dayCode)) + " " + RaceCalendar.dayInMonth(source[selectedRace].dayCode), panelX, panelY + lineHeight, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, font, BetTypeNames.trackName(source[selectedRace].trackId) + "," + BetTypeNames.trackLocation(source[selectedRace].trackId), panelX + panelW, panelY, Graphics.TOP | Graphics.RIGHT);
        BitmapFont.drawString(g, font, "Winnings", panelX + panelW, panelY + lineHeight, Graphics.TOP | Graphics.RIGHT);
        int row = panelY + 2 * lineHeight;
        BetSelections selections = source[selectedRace].bets;
        long[] winnings = Payouts.payoutsFor(selections, source[selectedRace].getOdds(), source[selectedRace].getOrder());
        long totalWinnings = 0L;
        for (int i = 0; i < winnings.length; ++i) {
            totalWinnings += winnings[i];
        }
        // Each amount goes through scaleAmount with toCents(100) before being shown as cents.
        int total = Payouts.toInt(Payouts.scaleAmount(Payouts.toCents(100), totalWinnings));
        for (int i = selectedRow; i < selections.getEntryCount(); ++i) {
            BitmapFont.drawString(g, font, Integer.toString(i + 1), columnGap + 5, row, Graphics.TOP | Graphics.LEFT);
            int col = columnGap + 11;
            int numberSelections = selections.getWayCount(i);
            for (int j = 0; j < numberSelections; ++j) {
                g.clipRect(col, row, panelW - col, lineHeight);
                BitmapFont.drawString(g, font, selections.describe(i, j), col, row, Graphics.TOP | Graphics.LEFT);
                g.setClip(panelX, headerY - lineHeight, panelW, panelH - lineHeight);
                if (j == 0) {
                    int amount = Payouts.toInt(Payouts.scaleAmount(Payouts.toCents(100), winnings[i]));
                    // A zero payout shows as a dash.
                    String payoutText = amount == 0 ? "-" : "$" + (amount / 100) + '.' + (amount % 100 / 10) + (amount % 10);
                    BitmapFont.drawString(g, font, payoutText, panelX + panelW, row, Graphics.TOP | Graphics.RIGHT);
                }
                row += BitmapFont.lineHeight(font) + 2;
            }
        }
        int footY = headerY - lineHeight + panelH - lineHeight;
        g.setClip(panelX, footY, panelW, panelH);
        g.drawLine(panelX, footY, panelX + screenWidth, footY);
        BitmapFont.drawString(g, font, "TOTAL", panelX, footY + 2, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, font, "$" + (total / 100) + '.' + (total % 100 / 10) + (total % 10), panelX + panelW, footY + 2, Graphics.TOP | Graphics.RIGHT);
        if (font != fontHeader) {
            BitmapFont.releaseImage(font);
        }
        g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
    }

    /**
     * Draws silk silkNumber, counted from 1, by clipping the sheet to one cell. Example: number 9
     * is column 1, row 1, so the sheet is offset by one silk width and one silk height.
     */
    private void drawSilk(Graphics g, int silkNumber, int x, int y) {
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipW = g.getClipWidth();
        int saveClipH = g.getClipHeight();
        // silk sheet is a grid seven silks wide
        int silkSourceX = (silkNumber - 1) % 7 * silkWidth;
        int silkSourceY = (silkNumber - 1) / 7 * silkHeight;
        g.clipRect(x, y, silkWidth, silkHeight);
        g.drawImage(silkSheet, x - silkSourceX, y - silkSourceY, Graphics.TOP | Graphics.LEFT);
        g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
    }

    /**
     * Title right-aligned at the top. If it is wider than 90% of the screen, it splits at the
     * first wrap point and the rest is drawn one line lower in a second font loaded just for this
     * call.
     */
    private void drawTitle(Graphics g, String title) {
        int font = fontTitle;
        int maxWidth = screenWidth * 9 / 10;
        if (BitmapFont.stringWidth(font, title) > maxWidth) {
            int[] lineBreaks = BitmapFont.wrapLines(title, font, maxWidth, true);
            if (lineBreaks.length > 1) {
                BitmapFont.drawString(g, font, title, 0, lineBreaks[1] - 1, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                int font2;
                try {
                    font2 = BitmapFont.registerImage(GameUtils.loadImage(121));
                    BitmapFont.setSpacing(font2, -3, 0);
                }
                catch (Exception e) {
                    font2 = fontTitle;
                }
                BitmapFont.drawString(g, font2, title, lineBreaks[1], title.length() - lineBreaks[1], screenWidth, BitmapFont.lineHeight(fontTitle) + BitmapFont.lineHeight(font2), Graphics.BOTTOM | Graphics.RIGHT);
                if (font2 != fontTitle) {
                    BitmapFont.releaseImage(font2);
                }
                return;
            }
        }
        BitmapFont.drawString(g, font, title, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Race number, date and purse across the line above headerY.
     */
    private void drawRaceHeader(Graphics g, RaceEntry race) {
        if (race == null) {
            return;
        }
        BitmapFont.drawString(g, fontNormal, "RACE " + race.raceNumber, columnGap, headerY - lineHeight, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, fontNormal, RaceCalendar.monthName(RaceCalendar.monthOfDay(race.dayCode)) + " " + RaceCalendar.dayInMonth(race.dayCode), screenWidth >> 1, headerY - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        BitmapFont.drawString(g, fontNormal, "PURSE " + GameUtils.formatMoney(race.prize, true), screenWidth, headerY - lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Formats a time in thousandths of a second as minutes:seconds:hundredths; e.g. 83450 gives
     * 8345 hundredths, shown as 1:23:45.
     */
    private static String formatTime(int time) {
        int ticks = time / 10;
        int cents = ticks % 100;
        int seconds = ticks / 100;
        int mins = seconds / 60;
        int secs = seconds % 60;
        String s = secs < 10 ? "0" + secs : Integer.toString(secs);
        String c = cents < 10 ? "0" + cents : Integer.toString(cents);
        return mins + ":" + s + ":" + c;
    }

    /**
     * Condition text for a race. Finished races give Closed, or an empty string when entryStatus
     * is set; open races give age and sex terms plus an eligibility note.
     */
    private String describeRace(RaceEntry race) {
        if (race == null) {
            return null;
        }
        textBuffer.setLength(0);
        if (race.isFinished()) {
            if (race.entryStatus != -1) {
                return "";
            }
            textBuffer.append("Closed");
        } else {
            if (race.lowLimit != -1 && race.highLimit != -1) {
                // e.g. lowLimit 3 and highLimit 3 give FOR 3YO, while lowLimit 2 and highLimit 4
                // give FOR 2YO&UP.
                textBuffer.append("FOR " + race.lowLimit);
                if (race.lowLimit == race.highLimit) {
                    textBuffer.append("YO");
                } else {
                    textBuffer.append("YO&UP");
                }
            }
            // direction 1 adds F when the age limits match and F&M when they differ; direction 0
            // adds C.
            if (race.direction == 1) {
                if (race.highLimit == race.lowLimit) {
                    textBuffer.append(" F");
                } else {
                    textBuffer.append(" F&M");
                }
            } else if (race.direction == 0) {
                textBuffer.append(" C");
            }
            // An eligible horse gets the note on a new line, or alone when no terms were added. An
            // ineligible horse with entryStatus set gets HORSE INELIGIBLE instead.
            if (race.isEligible(OwnerData.getInstance().ownedHorse)) {
                if (textBuffer.length() > 0) {
                    textBuffer.append("\nYour horse can enter!");
                } else {
                    return "Your horse can enter!";
                }
            } else if (race.entryStatus != -1) {
                return "HORSE INELIGIBLE";
            }
        }
        return textBuffer.toString();
    }

    /**
     * Handles navigation on key press and records held keys for label highlighting. Nothing reacts
     * while the entry popup is open.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (horseEntryPopup != null) {
            return;
        }
        if (menuOpen) {
            if (action == UP) {
                menuIndex = Math.max(0, menuIndex - 1);
            } else if (action == DOWN) {
                menuIndex = Math.min(menuItems.length - 1, menuIndex + 1);
            }
        } else if (action == LEFT) {
            // Left and right step the day in modes 0 and 1, or the race in modes 2 and 8.
            // setViewMode then re-applies the mode so row counts and menu follow; in mode 8 that
            // also requests the new race's tote.
            if (viewMode == 0) {
                moveSelection(0, 0, -1);
            } else if (viewMode == 1) {
                moveSelection(0, 0, -1);
                setViewMode(viewMode);
            } else if ((viewMode == 2 || viewMode == 8) && !selectionLocked) {
                selectRace(selectedRace - 1);
                setViewMode(viewMode);
            }
        } else if (action == RIGHT) {
            if (viewMode == 0) {
                moveSelection(0, 0, 1);
            } else if (viewMode == 1) {
                moveSelection(0, 0, 1);
                setViewMode(viewMode);
            } else if ((viewMode == 2 || viewMode == 8) && !selectionLocked) {
                selectRace(selectedRace + 1);
                setViewMode(viewMode);
            }
        } else if (action == UP) {
            // In the calendar the row stays 0 because totalRows is 1, so up and down move a week.
            if (viewMode == 0) {
                if (selectedRow == 0) {
                    moveSelection(0, -1, 0);
                } else {
                    selectRow(selectedRow - 1);
                }
            } else if (viewMode == 1 || viewMode == 7) {
                selectRace(selectedRace - 1);
                selectRow(selectedRow - 1);
            } else if (viewMode == 2 || viewMode == 4 || viewMode == 8) {
                selectRow(selectedRow - 1);
            } else if (viewMode == 10) {
                selectRow(selectedRow - 1);
            }
        } else if (action == DOWN) {
            if (viewMode == 0) {
                if (selectedRow == 0) {
                    moveSelection(0, 1, 0);
                } else {
                    selectRow(selectedRow + 1);
                }
            } else if (viewMode == 1 || viewMode == 7) {
                selectRace(selectedRace + 1);
                selectRow(selectedRow + 1);
            } else if (viewMode == 2 || viewMode == 4 || viewMode == 8) {
                selectRow(selectedRow + 1);
            } else if (viewMode == 10) {
                selectRow(selectedRow + 1);
            }
        }
        // Action 30 drives Back and action 31 the right-hand menu label, matching keyReleased.
        if (action == FIRE) {
            fireHeld = true;
        } else if (action == 30) {
            leftHeld = true;
        } else if (action == 31) {
            rightHeld = true;
        }
        repaint();
    }

    /**
     * Acts on key release, in priority order: entry popup, cancelable status, confirm box, then
     * Back, the menu key and fire.
     */
    public final void keyReleased(int keyCode) {
        if (horseEntryPopup != null) {
            switch (getGameAction(keyCode)) {
                // Fire or the menu key confirm the entry, and the odds column is then resized to
                // the changed field.
                case FIRE:
                case 31: {
                    enterHorse();
                    if (networkRaces == null) {
                        this.updateOddsX(races);
                        break;
                    }
                    this.updateOddsX(networkRaces);
                    break;
                }
                case 30: {
                    horseEntryPopup = null;
                    break;
                }
                default: {
                    break;
                }
            }
            detailsShown = false;
            redrawActions = true;
            repaint();
            return;
        }
        // A cancelable status is dismissed by any key. After a network error the client state is
        // 4, and the login screen (10) opens.
        if (loadingPopup != null && loadingCancelable) {
            loadingPopup = null;
            if (networkClient.getState() == 4) {
                midlet.changeScreen(10, null);
            } else {
                repaint();
            }
            return;
        }
        int action = getGameAction(keyCode);
        // A confirm box is cleared by any key except Back. Back while it shows falls through to
        // the confirm handling.
        if (action == 30 || confirmPopup == null) {
            if (action == 30) {
                // In a locked horse list, the first Back asks for confirmation. A second Back
                // refunds the ticket total, drops the bets, cancels a local nomination and leaves
                // to screen 3.
                if (viewMode == 2 && !actionsEnabled && !menuOpen) {
                    if (confirmPopup != null) {
                        if (races[selectedRace].bets != null) {
                            OwnerData.getInstance().addCash(races[selectedRace].bets.getTotal());
                            races[selectedRace].bets = null;
                        }
                        this.cancelNomination();
                        midlet.changeScreen(3, null);
                        return;
                    }
                    if (entryPending) {
                        this.showConfirm("Pushing ESCAPE again\n will nullify all bets on this race and/or unnominate your horse, push any other key to continue.");
                    } else {
                        this.showConfirm("Pushing ESCAPE again\n will nullify all bets on this race, push any other key to continue.");
                    }
                } else {
                    leftHeld = false;
                    this.handleBackKey();
                }
            } else if (action == 31) {
                rightHeld = false;
                // The menu key runs a lone entry directly, or toggles the option list.
                if (menuItems != null) {
                    if (menuItems.length == 1) {
                        this.onMenuSelect(menuItems[0]);
                    } else {
                        menuOpen = !menuOpen;
                    }
                } else {
                    menuOpen = false;
                }
            } else if (action == FIRE) {
                fireHeld = false;
                if (menuOpen) {
                    menuOpen = false;
                    this.onMenuSelect(menuItems[menuIndex]);
                } else {
                    // Fire without an open menu: horse views open the menu, and the network list
                    // opens the live race when the client is idle. Results continue, and other
                    // modes act as a null choice.
                    switch (viewMode) {
                        case 2: 
                        case 8: {
                            menuOpen = true;
                            rightHeld = false;
                            break;
                        }
                        case 7: {
                            if (!networkClient.isBusy()) {
                                this.setViewMode((byte) 8);
                            }
                            break;
                        }
                        case 0: {
                            if (races == null) break;
                            this.onMenuSelect(null);
                            break;
                        }
                        case 1: {
                            if (races == null || selectedRace >= races.length) break;
                            this.onMenuSelect(null);
                            break;
                        }
                        case 4: {
                            this.onMenuSelect("Continue");
                            break;
                        }
                        default: {
                            this.onMenuSelect(null);
                        }
                    }
                }
            }
        } else {
            confirmPopup = null;
            repaint();
            return;
        }
        repaint();
    }

    /**
     * Open until 120 seconds after closeTime; e.g. 30 seconds past closeTime leaves 90000 ms, so
     * the window is still open.
     */
    private static boolean isWagerWindowOpen(RaceEntry entry) {
        return entry.closeTime - System.currentTimeMillis() + 120000L > 0L;
    }

    /**
     * Returns the shared navigation state to the first day, race and calendar view. cachedKey 0
     * matches no day from 1 up, so the next load of the selected day asks raceSource again.
     */
    public static final void resetStatics() {
        monthIndex = 0;
        dayIndex = 0;
        selectedRace = 0;
        races = null;
        cachedRaces = null;
        cachedKey = 0;
        viewMode = 0;
        selectedRow = 0;
        scrollOffset = 0;
    }

}
