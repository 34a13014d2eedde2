package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Reads the resource pack from the jar and keeps the game's records. The pack is an index file
 * "/i" plus numbered resources "/0", "/1", ... written by tools/PackGen.java. The index holds one
 * flags byte (bit 0: text may wrap after any char), then the tables of SpriteCanvas, StringTable
 * and SoundManager in that order.
 */
public final class ResourceLoader {
    private static final String INDEX = "/i";
    private static final String STORE = "vallevel";
    private static boolean wrapAnywhere;

    private ResourceLoader() {
    }

    /**
     * Fills every table from the index. The midlet may be null: the pack is found through this
     * class. A missing or short index throws, since nothing can be drawn without it.
     */
    public static void init(MIDlet midlet) {
        DataInputStream in = null;
        try {
            InputStream stream = ResourceLoader.class.getResourceAsStream(INDEX);
            if (stream == null) {
                throw new IOException("no index");
            }
            in = new DataInputStream(stream);
            wrapAnywhere = (in.readUnsignedByte() & 1) != 0;
            SpriteCanvas.load(in);
            StringTable.load(in);
            SoundManager.load(in);
        } catch (IOException e) {
            throw new RuntimeException("resource pack: " + e.getMessage());
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Returns all bytes of resource n, or null when the jar has no such resource.
     */
    public static byte[] readResource(int n) {
        InputStream in = ResourceLoader.class.getResourceAsStream("/" + n);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * True when line breaking may happen after any char, as for scripts written without spaces.
     */
    public static boolean wrapsEveryChar() {
        return wrapAnywhere;
    }

    /**
     * Returns the bytes of record id in the game's store, or null when the store or the record
     * is missing, the record is empty, or RMS fails.
     */
    public static byte[] readRecord(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, false);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Writes data as record id, creating the store and empty records below id as needed (RMS
     * numbers records 1, 2, 3... as they are added). A null storeName means the game's store.
     * Returns false on any RMS error.
     */
    public static boolean writeRecord(int id, byte[] data, String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName == null ? STORE : storeName, true);
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
