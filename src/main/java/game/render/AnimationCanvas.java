/*
 * Plays a scripted sprite animation and then hands control back to its owner. The command list is
 * a flat int array in which each command starts with the frame it fires on. run() executes every
 * command whose frame matches the current frame count, moves and draws up to four sprite slots,
 * and flushes about once every 50 ms. Sprite positions are held in 8-bit fixed point. Playback
 * ends on opcode 8, on any exception or when running is cleared; after that the owner's
 * changeScreen(-1, null) is called.
 */
package game.render;

import app.core.GameUtils;
import app.race.ScreenLifecycle;
import app.ui.FullScreenCanvas;

import com.ralvidor.bc.midlet.MainBC;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationCanvas extends FullScreenCanvas implements Runnable, ScreenLifecycle {
    /**
     * Maps the image index used by commands to the id passed to GameUtils.loadImage. With one
     * entry, only image index 0 can be loaded.
     */
    private static final int[] IMAGE_IDS = new int[] { 130 };

    /**
     * Counts drawn frames and is compared with the frame field of the current command, so a
     * command fires only when its frame equals this count.
     */
    private int frameCount;
    private Image[] images = new Image[IMAGE_IDS.length];
    private boolean running = true;
    private Graphics graphics = getGraphics();
    // Command list: each entry is a frame number, an opcode and the opcode's arguments
    private static final int[] COMMANDS = new int[] { 0, 1, 0, 0, 3, 0, 88, 104, 1, 8 };
    /**
     * Offset of the current command's frame field; each executed command advances it by 1 plus its
     * COMMAND_SIZES entry.
     */
    private int commandIndex;

    private int[] commands;

    // Number of entries following the frame number, indexed by opcode
    public static final int[] COMMAND_SIZES = new int[] { 1, 2, 8, 4, 2, 6, 2, 2, 1 };

    /**
     * Slots form a stack with room for four sprites. Slot i keeps its x and y at slotPos/slotVel
     * entries 2i and 2i+1 in 8-bit fixed point, and its eased-motion data at slotParams entries 7i
     * to 7i+2.
     */
    private int[] slotImages = new int[4];
    private int[] slotPos = new int[8];
    private int[] slotVel = new int[8];
    private int[] slotTicks = new int[4];
    private int[] slotModes = new int[4];
    private int[] slotParams = new int[28];
    /**
     * Number of live slots and the top of the stack; addSlot pushes, and freeImageSlot and popSlot
     * pop.
     */
    private int slotCount;

    private MainBC owner;

    public AnimationCanvas() {
        commands = COMMANDS;
    }

    public final void init(int screenId, Object[] params) {
    }

    public final void release() {
    }

    public final void resume() {
        running = true;
    }

    public final void pause() {
        running = false;
    }

    public final void setListener(MainBC screenListener) {
        owner = screenListener;
    }

    /**
     * Only the list is reassigned; frameCount and commandIndex keep their values.
     */
    public final void reset() {
        commands = COMMANDS;
    }

    /**
     * Clearing the flag ends the run loop, which then calls the owner's changeScreen.
     */
    public final void hideNotify() {
        running = false;
    }

    public final void showNotify() {
    }

    public final void keyPressed(int key) {
    }

    public final void run() {
        boolean releaseResources = false;

        try {
            while (running) {
                long startTime = System.currentTimeMillis();
                // With COMMANDS on frame 0, opcode 1 loads image 0 (index moves 0 to 3), then
                // opcode 3 pushes a slot at (88, 104) (index moves 3 to 8). The entry at 8 is for
                // frame 1, so the loop stops, the sprite is drawn, and on frame 1 opcode 8 ends
                // playback.
                while (commands[commandIndex] == frameCount && running) {
                    switch (commands[commandIndex + 1]) {
                        case 0:
                        case 5:
                        case 7:
                            break;
                        case 1:
                            loadImage(commands[commandIndex + 2]);
                            break;
                        case 2:
                            initSlot(
                                commands[commandIndex + 2],
                                frameCount,
                                commands[commandIndex + 3],
                                commands[commandIndex + 4],
                                commands[commandIndex + 5],
                                commands[commandIndex + 6],
                                commands[commandIndex + 7],
                                commands[commandIndex + 8]);
                            break;
                        case 3:
                            addSlot(
                                commands[commandIndex + 2],
                                commands[commandIndex + 3],
                                commands[commandIndex + 4]);
                            break;
                        case 4:
                            freeImageSlot(commands[commandIndex + 2]);
                            break;
                        case 6:
                            popSlot(commands[commandIndex + 2]);
                            break;
                        case 8:
                            // Marks the image and graphics references for release after the loop
                            // exits.
                            releaseResources = true;
                            running = false;
                            break;
                        default:
                            System.err.println("Unknown command in commandList: "
                                + commands[commandIndex]);
                    }
                    // After a stop the index stays on the command that stopped playback.
                    if (running) {
                        commandIndex += 1 + COMMAND_SIZES[commands[commandIndex + 1]];
                    }
                }

                if (running) {
                    int i;
                    for (i = 0; i < slotCount; i++) {
                        // The count is decremented before moving, so a slot given N ticks moves on
                        // N-1 frames and then stays put. Slots with no motion just count further
                        // below zero.
                        if (--slotTicks[i] > 0) {
                            switch (slotModes[i]) {
                                case 0:
                                    slotPos[i << 1] += slotVel[i << 1];
                                    slotPos[(i << 1) + 1] += slotVel[(i << 1) + 1];
                                    break;
                                case 1:
                                    // Mode 1 eases x in: delta is the remaining fraction, and lerp
                                    // runs from endX back toward startX. At the start, delta is
                                    // 256 and x is startX; as the ticks run out, x reaches endX,
                                    // moving slowly at first and fastest near the end.
                                    slotPos[i << 1] = lerp(
                                                slotParams[i * 7 + 1],
                                                slotParams[i * 7],
                                                divideFixed(slotTicks[i] << 8, slotParams[i * 7 + 2]));
                                    break;
                                case 2:
                                    // Mode 2 eases x out: delta is the elapsed fraction, so x
                                    // leaves startX fastest and slows as it nears endX. Only x is
                                    // eased in modes 1 and 2.
                                    slotPos[i << 1] = lerp(
                                            slotParams[i * 7],
                                            slotParams[i * 7 + 1],
                                            divideFixed(slotParams[i * 7 + 2] - (slotTicks[i] << 8),
                                                    slotParams[i * 7 + 2]));
                                    break;
                            }
                        }
                        // Shifting right by 8 turns the fixed-point position back into whole
                        // pixels, with the image centred on it.
                        graphics.drawImage(
                                images[slotImages[i]],
                                slotPos[i << 1] >> 8,
                                slotPos[(i << 1) + 1] >> 8,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }

                    flushGraphics();
                    // Aims for one frame per 50 ms. When a frame took longer than that, the next
                    // frame starts at once without sleeping.
                    long sleepTime = 50L - (System.currentTimeMillis() - startTime);
                    if (sleepTime >= 0L) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    frameCount++;
                }
            }
        } catch (Exception e) {
            // Any failure while playing, including a bad array index from a malformed command,
            // ends playback the same way the end opcode does.
            releaseResources = true;
        }

        if (releaseResources) {
            graphics = null;
            images = null;
        }

        // The owner is notified whether playback finished, failed or was paused.
        if (owner != null) {
            owner.changeScreen(-1, null);
        }
    }

    // Eased interpolation in 8-bit fixed point; delta runs from 0 to 256
    private static final int lerp(int start, int target, int delta) {
        if (delta == 0) {
            return start;
        }
        if (delta == 256) {
            return target;
        }
        // The eased fraction is delta*(512-delta)>>8, which gives t*(2-t). For example, delta 128
        // gives 128*384>>8 = 192, so the result lies three quarters of the way from start to
        // target.
        return start + multiplyFixed(multiplyFixed(delta, 512 - delta), target - start);
    }

    private static final int multiplyFixed(int a, int b) {
        return (int)(((long)a * (long)b) >> 8);
    }

    /**
     * Returns numerator/denominator in 8-bit fixed point and 0 for a zero denominator. For
     * example, 25600/2560 gives (25600<<16)/2560 = 655360, and >>8 gives 2560, which is 10.0.
     */
    private static final int divideFixed(int numerator, int denominator) {
        if (denominator == 0) {
            return 0;
        }
        return (int)((((long)numerator << 16) / (long)denominator) >> 8);
    }

    /**
     * Loads an image once and caches it by index. If loading fails, the trace is printed and the
     * entry stays null.
     */
    private void loadImage(int index) {
        try {
            if (images[index] == null) {
                images[index] = GameUtils.loadImage(IMAGE_IDS[index]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes a slot with no motion. It must come before initSlot, because initSlot always sets up
     * the top slot.
     */
    private void addSlot(int imageIndex, int x, int y) {
        slotPos[slotCount * 2] = x << 8;
        slotPos[slotCount * 2 + 1] = y << 8;
        slotImages[slotCount] = imageIndex;
        slotCount++;
    }

    /**
     * Gives the top slot a motion over endFrame minus the current frame. For example, startX 0,
     * endX 100 and 10 frames give dx 25600 and duration 2560, so velX is 2560, which is 10 pixels
     * per frame, and slotTicks is 10.
     */
    private void initSlot(int imageIndex, int startFrame, int startX, int startY, int endX, int endY, int endFrame, int mode) {
        int dx = endX - startX << 8;
        int dy = endY - startY << 8;
        int duration = endFrame - startFrame << 8;
        slotTicks[slotCount - 1] = duration >> 8;
        int velX = divideFixed(dx, duration);
        int velY = divideFixed(dy, duration);
        slotModes[slotCount - 1] = mode;
        if (mode == 1) {
            int base = (slotCount - 1) * 7;
            slotParams[base] = startX << 8;
            slotParams[base + 1] = endX << 8;
            slotParams[base + 2] = duration;
        } else if (mode == 2) {
            int base = (slotCount - 1) * 7;
            slotParams[base] = startX << 8;
            slotParams[base + 1] = endX << 8;
            slotParams[base + 2] = duration;
        }
        slotVel[(slotCount - 1) * 2] = velX;
        slotVel[(slotCount - 1) * 2 + 1] = velY;
    }

    /**
     * Pops the top slot and clears its motion, mode and image, so the image must be loaded again
     * before reuse. A mismatched index only prints a warning; the top slot is still popped.
     */
    private void freeImageSlot(int imageIndex) {
        if (slotImages[slotCount - 1] != imageIndex) {
            System.err.println("Free images in reverse order of painting please!");
        }
        slotCount--;
        slotVel[slotCount * 2] = 0;
        slotVel[slotCount * 2 + 1] = 0;
        slotTicks[slotCount] = 0;
        slotModes[slotCount] = 0;
        images[imageIndex] = null;
    }

    /**
     * Pops the top slot like freeImageSlot but keeps its image and mode.
     */
    private void popSlot(int imageIndex) {
        if (slotImages[slotCount - 1] != imageIndex) {
            System.err.println("Free images in reverse order of painting please!");
        }
        slotCount--;
        slotVel[slotCount * 2] = 0;
        slotVel[slotCount * 2 + 1] = 0;
        slotTicks[slotCount] = 0;
    }

    public final Graphics getCanvasGraphics() {
        return graphics;
    }
}
