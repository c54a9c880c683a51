import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one animation of a sprite group that GameMidlet.loadGroup loaded. An animation is a row
 * of frames, seven shorts each: sheet x, sheet y, width, height, offset x, offset y and the
 * frame's duration in ms.
 */
public final class MotionSolver {
    // the last solve or build: x, y, right, bottom, width, height
    public static int[] bounds = new int[6];
    // option bits
    private static final int MIRROR = 1;
    /**
     * Bit positions for setOption, not masks: MIRROR is tested as 1 << 1 and LOOP as 1 << 3.
     */
    static final int LOOP = 3;
    private int group = -1;
    private int variant;
    private int options;
    private int startX;
    private int startY;
    /**
     * Starts empty, so measure gives an empty box and draw shows nothing until setAnimation runs.
     */
    private short[] frames = new short[0];
    public int frame;
    public int frameTime;
    public int[] frameDurations = new int[0];

    public MotionSolver() {
    }

    public MotionSolver(int group, int variant) {
        this.group = group;
        this.variant = variant;
    }

    public final void setOption(int option, boolean on) {
        // Sets or clears the single bit 1 << option and leaves the other bits alone; option must
        // stay below 32.
        this.options = on ? this.options | 1 << option : this.options & ~(1 << option);
    }

    public final void setAnimation(int animation) {
        // The group must be set first; at its default of -1 this index throws
        // ArrayIndexOutOfBoundsException.
        this.frames = GameMidlet.frameTables[this.group][animation];
        // Whole seven-short records only: 14 shorts give 2 frames, and a trailing partial record
        // is dropped.
        this.frameDurations = new int[this.frames.length / 7];
        for (int i = 0; i < this.frameDurations.length; ++i) {
            this.frameDurations[i] = this.frames[i * 7 + 6];
        }
        this.frame = 0;
        this.frameTime = 0;
    }

    public final void play(int animation, boolean loop, int time) {
        // The loop bit is set before the first update, so that update already knows whether to
        // wrap.
        this.setOption(LOOP, loop);
        this.setAnimation(animation);
        this.update(time);
    }

    /** Advances by ms: past its last frame the animation loops, or else holds that frame. */
    public final void update(int ms) {
        this.frameTime += ms;
        // A duration of 0 stops the advance, so a still frame holds forever. The length check
        // covers an empty animation and a frame set past the end.
        while (this.frame < this.frameDurations.length && this.frameDurations[this.frame] > 0
                && this.frameTime >= this.frameDurations[this.frame]) {
            // Looping with 300 ms frames, 1000 ms passes frames 0, 1 and 0 and stops on frame 1
            // with 100 ms in it; 3000 ms is five whole cycles and lands on frame 0 at 0.
            if (this.frame + 1 < this.frameDurations.length || (this.options & 1 << LOOP) != 0) {
                this.frameTime -= this.frameDurations[this.frame];
                this.frame = (this.frame + 1) % this.frameDurations.length;
            } else {
                // Without looping, the last frame's time is clamped to its duration, so later
                // updates cannot grow it without bound.
                this.frameTime = this.frameDurations[this.frame];
                break;
            }
        }
    }

    public final void setFrame(int i) {
        // No range check: past the end, update does nothing, draw returns, and measure gives the
        // empty box.
        this.frame = i;
        this.frameTime = 0;
    }

    public final int frameCount() {
        return this.frameDurations.length;
    }

    public final void setStart(int x, int y) {
        this.startX = x;
        this.startY = y;
    }

    /**
     * Only the group changes; frames and durations stay those of the last setAnimation until the
     * next one.
     */
    public final void addKeyNoMirror(int group, int time) {
        this.group = group;
        this.setOption(MIRROR, false);
        // Sets the time without advancing frames; the next update call does the advance.
        this.frameTime = time;
    }

    public final void addKey(int animation, boolean mirror, int time) {
        this.setAnimation(animation);
        this.setOption(MIRROR, mirror);
        this.frameTime = time;
    }

    public final void setEnd(int animation) {
        this.setAnimation(animation);
    }

    /** Bounds of the first frame at the start point. */
    public final void solve() {
        this.measure(0);
    }

    /** Bounds of the current frame at the start point. */
    public final void build() {
        this.measure(this.frame);
    }

    private void measure(int f) {
        // Offset of the frame's record: frame 2 starts at short 14.
        int o = f * 7;
        if (o >= this.frames.length) {
            // an animation with no frames measures as an empty box at the start point
            bounds[0] = bounds[2] = this.startX;
            bounds[1] = bounds[3] = this.startY;
            bounds[4] = bounds[5] = 0;
            return;
        }
        // The y offset is never mirrored; only x depends on the MIRROR bit.
        bounds[0] = this.left(o);
        bounds[1] = this.startY + this.frames[o + 5];
        bounds[2] = bounds[0] + this.frames[o + 2];
        bounds[3] = bounds[1] + this.frames[o + 3];
        bounds[4] = this.frames[o + 2];
        bounds[5] = this.frames[o + 3];
    }

    // a mirrored frame's offset counts leftwards from the start point
    private int left(int o) {
        // Mirrored at start 100 with offset 4 and width 24, the frame spans 72 to 96, the
        // reflection about x 100 of the unmirrored span 104 to 128.
        return this.startX + ((this.options & 1 << MIRROR) != 0 ? -this.frames[o + 4] - this.frames[o + 2] : this.frames[o + 4]);
    }

    /**
     * Draws the current frame's region of the sheet, moved by (x, y), mirrored when asked. It
     * leaves bounds alone, since it runs on the paint thread.
     */
    public final void draw(Graphics g, int x, int y) {
        // Covers an empty animation and a frame set past the end with setFrame.
        if (this.frame >= this.frameDurations.length) {
            return;
        }
        int o = this.frame * 7;
        boolean mirror = (this.options & 1 << MIRROR) != 0;
        // Uses the same left() as measure, so the drawn box equals bounds shifted by (x, y).
        g.drawRegion(GameMidlet.sheets[this.group][this.variant], this.frames[o], this.frames[o + 1], this.frames[o + 2], this.frames[o + 3],
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + this.left(o), y + this.startY + this.frames[o + 5], Graphics.TOP | Graphics.LEFT);
    }
}
