import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point and keyframe rules that scenes are laid out with, and the fonts' measures. */
public class LayoutTest {
    private static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(18));
    }

    @Test
    public void fixedPointKeepsTenFractionBits() {
        // 512 is one half with 10 fraction bits: 100 + 100 * 512 / 1024 = 150.
        assertEquals(150, GameMidlet.lerp(100, 200, 512));
        assertEquals(3 << 10, GameMidlet.fixedMul(6 << 10, 512));
        // -3 / 2 is -1.5, which is -1536 in fixed point.
        assertEquals(-(3 << 9), GameMidlet.fixedDiv(-3 << 10, 2 << 10));
        // -1.5 becomes -2: the conversion rounds down, not toward zero.
        assertEquals(-2, GameMidlet.fromFixed(-1536));
        // low is exclusive and high inclusive
        int[] keys = {1, 3, 5, 7};
        // The range -1 to 3 covers every index, and 7 is found at index 3.
        assertEquals(3, GameMidlet.binarySearch(keys, 7, -1, 3));
        // A low bound of 0 excludes index 0, so the key 1 is not found.
        assertEquals(-1, GameMidlet.binarySearch(keys, 1, 0, 3));
        assertEquals(-1, GameMidlet.binarySearch(keys, 4, -1, 3));
    }

    @Test
    public void keyframesAreFoundAroundTheTimeAndProgressIsClamped() {
        int[] times = {0, 100, 200};
        // 150 lies between the keys at 100 and 200.
        LayoutElement.findKeyframe(150, times);
        assertEquals(1, LayoutElement.prevKey);
        assertEquals(2, LayoutElement.nextKey);
        // Before the first key there is no previous key, so prevKey is -1.
        LayoutElement.findKeyframe(-1, times);
        assertEquals(-1, LayoutElement.prevKey);
        assertEquals(0, LayoutElement.nextKey);
        // After the last key, both prevKey and nextKey point at it.
        LayoutElement.findKeyframe(500, times);
        assertEquals(2, LayoutElement.prevKey);
        assertEquals(2, LayoutElement.nextKey);
        // A quarter of the way is 256 of 1024. Progress clamps to 0 before the span and 1024 after
        // it, and a zero-length span gives 0.
        assertEquals(256, LayoutElement.smoothStep(125, 100, 200));
        assertEquals(0, LayoutElement.smoothStep(50, 100, 200));
        assertEquals(1024, LayoutElement.smoothStep(900, 100, 200));
        assertEquals(0, LayoutElement.smoothStep(200, 200, 200));
    }

    /** A fresh copy of the menu scene, read from its resource and running. */
    private static Object runningMenuScene() throws Exception {
        // A new Scene for each test, since its constructor closes the stream and the tests change
        // its state.
        Object scene = phone.type("Scene").getConstructor(java.io.DataInputStream.class)
                .newInstance(new java.io.DataInputStream((java.io.InputStream) phone.call("GameMidlet", "openStream", 0x0D000001)));
        Phone.set(scene, "running", true);
        return scene;
    }

    /**
     * The menu scene: a BlendedFrame keyed (x 20, y 30, 200x40, fill 30,30,90) at 0 ms and
     * (x 20, y 20, 200x280) at 1500 ms, and an Animation inside it keyed at x 8 at 0 ms and x 160
     * at 2000 ms, showing sprite group 5 (frames of 300 ms: 32x32, then 24x24 offset by 4).
     */
    @Test
    public void sceneElementsInterpolateBetweenTheirKeys() throws Exception {
        Object scene = runningMenuScene();
        phone.call(scene, "update", 1000);
        Object[] elements = (Object[]) Phone.field(scene, "elements");
        // 1000 of 1500 ms is 682/1024: height 40 + 240 * 682 / 1024, y 30 - 10 * 682 / 1024
        assertEquals(199, Phone.field(elements[0], "height"));
        assertEquals(23, Phone.field(elements[0], "y"));
        assertEquals(20, Phone.field(elements[0], "x"));
        // halfway: x from 20 + 8 to 20 + 160 is 104; 1000 ms into 300 ms frames is the second
        // frame, 4 further in
        assertEquals(108, Phone.field(elements[1], "x"));
        assertEquals(23 + 8 + 4, Phone.field(elements[1], "y"));
        assertEquals(24, Phone.field(elements[1], "width"));
        phone.call(scene, "update", 3000);
        // Past the last key at 1500 ms, the height holds at that key's 280.
        assertEquals(280, Phone.field(elements[0], "height"));
        // past the last key: 3000 ms is a whole number of cycles, so the first frame, mirrored
        assertEquals(20 + 160 - 32, Phone.field(elements[1], "x"));
        Phone.set(scene, "running", false);
        phone.call(scene, "update", 3000);
        assertEquals(false, Phone.field(elements[0], "visible"));
    }

    /** Still frames (duration 0) or no frames at all: the animation shows its first frame or nothing. */
    @Test
    public void animationsWithoutDurationsHoldTheirFirstFrame() throws Exception {
        Object scene = runningMenuScene();
        Object animation = ((Object[]) Phone.field(scene, "elements"))[1];
        short[][][] tables = (short[][][]) phone.get("GameMidlet", "frameTables");
        short[][] group = tables[5];
        try {
            // Both frames have a duration of 0 in their seventh short, so update never leaves the
            // 32x32 first frame.
            tables[5] = new short[][] {{0, 0, 32, 32, 0, 0, 0, 0, 0, 24, 24, 4, 4, 0}};
            phone.call(scene, "update", 1000);
            assertEquals(32, Phone.field(animation, "width"));
            // One empty row: no frames, so the measured width is 0.
            tables[5] = new short[][] {{}};
            phone.call(scene, "update", 1200);
            assertEquals(0, Phone.field(animation, "width"));
        } finally {
            // The tables are static and the phone is shared by every test here, so the original
            // group must be put back.
            tables[5] = group;
        }
    }

    @Test
    public void systemFontMeasuresAndWrapsWithTheDeviceFont() throws Exception {
        Object font = phone.get("GameMidlet", "font");
        Font system = Font.getFont(0, 0, Font.SIZE_SMALL);
        assertEquals(system.stringWidth("RESET PROGRESS"), phone.call(font, "stringWidth", "RESET PROGRESS"));
        String text = "ONE TWO THREE$FOUR".replace('$', '\n');
        // lines[0] holds the characters, and lines[1] and lines[2] the start and end of each line.
        // The width just fits "ONE TWO", and the newline puts FOUR on its own line.
        char[][] lines = (char[][]) phone.call(font, "wrapText", text, system.stringWidth("ONE TWO") + 1);
        assertEquals(3, lines[1].length);
        assertEquals("ONE TWO", new String(lines[0], lines[1][0], lines[2][0]));
        assertEquals("THREE", new String(lines[0], lines[1][1], lines[2][1]));
        assertEquals("FOUR", new String(lines[0], lines[1][2], lines[2][2]));
    }

    /** The bitmap font's digits advance 9 plus a spacing of 1; a space advances 5. */
    @Test
    public void bitmapFontMeasuresAndWrapsWithItsMetrics() throws Exception {
        Object font = phone.get("GameMidlet", "largeFont");
        assertEquals(16, phone.call(font, "getLineHeight"));
        // Three digits at 9 + 1 each and one space at 5 make 35.
        assertEquals(35, phone.call(font, "stringWidth", "12 3"));
        // A character the font lacks measures 0.
        assertEquals(0, phone.call(font, "charWidth", 'Q'));
        // "111 222" and its break space take 70, which fits in 71; adding "333" would not.
        char[][] lines = (char[][]) phone.call(font, "wrapText", "111 222 333", 71);
        assertEquals(2, lines[1].length);
        assertEquals("111 222", new String(lines[0], lines[1][0], lines[2][0]));
        // the line's width counts the space it breaks at
        assertEquals(70, lines[3][0]);
        assertEquals("333", new String(lines[0], lines[1][1], lines[2][1]));
    }
}
