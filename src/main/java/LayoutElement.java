/*
 * Base for scene layout elements. Each element reads an optional parent index, updates its parent
 * before itself, and positions itself by aligning against the parent's bounds or, without a
 * parent, against the scene's design-to-screen scale. Subclasses override the bound getters and
 * paint; the base returns zeros and draws nothing. findKeyframe reports its result through the
 * shared static prevKey and nextKey, so callers read them right after the call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

class LayoutElement {
    protected static int prevKey;
    protected static int nextKey;
    protected Scene scene;
    private short parentIndex;
    public boolean updated;

    public LayoutElement(Scene scene, DataInputStream dis) {
        try {
            this.scene = scene;
            // A stored 255 means no parent and is turned into -1.
            this.parentIndex = (short)dis.readUnsignedByte();
            if (this.parentIndex == 255) {
                this.parentIndex = -1;
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void paint(Graphics g) {
    }

    protected final int alignX(int a, int x, int w) {
        LayoutElement elem;
        if (this.parentIndex != -1) {
            elem = this.scene.elements[this.parentIndex];
            // With a parent, bit 32 anchors to the parent's right edge, bit 8 right-aligns by w,
            // and bit 4 centres w inside the parent, discarding x. Operator precedence makes that
            // (parent width - w) >> 1.
            if ((a & 32) != 0) {
                x += elem.getWidth();
            }

            x += elem.getX();
            if ((a & 8) != 0) {
                x -= w;
            } else if ((a & 4) != 0) {
                x = elem.getX() + (elem.getWidth() - w >> 1);
            }
        } else {
            // Without a parent, bit 32 scales x by designWidth / screenWidth; for example, 240 and
            // 120 turn 50 into 100. Multiplying first keeps integer precision.
            if ((a & 32) != 0) {
                x = GameMidlet.designWidth * x / this.scene.screenWidth;
            }

            if ((a & 4) != 0) {
                x -= w >> 1;
            } else if ((a & 8) != 0) {
                x -= w;
            }
        }

        return x;
    }

    protected final int alignY(int a, int y, int h) {
        LayoutElement elem;
        if (this.parentIndex != -1) {
            elem = this.scene.elements[this.parentIndex];
            if ((a & 16) != 0) {
                y += elem.getHeight();
            }

            y += elem.getY();
            // Here bit 1 subtracts half of h from the parent-relative y rather than centring
            // within the parent.
            if ((a & 2) != 0) {
                y -= h;
            } else if ((a & 1) != 0) {
                y -= h >> 1;
            }
        } else {
            if ((a & 16) != 0) {
                y = GameMidlet.designHeight * y / this.scene.screenHeight;
            }

            if ((a & 1) != 0) {
                y -= h >> 1;
            } else if ((a & 2) != 0) {
                y -= h;
            }
        }

        return y;
    }

    protected final int scaleWidth(int a, int x) {
        return this.scaleWidthBy(a, x, 1024);
    }

    /**
     * Bit 128 applies the design/screen scale. Otherwise f is a factor with 1024 as 1.0: f of 512
     * halves 30 to 15, and scaleWidth's 1024 leaves x unchanged.
     */
    protected final int scaleWidthBy(int a, int x, int f) {
        int r;
        if ((a & 128) != 0) {
            r = GameMidlet.designWidth * x / this.scene.screenWidth;
        } else {
            r = x * f >> 10;
        }

        return r;
    }

    protected final int scaleHeight(int a, int y) {
        return this.scaleHeightBy(a, y, 1024);
    }

    protected final int scaleHeightBy(int a, int y, int f) {
        int r;
        if ((a & 64) != 0) {
            r = GameMidlet.designHeight * y / this.scene.screenHeight;
        } else {
            r = y * f >> 10;
        }

        return r;
    }

    protected int getX() {
        return 0;
    }

    protected int getY() {
        return 0;
    }

    protected int getWidth() {
        return 0;
    }

    protected int getHeight() {
        return 0;
    }

    public void update(int t) {
        // The flag limits this to one run while it stays set, so a parent shared by several
        // children is updated once and before them.
        if (!this.updated) {
            this.updated = true;
            if (this.parentIndex != -1) {
                this.scene.elements[this.parentIndex].update(t);
            }
        }
    }

    protected static void findKeyframe(int t, int[] keyframes) {
        prevKey = -1;
        nextKey = -1;

        // The scan assumes ascending times: the first key later than t becomes next and the one
        // before it prev. An empty array yields -1 for both.
        for(int i = 0; i < keyframes.length; ++i) {
            if (keyframes[i] > t) {
                if (i > 0) {
                    prevKey = i - 1;
                }

                nextKey = i;
                return;
            }
        }

        prevKey = nextKey = keyframes.length - 1;
    }

    // Fixed-point progress of t between t0 and t1, clamped to that range
    protected static int smoothStep(int t, int t0, int t1) {
        if (t < t0) {
            t = t0;
        } else if (t > t1) {
            t = t1;
        }

        int frac = GameMidlet.toFixed(t);
        t0 = GameMidlet.toFixed(t0);
        t1 = GameMidlet.toFixed(t1) - t0;
        // Equal key times return 0 instead of dividing by zero.
        if (t1 == 0) {
            return 0;
        } else {
            return GameMidlet.fixedDiv(frac - t0, t1);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
