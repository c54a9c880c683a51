/*
 * Animates one rectangle through a list of keyframes read from a binary stream. The constructor
 * loads each keyframe into the same index of thirteen parallel arrays. update finds the two
 * keyframes around a time, blends their size, position and six 0 to 255 channel values in 10-bit
 * fixed point, and stores the result in the current-state fields. paint draws those fields shifted
 * by the scene origin, and draws nothing until an update has set visible, which starts false.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BlendedFrame extends LayoutElement {
   /**
    * Current state written by update and read by paint and the getters; all of it stays 0, and
    * visible stays false, until an update succeeds.
    */
   private int x;
   private int y;
   private int width;
   private int height;
   private boolean visible;
   private int fillRed;
   private int fillGreen;
   private int fillBlue;
   private int lineRed;
   private int lineGreen;
   private int lineBlue;
   /**
    * Parallel keyframe arrays: index i in every array belongs to the same keyframe, and keyTimes
    * is the array findKeyframe is given.
    */
   private int[] keyTimes;
   private short[] keyX;
   private short[] keyY;
   private byte[] keyAlign;
   private short[] keyWidth;
   private short[] keyHeight;
   private boolean[] keyVisible;
   private short[] keyFillRed;
   private short[] keyFillGreen;
   private short[] keyFillBlue;
   private short[] keyLineRed;
   private short[] keyLineGreen;
   private short[] keyLineBlue;

   public BlendedFrame(Scene scene, DataInputStream stream) {
      super(scene, stream);
      try {
         // count is a signed short, so the table holds at most 32767 keyframes; a negative count
         // makes the allocation throw, and that exception leaves through the catch below.
         short count = stream.readShort();
         this.keyTimes = new int[count];
         this.keyX = new short[count];
         this.keyY = new short[count];
         this.keyAlign = new byte[count];
         this.keyWidth = new short[count];
         this.keyHeight = new short[count];
         this.keyVisible = new boolean[count];
         this.keyFillRed = new short[count];
         this.keyFillGreen = new short[count];
         this.keyFillBlue = new short[count];
         this.keyLineRed = new short[count];
         this.keyLineGreen = new short[count];
         this.keyLineBlue = new short[count];

         for(int i = 0; i < count; ++i) {
            // Each record is 21 bytes: an int time, shorts x and y, an align byte and one ignored
            // byte, shorts width and height, a visibility byte, then six unsigned bytes for the
            // fill and line channels.
            this.keyTimes[i] = stream.readInt();
            this.keyX[i] = stream.readShort();
            this.keyY[i] = stream.readShort();
            this.keyAlign[i] = stream.readByte();
            stream.readByte();
            this.keyWidth[i] = stream.readShort();
            this.keyHeight[i] = stream.readShort();
            this.keyVisible[i] = stream.readByte() != 0;
            this.keyFillRed[i] = (short) stream.readUnsignedByte();
            this.keyFillGreen[i] = (short) stream.readUnsignedByte();
            this.keyFillBlue[i] = (short) stream.readUnsignedByte();
            this.keyLineRed[i] = (short) stream.readUnsignedByte();
            this.keyLineGreen[i] = (short) stream.readUnsignedByte();
            this.keyLineBlue[i] = (short) stream.readUnsignedByte();
         }
      } catch (Throwable thrown) {
         // rethrow never returns, and the throw in front only satisfies the compiler, so an
         // IOException or any other failure reaches the caller unchanged.
         throw rethrow(thrown);
      }

   }

   protected final int getX() {
      return this.x;
   }

   protected final int getY() {
      return this.y;
   }

   /**
    * Width and height are the values that update interpolates between the keyframes' sizes.
    */
   protected final int getWidth() {
      return this.width;
   }

   protected final int getHeight() {
      return this.height;
   }

   public final void update(int time) {
      super.update(time);
      // A hidden scene clears visible, so paint draws nothing.
      if(!this.scene.running) {
         this.visible = false;
      } else {
         // prevKey and nextKey are read only after this call has run for the same time.
         findKeyframe(time, this.keyTimes);
         // prevKey of -1 means no keyframe applies. A disabled low keyframe hides the frame as
         // well.
         if(prevKey != -1 && this.keyVisible[prevKey]) {
            // from here on time holds the blend factor between the two keyframes (0..1024)
            time = smoothStep(time, this.keyTimes[prevKey], this.keyTimes[nextKey]);
            // Sizes are converted to 10-bit fixed point before blending, so a width of 100 becomes
            // 102400 and keeps its fraction until the final >> 10.
            int lowX = scaleWidth(this.keyAlign[prevKey], this.keyWidth[prevKey]) << 10;
            int lowY = scaleHeight(this.keyAlign[prevKey], this.keyHeight[prevKey]) << 10;
            int highX = scaleWidth(this.keyAlign[nextKey], this.keyWidth[nextKey]) << 10;
            int highY = scaleHeight(this.keyAlign[nextKey], this.keyHeight[nextKey]) << 10;
            this.width = GameMidlet.lerp(lowX, highX, time) >> 10;
            this.height = GameMidlet.lerp(lowY, highY, time) >> 10;
            // lowX to highY are reused here: >> 10 first recovers each keyframe's own scaled size,
            // which alignX and alignY take to place that keyframe, so alignment is applied per
            // keyframe before the positions are blended.
            lowX = alignX(this.keyAlign[prevKey], this.keyX[prevKey], lowX >> 10) << 10;
            lowY = alignY(this.keyAlign[prevKey], this.keyY[prevKey], lowY >> 10) << 10;
            highX = alignX(this.keyAlign[nextKey], this.keyX[nextKey], highX >> 10) << 10;
            highY = alignY(this.keyAlign[nextKey], this.keyY[nextKey], highY >> 10) << 10;
            this.x = GameMidlet.lerp(lowX, highX, time) >> 10;
            this.y = GameMidlet.lerp(lowY, highY, time) >> 10;
            // Channels blend directly with the factor: with 0 at prevKey, 255 at nextKey and a
            // factor of 512, (512*0 + 512*255) >> 10 gives 127. The weights always sum to 1024, so
            // the largest sum is 1024*255, well inside an int.
            this.fillRed = ((1024 - time) * this.keyFillRed[prevKey] + time * this.keyFillRed[nextKey]) >> 10;
            this.fillGreen = ((1024 - time) * this.keyFillGreen[prevKey] + time * this.keyFillGreen[nextKey]) >> 10;
            this.fillBlue = ((1024 - time) * this.keyFillBlue[prevKey] + time * this.keyFillBlue[nextKey]) >> 10;
            this.lineRed = ((1024 - time) * this.keyLineRed[prevKey] + time * this.keyLineRed[nextKey]) >> 10;
            this.lineGreen = ((1024 - time) * this.keyLineGreen[prevKey] + time * this.keyLineGreen[nextKey]) >> 10;
            this.lineBlue = ((1024 - time) * this.keyLineBlue[prevKey] + time * this.keyLineBlue[nextKey]) >> 10;
            this.visible = true;
         } else {
            this.visible = false;
         }
      }
   }

   public final void paint(Graphics graphics) {
      if(this.visible) {
         // Drawn relative to the scene origin, and only after update has set visible.
         GameMidlet.drawFrame(graphics, this.x + this.scene.originX, this.y + this.scene.originY, this.width, this.height, this.fillRed, this.fillGreen, this.fillBlue, this.lineRed, this.lineGreen, this.lineBlue);
      }
   }

   // rethrows any exception unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
