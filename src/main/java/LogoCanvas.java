/*
 * Shows a full-screen startup sequence on a MIDP canvas: a logo with an optional star rating, a
 * sound prompt, then a scripted frame animation, or, in exit mode, a confirm-or-exit screen. The
 * constructor reads application properties, loads images and an optional audio player, makes the
 * canvas current and starts a thread that runs run(). run() works through the phases in a fixed
 * order, each loop kept alive by a boolean flag that keyPressed or the loop itself clears, while
 * paint() draws the first phase whose flag is set. When the loops end, finish() either restarts
 * the midlet and drops the images, or opens a link and destroys the midlet. hideNotify and
 * showNotify share the static paused flag with run and finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 动画/音乐播放页面
 * 支持大小屏幕
 */
public final class LogoCanvas extends Canvas implements Runnable {
    /**
     * Logical drawing size, which can be larger than the width and height passed in; see the
     * constructor.
     */
    private int screenWidth;
    private int screenHeight;
    
    /**
     * Set by keyPressed from the sound prompt: confirm turns it on, back turns it off. It is
     * static, so every instance shares it. run checks it when the animation reaches its first
     * frame.
     */
    public static boolean soundEnabled = false;
    
    /**
     * Phase flags, checked in this order by both run and paint; whichever flag is set first
     * decides what is drawn.
     */
    private boolean animating = true;
    private boolean showingLogo = true;
    private boolean showingMenu;
    /**
     * True when the adjusted screen height is at least 208. It selects six logo frames, the
     * background and the scripted lane animation instead of three images shown one after another.
     */
    public boolean largeScreen; 
    
    /**
     * Number of filled stars out of five, read from the "star" property. At 0 no stars are drawn
     * and the logo is centred instead.
     */
    private int starCount; 
    /**
     * Picks the audio resource: 0 is MIDI, 1 is WAV, 2 is MP3.
     */
    private int soundType = 0; 

    
    private Player player; 
    private Image bgImage; 
    private Image smallLogo; 
    /**
     * Frames logo0..logoN: six on large screens, three on small ones. Index 2 is also the logo
     * drawn beside the stars on large screens, and index 5 is the lane sprite used with script
     * image code 5.
     */
    public Image[] logoImages; 
    private Image gameLogo; 
    private Image soundAskImage; 
    /**
     * Holds two star states side by side; drawStar shows only one half of its width at a time.
     */
    private Image starImage; 
    private Image logo51Image; 
    private Image logo52Image; 
    private static Image moreGameImage; 
    
    /**
     * Left edge of the logo-plus-stars row, computed in loadImages.
     */
    private int starsX; 
    private int logoY; 
    private int starSpacing; 
    /**
     * Extra vertical shift added to every lane sprite; nonzero only for a 320-pixel screen height.
     */
    private int extraOffsetY; 
    /**
     * Vertical shift for the logo51 and logo52 sprites; nonzero only for a 320-pixel screen
     * height.
     */
    private int altOffsetY; 
    /**
     * Static and only ever set to true here, so after one instance reads the property, later
     * instances keep the swapped soft-key mapping.
     */
    private static boolean softkeysReversed = false; 
    private boolean showingMoreGame = false; 
    /**
     * Set by the confirm key on the exit screen; finish then opens a link before it destroys the
     * midlet.
     */
    private boolean exitRequested = false; 
    
    
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run closes the player and
     * idles, and finish in mode 0 returns at once.
     */
    public static boolean paused = false;
    
    
    private boolean disposed = false;
    
    
    /**
     * The mode value that selects the exit screen instead of the logo sequence.
     */
    public static int exitMode = 1;
    
    private int mode;
    
    /**
     * Set by paint whenever the canvas is not 240x320. While it is set, keys are ignored and the
     * animation loop only sleeps.
     */
    private boolean notPortrait = false;

    
    /**
     * Cleared by stopThread. The loops in run test their own flags rather than this field.
     */
    private volatile Thread thread;
    
    /**
     * Time the previous animation frame finished, used to keep at least frameDelay milliseconds
     * between frames.
     */
    private long lastFrameTime = 0;
    
    
    private static int frameDelay = 40;
    
    /**
     * Static row index into script on large screens, or index into logoImages on small ones.
     * showNotify compares it with the last row to decide whether the animation has ended.
     */
    public static int frameIndex = 0;
    
    /**
     * Horizontal centres of the three animation lanes. loadImages overwrites them for 208x208 and
     * 320-high screens.
     */
    private int[] lanePositions = {35, 88, 140};
    
    /**
     * Vertical offsets added to the base lane y. For example, row 0 puts each lane sprite at 100 +
     * stepOffsets[6] (2) + extraOffsetY, which is 102 on the default layout or 160 when
     * extraOffsetY is 58.
     */
    private int[] stepOffsets = {16, 14, 5, 1, -3, -2, 2};
    
    /**
     * Offset slots with image code 5 hold one of these values, and paint picks a sprite by them:
     * 18 draws logo51, 15 draws logo frame 5, -2 draws logo52, and 0 draws nothing in that lane.
     */
    private int[] codes = { 18, 15, -2, 0 };
    
    // each row: image/offset pairs for three lanes, then the frame duration
    int[][] script = {
            { 2, stepOffsets[6], 0, stepOffsets[6], 1, stepOffsets[6], 500 },
            { 2, stepOffsets[2], 0, stepOffsets[2], 1, stepOffsets[2], frameDelay },
            { 2, stepOffsets[1], 0, stepOffsets[1], 1, stepOffsets[1], frameDelay },
            { 2, stepOffsets[0], 0, stepOffsets[0], 1, stepOffsets[0], frameDelay, 2 },
            { -1, codes[0], -1, codes[0], -1, codes[0], frameDelay },
            { -1, codes[0], 5, codes[0], -1, codes[0], frameDelay },
            { -1, codes[0], 5, codes[1], -1, codes[0], frameDelay },
            { -1, codes[0], 5, codes[2], -1, codes[0], frameDelay },
            { -1, codes[0], 5, codes[3], -1, codes[0], frameDelay },
            { -1, codes[0], 5, codes[0], -1, codes[0], frameDelay },
            { -1, codes[0], 5, codes[1], 5, codes[0], frameDelay, 1 },
            { -1, codes[0], 5, codes[2], 5, codes[1], frameDelay },
            { 5, codes[0], 5, codes[3], 5, codes[2], frameDelay },
            { 5, codes[1], 5, codes[0], 5, codes[3], frameDelay },
            { 5, codes[2], 5, codes[1], 5, codes[0], frameDelay },
            { 5, codes[3], 5, codes[2], 5, codes[1], frameDelay },
            { 5, codes[0], 5, codes[3], 5, codes[2], frameDelay },
            { 5, codes[1], 5, codes[0], 5, codes[3], frameDelay },
            { 5, codes[2], 2, stepOffsets[0], 5, codes[0], frameDelay },
            { 5, codes[3], 2, stepOffsets[1], 5, codes[1], frameDelay },
            { 5, codes[0], 2, stepOffsets[2], 5, codes[2], frameDelay },
            { 5, codes[1], 2, stepOffsets[3], 5, codes[3], frameDelay },
            { 5, codes[2], 2, stepOffsets[4], 5, codes[0], frameDelay },
            { 5, codes[3], 2, stepOffsets[5], 5, codes[1], frameDelay },
            { 3, stepOffsets[0], 2, stepOffsets[6], 5, codes[2], frameDelay },
            { 3, stepOffsets[1], 2, stepOffsets[6], 5, codes[3], frameDelay },
            { 3, stepOffsets[2], 2, stepOffsets[6], 5, codes[0], frameDelay },
            { 3, stepOffsets[3], 2, stepOffsets[6], 5, codes[1], frameDelay },
            { 3, stepOffsets[4], 2, stepOffsets[6], 5, codes[2], frameDelay },
            { 3, stepOffsets[5], 2, stepOffsets[6], 5, codes[3], frameDelay },
            { 4, stepOffsets[0], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay },
            { 4, stepOffsets[1], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay },
            { 4, stepOffsets[2], 2, stepOffsets[6], 3, stepOffsets[6], frameDelay },
            { 4, stepOffsets[6], 2, stepOffsets[6], 3, stepOffsets[6], 1000 },
    };
    
    /**
     * Sets up state for the given mode, makes this canvas current and starts the animation thread.
     * Mode 0 runs logo, sound prompt and animation; mode exitMode shows only the exit screen.
     */
    public LogoCanvas(int mode, int width, int height) {
        String reverseKeys;
        String stars;
        String soundType;
        setFullScreenMode(true);
        this.mode = mode;
        this.screenWidth = width;
        this.screenHeight = height;
        // Raises the height of 176-wide screens to 204. That is still below 208, so such screens
        // keep the small-screen path.
        if (width >= 176 && height < 204) this.screenHeight = 204;
        // Never draws a smaller area than the real canvas height, which setFullScreenMode has just
        // made available.
        if (screenHeight < getHeight()) this.screenHeight = getHeight();
        
        if (null != (reverseKeys = GameMidlet.midlet.getAppProperty("Glu-Softkey-Reverse"))
                && !"".equals(reverseKeys) && reverseKeys.equals("true")) {
            softkeysReversed = true;
        }
        
        if (mode == 0) {
            this.showingMenu = true;
            if ((stars = 
                    GameMidlet.midlet.getAppProperty("star")) != null) {
                // A non-numeric property makes parseInt throw out of the constructor, since this
                // parse has no try.
                starCount = Integer.parseInt(stars.trim());
            }
            if ((soundType = 
                    GameMidlet.midlet.getAppProperty("sound")) != null) {
                this.soundType = Integer.parseInt(soundType.trim());
            }
            // Must be set before loadImages, which uses it to choose how many frames to load and
            // which layout to apply.
            this.largeScreen = this.screenHeight >= 208;
            loadImages();
            // Audio is prepared only for large screens in mode 0. An unknown soundType leaves
            // player null, so realize throws and the empty catch leaves the player unset.
            if (showingMenu && largeScreen) {
                try {
                    switch (this.soundType) {
                        case 0:
                            player = Manager.createPlayer(getClass()
                                    .getResourceAsStream("/sound1.mid"),
                                    "audio/midi");
                            break;
                        case 1:
                            player = Manager.createPlayer(getClass()
                                    .getResourceAsStream("/sound1.wav"),
                                    "audio/x-wav");
                            break;
                        case 2:
                            player = Manager.createPlayer(getClass()
                                    .getResourceAsStream("/sound1.mp3"),
                                    "audio/mpeg");
                            break;
                    }
                    // realize and prefetch acquire the media resources now, so start() at the
                    // first animation frame has less to do.
                    player.realize();
                    player.prefetch();
                } catch (Exception e) {
                }
            }
        } else if (mode == exitMode) {
            // The exit screen skips logo, menu and animation, so run goes straight to its last
            // loop.
            showingMoreGame = true;
            showingLogo = false;
            showingMenu = false;
            animating = false;
        }
        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        thread = new Thread(this);
        // The thread starts only after every field is set, because run and paint read them at
        // once.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }


    
    /**
     * A tap in the bottom 33 pixels acts as a soft key: the leftmost 50 pixels send -6 and the
     * rightmost 50 send -7. keyPressed then applies the usual swap, so a tap matches the key under
     * that button.
     */
    public final void pointerPressed(int x, int y) {
        if (showingMenu || showingMoreGame) {
            if (y > screenHeight - 33) {
                final int btnSize = 50;
                if (x < btnSize) {
                    keyPressed(-6);
                } else if (x > (screenWidth - btnSize)) {
                    keyPressed(-7);
                }
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    /**
     * Changes phase flags only; the loops in run see the change on their next check and move on.
     */
    public final void keyPressed(int keyCode) {
        if (notPortrait) return;
        // These key codes are dropped before any mapping.
        if (keyCode == -10 || keyCode == -11 || keyCode == -8) {
            return;
        }
        // soft keys are mapped to 100 (confirm) and 101 (back)
        if(softkeysReversed){
            switch (keyCode) {
                case -6:
                case 6:
                    keyCode = 101;
                    break;
                case -7:
                case 7:
                    keyCode = 100;
                    break;
            }
        }else{
            switch (keyCode) {
                case -6:
                case 6:
                    keyCode = 100;
                    break;
                case -7:
                case 7:
                    keyCode = 101;
                    break;
            }
        }

        // Back on the sound prompt starts the animation muted. On the exit screen it closes the
        // screen without asking for the link.
        if (keyCode == 101) {
            if (showingMenu) {
                soundEnabled = false;
                animating = true;
                showingMenu = false;
            } else if (showingMoreGame) {
                this.showingMoreGame = false;
                this.exitRequested = false;
            }
        } else if (keyCode == 100 || keyCode == KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE) {
            if (showingMenu) {
                soundEnabled = true;
                animating = true;
                showingMenu = false;
            } else if (showingMoreGame) {
                this.showingMoreGame = false;
                this.exitRequested = true;
            }
        }
    }

    
    /**
     * Draws one phase according to the first flag that is set, then, on any canvas that is not
     * 240x320, paints a message over the whole screen and stops and closes the player.
     */
    public final void paint(Graphics g) {
        if (showingLogo) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(gameLogo, (screenWidth - gameLogo.getWidth()) >> 1,
                    ((screenHeight / 2) - gameLogo.getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT);
            // With stars, the logo is left-aligned at starsX so the logo and the five stars form
            // one row; without stars it is centred on its own.
            if (starCount > 0) {
                g.drawImage(largeScreen ? logoImages[2] : smallLogo, starsX,
                        logoY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(largeScreen ? logoImages[2] : smallLogo,
                        screenWidth >> 1, logoY, Graphics.TOP | Graphics.HCENTER);
            }
            if(starCount > 0){
                // Centres the stars vertically against the logo: y = logoY + (logo height - star
                // height) / 2.
                final int y = logoY+ (((largeScreen ? logoImages[2].getHeight() : smallLogo.getHeight()) - starImage.getHeight()) >> 1);
                for (int i = 0; i < 5; i++) {
                    // Each star slot is half the star image wide plus starSpacing. For example,
                    // with a 40-pixel logo, a 20-pixel star sheet and spacing 2, slot i starts at
                    // starsX + 42 + 12i.
                    int containerX = (largeScreen ? logoImages[2].getWidth() : smallLogo.getWidth()) + starsX + starSpacing + i * (starSpacing + (starImage.getWidth() >> 1));
                    // Stars below starCount show the left half of the sheet; the others shift it
                    // by half its width so the right half shows. With starCount 3, stars 0 to 2
                    // use the left half and stars 3 and 4 the right half.
                    drawStar(containerX, y, i >= starCount ? (starImage.getWidth() >> 1) : 0, 0, g);
                }
            }
        } else if (showingMenu) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(gameLogo, (screenWidth - gameLogo.getWidth()) >> 1,
                    ((screenHeight / 2) - gameLogo.getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT);
            if (starCount > 0) {
                g.drawImage(largeScreen ? logoImages[2] : smallLogo, starsX,
                        logoY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(largeScreen ? logoImages[2] : smallLogo,
                        screenWidth >> 1, logoY, Graphics.TOP | Graphics.HCENTER);
            }
            if(starCount > 0){
                final int y = logoY + (((largeScreen ? logoImages[2].getHeight() : smallLogo.getHeight()) - starImage.getHeight()) >> 1);
                for (int i = 0; i < 5; i++) {
                    int containerX = (largeScreen ? logoImages[2].getWidth() : smallLogo.getWidth()) + starsX + starSpacing + i * (starSpacing + (starImage.getWidth() >> 1));
                    drawStar(containerX, y, i >= starCount ? (starImage.getWidth() >> 1) : 0, 0, g);
                }
            }
            // Same drawing as the logo phase, plus the sound prompt image along the bottom edge.
            g.drawImage(soundAskImage, 0, screenHeight
                    - soundAskImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else if (showingMoreGame) {
            int btnToBorder = 4;
            int btnWidth = 3;
            int width = screenWidth;
            int height = screenHeight;
            int x=0,y=0;
            g.setColor(0);
            g.fillRect(x, y, width, height);
            // The image is loaded once on first paint and kept in a static field, so later
            // instances reuse it.
            if (moreGameImage == null) {
                try {
                    moreGameImage = Image.createImage("/moreGame.png");
                } catch (Exception e) {
                }
            }
            g.drawImage(moreGameImage, x + ((width - moreGameImage.getWidth()) >> 1),
                    y + ((height - moreGameImage.getHeight() - 32) >> 1),
                    Graphics.TOP | Graphics.LEFT);
            int font_h = Font.getDefaultFont().getHeight();
            int r = 4, gr = 4, b = 4;
            // Draws a 2-pixel bar from both ends toward the centre, lightening from near black.
            // Each step raises every channel by 255 / (width/2 - 4) + 1. At width 240 that is 3
            // per step; red passes 255 at j = 87, and the rest of the bar, 66 pixels around the
            // centre, is filled white.
            for (int j = btnToBorder; j <= (width / 2 - btnToBorder); j++) {
                g.setColor(((r << 16) + (gr << 8) + b));
                g.fillRect(x + j, y + height - font_h - btnToBorder - 2 - 6 - 6, 1, 2);
                g.fillRect(x + width - j - 1, y + height - font_h - btnToBorder
                        - 2 - 6 - 6, 1, 2);
                r += (255 / ((width / 2 - btnToBorder))) + 1;
                if (r > 255) {
                    g.setColor(0xffffff);
                    g.fillRect(x + j, y + height - font_h - btnToBorder
                            - 2 - 6 - 6, ((width / 2) - j) << 1, 2);
                    break;
                }
                gr += (255 / ((width / 2 - btnToBorder))) + 1;
                b += (255 / ((width / 2 - btnToBorder))) + 1;
            }
            // The button size comes from the width of one wide character, so the buttons grow with
            // the font: each is three characters wide and one character plus 4 pixels high.
            int font_w = Font.getDefaultFont().charWidth('退');
            g.setColor(0x5f9a20);
            g.fillRoundRect(x + btnToBorder, y + height - font_w - 6 - btnToBorder,
                    font_w * btnWidth, font_w + btnToBorder, 8, 8);
            g.fillRoundRect(x + width - btnToBorder - (font_w * btnWidth), y + height
                    - font_w - btnToBorder - 6, font_w * btnWidth, font_w + (btnToBorder), 8, 8);
            g.setColor(0xffffff);
            // The labels swap with the soft-key mapping, so each label sits over the key that
            // keyPressed maps to that action.
            if (softkeysReversed) {
                g.drawString("退出", x + btnToBorder + (font_w / 2), y + height
                        - font_w - (btnToBorder << 1), Graphics.TOP | Graphics.LEFT);
                g.drawString("确定", x + width - (btnToBorder) - ((font_w << 1) + (font_w / 2)), y
                        + height - font_w - (btnToBorder << 1), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("确定", x + btnToBorder + (font_w / 2), y + height
                        - font_w - (btnToBorder << 1), Graphics.TOP | Graphics.LEFT);
                g.drawString("退出", x + width - (btnToBorder) - ((font_w << 1) + (font_w / 2)), y
                        + height - font_w - (btnToBorder << 1), Graphics.TOP | Graphics.LEFT);
            }
        } else if (animating) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Large screens draw the background and then one sprite per lane from the current
            // script row. Small screens draw the single image logoImages[frameIndex], centred.
            if (largeScreen) {
                int y0 = 73;
                int y1 = 100;
                if (largeScreen) {
                    g.drawImage(bgImage, 0, 0, 0);
                    for (int i = 0; i < 3; i++) {
                        // Even slots of a row hold the image code for lane i; -1 leaves that lane
                        // empty.
                        if (script[frameIndex][i << 1] != -1) {
                            int x = lanePositions[i];
                            int y = y1;
                            // Codes 3 and 4 are drawn at the left and right lane centres whatever
                            // lane they sit in.
                            if (script[frameIndex][i << 1] == 3) {
                                x = lanePositions[0];
                            } else if (script[frameIndex][i << 1] == 4) {
                                x = lanePositions[2];
                            }
                            // Code 5 takes its sprite from the codes value in the next slot rather
                            // than adding an offset; a value of 0 matches no branch and draws
                            // nothing.
                            if (script[frameIndex][i << 1] == 5) {
                                int altOffsetX[] = { 0, -1, -1 };
                                if (script[frameIndex][(i << 1) + 1] == codes[0]) {
                                    g.drawImage(logo51Image, x + altOffsetX[i],
                                            y0 + altOffsetY, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    if (script[frameIndex][(i << 1) + 1] == codes[1]) {
                                        g.drawImage(logoImages[script[frameIndex][i << 1]], x, y + extraOffsetY, Graphics.VCENTER | Graphics.HCENTER);
                                    } else {
                                        if (script[frameIndex][(i << 1) + 1] == codes[2]) {
                                            g.drawImage(logo52Image, x + altOffsetX[i], y0 - 1 + altOffsetY, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    }
                                }
                            } else {
                                // For other codes the odd slot is a vertical offset added to the
                                // base y of 100.
                                y += script[frameIndex][(i << 1) + 1] + extraOffsetY;
                                g.drawImage(logoImages[script[frameIndex][i << 1]], x, y, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                    }
                }
            } else {
                g.drawImage(logoImages[frameIndex], (screenWidth - logoImages[frameIndex].getWidth())>>1, (screenHeight - logoImages[frameIndex].getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
        
        // This check runs after the phase drawing, so on any other size the message covers what
        // was just drawn.
        if(getWidth() == 240 && getHeight() == 320){
            notPortrait = false;
        }else{
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.drawString("本游戏只适用于竖屏", getWidth()>>1, getHeight()>>1, Graphics.TOP | Graphics.HCENTER);
            notPortrait = true;
            // The player is closed and set to null, not paused, so the sound cannot start again
            // for this canvas.
            if (player != null) {
                try {
                    player.stop();
                    player.close();
                    player = null;
                } catch (Exception e) {
                }
            }
        }
    }

    
    /**
     * Only clears the field; it does not interrupt the running thread.
     */
    private synchronized void stopThread() {
        if (thread != null) {
            thread = null;
        }
    }

    
    /**
     * Runs the phases in order: logo for three 500 ms ticks (1.5 s), sound prompt polled every 200
     * ms until a key, the animation, then the exit screen polled every 500 ms. finish always runs
     * afterwards, even when an exception ends a loop.
     */
    public final void run() {
        try {
            int i = 0;
            while (showingLogo) {
                repaint();
                Thread.sleep(500);
                i += 1;
                if (i >= 3) {
                    showingLogo = false;
                }
            }
            while(showingMenu){
                repaint();
                Thread.sleep(200);
            }
            while (animating) {
                if(notPortrait){
                    Thread.sleep(100);
                }else{
                // Pausing closes the player for good; the animation loop then idles without moving
                // frameIndex until paused is cleared.
                if(paused){
                    if (player != null) {
                        try {
                            player.stop();
                            player.close();
                            player = null;
                        } catch (Exception e) {
                        }
                    }
                    Thread.sleep(100);
                }else{
                if (largeScreen) {
                    // Sound starts only when row 0 is reached, so it begins with the animation.
                    // The volume is set to 90 out of 100 first if the player has a VolumeControl.
                    if (frameIndex == 0) {
                        if (soundEnabled && largeScreen) {
                            try {
                                if (player != null) {
                                    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                                    if (vc != null) {
                                        vc.setLevel(90);
                                    }
                                    player.start();
                                    Thread.yield();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    repaint();
                    // Slot 6 of each row is that row's display time, so the first row holds 500 ms
                    // and the last 1000 ms.
                    Thread.sleep(script[frameIndex][6]);
                    frameIndex++;
                    // Cleared at once, so a paint never reads the row past the last.
                    if (frameIndex >= script.length) {
                        animating = false;
                    }
                    // Tops up the delay so frames are at least frameDelay (40 ms) apart. For
                    // example, if only 30 ms passed since the last frame, it sleeps 10 ms more.
                    if (lastFrameTime != 0) {
                        long currentFrameSpacing = System.currentTimeMillis() - lastFrameTime;
                        if (currentFrameSpacing < frameDelay) {
                            Thread.sleep(frameDelay - currentFrameSpacing);
                        }
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    repaint();
                    // Small screens show each of the three images for one second and stop after
                    // the last one.
                    Thread.sleep(1000);
                    frameIndex += 1;
                    if (frameIndex >= logoImages.length) {
                        animating = false;
                    }
                }
                }}
            }
            while (showingMoreGame) {
                repaint();
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }


    
    /**
     * Called by run when its loops end and by showNotify once the animation has finished. In mode
     * 0 it hands control back to the midlet once; in exit mode it leaves the application.
     */
    public final void finish(){
        stopThread();
        if (mode == 0) {
            // disposed makes a second call a no-op. While paused, the hand-off is put off until
            // showNotify calls this method again.
            if (disposed || paused) {
                return;
            }
            disposed = true;
            Ghero5.networkPlay = false;
            paused = false;
            // The midlet is restarted before the images are dropped. Ghero5.networkPlay is cleared
            // first, so startApp sees the logo as done.
            GameMidlet.midlet.startApp();
            gameLogo = null;
            soundAskImage = null;
            starImage = null;
            bgImage = null;
            // logoImages is set to null below, so this loop would throw if the method got this far
            // a second time; the disposed guard stops that.
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }
            logoImages = null;
            logo51Image = null;
            logo52Image = null;
            smallLogo = null;
            if (player != null) {
                try {
                    player.stop();
                    player.close();
                    player = null;
                } catch (Exception e) {
                }
            }
        } else if (mode == exitMode) {
            // When confirm was pressed, the "exit" property, trimmed, is the target; without it a
            // built-in default is used. Failures are ignored so notifyDestroyed always runs.
            if (exitRequested) {
                String ingenicuiURL;
                try {
                    if (null != (ingenicuiURL = GameMidlet.midlet.getAppProperty("exit"))
                            && !"".equals(ingenicuiURL)) {
                        ingenicuiURL = ingenicuiURL.trim();
                    } else {
                        ingenicuiURL = "http://go.publisher.example/gcomm1/portal/spchannel.do?url=http://games.publisher.example/wap/s.do?j=3channel";
                    }
                    GameMidlet.midlet.platformRequest(ingenicuiURL);
                } catch (Exception e) {
                }
            }
            GameMidlet.midlet.notifyDestroyed();
        }
    }

    /**
     * Loads images and sets the layout for the current screen size. Any exception stops loading
     * where it happened, leaving later images and layout values unset.
     */
    private void loadImages() {
        try {
            starImage = Image.createImage("/star.png");
            gameLogo = Image.createImage("/gameLogo.png");
            soundAskImage = Image.createImage("/soundAsk.png");
            // Frame files are named by index, logo0.png up to logo5.png on large screens or
            // logo2.png on small ones.
            logoImages = new Image[largeScreen ? 6 : 3];
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = Image.createImage("/logo" + i + ".png");
            }
            if (largeScreen) {
                bgImage = Image.createImage("/bg.png");
                logo51Image = Image.createImage("/logo51.png");
                logo52Image = Image.createImage("/logo52.png");
                // Only a 208x208 screen and any 320-high screen get their own lane layout; other
                // sizes keep the defaults.
                switch(screenHeight){
                    case 208:
                        if (screenWidth == 208) {
                            lanePositions[0] = 51;
                            lanePositions[1] = 102;
                            lanePositions[2] = 154;
                        }
                        break;
                    case 320:
                        lanePositions[0] = 49;
                        lanePositions[1] = 120;
                        lanePositions[2] = 190;
                        extraOffsetY = 58;
                        altOffsetY = 38;
                        break;
                    default:
                        break;
                }
            } else {
                smallLogo = Image.createImage("/logoo.png");
            }
            // Centres the logo-plus-stars row horizontally: half of what is left after five star
            // slots, the logo width and one spacing. It reads starSpacing, which is assigned two
            // lines below.
            starsX = ((screenWidth - (starSpacing + (starImage.getWidth() >> 1)) * 5 - logoImages[2].getWidth() - starSpacing)) >> 1;
            logoY = (screenHeight) >> 1;
            starSpacing = 2;
        } catch (Exception e) {
            
        }
    }

    /**
     * Clips to a box half the star image wide, so that only one state shows; xOffset picks which
     * half. The clip is then reset to the full drawing area for later drawing.
     */
    private void drawStar(int x,int y,int xOffset,int yOffset,Graphics g){
        g.setClip(x, y, starImage.getWidth() >> 1, starImage.getHeight());
        g.drawImage(starImage, x - xOffset, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Only sets the shared flag; run and finish react to it.
     */
    public final void hideNotify(){
        paused = true;
    }
    
    /**
     * Clears paused, then, unless Ghero5.hidden is set, finishes if the animation has reached its
     * last row or image. This completes a hand-off that finish put off while the canvas was
     * hidden.
     */
    public final void showNotify() {
        paused = false;
        if (Ghero5.hidden) {
            return;
        }
        if (largeScreen) {
            if (script != null && frameIndex >= script.length - 1) {
                finish();
            }
        } else {
            if (logoImages != null && frameIndex >= logoImages.length - 1) {
                finish();
            }
        }
    }
    
    
}
