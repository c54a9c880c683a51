/**
 * Wraps a MotionSolver; its three methods only forward to it, setting the frame, zeroing
 * frameTime, or starting an animation with true and 0.
 */
public final class Cursor {
   public MotionSolver sprite = new MotionSolver();
   int frameIndex;
   int phase = 0;
   int cycle;
   int counter;
   int speed = 0;
   int elapsed = 0;
   boolean visible = true;

   public final void setFrame(int frame) {
      this.sprite.frame = frame;
   }

   public final void reset() {
      this.sprite.frameTime = 0;
   }

   public final void play(int animation) {
      this.sprite.play(animation, true, 0);
   }
}
