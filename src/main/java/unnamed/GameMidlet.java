/*
 * Entry MIDlet that lets a ZzClient initialise on the first startApp, then starts the game on a
 * later startApp once ZzClient.gamerun is true; the static started flag keeps
 * TileMapRenderer.loadData and the GameManager launch to a single run while the class stays
 * loaded.
 */
package unnamed;

import cc.quark.gamead.ZzClient;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private static boolean started;
    private ZzClient zzClient = null;

    public void startAppIIimpl() {
        if (!started) {
            TileMapRenderer.loadData();
            new GameManager(this, GameManager.SCREEN_SOUND, (short) 125, (short) 8).start();
            started = true;
        }
    }

    public void pauseAppIIimpl() {
    }

    public void destroyAppIIimpl(boolean forced) {
    }

    public void dummyConstractIIimpl() {
    }

    public void startApp() {
        // The first call only builds and initialises the client, so the game cannot start until a
        // following startApp sees gamerun set.
        if (this.zzClient == null) {
            this.zzClient = new ZzClient(this);
            this.zzClient.init();
        } else if (this.zzClient != null && ZzClient.gamerun) {
            startAppIIimpl();
        }
    }

    public void pauseApp() {
        if (this.zzClient != null && ZzClient.gamerun) {
            pauseAppIIimpl();
        }
    }

    public void destroyApp(boolean forced) {
        ZzClient.exitApp();
        destroyAppIIimpl(forced);
    }
}
