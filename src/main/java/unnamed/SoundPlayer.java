/*
 * Loads sound clips from the /sound.dat resource into in-memory streams and plays one at a time
 * through a Mobile Media API Player. The sound and vibration switches are kept in the GameEffect
 * record store, with record 1 for sound and record 2 for vibration. play and stopSound hand their
 * work to short-lived threads running one of two shared Runnable instances. playThread marks a
 * thread as busy, and play starts nothing while it is set. The count constructor must run before
 * play, because it allocates the arrays and loads the data.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

    /**
     * Indexed by a clip's type byte. play never starts clips of type 2.
     */
    private static final String[] MIME_TYPES = { "audio/midi", "audio/x-wav", "", "audio/amr" };

    private static boolean soundEnabled = true;
    
    private static boolean vibrationEnabled = false;


    private static short soundCount;

    private static byte[] soundTypes;
    private static ByteArrayInputStream[] streams;



    private static int volume;
    /**
     * Stays -1 until the first clip is read, then 0 or 1 according to the layout used for every
     * later clip in /sound.dat.
     */
    private static byte soundFormat = -1;

    private static int playIndex;
    private static boolean loop;
    private static Player player;

    private byte kind;

    private static Thread playThread;

    /**
     * Kind 0 starts clip playIndex and kind 1 closes the player. The byte cast selects the private
     * constructor rather than the count constructor.
     */
    private static Runnable musicTask = new SoundPlayer((byte) 0);
    private static Runnable stopTask = new SoundPlayer((byte) 1);

    protected SoundPlayer(short soundCount) {
        volume = 100;
        this.soundCount = soundCount;

        soundTypes = new byte[soundCount];
        streams = new ByteArrayInputStream[soundCount];

        loadSounds();
        loadSettings();
    }

    private static void loadSounds() {
        // Any exception ends loading silently, leaving the remaining stream slots null.
        try {
            // Get offsets and sound data
            DataInputStream in = RecordHelper.openResource("/sound.dat");

            // A header of N means N + 1 offsets follow and N clips are read. In format 0, each
            // clip is a type byte followed by offsets[i + 1] - offsets[i] - 1 data bytes, so
            // offsets 0, 100, 250 give clips of 99 and 149 bytes.
            int count = in.readInt() + 1;

            int[] offsets = new int[count];
            
            for (int i = 0; i < count; i++) {
                offsets[i] = in.readInt();
            }

            // Read sound data
            for (int i = 0; i < count - 1; i++) {
               int length;
               int start;

               if (soundFormat == 1) {
                   soundTypes[i] = 2;
                   length = offsets[i + 1];
                   start = offsets[i];
               } else {
                   soundTypes[i] = in.readByte();
                   length = offsets[i + 1] - offsets[i];
                   start = 1;
               }

               byte[] streamArray = new byte[length - start];
               in.readFully(streamArray);

               // Only the first clip decides the format. If its data starts with 'J' and ':', a
               // type byte 2 is put in front of it, and later clips are read as format 1, without
               // a type byte of their own.
               if (soundFormat == -1) {
                  boolean headerWritten = false;

                  if (soundTypes[i] == 2 && streamArray[0] == 'J' && streamArray[1] == ':') {
                     byte[] extendedArray = new byte[streamArray.length + 1];
                     extendedArray[0] = 2;
                     System.arraycopy(streamArray, 0, extendedArray, 1, streamArray.length);
                     streamArray = extendedArray;
                     headerWritten = true;
                  }

                  soundFormat = (headerWritten) ? (byte) 1 : (byte) 0;
               }

              streams[i] = new ByteArrayInputStream(streamArray);
            }

            in.close();

            System.gc();
        } catch (Exception e) {}
    }

    public static synchronized void play(int index, boolean loop) {
        if (!soundEnabled || index < 0 || index >= soundCount) {
            return;
        }

        // Clips of type 2, and calls made while playThread is set, are dropped rather than queued.
        if (soundEnabled && soundTypes[index] != 2 && playThread == null) {
            playIndex = index;
            SoundPlayer.loop = loop;
            playThread = new Thread(musicTask);
            playThread.start();
        }
    }

    private static void closePlayer() {
        if (player != null) {
            try {
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }
    }

    public static void stopSound() {
        // When idle, the stop thread also becomes playThread and holds off play until it ends.
        // When busy, a separate stop thread runs and playThread is left as it is.
        if (playThread == null) {
            playThread = new Thread(stopTask);
            playThread.start();
        } else {
            new Thread(stopTask).start();
        }
    }

    public static void vibrate() {
        if (vibrationEnabled) {
            try {
               DeviceControl.startVibra(100, 200L);
            } catch (Exception e) {}
        }
    }

    // -- Settings --

    private static void loadSettings() {
        if (RecordHelper.storeExists("GameEffect")) {
            byte[] soundRecord = RecordHelper.readRecord("GameEffect", 1);
            byte[] vibraRecord = RecordHelper.readRecord("GameEffect", 2);

            setSoundEnabled(soundRecord[0] != 0);
            setVibrationEnabled(vibraRecord[0] != 0);            
        } else {
            RecordHelper.createStore("GameEffect");
            RecordHelper.addRecord("GameEffect", new byte[] { 1 });
            RecordHelper.addRecord("GameEffect", new byte[1]);
        }
    }

    public static boolean isSoundEnabled() { return soundEnabled; }

    public static void setSoundEnabled(boolean enabled) {
        RecordHelper.setRecord("GameEffect", 1, new byte[] { (byte) (enabled ? 1 : 0) });
        soundEnabled = enabled;
        if (!enabled) {
            stopSound();
        }
    }

    private static void setVibrationEnabled(boolean enabled) {
        RecordHelper.setRecord("GameEffect", 2, new byte[] { (byte) (enabled ? 1 : 0) });
        vibrationEnabled = enabled;
    }

    // -- Threads --

    private static synchronized void startPlayer() {
        // Checked again on the worker thread, because sound may have been switched off after play
        // returned.
        if (!soundEnabled || playIndex < 0 || playIndex >= soundCount) {
            return;
        }

        closePlayer();

        try {
            // reset rewinds the shared stream so that the clip plays again from its start.
            streams[playIndex].reset();
            player = Manager.createPlayer(streams[playIndex], MIME_TYPES[soundTypes[playIndex]]);
        
            player.realize();
            player.prefetch();
            player.setLoopCount(loop ? -1 : 1);
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            player.start();
        } catch (Exception e) {}
    }

    private SoundPlayer(byte kind) {
        this.kind = kind;
    }

    public final void run() {
        switch (kind) {
            case 0:
                startPlayer();
                break;
            case 1:
                closePlayer();
                break;
        }
        try {
            // The one-second sleep keeps playThread set, so play calls made during it are ignored.
            // Whichever thread finishes then clears the field.
            Thread.sleep(1000L);
        } catch (Exception e) {}
        playThread = null;
    }
}
