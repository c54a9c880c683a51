import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootReachesTheMainMenuAndKeysMoveTheSelection() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(18));
        assertArrayEquals(new String[] {"PLAY", "SCORES", "RESET PROGRESS", "HELP", "ABOUT", "EXIT"}, (String[]) phone.get("GameMidlet", "menuItems"));
        assertEquals("GameCanvas", phone.current().getClass().getName());
        phone.action(Canvas.DOWN);
        assertTrue(phone.awaitInt("GameMidlet", "selection", 1));
        phone.action(Canvas.UP);
        phone.action(Canvas.UP);
        assertTrue(phone.awaitInt("GameMidlet", "selection", 5));
    }
}
