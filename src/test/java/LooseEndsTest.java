import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LooseEndsTest { // The cheat code, the help prompt in play and the channel page

   @Before
   public void start() {
      Play.start();
   }

   @Test
   public void cheatOnTheMainMenuKeepsItemsOnANewGame() {
      // The cheat is entered from the first entry of the main menu.
      Play.at(8, () -> GameCanvas.cursor = 0);
      int[] keys = { -1, -1, -2, -2, 42, 42, -2, -1 }; // Up, up, down, down, *, *, down, up
      for ( int key : keys ) {
         Play.press(key);
      }
      assertTrue(GameCanvas.keepItems);
      Play.press(-5); // New game
      // Confirms the new game. State 12 is the story, and 9 is the opening scene.
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 12);
      Play.press(-5);
      Play.waitFor(() -> GameCanvas.state == 9);
      // The kept items show in the HUD with glyph 2, and the first member's low seven item bits
      // are all set.
      assertEquals(2, PartyData.glyphIndex);
      assertEquals(2, PartyData.glyphArg);
      assertEquals(0x7F, PartyData.flags[0]);
   }

   @Test
   public void rightSoftKeyInPlayAsksForHelp() {
      Play.play(0);
      Play.press(-7);
      // State 25 asks whether to show help.
      Play.waitFor(() -> GameCanvas.state == 25);
      Play.press(-7); // No: back to play
      Play.waitFor(() -> GameCanvas.state == 2);
      Play.press(-7);
      Play.waitFor(() -> GameCanvas.state == 25);
      Play.press(-6); // Yes: the help pages, then the pause menu
      Play.waitFor(() -> GameCanvas.state == 6);
      Play.press(-7);
      Play.waitFor(() -> GameCanvas.state == 15);
   }

   @Test
   public void channelEntryShowsItsTextThenMenuOrExit() {
      // Entry 5 is the channel entry, text 44.
      Play.at(8, () -> GameCanvas.cursor = 5);
      assertEquals(44, GameCanvas.mainMenuItems[GameCanvas.cursor]);
      Play.press(-5);
      Play.waitFor(() -> GameCanvas.state == 29);
      assertTrue(GameCanvas.channelUrl.endsWith("&from=1000")); // The JAD's channel
      Play.press(-6); // Menu
      Play.waitFor(() -> GameCanvas.state == 8);
      Play.press(-5);
      Play.waitFor(() -> GameCanvas.state == 29);
      Play.press(-7); // Exit
      Play.waitFor(() -> GameCanvas.state == 3);
   }
}
