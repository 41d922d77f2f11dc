package com.ralvidor.bc.midlet;

import app.core.GameUtils;
import app.race.LoginScreen;

import game.render.AnimationCanvas;

import net.dalsalio.GatewayClient;

import ui.SplashScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup sequence: splash, options, intro animation, loading dots while the worker runs, then the
 * first real screen.
 */
class SplashThread extends Thread {

    private final Thread worker;
    private final MainBC midlet;

    SplashThread(MainBC m, Thread t) {
        midlet = m;
        worker = t;
    }

    public final void run() {
        SplashScreen splash = SplashScreen.create();
        splash.setBackground(Image.createImage(splash.getWidth(), splash.getHeight()));

        Display.getDisplay(midlet).setCurrent(splash);
        // Called directly, so it runs on this thread and blocks until done.
        splash.run();
        splash = null;
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        GameUtils.loadOptions();

        if (GameUtils.netRacesOn) {
            // A session exists only when Net Races are on. changeScreen case 10 reads it.
            LoginScreen.setSession(new GatewayClient(new LoginScreen()));
        }

        // Set directly, so restart moves from 0 to the main menu (3) via the transit canvas.
        midlet.currentScreenId = 0;
        AnimationCanvas anim = new AnimationCanvas();
        midlet.currentScreen = anim;

        Graphics g = anim.getCanvasGraphics();


        Display.getDisplay(midlet).setCurrent(anim);
        Thread t = new Thread(anim);
        t.start();
        try {
            // The intro must finish before the dots are drawn over it.
            t.join();
        } catch (InterruptedException exc) {
        }
        t = null;

        // Centres a 70-px box on the 66-px dot row, e.g. width 240 gives x = 85.
        LoadingAnimator loader = new LoadingAnimator(anim, g, (anim.getWidth() - 70) >> 1, anim.getHeight() - 40);
        loader.start();
        // Started after the loader so the dots animate while stores load. The dots show for at
        // least 1.5 s.
        worker.start();
        try {
            Thread.sleep(1500L);
        } catch (Exception e) {
        }


        try {
            worker.join();
        } catch (Exception e) {
        }

        // This only clears the flag, so the loader may still draw one more frame.
        loader.halt();
        loader = null;
        g = null;
        anim = null;
        midlet.restart();
    }
}
