package com.ralvidor.bc.midlet;

import app.core.GameUtils;
import app.race.CreditsScreen;
import app.race.LoginScreen;
import app.race.MainMenuScreen;
import app.race.NewGameScreen;
import app.race.RaceCanvas;
import app.race.RaceScreen;
import app.race.ScreenLifecycle;
import app.race.StableCanvas;
import app.race.StatisticsScreen;
import app.race.TutorialScreen;
import app.race.TutorialScreen2;
import app.race.WagerCanvas;

import game.render.AnimationCanvas;

import horse.store.HorseStore;
import horse.store.OwnerData;
import horse.store.RaceCalDatabase;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Owns screen navigation. Every screen switch goes through changeScreen and the transit canvas.
 */
public class MainBC extends MIDlet implements CommandListener {

    private boolean firstStart = true;
    private boolean memoryOk = false;
    public static MainBC instance;
    // SplashThread sets these directly, without going through changeScreen.
    ScreenLifecycle currentScreen = null;
    int currentScreenId = -1;
    private int previousScreenId = -1;
    private ScreenLifecycle pendingScreen = null;
    private FullScreenCanvas fullScreenCanvas = new FullScreenCanvas(this);
    private boolean musicWasPlaying;

    public MainBC() {
        System.gc();
        // Launch is refused below 400000 bytes free after a gc. startApp then shows an alert whose
        // command ends the app.
        if (Runtime.getRuntime().freeMemory() < 400000L) {
            memoryOk = false;
        } else {
            memoryOk = true;
        }
        instance = this;
    }

    protected final void startApp() {
        if (!memoryOk) {
            Alert alert = new Alert("Cannot launch!", "Not enough memory available. Please close other applications and try again.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.setCommandListener(this);
            Display.getDisplay(this).setCurrent(alert);
            return;
        }
        // Splash and store loading run only on the first start. Later calls come after pauseApp.
        if (firstStart) {
            firstStart = false;
            Thread initThread = new InitThread(this);
            new SplashThread(this, initThread).start();
        } else {
            resume();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof Alert) {
            notifyDestroyed();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (currentScreen != null) {
            currentScreen.release();
        }
        destroyApp();
    }

    protected final void pauseApp() {
        // Recorded so resume restarts music only if it was playing when paused.
        musicWasPlaying = GameUtils.getMusicState() == GameUtils.STATE_PLAYING;
        GameUtils.setMusicState(GameUtils.STATE_STOPPED);
        if (currentScreen != null) {
            // FullScreenCanvas implements pause and resume as no-ops.
            currentScreen.pause();
        }
    }

    public final void resume() {
        if (musicWasPlaying) {
            GameUtils.setMusicState(GameUtils.STATE_PLAYING);
        }
        if (currentScreen != null) {
            currentScreen.resume();
        }
    }

    public final void changeScreen(int requestedScreen, Object[] args) {
        ScreenLifecycle next = null;
        int targetScreen = -1;

        // The current id picks the next screen. requestedScreen is used only from 3, 9, 11 and 14.
        switch (currentScreenId) {
            case -1:
                targetScreen = 0;
                break;
            case 0:
            case 2:
            case 4:
            case 8:
                targetScreen = 3;
                break;
            case 1:
            case 7:
            case 12:
            case 13:
                targetScreen = 11;
                break;
            case 3:
                targetScreen = requestedScreen;
                break;
            case 5:
                targetScreen = 9;
                break;
            case 6:
                targetScreen = 14;
                // TutorialScreen2 hands back its page first; the wager screen takes what follows.
                Object[] rest = new Object[args.length - 1];
                System.arraycopy(args, 1, rest, 0, rest.length);
                args = rest;
                break;
            case 9:
                if (requestedScreen == 11
                        || requestedScreen == 5) {
                    targetScreen = requestedScreen;
                } else {
                    targetScreen = 3;
                }
                break;
            case 10:

                // Net Races follow the login state and decide whether login leads to 11 or to the
                // main menu (3).
                GameUtils.setNetRacesOn(LoginScreen.getSession().isLoggedIn());

                if (GameUtils.netRacesOn) {
                    targetScreen = 11;
                } else {
                    targetScreen = 3;
                }
                break;
            case 11:
                // With tutorials on, moving from 11 to 14 goes to 6 first.
                if (GameUtils.tutorialsOn && requestedScreen == 14) {
                    targetScreen = 6;
                    // The wager tutorial's pages go before the race and flag for the wager screen.
                    try {
                        InputStream is = getClass().getResourceAsStream("/tut_wager.txt");
                        String[][] pages = TutorialScreen2.parseTutorial(is);
                        is.close();
                        args = new Object[] {"WAGERS", pages[0], pages[1], new Integer(0), args[0], args[1]};
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    targetScreen = requestedScreen;
                }
                break;
            case 14:
                if (requestedScreen == 6) {
                    // Keeps the screen at 14 so the next switch to 14 reuses it instead of
                    // building a new WagerCanvas.
                    pendingScreen = currentScreen;
                }
                targetScreen = requestedScreen;
                break;
            case 15:
                // Returning from the transit canvas: use the stored target and restore the id that
                // was left, so init gets the real source.
                targetScreen = fullScreenCanvas.targetScreen;
                currentScreenId = fullScreenCanvas.fromScreen;
                int attempts = 0;
                // Tries up to 3 times, 100 ms apart with a gc, to reach 300000 bytes free, then
                // goes on regardless.
                while (Runtime.getRuntime().freeMemory() < 300000L && attempts < 3) {
                    System.gc();
                    try {
                        Thread.sleep(100);
                        attempts++;
                    } catch (Exception e) {
                    }
                }
                break;
        }

        // Every switch first goes through the blank full-screen canvas, which requests the real target when painted
        if (currentScreen != fullScreenCanvas) {
            // These survive until paint calls back here with the transit canvas current, which
            // takes case 15.
            fullScreenCanvas.fromScreen = currentScreenId;
            fullScreenCanvas.targetScreen = targetScreen;
            targetScreen = 15;
        }

        // A target of -1 exits. Ids without a case leave next null and the current screen stays.
        switch (targetScreen) {
            case -1:
                exit();
                break;
            case 0:
                next = new AnimationCanvas();
                break;
            case 1:
                next = new AnimationCanvas();
                ((AnimationCanvas) next).reset();
                break;
            case 2:
                next = new CreditsScreen();
                break;
            case 3:
                next = new MainMenuScreen();
                break;
            case 4:
                next = new TutorialScreen(0, -1);
                break;
            case 5:
                next = new TutorialScreen2();
                break;
            case 6:
                next = new TutorialScreen2();
                break;
            case 7:
                next = new TutorialScreen2();
                break;
            case 8:
                next = new NewGameScreen();
                break;
            case 9:
                next = new StableCanvas();
                break;
            case 10:
                next = new LoginScreen();
                break;
            case 11:
                next = new RaceScreen();
                break;
            case 12:
                next = new StatisticsScreen();
                break;
            case 13:
                next = new RaceCanvas();
                break;
            case 14:
                // A held screen is reused once, then cleared.
                if (pendingScreen != null) {
                    next = pendingScreen;
                    pendingScreen = null;
                } else {
                    next = new WagerCanvas();
                }
                break;
            case 15:
                next = fullScreenCanvas;
                break;
        }

        // The main menu is told explicitly that it is being hidden.
        if (currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen) currentScreen).hideNotify();
        }
        if (next != null) {
            previousScreenId = currentScreenId;
            currentScreen = next;
            currentScreenId = targetScreen;
            // previousScreenId is the id being left, which for the transit canvas is the real
            // source.
            next.init(previousScreenId, args);
            next.setListener(this);
            Display.getDisplay(this).setCurrent((Displayable) currentScreen);
        }
        // Music pauses on 13, -1, 0 and 1 and plays on every other screen.
        if (currentScreenId == 13
                || currentScreenId == -1
                || currentScreenId == 0
                || currentScreenId == 1) {
            GameUtils.setMusicState(GameUtils.STATE_PAUSED);
        } else {
            GameUtils.setMusicState(GameUtils.STATE_PLAYING);
        }

        if (currentScreenId == 1) {
            // The screen at id 1 must be Runnable, or this cast throws.
            new Thread((Runnable) currentScreen).start();
        }
        // Every switch ends with a gc and a 100 ms pause.
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on InitThread, while SplashThread shows the loading dots.
     */
    void loadStores() {
        HorseStore.getInstance();
        RaceCalDatabase.getInstance();
        OwnerData.getInstance();
    }

    /**
     * Options are saved and music stopped before the stores are closed and reset.
     */
    private void destroyApp() {
        GameUtils.saveOptions();
        GameUtils.stopMusic();
        HorseStore.getInstance().close();
        OwnerData.getInstance().reset();
    }

    void restart() {
        // The request is ignored here, so the next screen follows from the current id.
        changeScreen(-1, null);
    }

    private void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    // Wave patterns (5 dots x 16 frames) for the loading dots animation
    static final byte[][] waveOffsets = {
        {3,4,4,4,4},
        {2,3,4,4,4},
        {1,2,3,4,4},
        {0,1,2,3,4},
        {0,0,1,2,3},
        {0,0,0,1,2},
        {0,0,0,0,1},
        {0,0,0,0,0},
        {1,0,0,0,0},
        {2,1,0,0,0},
        {3,2,1,0,0},
        {4,3,2,1,0},
        {4,4,3,2,1},
        {4,4,4,3,2},
        {4,4,4,4,3},
        {4,4,4,4,4}
    };
}
