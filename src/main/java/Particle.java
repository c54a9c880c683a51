/*
 * One particle in GameMidlet's fixed-point units. spawn places it with a random lifetime, drift
 * and upward speed and picks one of four looping animations. update advances it with gravity and
 * screen scaling until its age reaches its lifetime, and draw paints the sprite at the converted
 * position. initBounds sets the shared scale factors that every update uses.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle {
   private static int gravity = GameMidlet.toFixed(980);
   private static int launchSpeed = GameMidlet.toFixed(-300);
   private static int powerLift = GameMidlet.toFixed(-150);
   private static int jitter = GameMidlet.toFixed(200);
   private static int spread = GameMidlet.toFixed(40);
   private static int spreadStep = GameMidlet.toFixed(80);
   private static int scaleX;
   private static int scaleY;
   private MotionSolver sprite = new MotionSolver(1, 2);
   private int posX;
   private int posY;
   private int driftRate;
   private int fallSpeed;
   /**
    * False until spawn, and false again once age reaches lifeTicks; update and draw do not check
    * it themselves.
    */
   boolean alive;
   private int lifeTicks;
   private int age;

   public Particle() {
      this.sprite.setOption(MotionSolver.LOOP, true);
      this.alive = false;
   }

   /**
    * Must run before update, since scaleX and scaleY start at 0 and would stop all movement.
    */
   public static void initBounds() {
      GameMidlet.loadGroup(1, 2);
      // scale factors relative to a 320x480 reference screen
      scaleX = GameMidlet.fixedDiv(GameMidlet.toFixed(GameMidlet.screenWidth), GameMidlet.toFixed(320));
      scaleY = GameMidlet.fixedDiv(GameMidlet.toFixed(GameMidlet.screenHeight), GameMidlet.toFixed(480));
   }

   public final void spawn(int x, int y, int power) {
      this.posX = GameMidlet.toFixed(x);
      this.posY = GameMidlet.toFixed(y);
      this.age = 0;
      // Lifetime is 1600 plus random(400), counted in the same units as elapsed.
      this.lifeTicks = 1600 + GameMidlet.random(400);
      // Horizontal drift is 40 minus random(80) in fixed point, before screen scaling.
      this.driftRate = spread - GameMidlet.random(spreadStep);
      // Starts moving upward. power 100 adds the full powerLift, giving -450 minus jitter, while
      // power 0 gives -300 minus jitter.
      this.fallSpeed = launchSpeed + GameMidlet.fixedMul(powerLift, GameMidlet.fixedDiv(GameMidlet.toFixed(power), GameMidlet.toFixed(100))) - GameMidlet.random(jitter);
      switch(GameMidlet.random(4)) {
      case 0:
         this.sprite.setAnimation(3);
         break;
      case 1:
         this.sprite.setAnimation(4);
         break;
      case 2:
         this.sprite.setAnimation(5);
         break;
      case 3:
         this.sprite.setAnimation(6);
      }

      this.alive = true;
   }

   public final void update(int elapsed) {
      this.sprite.update(elapsed);
      // step is elapsed divided by 1000, so speeds are per 1000 units of elapsed; with elapsed 50,
      // scale 1 and fallSpeed -300, posY moves by -15 and fallSpeed then becomes -251.
      int step = GameMidlet.fixedDiv(GameMidlet.toFixed(elapsed), GameMidlet.toFixed(1000));
      int offset = GameMidlet.fixedMul(scaleY, GameMidlet.fixedMul(this.fallSpeed, step));
      this.posY += offset;
      offset = GameMidlet.fixedMul(scaleX, GameMidlet.fixedMul(this.driftRate, step));
      this.posX += offset;
      // Gravity is added after the move, so this step used the speed from before it.
      this.fallSpeed += GameMidlet.fixedMul(gravity, step);
      this.age += elapsed;
      if(this.age >= this.lifeTicks) {
         this.alive = false;
      }

   }

   public final void draw(Graphics graphics) {
      this.sprite.draw(graphics, GameMidlet.fromFixed(this.posX), GameMidlet.fromFixed(this.posY));
   }
}
