/*
 * Drives the paid stage 2 through the running MIDlet. Entering state 1 with mode 2 shows the offer
 * (state 24), and its keys lead to an exit, to the failure (state 27) or to a purchase (state 26).
 * The tests share one MIDlet and its static state, so each one depends on what the tests before it
 * left behind. The purchase is stored in the record store, and a new canvas reads it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs the unpaid offer before Verifier.paid is set, and runs the stage 2 play and the
 * read-back only after the purchase has unlocked the stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest { // The paid stage 2: the offer, the purchase and the unlock that is kept

   @Before
   public void start() {
      Play.start();
   }

   @Test
   public void offerRightSoftKeyExits() {
      Play.at(1, () -> GameData.mode = 2);
      Play.waitFor(() -> GameCanvas.state == 24);
      Play.press(-7);
      Play.waitFor(() -> GameCanvas.state == 3);
   }

   @Test
   public void offerUnpaidShowsTheFailureWhoseLeftKeyExits() throws Exception {
      Play.at(1, () -> GameData.mode = 2);
      Play.waitFor(() -> GameCanvas.state == 24);
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 27);
      // The unpaid try still sends one message, and it leaves no record behind.
      assertEquals(1, Verifier.sent);
      assertEquals(0, RecordStore.openRecordStore("MM332", true).getNumRecords()); // Still locked
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 3);
   }

   @Test
   public void purchasePaidSendsTwoMessagesAndUnlocksForGood() throws Exception {
      Verifier.paid = true;
      // The count is reset so that only this purchase's two messages are counted.
      Verifier.sent = 0;
      Play.at(1, () -> GameData.mode = 2);
      Play.waitFor(() -> GameCanvas.state == 24);
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 26);
      assertEquals(2, Verifier.sent);
      assertEquals(GameCanvas.verifyPayload, Verifier.lastMessage);
      assertTrue(Verifier.lastMessage.startsWith("P2 170 000000 Z600 "));
      Play.press(-6);
      Play.waitFor(() -> GameCanvas.state == 9 && GameData.mode == 2);
   }

   @Test
   public void stage2EndsWithTheCreditsAndTheAboutText() {
      Play.play(2);
      // This position is on the exit's scene trigger, so the next frame starts that scene.
      Play.at(2, () -> PartyData.leader.setPos(440, 248)); // On the exit
      Play.waitFor(() -> GameCanvas.state == 9);
      Play.answer();
      Play.waitFor(() -> GameCanvas.state == 18 && GameCanvas.selection == 9 && GameData.finishedSlide);
      Play.press(-5);
      Play.waitFor(() -> GameCanvas.state == 7);
   }

   @Test
   public void unlockIsReadBackByANewCanvas() throws Exception {
      Field unlocked = GameCanvas.class.getDeclaredField("unlocked");
      unlocked.setAccessible(true);
      // A canvas built now reads the unlock flag from the record store, as a new start of the game
      // would.
      assertTrue(unlocked.getBoolean(new GameCanvas(MainMidlet.app))); // Read back from the record store
   }
}
