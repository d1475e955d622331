// Stand-in for the ad SDK client (cc.quark.gamead): it shows no ad. init() hands over to the game at
// once (GameMidlet.startApp runs again with gamerun set), and leaveApp() ends the MIDlet.
package cc.quark.gamead;

import java.lang.reflect.InvocationTargetException;
import javax.microedition.midlet.MIDlet;

public class ZzClient {
    public static boolean gamerun;
    private static MIDlet midlet;

    public ZzClient(MIDlet midlet) {
        ZzClient.midlet = midlet;
    }

    public void init() {
        gamerun = true;
        try {
            // MIDlet.startApp is protected; the game's own override is public
            midlet.getClass().getMethod("startApp").invoke(midlet);
        } catch (Exception e) {
            throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    public static void exitApp() {
        gamerun = false;
    }

    public static void leaveApp() {
        gamerun = false;
        midlet.notifyDestroyed();
    }
}
