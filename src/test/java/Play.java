import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

class Play { // Starts the real MIDlet in MicroEmulator's headless device, in this JVM, and drives it with keys

   static void launch() {
      // The system class loader makes the MIDlet's static fields the ones the tests read. The
      // record store lives in memory, so an unlock lasts only for this JVM.
      Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
         "MainMidlet", "--propertiesjad", "src/main/jad/game.jad" });
   }

   static void start() { // Unless it runs: start the MIDlet and wait for its intro text, after the loading
      // State 3 is the exit, after which the MIDlet is launched again.
      if ( GameCanvas.instance == null || GameCanvas.state == 3 ) {
         launch();
         waitFor(() -> GameCanvas.state == 22);
      }
   }

   static void waitFor(BooleanSupplier done) { // Up to 20 s
      // 400 polls of 50 ms each; the condition is asserted after the last one.
      for ( int i = 0; i < 400 && !done.getAsBoolean(); i++ ) {
         sleep(50);
      }
      assertTrue(done.getAsBoolean());
   }

   static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch ( InterruptedException exception ) {
         throw new RuntimeException(exception);
      }
   }

   static void hold(int keyCode, int ms) {
      int[] before = GameCanvas.cheatBuffer.clone();
      MainMidlet.display.callSerially(() -> GameCanvas.instance.keyPressed(keyCode)); // On the host's event thread, as a key
      // The cheat buffer changes when a frame takes a key. After 20 polls of 25 ms it goes on
      // anyway.
      for ( int i = 0; i < 20 && Arrays.equals(before, GameCanvas.cheatBuffer); i++ ) { // Until a frame has taken it
         sleep(25);
      }
      sleep(ms);
      MainMidlet.display.callSerially(() -> GameCanvas.instance.keyReleased(keyCode));
      // Lets the release be taken before the next key.
      sleep(200);
   }

   static void press(int keyCode) {
      hold(keyCode, 100);
   }

   static void answer() { // Close the dialog line once it is shown
      waitFor(() -> GameCanvas.lineShowing);
      press(-5);
   }

   static void at(int state, Runnable setup) { // Between two frames: set up, then enter the state
      // Pausing and waiting 300 ms lets the current frame end, so the setup does not race the
      // loop.
      GameCanvas.paused = true;
      sleep(300);
      setup.run();
      GameCanvas.instance.setState(state);
      // Keys still held would otherwise act in the new state.
      GameCanvas.clearKeys();
      GameCanvas.paused = false;
   }

   static void play(int mode) { // Stage mode loaded and in play, its opening scene left at its first line
      at(1, () -> GameData.mode = mode);
      waitFor(() -> GameCanvas.state == 9);
      leaveScene();
   }

   static void leaveScene() { // From the scene's first line to play
      // Jumps straight to play, so the scene's remaining lines never run.
      at(2, () -> {
         GameCanvas.hideMessage();
         GameCanvas.messageCharIndex = 0; // As a line that has closed leaves it
      });
   }
}
