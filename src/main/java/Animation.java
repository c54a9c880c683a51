/*
 * Plays a keyframed sprite track inside a scene. The constructor reads the keyframes. Each update
 * finds the keys around the current time, measures both keys' sprites, blends their aligned
 * positions and picks the animation frame for the elapsed time. The resulting bounds are exposed
 * through the getters so child elements can align to this one, and paint draws the built sprite at
 * the scene origin while visible. One MotionSolver is reused both to measure keys and to build the
 * final pose, so all measuring has to finish before the pose is set up.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class Animation extends LayoutElement {
    /**
     * Reused for every measurement and for the drawn pose; each use starts over with setStart.
     */
    private MotionSolver sprite = new MotionSolver();
    private int[] keyTimes;
    private short[] keyX;
    private short[] keyY;
    private byte[] keyAlign;
    private byte[] keySprite;
    private byte[] keyVariant;
    private byte[] keyAnim;
    private boolean[] keyMirror;
    private boolean[] keyVisible;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible;
    /**
     * Cached offset and size of the sprite/animation pair solved at the origin for the previous
     * key; the end slot below caches the same for the next key.
     */
    private int startSprite = -1;
    private int startAnim = -1;
    private int startX;
    private int startY;
    private int startW;
    private int startH;
    private int endSprite = -1;
    private int endAnim = -1;
    private int endX;
    private int endY;
    private int endW;
    private int endH;

    /**
     * Each keyframe record is 27 bytes; the byte after the alignment and the three trailing ints
     * are read and skipped.
     */
    public Animation(Scene scene, DataInputStream dis) {
        super(scene, dis);

        try {
            // Read as a signed short, so a count above 32767 turns negative and the array
            // allocation throws.
            int n = dis.readShort();
            this.keyTimes = new int[n];
            this.keyX = new short[n];
            this.keyY = new short[n];
            this.keyAlign = new byte[n];
            this.keySprite = new byte[n];
            this.keyVariant = new byte[n];
            this.keyAnim = new byte[n];
            this.keyMirror = new boolean[n];
            this.keyVisible = new boolean[n];

            for (int i = 0; i < n; i++) {
                this.keyTimes[i] = dis.readInt();
                this.keyX[i] = dis.readShort();
                this.keyY[i] = dis.readShort();
                this.keyAlign[i] = dis.readByte();
                dis.readByte();
                this.keySprite[i] = dis.readByte();
                this.keyVariant[i] = dis.readByte();
                this.keyAnim[i] = dis.readByte();
                this.keyMirror[i] = dis.readByte() != 0;
                this.keyVisible[i] = dis.readByte() != 0;
                dis.readInt();
                dis.readInt();
                dis.readInt();
            }

            this.visible = false;

            for (int i = 0; i < n; i++) {
                GameMidlet.loadGroup(this.keySprite[i], 0);
            }

        } catch (Throwable e) {
            // Any read failure, including running out of data mid-record, reaches the caller
            // unchanged.
            throw sneakyThrow(e);
        }
    }

    /**
     * The getters report the last built bounds, which child elements read in alignX and alignY;
     * the values stay as they were after the element turns invisible.
     */
    protected final int getX() {
        return this.x;
    }

    protected final int getY() {
        return this.y;
    }

    protected final int getWidth() {
        return this.width;
    }

    protected final int getHeight() {
        return this.height;
    }

    public final void update(int t) {
        // Runs first because it may update the parent, whose own findKeyframe call would overwrite
        // the static prevKey and nextKey.
        super.update(t);
        if (!this.scene.running) {
            this.visible = false;
        } else {
            // Example: keys at 0, 500 and 1000. Time 700 gives prev 1 and next 2. Time -10 gives
            // prev -1, which hides the element. Time 2000 gives 2 for both.
            LayoutElement.findKeyframe(t, this.keyTimes);
            // Only the previous key's visible flag is consulted.
            if (prevKey != -1 && this.keyVisible[prevKey]) {
                int prevSprite = this.keySprite[prevKey];
                int prevAnim = this.keyAnim[prevKey];
                int nextSprite = this.keySprite[nextKey];
                int nextAnim = this.keyAnim[nextKey];
                // The start slot may be overwritten below; the end slot can still take its old contents
                int oldStartSprite = this.startSprite;
                int oldStartAnim = this.startAnim;
                int oldStartX = this.startX;
                int oldStartY = this.startY;
                int oldStartW = this.startW;
                int oldStartH = this.startH;
                // When time has moved on and the old next key is now the previous one, its cached
                // measurement is taken from the end slot without solving again.
                if (prevSprite != this.startSprite || prevAnim != this.startAnim) {
                    if (prevSprite == this.endSprite && prevAnim == this.endAnim) {
                        this.startSprite = this.endSprite;
                        this.startAnim = this.endAnim;
                        this.startX = this.endX;
                        this.startY = this.endY;
                        this.startW = this.endW;
                        this.startH = this.endH;
                    } else {
                        // Solving at (0,0) leaves the sprite's own offset and size in the bounds.
                        this.sprite.setStart(0, 0);
                        this.sprite.addKeyNoMirror(prevSprite, 0);
                        this.sprite.setEnd(prevAnim);
                        this.sprite.solve();
                        this.startSprite = prevSprite;
                        this.startAnim = prevAnim;
                        this.startX = MotionSolver.bounds[0];
                        this.startY = MotionSolver.bounds[1];
                        this.startW = MotionSolver.bounds[4];
                        this.startH = MotionSolver.bounds[5];
                    }
                }

                if (nextSprite != this.endSprite || nextAnim != this.endAnim) {
                    if (nextSprite == oldStartSprite && nextAnim == oldStartAnim) {
                        this.endSprite = oldStartSprite;
                        this.endAnim = oldStartAnim;
                        this.endX = oldStartX;
                        this.endY = oldStartY;
                        this.endW = oldStartW;
                        this.endH = oldStartH;
                    } else {
                        this.sprite.setStart(0, 0);
                        this.sprite.addKeyNoMirror(nextSprite, 0);
                        this.sprite.setEnd(nextAnim);
                        this.sprite.solve();
                        this.endSprite = nextSprite;
                        this.endAnim = nextAnim;
                        this.endX = MotionSolver.bounds[0];
                        this.endY = MotionSolver.bounds[1];
                        this.endW = MotionSolver.bounds[4];
                        this.endH = MotionSolver.bounds[5];
                    }
                }

                // Fixed-point fraction of the way from the previous key to the next. It is 0 past
                // the last key, where both keys coincide and the pose holds.
                int progress = LayoutElement.smoothStep(t, this.keyTimes[prevKey], this.keyTimes[nextKey]);
                // Masking out bit 4 (bit 1 for y) keeps alignX and alignY from subtracting half
                // the size; those bits instead decide below whether the solved offset applies.
                // Values are scaled by 1024 so the blend keeps sub-pixel precision.
                int startAlignX = this.alignX(this.keyAlign[prevKey] & -5, this.keyX[prevKey], this.startW) << 10;
                int startAlignY = this.alignY(this.keyAlign[prevKey] & -2, this.keyY[prevKey], this.startH) << 10;
                int endAlignX = this.alignX(this.keyAlign[nextKey] & -5, this.keyX[nextKey], this.endW) << 10;
                int endAlignY = this.alignY(this.keyAlign[nextKey] & -2, this.keyY[nextKey], this.endH) << 10;
                int lx = GameMidlet.lerp(startAlignX, endAlignX, progress) >> 10;
                int ly = GameMidlet.lerp(startAlignY, endAlignY, progress) >> 10;
                // With the centre bit set the offset is 0, so the sprite's own origin lands on the
                // aligned point; otherwise the x bound measured from the origin is subtracted.
                int startOffX = (this.keyAlign[prevKey] & 4) != 0 ? 0 : this.startX;
                int startOffY = (this.keyAlign[prevKey] & 1) != 0 ? 0 : this.startY;
                int endOffX = (this.keyAlign[nextKey] & 4) != 0 ? 0 : this.endX;
                int endOffY = (this.keyAlign[nextKey] & 1) != 0 ? 0 : this.endY;
                int offX = GameMidlet.lerp(startOffX << 10, endOffX << 10, progress) >> 10;
                int offY = GameMidlet.lerp(startOffY << 10, endOffY << 10, progress) >> 10;

                // Sets up the real pose: the blended position, then the previous key's sprite and
                // animation with its mirror flag. All measuring is already done, so reusing sprite
                // here overwrites nothing still needed.
                this.sprite.setStart(lx - offX, ly - offY);
                this.sprite.addKeyNoMirror(this.keySprite[prevKey], 0);
                this.sprite.addKey(this.keyAnim[prevKey], this.keyMirror[prevKey], 0);

                // The animation runs from the first of the preceding keys showing the same sprite and animation
                int firstTime = this.keyTimes[prevKey];
                for (int i = prevKey; i != 0; i--) {
                    int k = i - 1;
                    if (this.keySprite[k] != this.keySprite[prevKey] || this.keyVariant[k] != this.keyVariant[prevKey]
                            || this.keyAnim[k] != this.keyAnim[prevKey]) {
                        break;
                    }
                    firstTime = this.keyTimes[k];
                }

                // Pick the frame for the elapsed time, looping once it is past the total duration
                int elapsed = t - firstTime;
                // Example: with frame durations 100, 100 and 100, an elapsed time of 250 uses up
                // 200 in frames 0 and 1, leaving 50, so frame 2 is chosen. An elapsed time of 350
                // leaves 50 after all three, with cycle 300; 50 % 300 is 50, which gives frame 0
                // again.
                int cycle = 0;
                int index = 0;
                int frame;
                findFrame:
                while (true) {
                    // Past the last frame, cycle holds the total of all frame durations; a total
                    // of zero (no frames, or only still ones) leaves no remainder.
                    if (index >= this.sprite.frameCount()) {
                        int rest = cycle == 0 ? 0 : elapsed % cycle;
                        for (int j = 0; j < this.sprite.frameCount(); j++) {
                            if (this.sprite.frameDurations[j] >= rest) {
                                frame = j;
                                break findFrame;
                            }
                            rest -= this.sprite.frameDurations[j];
                        }
                        // Reached with no frames, or if no remainder fits: falls back to the first frame.
                        frame = 0;
                        break;
                    }
                    // A frame covers elapsed times up to and including its duration, so an elapsed
                    // time of exactly 100 still picks frame 0.
                    if (this.sprite.frameDurations[index] >= elapsed) {
                        frame = index;
                        break;
                    }
                    cycle += this.sprite.frameDurations[index];
                    elapsed -= this.sprite.frameDurations[index];
                    index++;
                }
                this.sprite.setFrame(frame);

                // build fills the static MotionSolver.bounds, which is read at once, before any
                // other solve can overwrite it.
                this.sprite.build();
                this.x = MotionSolver.bounds[0];
                this.y = MotionSolver.bounds[1];
                this.width = MotionSolver.bounds[4];
                this.height = MotionSolver.bounds[5];
                this.visible = true;
            } else {
                this.visible = false;
            }

        }
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            // The scene origin is applied at draw time, not stored in the pose.
            this.sprite.draw(g, this.scene.originX, this.scene.originY);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
