/*
 * Opens the help and about pages from the main menu and leaves the game from it. TEXT and MENU are
 * the currentStage values of the text page and the main menu. The text page keeps its wrapped
 * lines in textLines: row 0 holds the characters, rows 1 and 2 hold each line's start and end, and
 * row 3 holds each line's width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Help, about and leaving the game from the main menu (game type 0). */
public class MenuPagesTest {
    private static final int TEXT = 5, MENU = 18;

    @Test
    public void helpAndAboutAreWrappedToTheScreenAndHelpScrolls() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(MENU));
        // Three DOWNs move from PLAY to HELP.
        for (int i = 0; i < 3; ++i) {
            phone.action(Canvas.DOWN);
        }
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitStage(TEXT));
        phone.display().paint(Image.createImage(240, 320).getGraphics());
        char[][] lines = (char[][]) phone.get("GameMidlet", "textLines");
        assertEquals("HOW TO PLAY", new String(lines[0], lines[1][0], lines[2][0]));
        // Every wrapped line is narrower than the screen minus 16 pixels.
        for (int i = 0; i < lines[3].length; ++i) {
            assertTrue(lines[3][i] < 240 - 16);
        }
        int rows = (Integer) phone.call("GameMidlet", "textRows");
        assertTrue(lines[1].length > rows);
        // This presses DOWN once more than the largest scroll, so the scroll must stop at
        // lines[1].length - rows.
        for (int i = 0; i <= lines[1].length - rows; ++i) {
            phone.action(Canvas.DOWN);
        }
        assertTrue(phone.awaitInt("GameMidlet", "textScroll", lines[1].length - rows));
        phone.action(Canvas.UP);
        assertTrue(phone.awaitInt("GameMidlet", "textScroll", lines[1].length - rows - 1));
        // The right soft key returns to the menu with HELP still selected, so one DOWN then
        // reaches ABOUT.
        phone.key(-7);
        assertTrue(phone.awaitStage(MENU));
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitStage(TEXT));
        lines = (char[][]) phone.get("GameMidlet", "textLines");
        assertEquals("ABOUT", new String(lines[0], lines[1][0], lines[2][0]));
    }

    @Test
    public void exitDestroysTheMidletAfterWritingAPendingSave() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(MENU));
        // saveGame leaves a save pending, which exit has to write before the MIDlet is destroyed.
        phone.call("GameMidlet", "saveGame");
        phone.action(Canvas.UP);
        phone.action(Canvas.FIRE);
        assertTrue(phone.await(() -> "EXIT THE GAME?".equals(phone.get("GameMidlet", "dialogText"))));
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitDestroyed());
        // In this mode exit makes no platform request.
        assertTrue(phone.requests.isEmpty());
        // Reopening on the same record store finds the save, which shows as menuState 4.
        Phone again = new Phone("Ghero5.jad", 240, 320, phone.common.getRecordStoreManager());
        assertTrue(again.awaitInt("GameMidlet", "menuState", 4));
    }
}
