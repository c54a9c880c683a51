import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A laid-out screen read from a resource: short screenWidth and short screenHeight (the size it
 * was made for), a byte element count, then per element a type byte (1 Animation, 2 BlendedFrame,
 * any other a plain LayoutElement) followed by that element's own record.
 */
public final class Scene {
    public LayoutElement[] elements;
    public boolean running;
    public int originX;
    public int originY;
    public int screenWidth;
    public int screenHeight;

    public Scene(DataInputStream dis) throws IOException {
        this.screenWidth = dis.readShort();
        this.screenHeight = dis.readShort();
        // An unsigned byte, so a scene holds 0 to 255 elements.
        this.elements = new LayoutElement[dis.readUnsignedByte()];
        for (int i = 0; i < this.elements.length; ++i) {
            // Each constructor reads its own record from the shared stream, so one that reads the
            // wrong length misaligns every element after it.
            switch (dis.readByte()) {
                case 1:
                    this.elements[i] = new Animation(this, dis);
                    break;
                case 2:
                    this.elements[i] = new BlendedFrame(this, dis);
                    break;
                default:
                    this.elements[i] = new LayoutElement(this, dis);
            }
        }
        // The stream is closed here; callers must not read from it afterwards.
        dis.close();
    }

    /** Clears every element's updated flag first, so each parent is updated once per pass. */
    public final void update(int t) {
        for (int i = 0; i < this.elements.length; ++i) {
            this.elements[i].updated = false;
        }
        for (int i = 0; i < this.elements.length; ++i) {
            this.elements[i].update(t);
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < this.elements.length; ++i) {
            // Array order is paint order, so later elements draw over earlier ones.
            this.elements[i].paint(g);
        }
    }
}
