import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Keyframe-animated layout element. Every array below holds one entry per keyframe.
 */
public final class BlendedFrame extends LayoutElement {
   private int originX;
   private int originY;
   private int tintR;
   private int tintG;
   private boolean ready;
   private int tintB;
   private int tintA;
   private int scaleX;
   private int scaleY;
   private int skew;
   private int angle;
   private int[] keyTimes;
   private short[] startX;
   private short[] startY;
   private byte[] easing;
   private short[] endX;
   private short[] endY;
   private boolean[] enabled;
   private short[] startTintR;
   private short[] startTintG;
   private short[] startTintB;
   private short[] startTintA;
   private short[] startScaleX;
   private short[] startScaleY;

   public BlendedFrame(Scene scene, DataInputStream stream) {
      super(scene, stream);
      try {
         // count is a signed short, and a negative value makes the array allocation throw. Each
         // keyframe record takes 21 bytes.
         short count = stream.readShort();
         this.keyTimes = new int[count];
         this.startX = new short[count];
         this.startY = new short[count];
         this.easing = new byte[count];
         this.endX = new short[count];
         this.endY = new short[count];
         this.enabled = new boolean[count];
         this.startTintR = new short[count];
         this.startTintG = new short[count];
         this.startTintB = new short[count];
         this.startTintA = new short[count];
         this.startScaleX = new short[count];
         this.startScaleY = new short[count];

         for(int i = 0; i < count; ++i) {
            this.keyTimes[i] = stream.readInt();
            this.startX[i] = stream.readShort();
            this.startY[i] = stream.readShort();
            this.easing[i] = stream.readByte();
            // One byte per keyframe is skipped.
            stream.readByte();
            this.endX[i] = stream.readShort();
            this.endY[i] = stream.readShort();
            this.enabled[i] = stream.readByte() != 0;
            // The remaining six values are unsigned bytes 0..255, widened to short.
            this.startTintR[i] = (short) stream.readUnsignedByte();
            this.startTintG[i] = (short) stream.readUnsignedByte();
            this.startTintB[i] = (short) stream.readUnsignedByte();
            this.startTintA[i] = (short) stream.readUnsignedByte();
            this.startScaleX[i] = (short) stream.readUnsignedByte();
            this.startScaleY[i] = (short) stream.readUnsignedByte();
         }
      } catch (Throwable thrown) {
         // Any failure, including a checked IOException, propagates unchanged.
         throw rethrow(thrown);
      }

   }

   protected final int getX() {
      return this.originX;
   }

   protected final int getY() {
      return this.originY;
   }

   /**
    * Width and height are the values interpolated into tintR and tintG by update.
    */
   protected final int getWidth() {
      return this.tintR;
   }

   protected final int getHeight() {
      return this.tintG;
   }

   public final void update(int time) {
      super.update(time);
      // A hidden scene clears ready, so paint draws nothing.
      if(!this.scene.running) {
         this.ready = false;
      } else {
         findKeyframe(time, this.keyTimes);
         // prevKey of -1 means no keyframe applies. A disabled low keyframe hides the frame as
         // well.
         if(prevKey != -1 && this.enabled[prevKey]) {
            // from here on time holds the blend factor between the two keyframes (0..1024)
            time = smoothStep(time, this.keyTimes[prevKey], this.keyTimes[nextKey]);
            // Shifting left by 10 keeps 10 fractional bits through lerp. For example, 100 and 200
            // at time 512 give 150.
            int lowX = scaleWidth(this.easing[prevKey], this.endX[prevKey]) << 10;
            int lowY = scaleHeight(this.easing[prevKey], this.endY[prevKey]) << 10;
            int highX = scaleWidth(this.easing[nextKey], this.endX[nextKey]) << 10;
            int highY = scaleHeight(this.easing[nextKey], this.endY[nextKey]) << 10;
            this.tintR = GameMidlet.lerp(lowX, highX, time) >> 10;
            this.tintG = GameMidlet.lerp(lowY, highY, time) >> 10;
            // Positions are computed after sizes because alignX and alignY take each keyframe's
            // own size.
            lowX = alignX(this.easing[prevKey], this.startX[prevKey], lowX >> 10) << 10;
            lowY = alignY(this.easing[prevKey], this.startY[prevKey], lowY >> 10) << 10;
            highX = alignX(this.easing[nextKey], this.startX[nextKey], highX >> 10) << 10;
            highY = alignY(this.easing[nextKey], this.startY[nextKey], highY >> 10) << 10;
            this.originX = GameMidlet.lerp(lowX, highX, time) >> 10;
            this.originY = GameMidlet.lerp(lowY, highY, time) >> 10;
            // Blends each byte channel by weight. For example, 0 and 255 at time 256 give (768*0 +
            // 256*255) >> 10 = 63.
            this.tintB = ((1024 - time) * this.startTintR[prevKey] + time * this.startTintR[nextKey]) >> 10;
            this.tintA = ((1024 - time) * this.startTintG[prevKey] + time * this.startTintG[nextKey]) >> 10;
            this.scaleX = ((1024 - time) * this.startTintB[prevKey] + time * this.startTintB[nextKey]) >> 10;
            this.scaleY = ((1024 - time) * this.startTintA[prevKey] + time * this.startTintA[nextKey]) >> 10;
            this.skew = ((1024 - time) * this.startScaleX[prevKey] + time * this.startScaleX[nextKey]) >> 10;
            this.angle = ((1024 - time) * this.startScaleY[prevKey] + time * this.startScaleY[nextKey]) >> 10;
            this.ready = true;
         } else {
            this.ready = false;
         }
      }
   }

   public final void paint(Graphics graphics) {
      if(this.ready) {
         // Drawn relative to the scene origin, and only after update has set ready.
         GameMidlet.drawFrame(graphics, this.originX + this.scene.originX, this.originY + this.scene.originY, this.tintR, this.tintG, this.tintB, this.tintA, this.scaleX, this.scaleY, this.skew, this.angle);
      }
   }

   // rethrows any exception unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
