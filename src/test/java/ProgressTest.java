/*
 * Plays songs through the running MIDlet and checks what is kept afterwards. A played song must
 * keep its best score and unlock the next song across restarts until progress is reset. Answering
 * no to the question of keeping saved progress resets it. The last test steps particles against
 * their rules. The constants are currentStage values. Songs are read out of GameMidlet.songs one
 * element at a time by reflection, because their class lives in the emulator's class loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Songs, play, results and the saved progress, through the running MIDlet. */
public class ProgressTest {
    private static final int SONGS = 1, PLAY = 2, RESULT = 3, MENU = 18;

    private static Object song(Phone phone, int i) throws Exception {
        return Array.get(phone.get("GameMidlet", "songs"), i);
    }

    private static void paint(Phone phone) {
        // The display paints into a 240x320 image off screen.
        phone.display().paint(Image.createImage(240, 320).getGraphics());
    }

    /** Presses each note's lane key as the note reaches the line. */
    private static void playThrough(final Phone phone) throws Exception {
        // noteTimes and noteLanes are parallel arrays: note i falls at time i in lane i.
        int[] times = (int[]) phone.get("GameMidlet", "noteTimes");
        byte[] lanes = (byte[]) phone.get("GameMidlet", "noteLanes");
        for (int i = 0; i < times.length; ++i) {
            final int time = times[i];
            assertTrue(phone.await(new Phone.Condition() {
                public boolean holds() throws Exception {
                    // Each key press waits until songTime is within 80 ms before the note, so the
                    // press lands as the note reaches the line.
                    return phone.number("GameMidlet", "songTime") >= time - 80;
                }
            }));
            // Lane 0 is played with LEFT, lane 1 with FIRE and any other lane with RIGHT.
            phone.action(lanes[i] == 0 ? Canvas.LEFT : lanes[i] == 1 ? Canvas.FIRE : Canvas.RIGHT);
            // After the first hit the streak is 1, and a paint must leave at least one particle
            // alive.
            if (i == 0) {
                assertTrue(phone.awaitInt("GameMidlet", "streak", 1));
                paint(phone);
                boolean alive = false;
                for (Object particle : (Object[]) phone.get("GameMidlet", "particles")) {
                    alive |= (Boolean) Phone.field(particle, "alive");
                }
                assertTrue(alive);
            }
        }
    }

    @Test
    public void aPlayedSongKeepsItsBestAndUnlockAcrossRestartsUntilReset() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(MENU));
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitStage(SONGS));
        // a locked song does not start
        phone.action(Canvas.DOWN);
        // Song 1 is locked at first, so FIRE on it leaves the stage at SONGS.
        assertTrue(phone.awaitInt("GameMidlet", "songIndex", 1));
        phone.action(Canvas.FIRE);
        Thread.sleep(200);
        assertEquals(SONGS, phone.number("GameMidlet", "currentStage"));
        phone.action(Canvas.UP);
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitStage(PLAY));
        playThrough(phone);
        assertTrue(phone.awaitStage(RESULT));
        paint(phone);
        int score = phone.number("GameMidlet", "score");
        // When every note is hit, the song earns 5 stars, its best becomes the score, its
        // moveCount becomes 1, and the next song becomes active.
        assertEquals(5, phone.number("GameMidlet", "stars"));
        assertEquals(1, phone.number("GameMidlet", "unlocked"));
        assertEquals(score, phone.call(song(phone, 0), "totalBest"));
        assertEquals(1, Phone.field(song(phone, 0), "moveCount"));
        assertEquals(true, Phone.field(song(phone, 1), "active"));
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitStage(SONGS));
        // The right soft key leaves the song list; DOWN and FIRE then open SCORES, which is stage
        // 4.
        phone.key(-7);
        assertTrue(phone.awaitStage(MENU));
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitStage(4));
        paint(phone);

        // restarted with saved progress: the menu asks whether to keep it
        final Phone second = phone.restart();
        // After the restart, menuState 4 and the question show that saved progress was found; the
        // best score and the unlock are already loaded before the answer is given.
        assertTrue(second.awaitInt("GameMidlet", "menuState", 4));
        assertTrue(second.await(() -> "KEEP SAVED PROGRESS?".equals(second.get("GameMidlet", "dialogText"))));
        assertEquals(score, second.call(song(second, 0), "totalBest"));
        assertEquals(true, Phone.field(song(second, 1), "active"));
        second.action(Canvas.FIRE);
        assertTrue(second.awaitStage(MENU));
        assertEquals(score, second.call(song(second, 0), "totalBest"));

        // reset progress from the menu
        second.action(Canvas.DOWN);
        second.action(Canvas.DOWN);
        second.action(Canvas.FIRE);
        assertTrue(second.await(() -> "RESET ALL PROGRESS?".equals(second.get("GameMidlet", "dialogText"))));
        second.action(Canvas.FIRE);
        // The reset happens on the phone's event thread, so the test waits for the best score to
        // reach 0.
        assertTrue(second.await(() -> Integer.valueOf(0).equals(second.call(song(second, 0), "totalBest"))));
        assertEquals(false, Phone.field(song(second, 1), "active"));

        Phone third = second.restart();
        assertTrue(third.awaitStage(MENU));
        // With nothing saved, the next start goes straight to the menu at menuState 0 and asks
        // nothing.
        assertEquals(0, third.number("GameMidlet", "menuState"));
        assertEquals(0, third.call(song(third, 0), "totalBest"));
        assertEquals(false, Phone.field(song(third, 1), "active"));
    }

    @Test
    public void answeringNoToKeepingTheSavedProgressResetsIt() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(MENU));
        // updateCell gives song 2 a best of 900 without playing it; the save is then written and
        // the game shut down before the restart.
        phone.call(song(phone, 2), "updateCell", (byte) 1, (byte) 2, 900, (byte) 4);
        phone.call("GameMidlet", "saveGame");
        phone.call("GameMidlet", "shutdown");
        final Phone second = phone.restart();
        assertTrue(second.await(() -> second.get("GameMidlet", "dialogText") != null));
        assertEquals(900, second.call(song(second, 2), "totalBest"));
        // RIGHT moves the dialog's choice to 1, the no answer, and FIRE confirms it.
        second.action(Canvas.RIGHT);
        assertTrue(second.awaitInt("GameMidlet", "dialogChoice", 1));
        second.action(Canvas.FIRE);
        assertTrue(second.awaitStage(MENU));
        assertTrue(second.await(() -> Integer.valueOf(0).equals(second.call(song(second, 2), "totalBest"))));
        // Answering no clears the best score and the stored save, so a further restart opens at
        // menuState 0.
        assertFalse((Boolean) second.call("GameMidlet", "hasSaveData"));
        assertEquals(0, second.restart().number("GameMidlet", "menuState"));
    }

    /**
     * Against Particle's comments: power 0 starts upward at -300 minus up to 200 of jitter, power
     * 100 adds the full -150; a step moves with the old speed scaled to the screen (240x320 against
     * 320x480) before gravity, 980 a second, is added; a particle lives 1600 to 2000 ms.
     */
    @Test
    public void particlesRiseThenFallAndDie() throws Exception {
        Phone phone = new Phone("Ghero5.jad");
        assertTrue(phone.awaitStage(MENU));
        for (int power : new int[] {0, 100}) {
            Object particle = phone.type("Particle").newInstance();
            phone.call(particle, "spawn", 10, 300, power);
            int speed = (Integer) Phone.field(particle, "fallSpeed");
            // These are the upward starting speeds in 10-bit fixed point: -300 for power 0 and
            // -450 for power 100, with jitter lowering each by less than 200.
            int top = power == 0 ? -300 << 10 : -450 << 10;
            assertTrue(speed <= top && speed > top - (200 << 10));
            phone.call(particle, "update", 500);
            // 500 ms is half a second, 512 in 1024ths.
            int step = 512;
            // Screen height 320 against 480 gives 682 in 1024ths.
            int scaleY = (320 << 20) / (480 << 10);
            assertEquals((300 << 10) + GameMidlet.fixedMul(scaleY, GameMidlet.fixedMul(speed, step)), Phone.field(particle, "posY"));
            // Half a second of gravity at 980 a second adds 490.
            assertEquals(speed + (490 << 10), Phone.field(particle, "fallSpeed"));
            assertEquals(true, Phone.field(particle, "alive"));
            // 500 + 1500 = 2000 ms, which reaches the end of the longest life.
            phone.call(particle, "update", 1500);
            assertEquals(false, Phone.field(particle, "alive"));
        }
    }
}
