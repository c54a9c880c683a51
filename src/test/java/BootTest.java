/*
 * Boots the game in the emulator and checks three things: the main menu and its key handling, that
 * pausing stops the tick loop while resuming restarts it, and the cache setting chosen from the
 * JAD. Each test waits for stage 18, the main menu, before it reads GameMidlet or CacheSettings
 * fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootReachesTheMainMenuAndKeysMoveTheSelection() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(18));
        assertArrayEquals(new String[] {"PLAY", "SCORES", "RESET PROGRESS", "HELP", "ABOUT", "EXIT"}, (String[]) phone.get("GameMidlet", "menuItems"));
        assertTrue(phone.awaitScreen("GameCanvas"));
        phone.action(Canvas.DOWN);
        assertTrue(phone.awaitInt("GameMidlet", "selection", 1));
        phone.action(Canvas.UP);
        phone.action(Canvas.UP);
        // The selection wraps: one DOWN from 0 gives 1, and two UPs go 1, 0, then round to the
        // last of the six items, 5.
        assertTrue(phone.awaitInt("GameMidlet", "selection", 5));
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOnUntilDestroyEndsIt() throws Exception {
        final Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(18));
        phone.access().pauseApp();
        // The first sleep gives the paused loop time to stop before tickCount is sampled, so that
        // the later reading can be compared with it exactly.
        Thread.sleep(100);
        int ticks = phone.number("GameMidlet", "tickCount");
        Thread.sleep(300);
        assertEquals(ticks, phone.number("GameMidlet", "tickCount"));
        assertTrue((Boolean) phone.get("Ghero5", "hidden"));
        phone.access().startApp();
        assertTrue(phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                // More than three new ticks shows the loop is running again rather than having
                // made one stray step.
                return phone.number("GameMidlet", "tickCount") > ticks + 3;
            }
        }));
        phone.access().destroyApp(true);
        // Destroying the MIDlet must leave no active thread behind.
        assertNull(phone.get("GameMidlet", "activeThread"));
    }

    @Test
    public void cacheStaysOnUnlessTheJadDisablesIt() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(18));
        // the emulator has no FileConnection API, so an allowed cache is switched off for that reason
        assertEquals("Cache libraries not present", phone.get("CacheSettings", "cacheErrMsg"));
        phone.access().destroyApp(true);

        // The copied JAD has the same property flipped to true, so the JAD itself becomes the
        // reason given for turning the cache off.
        phone = new Phone(Phone.jad("Ghero5.jad", "Glu-Disable-Cache: false", "Glu-Disable-Cache: true"));
        assertTrue(phone.awaitStage(18));
        assertEquals("Cache disabled via JAD", phone.get("CacheSettings", "cacheErrMsg"));
    }
}
