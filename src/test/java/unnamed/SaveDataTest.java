/*
 * Checks SaveData's stream format and MainMenu's use of record 2 in the in-memory record store set
 * up by Phone. Each test starts with an empty store. distinct() gives every public field a
 * different value, so a field dropped or swapped in the record shows up. assertFields compares the
 * fields by reflection and skips the names it is given.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Job 15, saved data: MainMenu keeps its SaveData in record 2, loaded at start and saved. */
public class SaveDataTest {
    /**
     * The fields that reset(false) keeps and that reset(true) sets to 1.
     */
    private static final String[] BASE = {"volume", "music", "effects"};

    @Before
    public void noSavedData() {
        Phone.start();
        // Phone.start sets up the phone only once per JVM. Emptying the store here means no test
        // sees record 2 from another test, and ResourceLoader is then initialised again.
        Phone.resetRecordStore();
        ResourceLoader.init(null);
    }

    /** A SaveData whose fields all differ: ints 101, 102, ... and booleans true. */
    private static SaveData distinct() throws Exception {
        SaveData data = new SaveData();
        int value = 100;
        // getFields lists only public fields, and any field that is not an int is treated as a
        // boolean. The counter starts at 100, so the first int field gets 101.
        for (Field f : SaveData.class.getFields()) {
            if (f.getType() == int.class) {
                f.setInt(data, ++value);
            } else {
                f.setBoolean(data, true);
            }
        }
        return data;
    }

    /** Record 2, which must be a whole record (94 bytes) that loads. */
    private static SaveData record2() {
        byte[] bytes = ResourceLoader.readRecord(2);
        // A whole record is 94 bytes; a shorter one fails here, before load is tried.
        assertEquals(94, bytes.length);
        SaveData data = new SaveData();
        assertTrue(data.load(new DataInputStream(new ByteArrayInputStream(bytes))));
        return data;
    }

    private static void assertFields(SaveData expected, SaveData actual, String... skip)
            throws Exception {
        for (Field f : SaveData.class.getFields()) {
            if (!Arrays.asList(skip).contains(f.getName())) {
                assertEquals(f.getName(), f.get(expected), f.get(actual));
            }
        }
    }

    @Test
    public void savedDataReadsBackThroughAFreshStart() throws Exception {
        MainMenu menu = new MainMenu();
        menu.start();
        SaveData saved = distinct();
        menu.gameData = saved;
        // saveGameData writes the menu's current gameData, so record 2 must then hold exactly the
        // distinct values.
        assertTrue(menu.saveGameData());
        assertFields(saved, record2());

        MainMenu next = new MainMenu();
        next.start();
        // Music and effects always start off; the record itself is kept.
        assertFields(saved, next.gameData, "music", "effects");
        assertEquals(0, next.gameData.music);
        assertEquals(0, next.gameData.effects);
        assertFields(saved, record2());
    }

    @Test
    public void withNoRecordStartWritesTheDefaults() throws Exception {
        assertNull(ResourceLoader.readRecord(2));
        MainMenu menu = new MainMenu();
        menu.start();
        assertFields(new SaveData(), record2());
        assertEquals(1, menu.gameData.volume);
    }

    @Test
    public void shortRecordOrFailingStreamReportsFalse() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bytes end partway through a record, so load returns false. Volume keeps 1, the value
        // a new SaveData starts with.
        out.writeInt(7);
        out.writeInt(9);
        out.writeShort(0);
        SaveData data = new SaveData();
        assertFalse(data.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        // The fields read before the end keep their new values.
        assertEquals(7, data.musicTrack);
        assertEquals(9, data.totalBlocks);
        assertEquals(1, data.volume);

        // At start the short record does not load, and a whole record is written in its place.
        assertTrue(ResourceLoader.writeRecord(2, bytes.toByteArray(), null));
        new MainMenu().start();
        assertEquals(1, record2().volume);

        // Every write throws, and save reports this by returning false rather than throwing.
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException();
            }
        };
        assertFalse(new SaveData().save(new DataOutputStream(broken)));
    }

    @Test
    public void resetKeepsTheBaseOnlyWhenAsked() throws Exception {
        SaveData kept = distinct();
        SaveData data = distinct();
        // reset(false) sets every field outside BASE to 0 or false and leaves BASE at its distinct
        // values. reset(true) then sets all three BASE fields to 1.
        data.reset(false);
        for (Field f : SaveData.class.getFields()) {
            Object cleared = f.getType() == int.class ? (Object) 0 : (Object) false;
            boolean base = Arrays.asList(BASE).contains(f.getName());
            assertEquals(f.getName(), base ? f.get(kept) : cleared, f.get(data));
        }
        data.reset(true);
        for (String name : BASE) {
            assertEquals(name, 1, SaveData.class.getField(name).getInt(data));
        }
    }
}
