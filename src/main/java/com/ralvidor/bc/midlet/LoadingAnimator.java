package com.ralvidor.bc.midlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameUtils;

/**
 * Draws five animated dots straight into the canvas graphics every 80 ms until halt() is called.
 */
class LoadingAnimator extends Thread {

    private Image spriteSheet;
    private Graphics graphics;
    private int frame = 0;
    private int x;
    private int y;
    private app.ui.FullScreenCanvas canvas;
    private boolean running;

    public final void halt() {
        running = false;
    }

    public LoadingAnimator(app.ui.FullScreenCanvas canvas, Graphics graphics, int x, int y) {
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.graphics = graphics;
        try {
            spriteSheet = GameUtils.loadImage(66);
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        running = true;
    }

    public final void run() {
        while (running) {
            long now = System.currentTimeMillis();
            for (int dot = 0; dot < 5; dot++) {
                // Dots sit 14 px apart and are 10 px wide, so the row spans 4*14+10 = 66 px.
                int xPos = x + dot * 14;
                byte waveOffset = MainBC.waveOffsets[frame][dot];
                graphics.setClip(xPos, y, 10, 9);
                // Shifting the sheet left by offset*10 shows the offset-th 10-px cell, so offsets
                // 0 to 4 need a sheet at least 50 px wide.
                graphics.drawImage(spriteSheet, xPos - waveOffset * 10, y, Graphics.TOP | Graphics.LEFT);
            }
            canvas.flushGraphics();
            frame++;
            if (frame >= MainBC.waveOffsets.length) {
                frame = 0;
            }
            // Keeps each frame near 80 ms. If drawing took longer, the next frame starts at once.
            long sleepTime = 80 - (System.currentTimeMillis() - now);
            if (sleepTime >= 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
