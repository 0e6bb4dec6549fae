import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundListener implements PlayerListener { // Listens to every player of the game

   public void playerUpdate(Player player, String event, Object data) { // The menu music goes on when it ends
      // Only the current player restarts, and only while sound 7, the menu music, is current. A
      // failed restart leaves it stopped.
      if ( END_OF_MEDIA.equals(event) && player == GameCanvas.currentPlayer && GameCanvas.currentSound == 7 ) {
         try {
            player.start();
         } catch ( MediaException exception ) {
            // ignore
         }
      }
   }
}
