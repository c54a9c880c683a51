/*
 * Runs a three-lane rhythm game on a MIDP canvas, with all engine state held in static fields. A
 * loop thread calls update and repaint about every 40 ms, while key and command events arrive
 * through keyEvent; both take the same lock object. Boot and background work run as numbered tasks
 * on the midlet's Runnable, and startTask joins the previous task before starting the next.
 * Resources are JAR files named by their id in upper-case hex. Progress and unlock flags collect
 * in a two-slot records array, which reaches the RecordStore only through storeRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine: fixed point (10 fraction bits), resources, the loop, the screens and the save, all
 * static. An instance is one loaded resource, kept as its bytes.
 */
public final class GameMidlet {
    /**
     * Used for getAppProperty and resource lookup, and as the Runnable behind every task thread.
     */
    public static Ghero5 midlet;
    public static Display display;
    public static GameCanvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    public static int designWidth;
    public static int designHeight;
    /**
     * runLoop keeps going only while this still equals its own thread, so setting it to null or
     * replacing it ends the loop after the current tick.
     */
    public static volatile Thread activeThread;
    public static boolean notifySuppressed = false;
    public static int tickCount;
    /**
     * Indexed by task number. startTask stores each new thread here, and update treats a null slot
     * as free.
     */
    public static Thread[] tasks = new Thread[13];
    public static int currentTask;
    public static int runningTasks;
    /**
     * Its bytes are the song list that initGame parses.
     */
    public static GameMidlet dataReader;
    public static String[] menuItems;
    /**
     * When this is 4 once task 8 has cleared its slot, the continue question opens.
     */
    public static int menuState;
    public static String[] dialogOptions;
    // configuration of optional menu entries; nothing sets it, so those entries stay off
    public static boolean[] features = new boolean[3];
    public static String[] titles = new String[4];
    public static String customTitle;
    public static boolean hasExtraEntry;
    public static boolean extrasEnabled;
    /**
     * Holds one of the STAGE_ values, which selects the branch in update, keyEvent and paint.
     */
    public static int currentStage;
    public static char[] digitChars;
    public static char[] punctuationChars;
    public static char[] letterChars;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    // the save store's records: 0 the progress, 1 the unlock flags; null until read
    public static byte[][] records;

    /**
     * STAGE_MENU is 18 rather than the next number in sequence. Stages with no case in keyEvent,
     * such as STAGE_SCORES, fall to its default branch.
     */
    static final int STAGE_LOADING = 0, STAGE_SONGS = 1, STAGE_PLAY = 2, STAGE_RESULT = 3,
            STAGE_SCORES = 4, STAGE_TEXT = 5, STAGE_MENU = 18;
    /**
     * ACTION_NONE entries in menuActions do nothing, because choose has no case for them.
     */
    static final int ACTION_NONE = -1, ACTION_SONGS = 0, ACTION_SCORES = 1, ACTION_RESET = 2,
            ACTION_HELP = 3, ACTION_ABOUT = 4, ACTION_EXIT = 5;
    static final int DIALOG_CONTINUE = 0, DIALOG_RESET = 1, DIALOG_EXIT = 2;
    /**
     * commandAction maps BACK and EXIT commands to the right soft key and every other command to
     * the left one.
     */
    static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;
    /**
     * getText looks these up as upper-case hex keys, so TEXT_HELP becomes the key "21FF0301".
     */
    static final int TEXT_HELP = 0x21FF0301, TEXT_ABOUT = 0x21FF0302, TEXT_CONTINUE = 0x21FF0303,
            TEXT_RESET = 0x21FF0304, TEXT_EXIT = 0x21FF0305, TEXT_LOCKED = 0x21FF0306,
            TEXT_BEST = 0x21FF0307, TEXT_STARS = 0x21FF0308, TEXT_UNLOCKED = 0x21FF0309,
            TEXT_PLAYS = 0x21FF030A;
    /**
     * openStream drops the leading zero, so this resource is read as packagePath + "D000001".
     */
    private static final int SCENE_MENU = 0x0D000001;
    /**
     * Adding a group number gives the group file's id; group 3 is read from the file "A000003".
     */
    private static final int GROUP_BASE = 0x0A000000;
    private static final String STORE = "ghero5";
    /**
     * applyProgress reads the flag booleans only when the first two ints of record 1 equal these
     * values.
     */
    static final int FLAGS_KEY = 570360081, FLAGS_VERSION = 33554736;
    /**
     * The boot tasks run in this order, one started per tick once the current slot is free;
     * bootStep also sizes the loading bar.
     */
    private static final int[] BOOT_TASKS = {0, 11, 12};
    /**
     * FALL_TIME is how many ms before its time a note appears at the top. HIT_WINDOW is the ms
     * tolerance either side for a hit, and the lateness after which a note counts as missed.
     */
    private static final int FALL_TIME = 1500, HIT_WINDOW = 150;
    private static final int[] LANE_COLOURS = {0xff4040, 0x40ff40, 0x4040ff};

    private static Random random = new Random();
    private static String packagePath = "/";
    /**
     * Raw bytes keyed by Integer id, kept until unloadData.
     */
    private static Hashtable dataCache = new Hashtable();
    /**
     * Decoded images keyed by Integer id; preload fills this and drops the matching raw bytes.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * These three arrays are indexed by group number (up to 8) and filled lazily by
     * loadGroupFiles.
     */
    static short[][][] frameTables = new short[8][][];
    static Image[][] sheets = new Image[8][];
    private static int[][] sheetIds = new int[8][];
    private static boolean loading;
    private static boolean running;
    /**
     * Index of the next BOOT_TASKS entry, which is also the number of boot tasks already started.
     */
    private static int bootStep;
    /**
     * Set when the menu is first entered and cleared once task 8's slot is null.
     */
    private static boolean checkContinue;
    /**
     * True when saveGame has put progress into records that has not yet been written to the store.
     */
    private static boolean savePending;
    /**
     * One unlock flag per song index. finishPlay sets an entry, and applyProgress reads them back
     * and activates the matching songs.
     */
    private static boolean[] flags = new boolean[31];
    /**
     * Clip x, y, width, height and colour, kept by beginDraw for endDraw. There is only one slot,
     * so the two calls cannot nest.
     */
    private static int[] saved = new int[5];
    /**
     * Guards game state between the loop thread's update and the event thread's keyEvent.
     */
    private static Object lock = new Object();

    static SongHeader[] songs = new SongHeader[0];
    static int[] menuActions;
    static int selection;
    static Scene menuScene;
    private static int sceneTime;
    static Cursor cursor;
    static Particle[] particles;
    static String dialogText;
    static int dialogKind;
    static int dialogChoice;
    static char[][] textLines;
    static int textScroll;
    static int songIndex;
    static int cell;
    static SongHeader playing;
    static int[] noteTimes;
    static byte[] noteLanes;
    // per note: 0 waiting, 1 hit, 2 missed
    static byte[] noteState;
    static int songTime;
    static int score;
    static int streak;
    static int hits;
    static int stars;
    /**
     * Index of the song that the last play unlocked, or -1 if it unlocked none.
     */
    static int unlocked = -1;
    /**
     * The y of the hit line and the x of each lane centre, both set by layout.
     */
    private static int hitY;
    private static int[] laneX = new int[3];

    private byte[] data;
    private Image image;

    public GameMidlet(byte[] data) {
        this.data = data;
    }

    /** Draws the resource's bytes as a PNG, decoding them on first use. */
    public final void draw(Graphics g, int x, int y) {
        // Decoded once and kept, so later draws reuse the Image.
        if (this.image == null) {
            this.image = Image.createImage(this.data, 0, this.data.length);
        }
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- fixed point and small helpers

    public static int toFixed(int x) {
        // Fixed point uses 10 fraction bits, so toFixed(3) is 3072. fromFixed shifts
        // arithmetically, which rounds negatives downward: fromFixed(-1) is -1.
        return x << 10;
    }

    public static int fromFixed(int x) {
        return x >> 10;
    }

    public static int fixedMul(int a, int b) {
        // Widening to long keeps the product from overflowing before the shift. For 1.5 times 2:
        // 1536 * 2048 >> 10 = 3072, which is 3.0.
        return (int) ((long) a * b >> 10);
    }

    public static int fixedDiv(int a, int b) {
        // The dividend is shifted first so the quotient keeps its fraction, and a zero divisor
        // throws ArithmeticException. For 1 / 2: (1024 << 10) / 2048 = 512, which is 0.5.
        return (int) (((long) a << 10) / b);
    }

    public static int lerp(int a, int b, int t) {
        // t is a fixed-point fraction, so lerp(0, 100, 512) = 0 + (100 * 512 >> 10) = 50, the
        // midpoint.
        return a + fixedMul(b - a, t);
    }

    public static int random(int n) {
        // Results fall in 0..n-1. Random.nextInt throws when n is not positive.
        return random.nextInt(n);
    }

    /** Index of key in a, searching above low (exclusive) up to high (inclusive); -1 if absent. */
    public static int binarySearch(int[] a, int key, int low, int high) {
        // low is exclusive, so passing -1 and a.length - 1 searches the whole array. The range
        // must be sorted ascending.
        ++low;
        while (low <= high) {
            int mid = (low + high) >> 1;
            if (a[mid] == key) {
                return mid;
            }
            if (a[mid] < key) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return -1;
    }

    public static boolean isTrue(String s) {
        // null gives false. Otherwise surrounding spaces are trimmed and case is ignored, so "
        // TRUE " counts.
        return s != null && s.trim().equalsIgnoreCase("true");
    }

    public static String getProperty(String name, String fallback) {
        String value = midlet.getAppProperty(name);
        return value == null ? fallback : value;
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and is otherwise ignored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static String[] toStringArray(Vector vector) {
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    // ---- resources: each is a file named by its id in hex, inside the current package folder

    public static String loadPackage(int id) {
        // Only builds the folder name, for example 0x1A gives "/1A/". Pass the result to
        // setPackage to make it current.
        return "/" + Integer.toHexString(id).toUpperCase() + "/";
    }

    public static void setPackage(String p) {
        packagePath = p;
    }

    public static InputStream openStream(int id) throws IOException {
        String name = packagePath + Integer.toHexString(id).toUpperCase();
        // getResourceAsStream returns null for a missing file, which becomes an IOException
        // carrying the file name.
        InputStream in = midlet.getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        return in;
    }

    public static byte[] loadData(int id) throws IOException {
        Integer key = new Integer(id);
        byte[] bytes = (byte[]) dataCache.get(key);
        if (bytes == null) {
            InputStream in = openStream(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            // Copies one byte at a time until end of stream.
            while ((n = in.read()) != -1) {
                out.write(n);
            }
            in.close();
            bytes = out.toByteArray();
            dataCache.put(key, bytes);
        }
        return bytes;
    }

    public static void unloadData(int id) {
        dataCache.remove(new Integer(id));
    }

    public static void preload(int id) throws IOException {
        // An id of 0 or an already decoded image is skipped. Any cached raw bytes for the id are
        // removed once decoded.
        if (id != 0 && imageCache.get(new Integer(id)) == null) {
            byte[] bytes = loadData(id);
            imageCache.put(new Integer(id), Image.createImage(bytes, 0, bytes.length));
            unloadData(id);
        }
    }

    public static String getText(int id) {
        // Returns null when the table has no entry for the key.
        return (String) Ghero5.strings.get(Integer.toHexString(id).toUpperCase());
    }

    /**
     * A group file holds: byte variant count, an int sheet image id per variant, byte animation
     * count, then per animation a byte frame count and per frame seven shorts (MotionSolver's
     * frame rows).
     */
    public static void loadGroup(int group, int variant) {
        try {
            // Callers see only an unchecked exception that keeps the message of the IOException.
            loadGroupFiles(group, variant);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static void loadGroupFiles(int group, int variant) throws IOException {
        // The header is parsed once per group, and later variants reuse the table and sheet ids.
        if (frameTables[group] == null) {
            DataInputStream in = new DataInputStream(openStream(GROUP_BASE + group));
            int[] ids = new int[in.readUnsignedByte()];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = in.readInt();
            }
            short[][] table = new short[in.readUnsignedByte()][];
            for (int a = 0; a < table.length; ++a) {
                // Each frame is seven shorts, so a 4-frame animation reads 28 shorts.
                table[a] = new short[in.readUnsignedByte() * 7];
                for (int i = 0; i < table[a].length; ++i) {
                    table[a][i] = in.readShort();
                }
            }
            in.close();
            sheetIds[group] = ids;
            sheets[group] = new Image[ids.length];
            frameTables[group] = table;
        }
        // variant must be below the group's variant count. If a sheet id is 0, preload adds
        // nothing, so the slot stays null and the lookup is repeated on the next call.
        if (sheets[group][variant] == null) {
            preload(sheetIds[group][variant]);
            sheets[group][variant] = (Image) imageCache.get(new Integer(sheetIds[group][variant]));
        }
    }

    // ---- display and loop

    public static GameCanvas createCanvas() {
        // midlet must already be set.
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        canvas.setCommandListener(canvas);
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static void setLoading(boolean b) {
        loading = b;
    }

    public static void setRunning(boolean b) {
        running = b;
    }

    /** The play field and the scenes follow the screen: scenes are scaled to the design size. */
    public static void layout() {
        // The hit line sits 40 px above the bottom. Lanes are centred at 1/6, 3/6 and 5/6 of the
        // width, which on a 240 px screen gives 40, 120 and 200.
        designWidth = screenWidth;
        designHeight = screenHeight;
        hitY = screenHeight - 40;
        for (int i = 0; i < 3; ++i) {
            laneX[i] = screenWidth * (1 + 2 * i) / 6;
        }
    }

    public static void runLoop() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        // elapsed is the real time between ticks, including the work and the 40 ms sleep. A new
        // loop thread starts from the current time, so a pause adds no jump.
        while (activeThread == self) {
            long now = System.currentTimeMillis();
            update((int) (now - last));
            last = now;
            canvas.repaint();
            sleep(40);
        }
    }

    /** Pausing stops the loop thread, so nothing advances until resume. */
    public static void pause(boolean b) {
        if (b) {
            // Clearing the field makes the running loop exit; a later resume starts a fresh
            // thread.
            activeThread = null;
        } else {
            resume();
        }
    }

    public static void resume() {
        if (activeThread == null) {
            // A new thread runs the canvas's run method, and only when no loop thread is recorded.
            activeThread = new Thread(canvas);
            activeThread.start();
        }
    }

    public static void shutdown() {
        // The store is written only if saveGame left progress unsaved.
        if (isSavePending()) {
            writeSave();
        }
    }

    /** Runs task n on a new thread once the task before it has ended. */
    public static void startTask(int n) {
        // The caller blocks until the previous task's thread ends, even when the caller is update
        // or keyEvent holding the lock, so tasks never overlap.
        Thread previous = tasks[currentTask];
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException e) {
            }
        }
        currentTask = n;
        // currentTask is assigned before the thread starts.
        tasks[n] = new Thread(midlet);
        tasks[n].start();
    }

    static void update(int elapsed) {
        synchronized (lock) {
            // Counts every tick, including ticks during loading.
            ++tickCount;
            if (loading || !running) {
                // Each tick starts at most one boot task, and only once the current slot is null:
                // task 0 first, then 11, then 12.
                if (bootStep < BOOT_TASKS.length && tasks[currentTask] == null) {
                    startTask(BOOT_TASKS[bootStep++]);
                }
                return;
            }
            if (currentStage == STAGE_LOADING) {
                // The first running tick moves to the menu and runs task 8, then arms the check
                // below.
                currentStage = STAGE_MENU;
                checkContinue = true;
                startTask(8);
            }
            // menuState is checked only after task 8's slot becomes null.
            if (checkContinue && tasks[8] == null) {
                checkContinue = false;
                if (menuState == 4) {
                    openDialog(TEXT_CONTINUE, DIALOG_CONTINUE);
                }
            }
            if (currentStage == STAGE_MENU) {
                // The menu scene is driven by accumulated time, and the cursor by the time since
                // the last tick.
                sceneTime += elapsed;
                menuScene.update(sceneTime);
                cursor.sprite.update(elapsed);
            } else if (currentStage == STAGE_PLAY) {
                updatePlay(elapsed);
            }
            // Particles advance in every stage, so bursts from play keep moving on the result
            // screen.
            for (int i = 0; i < particles.length; ++i) {
                if (particles[i].alive) {
                    particles[i].update(elapsed);
                }
            }
        }
    }

    public static void commandAction(Command c) {
        int type = c.getCommandType();
        keyEvent(type == Command.BACK || type == Command.EXIT ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT, true);
    }

    public static void keyEvent(int code, boolean pressed) {
        // Key releases are ignored, and so is all input while booting.
        if (!pressed || loading || !running) {
            return;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for codes that are not valid keys;
            // action then stays 0.
            action = canvas.getGameAction(code);
        } catch (Exception e) {
        }
        boolean fire = action == Canvas.FIRE || code == Canvas.KEY_NUM5;
        synchronized (lock) {
            // An open dialog takes all input before the stage does.
            if (dialogText != null) {
                if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
                    // Any direction flips between option 0 and option 1.
                    dialogChoice ^= 1;
                } else if (fire || code == KEY_SOFT_LEFT) {
                    closeDialog(dialogChoice == 0);
                } else if (code == KEY_SOFT_RIGHT) {
                    // back only closes the question
                    dialogText = null;
                }
                return;
            }
            switch (currentStage) {
                case STAGE_MENU:
                    if (action == Canvas.UP || action == Canvas.DOWN) {
                        // Adding length - 1 steps back one place with wraparound: with 7 items, UP
                        // from 0 gives 6.
                        selection = (selection + (action == Canvas.UP ? menuItems.length - 1 : 1)) % menuItems.length;
                        cursor.reset();
                    } else if (fire || code == KEY_SOFT_LEFT) {
                        choose(menuActions[selection]);
                    }
                    break;
                case STAGE_SONGS:
                    if (action == Canvas.UP || action == Canvas.DOWN) {
                        songIndex = (songIndex + (action == Canvas.UP ? songs.length - 1 : 1)) % songs.length;
                    } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                        // The nine cells form a 3x3 grid, row cell / 3. LEFT adds 8, which is one
                        // step back mod 9, so 0 goes to 8.
                        cell = (cell + (action == Canvas.LEFT ? 8 : 1)) % 9;
                    } else if (fire) {
                        startPlay();
                    } else if (code == KEY_SOFT_RIGHT) {
                        currentStage = STAGE_MENU;
                    }
                    break;
                case STAGE_PLAY:
                    // The lanes are left or 4 for lane 0, fire or 5 for lane 1, and right or 6 for
                    // lane 2.
                    if (action == Canvas.LEFT || code == Canvas.KEY_NUM4) {
                        hitLane(0);
                    } else if (fire) {
                        hitLane(1);
                    } else if (action == Canvas.RIGHT || code == Canvas.KEY_NUM6) {
                        hitLane(2);
                    }
                    break;
                case STAGE_RESULT:
                    if (fire || code == KEY_SOFT_LEFT || code == KEY_SOFT_RIGHT) {
                        // Task 7 is started before returning to the song list.
                        startTask(7);
                        currentStage = STAGE_SONGS;
                    }
                    break;
                case STAGE_TEXT:
                    if (action == Canvas.UP && textScroll > 0) {
                        --textScroll;
                    } else if (action == Canvas.DOWN && textScroll < textLines[1].length - textRows()) {
                        ++textScroll;
                    } else if (code == KEY_SOFT_RIGHT) {
                        currentStage = STAGE_MENU;
                    }
                    break;
                default:
                    // Any stage without its own case returns to the menu on fire or the right soft
                    // key.
                    if (fire || code == KEY_SOFT_RIGHT) {
                        currentStage = STAGE_MENU;
                    }
            }
        }
    }

    private static void choose(int menuAction) {
        switch (menuAction) {
            case ACTION_SONGS:
                currentStage = STAGE_SONGS;
                break;
            case ACTION_SCORES:
                currentStage = STAGE_SCORES;
                break;
            case ACTION_RESET:
                openDialog(TEXT_RESET, DIALOG_RESET);
                break;
            case ACTION_HELP:
            case ACTION_ABOUT:
                // The 16 px narrower wrap width matches the 8 px margins used when the text is
                // painted.
                textLines = font.wrapText(getText(menuAction == ACTION_HELP ? TEXT_HELP : TEXT_ABOUT), screenWidth - 16);
                textScroll = 0;
                currentStage = STAGE_TEXT;
                break;
            case ACTION_EXIT:
                openDialog(TEXT_EXIT, DIALOG_EXIT);
        }
    }

    private static void openDialog(int textId, int kind) {
        dialogText = getText(textId);
        dialogKind = kind;
        dialogChoice = 0;
    }

    private static void closeDialog(boolean yes) {
        dialogText = null;
        // the continue question asks whether to keep the saved progress
        boolean reset = dialogKind == DIALOG_CONTINUE ? !yes : yes && dialogKind == DIALOG_RESET;
        if (reset) {
            // startTask joins task 10 before starting task 6, so they run in that order.
            startTask(10);
            startTask(6);
        } else if (yes && dialogKind == DIALOG_EXIT) {
            shutdown();
            // types 2 and 3 leave through LogoCanvas's exit screen, which startApp opens
            if (Ghero5.gameType == 2 || Ghero5.gameType == 3) {
                Ghero5.pauseAllowed = true;
                midlet.startApp();
            } else {
                // The loop is stopped before task 3 runs.
                activeThread = null;
                startTask(3);
            }
        }
    }

    private static int textRows() {
        // Lines that fit above a 40 px margin; a 320 px screen with 14 px lines gives 280 / 14 =
        // 20.
        return (screenHeight - 40) / font.getLineHeight();
    }

    // ---- play

    /** The chart comes from the song id, the cell and the song's level: deeper rows are denser. */
    private static void startPlay() {
        SongHeader song = songs[songIndex];
        if (!song.active) {
            return;
        }
        // The seed makes the lanes repeatable for the same song, cell and level.
        Random chart = new Random(song.id * 131 + cell * 17 + song.level);
        // Example: cell 4 (row 1) at level 2 gives 12 + 6 + 2 = 20 notes with a gap of max(250,
        // 700 - 150 - 40) = 510 ms. Rows deeper down and higher levels give more, closer notes,
        // never closer than 250 ms.
        int count = 12 + 6 * (cell / 3) + song.level;
        int gap = Math.max(250, 700 - 150 * (cell / 3) - 20 * song.level);
        noteTimes = new int[count];
        noteLanes = new byte[count];
        noteState = new byte[count];
        for (int i = 0; i < count; ++i) {
            // The first note is due at FALL_TIME, so it starts falling at the top when play
            // begins. In the example, the last note is due at 1500 + 19 * 510 = 11190.
            noteTimes[i] = FALL_TIME + i * gap;
            noteLanes[i] = (byte) chart.nextInt(3);
        }
        playing = song;
        songTime = score = streak = hits = 0;
        currentStage = STAGE_PLAY;
    }

    private static void updatePlay(int elapsed) {
        songTime += elapsed;
        for (int i = 0; i < noteTimes.length; ++i) {
            // A waiting note more than HIT_WINDOW late becomes missed and breaks the streak.
            if (noteState[i] == 0 && songTime - noteTimes[i] > HIT_WINDOW) {
                noteState[i] = 2;
                streak = 0;
            }
        }
        // Play ends 1000 ms after the last note's time, 12190 in the example above.
        if (songTime > noteTimes[noteTimes.length - 1] + 1000) {
            finishPlay();
        }
    }

    private static void hitLane(int lane) {
        for (int i = 0; i < noteTimes.length; ++i) {
            // Times ascend, so the earliest waiting note in the lane within 150 ms either side is
            // taken.
            if (noteState[i] == 0 && noteLanes[i] == lane && Math.abs(noteTimes[i] - songTime) <= HIT_WINDOW) {
                noteState[i] = 1;
                ++streak;
                ++hits;
                // Uses the streak after the increment, so consecutive hits score 60, 70, 80 and so
                // on.
                score += 50 + 10 * streak;
                // Up to four free particles are spawned; if all are alive, none are.
                for (int p = 0, n = 0; p < particles.length && n < 4; ++p) {
                    if (!particles[p].alive) {
                        particles[p].spawn(laneX[lane], hitY, streak);
                        ++n;
                    }
                }
                return;
            }
        }
        // A press that hits nothing resets the streak.
        streak = 0;
    }

    private static void finishPlay() {
        // Stars run from 0 to 5 with integer division: 13 hits out of 20 notes gives 65 / 20 = 3.
        stars = hits * 5 / noteTimes.length;
        // The cell gives row cell / 3 and column cell % 3.
        playing.updateCell((byte) (cell / 3), (byte) (cell % 3), score, (byte) stars);
        startTask(5);
        unlocked = -1;
        // Only with 3 or more stars, and only the first locked song after this one, is unlocked.
        // Its flag is set and task 9 runs.
        for (int i = songIndex + 1; stars >= 3 && i < songs.length; ++i) {
            if (!songs[i].active) {
                songs[i].active = true;
                flags[i] = true;
                unlocked = i;
                startTask(9);
                break;
            }
        }
        currentStage = STAGE_RESULT;
    }

    // ---- boot work

    public static void loadStartup() {
        loadRecords();
    }

    /** The action of each menuItems entry, under the same conditions as task 11's labels. */
    public static void buildMenu() {
        // Entries must follow the same order as the labels, or actions shift against them. With
        // every option off there are 6 entries and exit is the last.
        int[] actions = new int[menuItems.length];
        int n = 0;
        actions[n++] = ACTION_SONGS;
        actions[n++] = ACTION_SCORES;
        if (features[0]) {
            actions[n++] = ACTION_NONE;
        }
        actions[n++] = ACTION_RESET;
        if (hasExtraEntry) {
            actions[n++] = ACTION_NONE;
        }
        actions[n++] = ACTION_HELP;
        actions[n++] = ACTION_ABOUT;
        if (extrasEnabled) {
            actions[n++] = ACTION_NONE;
            actions[n++] = ACTION_NONE;
        }
        actions[n] = ACTION_EXIT;
        menuActions = actions;
    }

    public static void initScreens() throws IOException {
        // Read from the current package folder.
        menuScene = new Scene(new DataInputStream(openStream(SCENE_MENU)));
    }

    public static void finishInit() {
        selection = 0;
        sceneTime = 0;
        menuScene.running = true;
    }

    /** The song data: a byte count, then that many SongHeader.read records. */
    public static void initGame() throws IOException {
        // dataReader must be set before this runs.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataReader.data));
        SongHeader[] list = new SongHeader[in.readUnsignedByte()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = new SongHeader();
            list[i].read(in);
            // Each song is reset before applyProgress, so saved values overwrite the defaults.
            list[i].reset();
        }
        songs = list;
        applyProgress();
    }

    public static void prepareGame() throws IOException {
        cursor = new Cursor();
        cursor.sprite.addKeyNoMirror(3, 0);
        cursor.play(0);
        // A fixed pool of 24 particles; hitLane reuses whichever are not alive.
        particles = new Particle[24];
        for (int i = 0; i < particles.length; ++i) {
            particles[i] = new Particle();
        }
        Particle.initBounds();
    }

    // ---- saving

    public static void loadRecords() {
        RecordStore store = null;
        try {
            // The store is created if missing. Record ids start at 1, so slot i is record i + 1,
            // and only ids below getNextRecordID are read.
            store = RecordStore.openRecordStore(STORE, true);
            byte[][] read = new byte[2][];
            for (int i = 0; i < read.length && i + 1 < store.getNextRecordID(); ++i) {
                read[i] = store.getRecord(i + 1);
            }
            // records is replaced only when every read succeeds.
            records = read;
        } catch (Exception e) {
            // records stay as they were
        } finally {
            close(store);
        }
    }

    public static boolean hasSaveData() {
        return records != null && records[0] != null;
    }

    /**
     * Progress record: per song its int id, the nine scores as ints (row by row), the nine move
     * bytes and the int move count.
     */
    public static void saveGame() throws IOException {
        // Each song takes 4 + 36 + 9 + 4 = 53 bytes, so five songs make 265. Each moveGrid row is
        // written whole and read back as three of the nine bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int s = 0; s < songs.length; ++s) {
            out.writeInt(songs[s].id);
            for (int i = 0; i < 9; ++i) {
                out.writeInt(songs[s].scoreGrid[i / 3][i % 3]);
            }
            out.write(songs[s].moveGrid[0]);
            out.write(songs[s].moveGrid[1]);
            out.write(songs[s].moveGrid[2]);
            out.writeInt(songs[s].moveCount);
        }
        keepRecord(0, bytes);
        // Only records changes here; writeSave or shutdown puts it in the store.
        savePending = true;
    }

    public static boolean isSavePending() {
        return savePending;
    }

    public static void writeSave() {
        try {
            storeRecords();
            // On failure savePending stays true, so shutdown tries again.
            savePending = false;
        } catch (Exception e) {
        }
    }

    public static boolean getFlag(int i) {
        return flags[i];
    }

    /** Flags record: the key int, the version int, then the n flags as booleans. */
    public static void saveFlags(int key, int version, boolean[] values, int n) throws Exception {
        // 8 header bytes plus one byte per flag. The store is written at once, along with any
        // pending progress record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(key);
        out.writeInt(version);
        for (int i = 0; i < n; ++i) {
            out.writeBoolean(values[i]);
        }
        keepRecord(1, bytes);
        storeRecords();
    }

    public static void resetProgress() {
        try {
            // The whole store goes, so both records are cleared together.
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // no store yet
        }
        records = null;
        savePending = false;
        // The flag array and every song's progress return to their defaults.
        flags = new boolean[31];
        for (int i = 0; i < songs.length; ++i) {
            songs[i].reset();
        }
    }

    private static void keepRecord(int index, ByteArrayOutputStream bytes) {
        // When first created, the other slot stays null and is stored as an empty record.
        if (records == null) {
            records = new byte[2][];
        }
        records[index] = bytes.toByteArray();
    }

    private static void storeRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            for (int i = 0; i < records.length; ++i) {
                // An empty record keeps the two slots at record ids 1 and 2.
                byte[] bytes = records[i] == null ? new byte[0] : records[i];
                // Existing ids are overwritten. New records take the next id, which matches i + 1
                // when slots are added in order.
                if (i + 1 < store.getNextRecordID()) {
                    store.setRecord(i + 1, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            }
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            // Errors, including a null store from a failed open, are ignored.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void applyProgress() throws IOException {
        if (records == null) {
            return;
        }
        if (records[0] != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[0]));
            // Blocks are read until the bytes run out; ids that match no song are read and
            // skipped.
            while (in.available() > 0) {
                int id = in.readInt();
                int[] best = new int[9];
                for (int i = 0; i < 9; ++i) {
                    best[i] = in.readInt();
                }
                byte[] moves = new byte[9];
                in.readFully(moves);
                int moveCount = in.readInt();
                for (int s = 0; s < songs.length; ++s) {
                    if (songs[s].id == id) {
                        for (int i = 0; i < 9; ++i) {
                            songs[s].scoreGrid[i / 3][i % 3] = best[i];
                            songs[s].moveGrid[i / 3][i % 3] = moves[i];
                        }
                        songs[s].moveCount = moveCount;
                    }
                }
            }
        }
        if (records[1] != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[1]));
            // The key is compared first. A mismatch leaves every flag as it was, while a record
            // too short for all 31 flags throws EOFException out of initGame.
            if (in.readInt() == FLAGS_KEY && in.readInt() == FLAGS_VERSION) {
                for (int i = 0; i < flags.length; ++i) {
                    flags[i] = in.readBoolean();
                    // Flag i activates song i when that song exists.
                    if (flags[i] && i < songs.length) {
                        songs[i].active = true;
                    }
                }
            }
        }
    }

    // ---- drawing

    public static void beginDraw(Graphics g) {
        saved[0] = g.getClipX();
        saved[1] = g.getClipY();
        saved[2] = g.getClipWidth();
        saved[3] = g.getClipHeight();
        saved[4] = g.getColor();
    }

    public static void endDraw(Graphics g) {
        g.setClip(saved[0], saved[1], saved[2], saved[3]);
        g.setColor(saved[4]);
    }

    /** A w*h box filled with colour (r1, g1, b1) and outlined with (r2, g2, b2). */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2) {
        g.setColor(r1, g1, b1);
        g.fillRect(x, y, w, h);
        g.setColor(r2, g2, b2);
        // The outline is drawn at w - 1 by h - 1 so it stays inside the filled box.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void paint(Graphics g) {
        // Each frame resets the clip and clears to black before drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (loading || !running || currentStage == STAGE_LOADING) {
            g.setColor(0xffffff);
            g.drawRect(20, screenHeight / 2, screenWidth - 40, 8);
            // The bar fills in proportion to boot tasks started: on a 240 px screen, one of three
            // fills 200 * 1 / 3 = 66 px.
            g.fillRect(20, screenHeight / 2, (screenWidth - 40) * bootStep / BOOT_TASKS.length, 8);
            return;
        }
        int lineHeight = font.getLineHeight();
        switch (currentStage) {
            case STAGE_MENU: {
                menuScene.paint(g);
                // The labels are centred vertically as a block.
                int top = (screenHeight - menuItems.length * lineHeight) / 2;
                for (int i = 0; i < menuItems.length; ++i) {
                    font.drawAnchoredString(g, menuItems[i], screenWidth / 2, top + i * lineHeight, Graphics.HCENTER);
                }
                // The cursor sits 24 px left of the centred label's left edge.
                cursor.sprite.draw(g, screenWidth / 2 - font.stringWidth(menuItems[selection]) / 2 - 24, top + selection * lineHeight);
                break;
            }
            case STAGE_SONGS: {
                for (int i = 0; i < songs.length; ++i) {
                    font.drawString(g, (i == songIndex ? "> " : "  ") + title(songs[i]) + (songs[i].active ? "" : " - " + getText(TEXT_LOCKED)), 8, 8 + i * lineHeight);
                }
                SongHeader song = songs[songIndex];
                // Shows the best score of the selected cell with a 1-based row and column, for
                // example "2-2" for cell 4.
                smallFont.drawString(g, getText(TEXT_BEST) + " " + (cell / 3 + 1) + "-" + (cell % 3 + 1) + ": " + song.scoreGrid[cell / 3][cell % 3], 8, screenHeight - 2 * lineHeight);
                break;
            }
            case STAGE_PLAY: {
                g.setColor(0x404040);
                g.drawLine(0, hitY, screenWidth, hitY);
                for (int i = 0; i < noteTimes.length; ++i) {
                    int ahead = noteTimes[i] - songTime;
                    if (noteState[i] == 0 && ahead < FALL_TIME) {
                        g.setColor(LANE_COLOURS[noteLanes[i]]);
                        // y runs from 0 when a note is FALL_TIME ahead to hitY when it is due:
                        // with hitY 280 and 750 ms ahead, it is drawn at 140. Late notes still in
                        // the window are drawn below the line.
                        g.fillRect(laneX[noteLanes[i]] - 12, hitY - ahead * hitY / FALL_TIME - 4, 24, 8);
                    }
                }
                largeFont.drawChars(g, digits(score), 8, 8);
                break;
            }
            case STAGE_RESULT: {
                largeFont.drawChars(g, digits(score), 8, 8);
                font.drawString(g, getText(TEXT_STARS) + " " + stars + "/5", 8, 40);
                if (unlocked >= 0) {
                    font.drawString(g, getText(TEXT_UNLOCKED), 8, 40 + lineHeight);
                }
                break;
            }
            case STAGE_SCORES: {
                for (int i = 0; i < songs.length; ++i) {
                    font.drawString(g, title(songs[i]) + ": " + songs[i].totalBest() + " " + getText(TEXT_PLAYS) + " " + songs[i].moveCount, 8, 8 + i * lineHeight);
                }
                break;
            }
            case STAGE_TEXT: {
                // Rows are limited by the lines left after the scroll position.
                int rows = Math.min(textRows(), textLines[1].length - textScroll);
                for (int i = 0; i < rows; ++i) {
                    int line = textScroll + i;
                    font.drawCharsClipped(g, textLines[0], textLines[1][line], textLines[2][line], 8, 8 + i * lineHeight, 0, 0, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Particles are drawn over every stage.
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i].alive) {
                particles[i].draw(g);
            }
        }
        if (dialogText != null) {
            // The box is four lines tall and centred, with the question on its upper line.
            drawFrame(g, 10, screenHeight / 2 - 2 * lineHeight, screenWidth - 20, 4 * lineHeight, 0, 0, 0, 255, 255, 255);
            font.drawAnchoredString(g, dialogText, screenWidth / 2, screenHeight / 2 - 3 * lineHeight / 2, Graphics.HCENTER);
            for (int i = 0; i < 2; ++i) {
                // The options sit at one quarter and three quarters of the width, so dialogOptions
                // needs at least two entries.
                font.drawAnchoredString(g, (dialogChoice == i ? "> " : "") + dialogOptions[i], screenWidth * (1 + 2 * i) / 4, screenHeight / 2, Graphics.HCENTER);
            }
        }
    }

    private static String title(SongHeader song) {
        return song.hasTitle ? song.stringFields[3] : song.stringFields[0];
    }

    /** The score's digits, each drawn through digitChars. */
    private static char[] digits(int n) {
        char[] chars = String.valueOf(n).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Each digit indexes digitChars, which therefore needs ten entries for '0' to '9'.
            chars[i] = digitChars[chars[i] - '0'];
        }
        return chars;
    }
}
