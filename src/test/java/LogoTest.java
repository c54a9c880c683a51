/*
 * Runs the network-mode start, which opens on LogoCanvas. A soft key answers the sound question,
 * and then the animation plays before the game's main menu. The tests cover which soft key turns
 * sound on, swapping the soft keys through the JAD, and pausing during the animation. They also
 * check that keys are ignored on a screen of another size, and that confirming exit from the menu
 * returns to the logo screen, where leaving asks the platform to open a URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The network-mode start (game type 2): logo, sound question and animation, then the game. */
public class LogoTest {
    private static final String NETWORK = "Ghero5-network.jad";

    /** Answers the sound question with a soft key and waits for the game's main menu. */
    private static Phone bootThroughLogo(String jad, int softKey, boolean sound) throws Exception {
        Phone phone = new Phone(jad);
        assertTrue(phone.awaitScreen("LogoCanvas"));
        phone.key(softKey);
        // showingMenu belongs to the current canvas object rather than to a static field, so it is
        // read from phone.current().
        assertTrue(phone.await(() -> !(Boolean) Phone.field(phone.current(), "showingMenu")));
        assertEquals(sound, phone.get("LogoCanvas", "soundEnabled"));
        assertTrue(phone.awaitStage(18));
        assertTrue(phone.awaitScreen("GameCanvas"));
        // Once the main menu is reached, networkPlay is false.
        assertEquals(false, phone.get("Ghero5", "networkPlay"));
        return phone;
    }

    @Test
    public void theLeftSoftKeyTurnsSoundOnAndTheAnimationLeadsToTheMenu() throws Exception {
        Phone phone = bootThroughLogo(NETWORK, -6, true);
        // 34 is the frame the animation stands on once it has finished.
        assertEquals(34, phone.get("LogoCanvas", "frameIndex"));
    }

    /** Paused on the last frame the animation ends without finishing; resuming finishes it. */
    @Test
    public void pausingHoldsTheAnimationAndResumingAfterItsLastFrameFinishesIt() throws Exception {
        Phone phone = new Phone(NETWORK);
        assertTrue(phone.awaitScreen("LogoCanvas"));
        phone.key(-7);
        // Pausing at frame 33 means the pause comes just before the last frame.
        assertTrue(phone.await(() -> (Integer) phone.get("LogoCanvas", "frameIndex") == 33));
        phone.access().pauseApp();
        // The frame still advances to 34 while paused, but 300 ms later the screen is still
        // LogoCanvas and networkPlay is still true, so the game has not been entered until
        // startApp runs.
        assertTrue(phone.await(() -> (Integer) phone.get("LogoCanvas", "frameIndex") == 34));
        Thread.sleep(300);
        assertEquals("LogoCanvas", phone.current().getClass().getName());
        assertEquals(true, phone.get("Ghero5", "networkPlay"));
        phone.access().startApp();
        assertTrue(phone.awaitStage(18));
    }

    @Test
    public void reversedSoftKeysSwapTheAnswer() throws Exception {
        bootThroughLogo(Phone.jad(NETWORK, "Glu-Softkey-Reverse: false", "Glu-Softkey-Reverse: true"), -6, false);
    }

    @Test
    public void keysAreIgnoredOffA240x320Screen() throws Exception {
        // The phone gets a 176x220 screen instead of 240x320, with a fresh record store.
        Phone phone = new Phone(NETWORK, 176, 220, null);
        assertTrue(phone.awaitScreen("LogoCanvas"));
        phone.display().paint(Image.createImage(176, 220).getGraphics());
        phone.key(-6);
        // The menu is still showing after the key, so the key was not taken as an answer.
        assertEquals(true, Phone.field(phone.current(), "showingMenu"));
    }

    @Test
    public void exitOpensTheExitScreenWhoseConfirmAsksForTheJadsUrl() throws Exception {
        // Sound is off here; UP wraps from the first menu item to EXIT.
        Phone phone = bootThroughLogo(NETWORK, -7, false);
        phone.action(Canvas.UP);
        phone.action(Canvas.FIRE);
        assertTrue(phone.await(() -> phone.get("GameMidlet", "dialogText") != null));
        phone.action(Canvas.FIRE);
        assertTrue(phone.awaitScreen("LogoCanvas"));
        // Back on the logo screen after confirming exit, pausing is allowed again.
        assertEquals(true, phone.get("Ghero5", "pauseAllowed"));
        phone.key(-6);
        assertTrue(phone.awaitDestroyed());
        // The phone records platform requests rather than opening them, so the first one recorded
        // is the JAD's URL.
        assertEquals("http://localhost/", phone.requests.elementAt(0));
    }
}
