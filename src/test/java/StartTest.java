import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class StartTest { // The start: logo, loading, intro text, sound prompt, main menu, exit

   @Test
   public void startsAtTheLogoAndReachesTheMainMenuThenExits() throws Exception {
      // Launched directly, not through Play.start, so that the first state, 0, can be seen.
      Play.launch();
      assertEquals(0, GameCanvas.state); // The logo
      Play.waitFor(() -> GameCanvas.state == 5); // The loading screen
      Play.waitFor(() -> GameCanvas.state == 22); // The intro text
      Play.press(-5);
      Play.waitFor(() -> GameCanvas.state == 21);
      Play.press(-6); // Sound on
      Play.waitFor(() -> GameCanvas.state == 8);
      assertEquals("新游戏", GameData.texts[GameCanvas.mainMenuItems[GameCanvas.cursor]]);
      assertNotNull(GameCanvas.sprites[21]);
      Play.waitFor(() -> GameCanvas.currentSound == 7); // The menu music, which goes on when it ends
      // Stops the music and fakes its end, so the listener must start it again.
      GameCanvas.currentPlayer.stop();
      GameCanvas.soundListener.playerUpdate(GameCanvas.currentPlayer, PlayerListener.END_OF_MEDIA, null);
      assertEquals(Player.STARTED, GameCanvas.currentPlayer.getState());
      assertTrue(GameData.texts[1].contains("|版本1.0.0|")); // The JAD's MIDlet-Version
      // From the first entry, up wraps to the last entry, exit.
      Play.press(-1); // Up to the last entry: exit
      assertEquals(22, GameCanvas.mainMenuItems[GameCanvas.cursor]);
      Play.press(-5);
      // State 19 asks for confirmation; the left key exits.
      Play.waitFor(() -> GameCanvas.state == 19);
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 3);
   }
}
