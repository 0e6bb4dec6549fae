import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet { // The start: the class the host calls

   static MainMidlet app; // The running MIDlet

   static Display display; // Its display

   private GameCanvas canvas; // The game, made on the first start

   protected void startApp() {
      GameCanvas.paused = false;
      // startApp runs again after every pause. The canvas and the loop thread are made only the
      // first time.
      if ( canvas == null ) {
         app = this;
         display = Display.getDisplay(this);
         canvas = new GameCanvas(this);
         display.setCurrent(canvas);
         canvas.loadSounds();
         new Thread(canvas).start(); // The game loop
      }
   }

   protected void pauseApp() {
      // Only sets the flag; the game thread is left running.
      GameCanvas.paused = true;
   }

   protected void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
