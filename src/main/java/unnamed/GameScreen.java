/*
 * A full-screen canvas that runs a fixed-rate game loop on its own thread and passes render,
 * update, key and visibility events to the scene at scenes[sceneIndex]. start() launches the loop
 * and shows the canvas; each loop pass optionally restores the scene, updates it extraUpdates+1
 * times, repaints synchronously, then sleeps out the rest of the frame budget until stop() sets
 * stopped. Hiding pauses the loop, and showing again defers the restore to the loop thread through
 * restorePending. Scene callbacks from the UI thread and the loop thread are synchronized on the
 * canvas, so they never overlap.
 */
package unnamed;

import cc.quark.gamead.ZzClient;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends FullCanvas implements Runnable {
    protected byte sceneIndex;
    protected GameListener[] scenes;
    private ImageSheet painter;
    private static Random random;
    private int frameDelay = 100;
    private MIDlet midlet;
    protected boolean stopped;
    protected boolean paused;
    protected boolean restorePending;
    private boolean centered = true;
    private int extraUpdates;
    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int offsetX;
    private int offsetY;
    private int borderColor;

    /**
     * Offsets place the fixed 176x208 play area in the middle of the canvas, e.g. a 240x320 screen
     * gives offsetX 32 and offsetY 56; a smaller screen gives negative offsets, for which paint
     * draws no border.
     */
    public final void setCentered(boolean centered, int borderColor) {
        this.centered = centered;
        if (this.centered) {
            this.offsetX = (getWidth() - 176) / 2;
            this.offsetY = (getHeight() - 208) / 2;
            this.borderColor = borderColor;
            return;
        }
        this.offsetX = 0;
        this.offsetY = 0;
    }

    public GameScreen(MIDlet midlet, short imageCount, short soundCount) {
        this.midlet = midlet;
        this.painter = new ImageSheet(imageCount);
        new SoundPlayer(soundCount);
    }

    /**
     * run uses scenes[sceneIndex] on its first pass, so the subclass must fill scenes before
     * calling this.
     */
    public final void start() {
        new Thread(this).start();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    protected final synchronized void pauseScene() {
        this.scenes[this.sceneIndex].onHide();
    }

    protected final synchronized void restoreScene() {
        this.scenes[this.sceneIndex].onRestore();
    }

    /**
     * The scene draws in translated coordinates; afterwards the translation is undone and the clip
     * widened to the whole canvas so the border bars can cover the margins.
     */
    protected synchronized void paint(Graphics g) {
        g.setFont(font);
        this.painter.setGraphics(g);
        this.painter.translate(this.offsetX, this.offsetY);
        this.scenes[this.sceneIndex].onRender(this.painter);
        if (this.offsetY > 0 || this.offsetX > 0) {
            this.painter.translate(-this.offsetX, -this.offsetY);
            this.painter.setClipRect(0, 0, getWidth(), getHeight());
            this.painter.setColorValue(this.borderColor);
        }
        if (this.offsetY > 0) {
            this.painter.fillRect(0, 0, getWidth(), this.offsetY);
            // The bottom bar is one pixel taller than the top margin to cover an odd leftover row,
            // e.g. height 211 gives offsetY 1, a top bar on row 0 and a bottom bar on rows 209 to
            // 210.
            this.painter.fillRect(0, 208 + this.offsetY, getWidth(), this.offsetY + 1);
        }
        if (this.offsetX > 0) {
            this.painter.fillRect(0, this.offsetY, this.offsetX, 208);
            // The right bar is widened by one pixel for the same reason as the bottom bar.
            this.painter.fillRect(176 + this.offsetX, this.offsetY, this.offsetX + 1, 208);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        this.scenes[this.sceneIndex].onKeyReleased();
    }

    protected synchronized void keyPressed(int keyCode) {
        this.scenes[this.sceneIndex].onKey(keyCode);
    }

    protected final synchronized void updateScene() {
        this.scenes[this.sceneIndex].onUpdate();
    }

    public final void setFrameDelay(int delay) {
        this.frameDelay = delay;
    }

    public void run() {
        while (!this.stopped) {
            // The budget scales with the number of updates per pass, e.g. frameDelay 100 with
            // extraUpdates 1 means two updates and up to 200 ms per pass.
            int delay = this.frameDelay * (this.extraUpdates + 1);
            long start = System.currentTimeMillis();
            if (!this.paused) {
                // The restore requested by showNotify runs here on the loop thread, before the
                // next update.
                if (this.restorePending) {
                    restoreScene();
                    this.restorePending = false;
                }
                for (int i = 0; i <= this.extraUpdates; i++) {
                    updateScene();
                }
                repaint();
                // serviceRepaints waits for paint to finish, so drawing time is counted in
                // elapsed.
                serviceRepaints();
            }
            long elapsed = System.currentTimeMillis() - start;
            // An overrunning pass starts the next one at once, with no extra catch-up updates.
            if (elapsed < delay) {
                try {
                    Thread.sleep(delay - elapsed);
                } catch (Exception e) {
                }
            }
        }
        // Reached only after stop() has ended the loop.
        ZzClient.leaveApp();
    }

    public final ImageSheet getPainter() {
        return this.painter;
    }

    public final int getSceneIndex() {
        return this.sceneIndex;
    }

    /**
     * Returns 0..max-1 by drawing r in 0..max, rejecting 0 and subtracting one, e.g. max 3 yields
     * 0, 1 or 2.
     */
    public static int nextRandom(int max) {
        int val = 0;
        if (random == null) {
            // Created on first use, seeded from the clock and shared by every screen.
            random = new Random(System.currentTimeMillis());
        }
        while (val == 0) {
            val = Math.abs(random.nextInt()) % (max + 1);
        }
        return val - 1;
    }

    public final void stop() {
        this.stopped = true;
    }

    /**
     * paused is set first so the loop stops updating before the scene's hide handler runs.
     */
    protected void hideNotify() {
        this.paused = true;
        pauseScene();
    }

    /**
     * Returning from a pause only schedules a restore; any other show recomputes the centring
     * offsets from the current canvas size.
     */
    protected void showNotify() {
        if (this.paused) {
            this.paused = false;
            this.restorePending = true;
            return;
        }
        setCentered(this.centered, this.borderColor);
    }

    /**
     * Any exception from the MIDlet becomes null, the same result as an absent property.
     */
    public final String readProperty(String key) {
        try {
            return this.midlet.getAppProperty(key);
        } catch (Exception e) {
            return null;
        }
    }
}
