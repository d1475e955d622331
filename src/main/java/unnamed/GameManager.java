/*
 * Switches the game between numbered screens, each backed by a GameListener stored in the scenes
 * array, and tracks whether a game is new, in progress or paused. setScreen first records the
 * screen being left in previousScreen. It then drops or keeps the old scene depending on the
 * state, and builds a fresh MenuScreen or BattleScreen unless the state is paused. Finally it
 * calls onShow on the new scene. Callers set the state before calling setScreen, because the state
 * decides both of those steps.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class GameManager extends GameScreen {

    public static final byte SCREEN_SOUND = 0;
    public static final byte SCREEN_SPLASH = 1;
    public static final byte SCREEN_PRESS_KEY = 2;
    public static final byte SCREEN_SELECT = 3;
    public static final byte SCREEN_BATTLE = 11;
    public static final byte SCREEN_SETTINGS = 4;
    public static final byte SCREEN_PAUSE_SETTINGS = 5;
    public static final byte SCREEN_PAUSE = 6;
    public static final byte SCREEN_INSTRUCTIONS = 8;
    public static final byte SCREEN_ABOUT = 9;
    public static final byte SCREEN_RESULTS = 10;

    public static final byte STATE_NEW_GAME = 0;
    public static final byte STATE_IN_PROGRESS = 1;
    public static final byte STATE_PAUSED = 2;

    private byte state = STATE_NEW_GAME;
    private Assets assets;
    /**
     * Static so that MenuScreen can read which screen was just left when it shows the main menu.
     */
    public static int previousScreen = SCREEN_PRESS_KEY;

    public GameManager(MIDlet midlet, byte screenIndex, short imageCount, short soundCount) {
        super(midlet, imageCount, soundCount);
        setFrameDelay(100);
        assets = new Assets();
        // Twelve slots cover indexes 0 to 11. The array is allocated before setScreen, which
        // indexes it.
        scenes = new GameListener[12];
        setScreen(screenIndex);
    }

    public final synchronized void setScreen(byte index) {
        previousScreen = sceneIndex;
        // Keep the previous scene while a game is in progress
        if (state != STATE_IN_PROGRESS) {
            scenes[sceneIndex] = null;
        }
        sceneIndex = index;

        // Reuse the existing scene when resuming
        if (state != STATE_PAUSED) {
            // While paused no scene is built, so scenes[index] must already hold one or onShow
            // below throws a NullPointerException. Index 7 has no case here either.
            switch (index) {

                case SCREEN_SPLASH:
                case SCREEN_SOUND:
                case SCREEN_PRESS_KEY:
                case SCREEN_SELECT:
                case SCREEN_INSTRUCTIONS:
                case SCREEN_SETTINGS:
                case SCREEN_PAUSE_SETTINGS:
                case SCREEN_PAUSE:
                case SCREEN_ABOUT:
                case SCREEN_RESULTS:
                    scenes[index] = new MenuScreen(this, assets);
                    break;

                case SCREEN_BATTLE:
                   scenes[index] = new BattleScreen(this, assets);
                   break;
            }
        }

        scenes[index].onShow();
    }

    public final void setState(byte state) {
        this.state = state;
    }
    
    public final int getState() { return state; }
}
