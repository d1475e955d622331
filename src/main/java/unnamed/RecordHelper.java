/*
 * Static helpers over the MIDP record store that open the named store for each call and close it
 * again, turning failures into sentinel results instead of exceptions: false, -1 or the one-byte
 * array {-1}. Also packs ints into big-endian bytes and back, and opens classpath resources as
 * data streams.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordHelper {
    public static boolean createStore(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean storeExists(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens without creating, so the store must already exist; returns the new record id, or -1 on
     * any failure.
     */
    public static int addRecord(String storeName, byte[] data) {
        int id = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            id = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return id;
    }

    public static boolean setRecord(String storeName, int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] readRecord(String storeName, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] data = new byte[store.getRecordSize(id)];
            store.getRecord(id, data, 0);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // This failure marker cannot be told apart from a stored record holding the single
            // byte -1.
            return new byte[]{-1};
        }
    }

    /**
     * Big-endian; masking with 255 stops sign extension, e.g. bytes 0, 0, 1, -1 give 256 + 255 =
     * 511.
     */
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 255) << 24) + ((b2 & 255) << 16) + ((b3 & 255) << 8) + (b4 & 255);
    }

    /**
     * Inverse of bytesToInt, e.g. 511 becomes 0, 0, 1, -1.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >> 24) & 255);
        bytes[1] = (byte) ((value >> 16) & 255);
        bytes[2] = (byte) ((value >> 8) & 255);
        bytes[3] = (byte) (value & 255);
        return bytes;
    }

    public static DataInputStream openResource(String path) {
        try {
            // path.getClass() is String, so by Class.getResourceAsStream rules a path not starting
            // with '/' is resolved relative to String's package.
            return new DataInputStream(path.getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }
}
