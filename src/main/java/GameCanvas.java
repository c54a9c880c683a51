/*
 * Full-screen canvas that passes lifecycle, key, command and size events to GameMidlet and, as a
 * Runnable, runs GameMidlet.runLoop. While the canvas is wider than tall it paints a notice
 * instead of the game and pauses once through hideNotify. The first portrait paint after that
 * resumes through showNotify. Pointer events are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   private boolean warned = false;

   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   public final void hideNotify() {
      if(!GameMidlet.notifySuppressed) {
         GameMidlet.pause(true);
      }

   }

   public final void showNotify() {
      if(!GameMidlet.notifySuppressed) {
         GameMidlet.resume();
      }

   }

   /**
    * While the landscape notice is up every press is dropped, and codes -10 and -8 are never
    * forwarded; releases are always forwarded, so a key held when the notice appeared is still
    * released.
    */
   public final void keyPressed(int keyCode) {
      if(!this.warned) {
         if(keyCode != -10) {
            if(keyCode == -8) {
               return;
            }

            GameMidlet.keyEvent(keyCode, true);
         }

      }
   }

   public final void keyReleased(int keyCode) {
      GameMidlet.keyEvent(keyCode, false);
   }

   /**
    * A failing platformRequest is ignored so notifyDestroyed still runs.
    */
   public static void launchUrl(MIDlet midlet, String url) {
      try {
         try {
            midlet.platformRequest(url);
         } catch (Exception exception) {
         }
         midlet.notifyDestroyed();
      } catch (Exception exception) {
         // nothing left to do while exiting
      }

   }

   public final void run() {
      GameMidlet.runLoop();
   }

   public final void paint(Graphics graphics) {
      int width;
      int height;
      if(this.getWidth() > this.getHeight()) {
         width = this.getWidth();
         height = this.getHeight();
         graphics.setClip(0, 0, width, height);
         graphics.setColor(0);
         graphics.fillRect(0, 0, width, height);
         graphics.setColor(16777215);
         graphics.drawString("本游戏只适用于竖屏", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
         if(!this.warned) {
            this.warned = true;
            this.hideNotify();
         }

      } else if(this.warned) {
         this.warned = false;
         this.showNotify();
      } else {
         GameMidlet.paint(graphics);
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      GameMidlet.commandAction(command);
   }

   public final void sizeChanged(int width, int height) {
      GameMidlet.setScreenSize(width, height);
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }
}
