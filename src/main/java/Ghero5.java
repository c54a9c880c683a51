/*
 * Entry point of the application. The constructor reads an application property into gameType and
 * the mode flags, registers itself with GameMidlet and creates the game canvas. startApp parses
 * /text.txt into strings on its first call. It then, depending on mode, shows a LogoCanvas or
 * brings back the game canvas and resumes it. run carries out the background task selected by
 * GameMidlet.currentTask and keeps GameMidlet.runningTasks and the tasks table up to date around
 * it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Ghero5 extends MIDlet implements Runnable {
    private static GameCanvas gameCanvas;
    private static Displayable currentDisplayable;
    /**
     * Set in the constructor: 1 sets singlePlayer, 2 or 3 set networkPlay, and any other value
     * sets neither.
     */
    public static int gameType = 0;
    public static boolean singlePlayer = false;
    public static boolean networkPlay = false;
    public static boolean pauseAllowed = false;
    // raised while the phone has paused the MIDlet
    public static boolean hidden = false;
    private static LogoCanvas menuScreen = null;
    /**
     * Keys are upper-cased names from /text.txt, filled once on the first startApp; the table
     * stays empty if that file is missing or unreadable.
     */
    public static Hashtable strings = new Hashtable();
    public static String aboutLabel = "ABOUT";
    public static String careerLabel = "CAREER";
    public static String achievementsLabel = "ACHIEVEMENTS";
    public static String appearanceLabel = "APPEARANCE";
    public static String unlocksLabel = "UNLOCKS";
    public static String practiceLabel = "PRACTICE";
    public static String leaderboardsLabel = "LEADERBOARDS";
    /**
     * Keeps the text file from being parsed again when startApp runs after a pause.
     */
    private static boolean firstStart = true;

    public Ghero5() {
        String gameTypeValue = this.getAppProperty("Glu_Game_Type");
        // A missing property means 0; a value that is not a whole number makes parseInt throw out
        // of the constructor.
        gameType = gameTypeValue != null ? Integer.parseInt(gameTypeValue.trim()) : 0;
        switch (gameType) {
            case 1: {
                singlePlayer = true;
                break;
            }
            case 2: 
            case 3: {
                networkPlay = true;
            }
        }
        GameMidlet.midlet = this;
        // The canvas is recorded as currentDisplayable so startApp can restore it, and resume only
        // while it is still the game canvas.
        Ghero5.currentDisplayable = gameCanvas = GameMidlet.createCanvas();
        GameMidlet.setLoading(true);
    }

    public void destroyApp(boolean unconditional) {
        GameMidlet.activeThread = null;
        GameMidlet.shutdown();
    }

    public void pauseApp() {
        hidden = true;
        // In network or pauseAllowed mode, pausing only raises hidden and the LogoCanvas flag,
        // and GameMidlet.pause is not called.
        if (pauseAllowed || networkPlay) {
            LogoCanvas.paused = true;
            return;
        }
        GameMidlet.pause(true);
    }

    public void startApp() {
        hidden = false;
        if (firstStart) {
            InputStream inputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                inputStream = this.getClass().getResourceAsStream("/text.txt");
                // A missing resource jumps to the catch below, so startup goes on with an empty
                // strings table.
                if (inputStream == null) {
                    throw new IllegalArgumentException();
                }
                byteArrayOutputStream = new ByteArrayOutputStream();
                int n;
                // The whole file is collected as bytes and only then decoded as UTF-8, so
                // multi-byte characters are never split across reads.
                while ((n = inputStream.read()) != -1) {
                    byteArrayOutputStream.write(n);
                }
                // one "KEY=value" entry per line; '$' in a value stands for a line break
                String text = new String(byteArrayOutputStream.toByteArray(), "UTF-8").trim();
                int lineStart = 0;
                // Only the first '=' splits, so values may contain '='.
                // Lines without one are skipped, and a repeated key keeps its last value. Trimming
                // also removes a trailing '\r', so "Title = Play$Now\r" stores "TITLE" ->
                // "Play\nNow".
                int lineEnd = text.indexOf('\n');
                while (lineEnd != -1) {
                    String line = text.substring(lineStart, lineEnd);
                    int separator = line.indexOf('=');
                    if (separator != -1) {
                        String key = line.substring(0, separator).trim().toUpperCase();
                        String value = line.substring(separator + 1).replace('$', '\n').trim();
                        strings.put(key, value);
                    }
                    lineStart = lineEnd + 1;
                    lineEnd = text.indexOf('\n', lineEnd + 1);
                }
                // The text after the last '\n', or the whole text when there is none, is never
                // reached by the loop and gets the same key and value treatment here.
                int separator = text.substring(lineStart).indexOf('=');
                if (separator != -1) {
                    String key = text.substring(lineStart).substring(0, separator).trim().toUpperCase();
                    String value = text.substring(lineStart).substring(separator + 1).replace('$', '\n').trim();
                    strings.put(key, value);
                }
            }
            catch (Exception exception) {
                // A parse failure only prints a trace; entries stored before it remain.
                exception.printStackTrace();
            }
            finally {
                // Both streams are closed even after a failure, and errors while closing are
                // ignored.
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    }
                    catch (Exception exception) {}
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception exception) {}
                }
            }
            // Cleared even when reading failed, so the file is tried once per run.
            firstStart = false;
        }
        // In network mode the first call only builds the LogoCanvas with mode 0 and returns
        // without calling setCurrent. Later calls clear LogoCanvas.paused, then either finish the
        // LogoCanvas once its frame index has reached the last entry of script (large screen) or
        // logoImages (otherwise), or show it again.
        if (networkPlay) {
            if (menuScreen == null) {
                menuScreen = new LogoCanvas(0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                return;
            }
            if (LogoCanvas.paused) {
                LogoCanvas.paused = false;
            }
            // When the checked array is null the finish branch is skipped and the LogoCanvas is
            // shown again.
            if (menuScreen.largeScreen && menuScreen.script != null && LogoCanvas.frameIndex >= menuScreen.script.length - 1 || !menuScreen.largeScreen && menuScreen.logoImages != null && LogoCanvas.frameIndex >= menuScreen.logoImages.length - 1) {
                menuScreen.finish();
                return;
            }
            Display.getDisplay(this).setCurrent(menuScreen);
            return;
        }
        // The same for pauseAllowed, but built with LogoCanvas.exitMode and with no
        // end-of-sequence check.
        if (pauseAllowed) {
            if (menuScreen == null) {
                menuScreen = new LogoCanvas(LogoCanvas.exitMode, GameMidlet.screenWidth, GameMidlet.screenHeight);
                return;
            }
            Display.getDisplay(this).setCurrent(menuScreen);
            return;
        }
        // Plain mode drops any LogoCanvas, restores the recorded displayable if another one is
        // current, and resumes only when that displayable is the game canvas.
        menuScreen = null;
        if (Ghero5.currentDisplayable != null) {
            if (GameMidlet.display.getCurrent() != Ghero5.currentDisplayable) {
                GameMidlet.display.setCurrent(Ghero5.currentDisplayable);
            }
        }
        if (Ghero5.currentDisplayable == gameCanvas) {
            GameMidlet.resume();
        }
    }

    public void run() {
        // runningTasks rises before the task and falls in finally, so the count comes back down
        // even when the task throws; the tasks slot for currentTask is cleared the same way. Task
        // numbers with no case, such as 1 and 4, do nothing beyond this bookkeeping.
        ++GameMidlet.runningTasks;
        try {
            switch (GameMidlet.currentTask) {
                case 0: {
                    GameMidlet.loadStartup();
                    break;
                }
                case 2: {
                    this.platformRequest(null);
                    GameMidlet.sleep(100L);
                    this.notifyDestroyed();
                    break;
                }
                case 3: {
                    this.notifyDestroyed();
                    break;
                }
                case 5: {
                    GameMidlet.saveGame();
                    break;
                }
                case 6: {
                    // Records are dropped first so loadRecords reads them afresh.
                    GameMidlet.records = null;
                    GameMidlet.loadRecords();
                    break;
                }
                case 7: {
                    if (!GameMidlet.isSavePending()) break;
                    GameMidlet.writeSave();
                    break;
                }
                case 8: {
                    // Records are loaded only if not yet present. If they are still missing
                    // afterwards, menuState is left as it was; otherwise it becomes 4 when save
                    // data exists and 0 when not.
                    if (GameMidlet.records == null) {
                        GameMidlet.loadRecords();
                    }
                    if (GameMidlet.records == null) break;
                    if (GameMidlet.hasSaveData()) {
                        GameMidlet.menuState = 4;
                        break;
                    }
                    GameMidlet.menuState = 0;
                    break;
                }
                case 9: {
                    // Flags 0 to 30 are copied in order and saved together under FLAGS_KEY and
                    // FLAGS_VERSION.
                    boolean[] flags = new boolean[31];
                    for (int i = 0; i < 31; ++i) {
                        flags[i] = GameMidlet.getFlag(i);
                    }
                    GameMidlet.saveFlags(GameMidlet.FLAGS_KEY, GameMidlet.FLAGS_VERSION, flags, 31);
                    break;
                }
                case 10: {
                    GameMidlet.resetProgress();
                    break;
                }
                case 11: {
                    GameMidlet.setPackage(GameMidlet.loadPackage(621937010));
                    // The loaded block is wrapped in a new GameMidlet reader first and unloaded
                    // right after.
                    GameMidlet.dataReader = new GameMidlet(GameMidlet.loadData(33554885));
                    GameMidlet.unloadData(33554885);
                    GameMidlet.preload(184549907);
                    GameMidlet.preload(184549895);
                    GameMidlet.preload(184549837);
                    GameMidlet.preload(0);
                    GameMidlet.preload(0);
                    GameMidlet.preload(0);
                    GameMidlet.digitChars = GameMidlet.getText(570360237).toCharArray();
                    GameMidlet.punctuationChars = GameMidlet.getText(570360363).toCharArray();
                    GameMidlet.letterChars = GameMidlet.getText(570360250).toCharArray();
                    // Entries are appended in this order: two chosen by features[2], one if
                    // features[0], one always, one if hasExtraEntry, two always, two if
                    // extrasEnabled and a last one. The list therefore holds 6 to 10 entries,
                    // within the initial capacity of 20.
                    Vector vector = new Vector(20);
                    if (GameMidlet.features[2]) {
                        vector.addElement(GameMidlet.getText(0));
                        vector.addElement(GameMidlet.titles[3]);
                    } else {
                        vector.addElement(GameMidlet.getText(570360348));
                        vector.addElement(GameMidlet.getText(570360359));
                    }
                    if (GameMidlet.features[0]) {
                        // customTitle replaces the looked-up text whenever it is set.
                        vector.addElement(GameMidlet.customTitle == null ? GameMidlet.getText(570360283) : GameMidlet.customTitle);
                    }
                    vector.addElement(GameMidlet.getText(570360285));
                    if (GameMidlet.hasExtraEntry) {
                        vector.addElement(GameMidlet.getText(570360253));
                    }
                    vector.addElement(GameMidlet.getText(570360330));
                    vector.addElement(GameMidlet.getText(570360320));
                    if (GameMidlet.extrasEnabled) {
                        vector.addElement(GameMidlet.getText(570360266));
                        vector.addElement(GameMidlet.getText(570360284));
                    }
                    vector.addElement(GameMidlet.getText(570360343));
                    GameMidlet.menuItems = GameMidlet.toStringArray(vector);
                    GameMidlet.buildMenu();
                    GameMidlet.dialogOptions = new String[]{GameMidlet.getText(570360336), GameMidlet.getText(570360346)};
                    GameMidlet.font = new BitmapFont(-1099511627768L);
                    GameMidlet.smallFont = new BitmapFont(-1099511627768L);
                    GameMidlet.largeFont = new BitmapFont(144117412919247363L);
                    GameMidlet.initScreens();
                    GameMidlet.loadGroup(3, 0);
                    GameMidlet.loadGroup(5, 0);
                    GameMidlet.finishInit();
                    break;
                }
                case 12: {
                    GameMidlet.initGame();
                    GameMidlet.getText(570360188).toString();
                    GameMidlet.prepareGame();
                    GameMidlet.font = new BitmapFont(-1099511627768L);
                    GameMidlet.setLoading(false);
                    // The screen size is taken from the canvas before layout, and tickCount is
                    // reset only after the game is marked running.
                    GameMidlet.setScreenSize(GameMidlet.canvas.getWidth(), GameMidlet.canvas.getHeight());
                    GameMidlet.layout();
                    CacheSettings.checkCacheSupport();
                    GameMidlet.setRunning(true);
                    GameMidlet.tickCount = 0;
                }
            }
        }
        catch (Exception exception) {
            // a failed task is dropped
        }
        finally {
            --GameMidlet.runningTasks;
            GameMidlet.tasks[GameMidlet.currentTask] = null;
        }
    }
}
