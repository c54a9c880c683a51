/*
 * Tests SongHeader by writing one record into an in-memory byte stream, reading it back, calling
 * reset, and then checking the fields the object holds. The read helper feeds every test; the last
 * test then drives updateCell and checks the best kept per cell, the total and the move count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SongHeaderTest {
    /** A record as SongHeader.read takes it: id, field count, a byte, then typed fields. */
    private static SongHeader read(String title, int enabled) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(7);
        // The count of 5 matches the five fields written after it.
        out.writeByte(5);
        out.writeByte(0);
        // Each field is written as its index byte, then a zero byte, then the value; string fields
        // use writeUTF and numeric fields use writeShort.
        out.writeByte(0);
        out.writeByte(0);
        out.writeUTF("Field zero");
        out.writeByte(6);
        out.writeByte(0);
        out.writeUTF("Field six");
        out.writeByte(3);
        out.writeByte(0);
        out.writeUTF(title);
        out.writeByte(4);
        out.writeByte(0);
        // The tests show that field 4 maps to active inverted: 1 gives false and 0 gives true.
        out.writeShort(enabled);
        out.writeByte(5);
        out.writeByte(0);
        out.writeShort(3);
        SongHeader song = new SongHeader();
        // read must report success before reset runs; the tests check hasTitle and active only
        // after reset.
        assertTrue(song.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        song.reset();
        return song;
    }

    @Test
    public void readsTitleLevelAndLock() throws Exception {
        SongHeader song = read("TITLE", 1);
        assertEquals(7, song.id);
        assertEquals("TITLE", song.stringFields[3]);
        assertEquals("Field zero", song.stringFields[0]);
        assertEquals("Field six", song.stringFields[6]);
        assertTrue(song.hasTitle);
        assertEquals(3, song.level);
        assertFalse(song.active);
    }

    @Test
    public void theEmptyMarkerLeavesNoTitle() throws Exception {
        // The title "n" is read but leaves field 3 null and hasTitle false.
        SongHeader song = read("n", 0);
        assertNull(song.stringFields[3]);
        assertFalse(song.hasTitle);
        assertTrue(song.active);
    }

    @Test
    public void cellsKeepTheBestAndEveryScoreCountsAMove() throws Exception {
        SongHeader song = read("TITLE", 0);
        assertTrue(song.updateCell((byte) 0, (byte) 0, 5, (byte) 1));
        // A lower score for a cell that is already set returns false and keeps the move stored
        // first.
        assertFalse(song.updateCell((byte) 0, (byte) 0, 4, (byte) 2));
        assertEquals(1, song.moveGrid[0][0]);
        song.updateCell((byte) 2, (byte) 1, 7, (byte) 0);
        song.updateCell((byte) 1, (byte) 1, 3, (byte) 0);
        song.updateCell((byte) 1, (byte) 2, 2, (byte) 0);
        assertFalse(song.updateCell((byte) 1, (byte) 2, 0, (byte) 0));
        assertEquals(14, song.totalBest());
        assertEquals(5, song.moveCount);
    }
}
