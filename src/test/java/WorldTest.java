/*
 * Plays stage 0 and its scenes with real key presses, checking the state that GameData and
 * PartyData reach after each step. Play.play loads the stage again and leaves its opening scene.
 * Play.at sets positions or hearts between two frames. Whatever a test changes in the static
 * state, such as the played-scene flags, carries over to the tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WorldTest { // The stages and scenes, played with keys

   @Before
   public void start() {
      Play.start();
   }

   @Test
   public void newGamePlaysTheOpeningSceneLineByLineThenPlay() {
      Play.at(8, () -> GameCanvas.cursor = 0);
      Play.press(-5); // New game
      Play.press(-6); // Confirmed
      Play.waitFor(() -> GameCanvas.state == 12);
      Play.press(-5); // The story
      Play.waitFor(() -> GameCanvas.state == 9 && GameData.mode == 0);
      // Each pair is one scene line: messageMode 0 for a say line and 1 for a box line, then the
      // glyph given as that line's second word.
      int[][] lines = { { 0, 0 }, { 0, 12 }, { 1, 2 }, { 0, 1 }, { 0, 2 }, { 0, 37 }, { 0, 4 }, { 0, 6 } };
      for ( int[] line : lines ) { // Each line waits until the one before has closed
         Play.waitFor(() -> GameCanvas.messageMode == line[0] && GameCanvas.messageGlyph == line[1]);
         Play.sleep(200);
         Play.press(-5);
      }
      Play.waitFor(() -> GameCanvas.scrolling);
      Play.waitFor(() -> GameCanvas.spinnerActive);
      Play.waitFor(() -> GameCanvas.state == 18 && GameCanvas.selection == 6); // The slide
      Play.waitFor(() -> GameCanvas.state == 9 && GameCanvas.messageGlyph == 4); // The chained scene
      Play.answer();
      Play.waitFor(() -> GameCanvas.state == 2);
      // Six half hearts come from the stage header when the stage is built.
      assertEquals(6, PartyData.leader.hp);
   }

   @Test
   public void leaderStopsAtWallsAndTheCameraFollows() {
      Play.play(0);
      Play.at(2, () -> PartyData.leader.setPos(190, 24));
      // The wall tile starts at x 208. move blocks a step once x + 5 reaches it, so 2-pixel steps
      // from 190 stop at 202, because 204 + 5 = 209. The camera then sits at 202 - 120 = 82.
      Play.hold(-4, 1000); // Right, into the wall at x 208
      assertEquals(202, PartyData.leader.posX >> 8);
      assertEquals(82, GameData.cameraX);
   }

   @Test
   public void enemiesHurtTheLeaderAndFallToStrikes() {
      Play.play(0);
      PartyData enemy = GameData.actors[1];
      int count = GameData.actorCount;
      for ( int strike = 0; strike < 2; strike++ ) {
         Play.at(2, () -> {
            // Placed 16 pixels to the left and facing right, the leader's strike point lands on
            // the enemy. The enemy takes two strikes, and its fall adds one to energy.
            PartyData.leader.setPos((enemy.posX >> 8) - 16, enemy.posY >> 8);
            PartyData.leader.facing = 0;
         });
         Play.press(-5);
      }
      assertEquals(count - 1, GameData.actorCount);
      assertEquals(1, PartyData.energy);
      // The removed enemy's slot is filled by the last actor, so actors[1] is now a different
      // enemy.
      PartyData other = GameData.actors[1];
      Play.at(2, () -> PartyData.leader.setPos(other.posX >> 8, other.posY >> 8));
      // The touch takes one half heart and starts 20 frames in which the leader cannot be hurt
      // again.
      Play.waitFor(() -> PartyData.leader.hp == 5); // Half a heart
      Play.at(2, () -> PartyData.leader.setPos(other.posX >> 8, other.posY >> 8));
      Play.sleep(600);
      assertEquals(5, PartyData.leader.hp); // Not again before 20 frames
   }

   @Test
   public void losingAllHeartsGivesGameOverAndBothKeysWork() {
      Play.play(0);
      PartyData enemy = GameData.actors[1];
      Play.at(2, () -> {
         // With one half heart left, a single touch brings hp to 0, which leads through the
         // closing frames to game over.
         PartyData.leader.hp = 1;
         PartyData.leader.setPos(enemy.posX >> 8, enemy.posY >> 8);
      });
      Play.waitFor(() -> GameCanvas.state == 16);
      Play.waitFor(() -> GameCanvas.state == 4);
      Play.press(-7); // Menu
      Play.waitFor(() -> GameCanvas.state == 8);
      Play.at(4, () -> { });
      // Loading the stage again rebuilds the leader with the full hearts from the header.
      Play.press(-6); // The stage again, hearts full
      Play.waitFor(() -> GameCanvas.state == 9);
      assertEquals(6, PartyData.leader.hp);
   }

   @Test
   public void trapCostsAHeartAndRespawnsAtTheCheckpoint() {
      Play.play(0);
      // This pixel is on a trap. prepare takes one half heart and the closing frames take the
      // other, so 6 becomes 4, and the leader goes back to the checkpoint at 24, 24.
      Play.at(2, () -> PartyData.leader.setPos(344, 120));
      Play.waitFor(() -> GameCanvas.state == 16);
      Play.waitFor(() -> GameCanvas.state == 2);
      assertEquals(4, PartyData.leader.hp);
      assertEquals(24, PartyData.leader.posX >> 8);
      assertEquals(24, PartyData.leader.posY >> 8);
   }

   @Test
   public void exitSceneCompletesTheStageAndLeadsToStage1WithSnow() {
      Play.play(0);
      // An earlier test may have marked the exit scene as played, and a marked trigger never
      // fires.
      GameData.flags[2] = 0;
      Play.at(2, () -> PartyData.leader.setPos(456, 120));
      Play.hold(-4, 500);
      Play.waitFor(() -> GameCanvas.state == 9);
      Play.answer();
      Play.waitFor(() -> GameCanvas.state == 16);
      Play.waitFor(() -> GameCanvas.state == 18 && GameCanvas.selection == 7);
      Play.waitFor(() -> GameCanvas.state == 9 && GameData.mode == 1);
      Play.answer();
      Play.waitFor(() -> GameCanvas.state == 2);
      int snow = GameCanvas.particleY[0];
      Play.sleep(300);
      assertNotEquals(snow, GameCanvas.particleY[0]);
   }

   @Test
   public void interruptionAndPauseMenuHoldTheStageAndRestartIt() {
      Play.at(1, () -> GameData.mode = 0);
      Play.waitFor(() -> GameCanvas.state == 9);
      // On the event thread, as an incoming call would do, which leads to the interruption screen
      // (state 23).
      MainMidlet.display.callSerially(() -> GameCanvas.instance.hideNotify()); // A call during the scene
      Play.waitFor(() -> GameCanvas.state == 23);
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 9);
      Play.leaveScene();
      // The left soft key in play opens the pause menu, where actors are drawn but not moved.
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 15);
      int x = GameData.actors[1].posX;
      Play.sleep(300);
      assertEquals(x, GameData.actors[1].posX); // Drawn, not moved
      Play.press(-5); // Back to the game
      Play.waitFor(() -> GameCanvas.state == 2);
      Play.sleep(300);
      assertTrue(x != GameData.actors[1].posX);
      Play.at(2, () -> PartyData.leader.hp = 3);
      Play.press(-6);
      // The Restart entry loads the stage again, so the hearts set to 3 return to 6.
      Play.press(-2); // Restart
      Play.press(-5);
      Play.waitFor(() -> GameCanvas.state == 9);
      assertEquals(6, PartyData.leader.hp);
   }
}
