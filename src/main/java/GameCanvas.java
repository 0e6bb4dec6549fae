/*
 * Runs a 240x320 MIDP game on a Canvas. Its run loop requests one repaint about every 66 ms and
 * waits until paint has finished. paint works as a state machine on the static state field, and
 * each case reads pressedKeys, which paint derives at the start of each frame from the keyState
 * bitmask that keyPressed and keyReleased maintain. setState records the previous state, resets
 * the per-state frame counter and selection, and loads or frees the images and sounds the new
 * state needs. Dialog, message box, scroll text and spinner overlays are drawn from shared static
 * fields, and drawHud paints the top 32-pixel strip. A record store keeps a purchase counter that
 * decides whether stage mode 2 may load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run() can serve as the frame loop on its own thread. Most state is static
 * so that static drawing helpers can reach it through screenGraphics and instance.
 */
public class GameCanvas extends Canvas implements Runnable {

   /**
    * drawHud uses frames 0 or 9 for the background, 3 and 4 for status icons, 6 for a full heart
    * and 7 for a half heart. drawTextLine uses frames 1 to 5 for portraits and frame 10 for the
    * text panel.
    */
   static PartyData hudRenderer = null; // Sprite used for HUD and portrait frames

   static PartyData extraRenderer = null;

   static Graphics screenGraphics; // Current Graphics context for the active frame

   static GameData stage; // Main game world/stage

   /**
    * Stored as a single int in record 1 of the record store by saveProgress and read back by
    * loadProgress. State 28 adds one after each verified send.
    */
   private int unlockCount; // Number of successful purchase messages

   /**
    * Derived from unlockCount in the constructor and set again in state 28. While it is false,
    * stage loading with GameData.mode 2 switches to the purchase offer state 24.
    */
   private boolean unlocked; // True once two purchase messages went through

   /**
    * Rebuilt by state 28 as space-separated fields and passed, together with smsReply, to
    * Verifier.verify.
    */
   static String verifyPayload; // Text sent with the purchase message

   static String smsReply; // Destination returned by the SMS helper

   public cn.com.sina.sms.a smsSender = null; // SMS helper for purchases

   private MainMidlet midlet; // Back-pointer to the MIDlet

   /**
    * Instance field initialisers run before the constructor body, so this is already true when the
    * constructor tests it.
    */
   boolean smsEnabled = true; // Create the SMS helper on startup

   /**
    * Concatenated into channelUrl by openChannelUrl.
    */
   public int productId = 0; // Product id registered at the billing service

   static String channelCode; // Channel code from the JAD property

   static String channelUrl; // Page opened for the channel menu entry

   // Keyboard state bits: 1 left, 2 right, 4 up, 8 down, 0x10 '1', 0x20 '7', 0x40 '3', 0x80 '9',
   // 0x100 fire/'5', 0x200 '*', 0x400 right soft key, 0x800 '#', 0x1000 left soft key, 0x2000 '0'
   public static int keyState = 0; // Current key bitmask

   /**
    * Set by updateKeyEdges at the start of each paint. State 2 compares it for exact equality with
    * a single soft-key bit, so a soft key held together with any other key does not open a menu.
    */
   public static int lastKeys = 0; // Previous frame's key bitmask

   /**
    * Holds the bits of the current keyState that were not in lastKeys, so a held key is reported
    * in one frame only. clearKeys zeroes it so that a consumed press is not seen again later in
    * the same frame.
    */
   public static int pressedKeys = 0; // Keys newly pressed this frame

   /**
    * setState overwrites it on each call, so screens can only go back one level. hideNotify
    * assigns it directly before jumping to state 23.
    */
   static int previousState = -1; // State before current (for returning after dialogs)

   /**
    * Holds -1 until the constructor calls setState(0). run() leaves its loop once this becomes 3.
    */
   static int state = -1; // Current state

   /**
    * Reset to 0 by setState. Cases use it for timeouts, progress bars and scroll positions. Case
    * 16 adds 10 per frame, and drawSpinner also increments it.
    */
   static int stateFrame = 0; // Frame counter within current state

   /**
    * Reset to 0 by setState. It is the page index in state 6, the slide index in state 18, a
    * one-shot sound flag in state 12, and the closing-mode flag in state 16.
    */
   static int selection; // Page / entry index within the current state

   /**
    * When true, setState(12) leaves PartyData.flags, glyphIndex and glyphArg as the main menu
    * cheat set them.
    */
   static boolean keepItems = false; // Set by the cheat code to keep items on a new game

   /**
    * Chooses which direction bit each arrow key or 2/4/6/8 key sets. It also chooses the title
    * line of the paged text screen (helpLines[0] or helpLines[7]). State 6 toggles it.
    */
   static byte keyMapMode = 0; // 0 = normal key map, 1 = rotated key map

   /**
    * Index into whichever item array handleMenuInput receives. The main menu and the pause menu
    * share it, and setState does not reset it.
    */
   static int cursor = 0; // Selected menu entry

   // Main menu entries (indices into GameData.texts)
   public static final int[] mainMenuItems = {
      18, 19, 23, 24, 21, 44, 22
   };

   // Pause menu entries (indices into GameData.texts)
   public static final int[] pauseMenuItems = {
      27, 19, 17, 23, 24, 22
   };

   /**
    * Built by setState(6) by splitting texts[2] at each '|'. Entries 0 and 7 are the titles for
    * key map modes 0 and 1; the rest are shown six per page. Released on entering states 8 and 15.
    */
   static String[] helpLines; // Lines of the paged text screen

   /**
    * setupStage picks it from the stage palette. drawDialog swaps it temporarily and restores it
    * afterwards.
    */
   static int textColor = -1; // Normal text color

   static int highlightColor = 0xFEDF01; // Highlighted menu entry color

   /**
    * State 2 draws the HUD only while this is set and then clears it. showNotify, setupStage and
    * slide exits set it again.
    */
   static boolean redrawPending = true; // HUD must be redrawn

   /**
    * Set in the constructor so static helpers such as startLevel can call setState.
    */
   static GameCanvas instance;

   static Image logoImage;

   static Image bannerImage;

   /**
    * While true, run() stops requesting repaints and only calls System.gc about every 10 seconds.
    */
   public static boolean paused = false; // Game paused flag

   // Cheat code tracking
   static int[] cheatBuffer = {0, 0, 0, 0, 0, 0, 0, 0}; // Last 8 key presses for cheat detection

   /**
    * Compared element by element with cheatBuffer. Each entry is one pressedKeys value, so
    * pressing two keys in the same frame breaks the match.
    */
   static final int[] cheatCode = {
      4, 4, 8, 8, 512, 512, 8, 4
   }; // Cheat sequence: up, up, down, down, star, star, down, up

   /**
    * run() sets it before repaint, and paint clears it after its catch block, so the loop still
    * continues when a frame throws.
    */
   private static boolean frameBusy = false; // True while a frame is being rendered to the screen

   static final Random random = new Random(); // Random number generator for particles and effects

   /**
    * While set, state 2 skips GameData.prepare but still ticks and updates the world. showMessage
    * and the menu states set it.
    */
   public static boolean skipUpdates = false; // When true, pauses world updates (during dialogs, menus, etc.)

   public static boolean soundOn = true; // Global sound enable/disable toggle

   /**
    * Also makes menu action 18 go straight to state 12, skipping the confirmation in state 20.
    */
   public static boolean skipLocked = false; // Entry 19 is skipped in menus while set

   /**
    * advanceScreen sets it to 60 when a banner is shown and to 0 otherwise, so the slide text is
    * clipped below the banner.
    */
   static int transitionOffset; // Top clip line of the slide show

   int counter = 0;

   public static String noticeText;

   private static String currentTrackName; // Name of the last started track

   public static String pauseMessage; // Text shown when the game was interrupted

   /**
    * Scrolled upward by state 12 until isTextFinished reports that it has left the screen.
    */
   public static String pendingMessage; // Scrolling text before a new game

   static String messageText = ""; // Text of the active message

   static int dialogLineStart = 0; // Start of the current dialog line

   /**
    * advanceText moves it to the end of messageText and then one step further. A value of length+1
    * marks the dialog as finished.
    */
   static int messageCharIndex = 0; // Read position in the message text

   static int messageMode = -1; // -1 none, 0 dialog, 1 message box

   static PartyData glyphRenderer = null; // Sprite used for item glyphs

   /**
    * Character offset returned by drawTextLines. Each key press in drawTextLine moves it to the
    * next block of up to four lines.
    */
   static int linePageStart = 0; // Start of the visible page in the current line

   static boolean lineShowing = false; // A dialog line is being shown

   static boolean showArrow = false; // Draw the continue arrow after the frame

   /**
    * Frame index for glyphRenderer in the message box, and the portrait selector in drawTextLine.
    */
   static int messageGlyph = -1; // Glyph shown with the message

   static String currentLine; // Dialog line being shown

   static boolean scrolling = false; // Scroll text is shown

   static String scrollText = ""; // Text shown by drawScrollText

   /**
    * drawScrollText decrements it once per drawn frame. After 41 frames (40 down to -1) scrolling
    * stops and the value returns to 40.
    */
   static int scrollTimer = 40; // Frames left for the scroll text

   /**
    * Indexed by the same slot numbers as GameData.spriteFiles. loadSprite fills entries and
    * unloadSprite clears them.
    */
   static Image[] sprites; // Loaded images

   /**
    * Copied from GameData.soundCount in loadSounds. playSound rejects indices outside 0 to
    * soundCount-1.
    */
   static int soundCount; // Number of sounds in sound.bin

   /**
    * Unless it is 3, setState stops every preloaded player on each state change. When it is 6,
    * setState also closes player 6.
    */
   static int currentSound = 0; // Index of the last started sound

   static boolean wasPlayingOnHide = false; // Music was playing when the canvas was hidden

   /**
    * Pre-realized players, one per sound index. stopSound closes and clears an entry, and
    * loadSound rebuilds a missing one.
    */
   static Player[] players = null;

   static Player backgroundPlayer = null;

   /**
    * One listener shared by the players built in loadSounds and playSound.
    */
   static SoundListener soundListener;

   static Player currentPlayer; // Player of the sound that is playing

   /**
    * Parallel arrays for 60 particles. initParticles seeds them, and updateParticles moves and
    * draws them each frame.
    */
   static final int[] particleX = new int[60]; // Particle X positions (up to 60 particles)

   static final int[] particleY = new int[60]; // Particle Y positions

   static final byte[] particleSpeedY = new byte[60]; // Per-particle vertical speed

   static final byte[] particleSpeedX = new byte[60]; // Per-particle horizontal speed

   /**
    * Used as both width and height, so particles of size 0 draw nothing.
    */
   static final int[] particleSize = new int[60]; // Per-particle size 0-2

   /**
    * Added to every particle's x each frame. random.nextInt()%100 ranges from -99 to 99, so the
    * drift is scaled to -9..9.
    */
   static int windDrift; // Current global wind drift applied to all particles

   /**
    * Frames until the next wind change. It is reset to 200 plus a value from -79 to 79, giving 121
    * to 279 frames.
    */
   static int windTimer; // Timer for next wind gust change

   static boolean spinnerActive = false; // Spinner overlay drawn on screen

   public GameCanvas(MainMidlet midlet) { // Constructor: initialize the game canvas and all subsystems
      // Assigned first so that static helpers can reach this canvas during the rest of
      // construction.
      instance = this;
      if ( smsEnabled ) {
         smsSender = new cn.com.sina.sms.a(midlet);
      }
      this.midlet = midlet;
      initParticles();
      setFullScreenMode(true);
      // Three-entry arrays, cleared here and again by setState(12) when a new game starts.
      PartyData.levels = new int[3];
      PartyData.exp = new int[3];
      PartyData.flags = new byte[3];
      for ( int i = 0; i < 3; i++ ) {
         PartyData.levels[i] = PartyData.exp[i] = 0;
         PartyData.flags[i] = 0;
      }
      // setState(0) loads the logo and banner images that the logo state and the purchase offer
      // draw.
      setState(0); // Enter the logo screen
      // loadProgress fills unlockCount before the check below turns it into the unlocked flag;
      // only a count of exactly 2 counts as unlocked.
      loadProgress();
      if ( unlockCount == 2 ) {
         unlocked = true;
      } else {
         unlocked = false;
      }
   }

   /**
    * Opens store MM332, creating it if it is absent, and reads the int that saveProgress wrote to
    * record 1. Exceptions are printed and leave unlockCount unchanged.
    */
   public void loadProgress() {
      try {
         RecordStore rs = RecordStore.openRecordStore("MM332", true);
         // A store with no records means nothing has been saved yet, so the count starts at zero.
         if ( rs.getNumRecords() == 0 ) {
            unlockCount = 0;
            return;
         }
         byte[] data = rs.getRecord(1);
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);
         unlockCount = dis.readInt();
         bais.close();
         dis.close();
         rs.closeRecordStore();
      } catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   /**
    * Writes unlockCount as a 4-byte big-endian int. The first save adds the record, which takes id
    * 1 in a fresh store; later saves overwrite record 1, the id that loadProgress reads.
    */
   public void saveProgress() {
      try {
         RecordStore rs = RecordStore.openRecordStore("MM332", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeInt(unlockCount);
         dos.flush();
         byte[] data = baos.toByteArray();
         if ( rs.getNumRecords() == 0 ) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
         baos.close();
         dos.close();
         rs.closeRecordStore();
      } catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   /**
    * Draws the banner centred, eight text rows 30 px apart starting at y 40, and two labels in the
    * bottom corners. State 24 maps the left soft key to state 28 and the right soft key to exit.
    */
   public void drawWelcome(Graphics g) { // Draw the purchase offer screen
      g.drawImage(bannerImage, 240 / 2, 160, Graphics.HCENTER | Graphics.VCENTER);
      int y1 = 40;
      g.setColor(0);
      g.drawString("\u6b22\u8fce\u4f53\u9a8c3D\u7248\u9b54\u517d\u4e89\u9738\u7cfb", 240 / 2, y1, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u5217\u6e38\u620f\u3002\u9a91\u58eb\u7684\u5723\u5149,\u730e\u4eba", 240 / 2, y1 + 30, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u7684\u8fdc\u7a0b,\u5fb7\u9c81\u4f0a\u7684\u53d8\u8eab\u3002\u60a8", 240 / 2, y1 + 60, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u4e0e5\u4e2a\u79cd\u65cf\u4ece\u8fd9\u91cc\u5f00\u59cb\u9ed1\u6697", 240 / 2, y1 + 90, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u7684\u8fdc\u5f81........\u6fc0\u6d3b\u8be5\u6e38\u620f\u53ea", 240 / 2, y1 + 120, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u97004\u5143\uff0c\u53ea\u9700\u53d1\u90012\u6b21\u4fe1\u606f", 240 / 2, y1 + 150, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\uff0c\u4e00\u6b212\u5143\uff0c\u6301\u6709\u7ec8\u8eab\u514d\u8d39", 240 / 2, y1 + 180, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u73a9\u6b64\u6e38\u620f\u7279\u6743\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39", 240 / 2, y1 + 210, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u786e\u5b9a", 0, 320 - 20, Graphics.LEFT | Graphics.TOP);
      g.drawString("\u8fd4\u56de", 240 - 40, 320 - 20, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * When in-game play (state 2) is hidden, it goes to the pause menu through setState. The listed
    * text and scene states jump to 23 without setState, so their stateFrame, selection and loaded
    * resources are kept for the later return.
    */
   protected void hideNotify() {
      if ( currentPlayer != null ) {
         // Records whether the current player was running at the moment the canvas was hidden.
         wasPlayingOnHide = currentPlayer.getState() == Player.STARTED;
      }
      switch ( state ) {
         case 2:
            setState(15); // Open the pause menu
            break;
         case 7:
         case 9:
         case 12:
         case 16:
         case 18:
         case 22:
            // Assigned directly rather than through setState. State 23 later restores it with a
            // plain assignment, so the interrupted state resumes exactly where it stopped.
            previousState = state;
            state = 23; // Interrupted screen
            break;
         default:
            break;
      }
   }

   /**
    * On return to the screen, drops all key state so that keys released while hidden do not stay
    * set, and forces a HUD redraw. This is skipped in the logo, loading and stage-loading states,
    * and when no display is set.
    */
   protected void showNotify() {
      if ( MainMidlet.display != null && state != 5 && state != 1 && state != 0 ) {
         clearKeys();
         redrawPending = true;
      }
   }

   /**
    * Edge detection by ~lastKeys & current. For example, lastKeys 0x104 and current 0x105 give
    * pressedKeys 0x001: only left is new.
    */
   static void updateKeyEdges(int current) {
      pressedKeys = (~lastKeys) & current;
      lastKeys = current;
      if ( pressedKeys != 0 ) { // Keep the last 8 key presses for the cheat code
         // Shifts the buffer left by one so that cheatBuffer[7] holds the newest press and the
         // oldest is dropped.
         System.arraycopy(cheatBuffer, 1, cheatBuffer, 0, 7);
         cheatBuffer[7] = pressedKeys;
      }
   }

   /**
    * Zeroes all three masks. A key that is still held is not seen again until it is pressed anew,
    * because keyState only gains bits in keyPressed.
    */
   static void clearKeys() {
      pressedKeys = 0;
      lastKeys = 0;
      keyState = 0;
   }

   // Keyboard handlers
   protected void keyPressed(int keyCode) {
      // Codes -1 to -4 and the digits 2, 4, 6 and 8 set direction bits. Mode 0 maps them directly.
      // Mode 1 rotates them a quarter turn: 6 sets up, 4 sets down, 8 sets right and 2 sets left.
      if ( keyMapMode == 0 ) {
         switch ( keyCode ) {
            case -4:
            case KEY_NUM6:
               keyState |= 2;
               break;
            case -3:
            case KEY_NUM4:
               keyState |= 1;
               break;
            case -2:
            case KEY_NUM8:
               keyState |= 8;
               break;
            case -1:
            case KEY_NUM2:
               keyState |= 4;
               break;
            default:
               break;
         }
      } else {
         switch ( keyCode ) {
            case -4:
            case KEY_NUM6:
               keyState |= 4;
               break;
            case -3:
            case KEY_NUM4:
               keyState |= 8;
               break;
            case -2:
            case KEY_NUM8:
               keyState |= 2;
               break;
            case -1:
            case KEY_NUM2:
               keyState |= 1;
               break;
            default:
               break;
         }
      }
      // Soft keys -6 / -7 share the handling of codes 21 / 22
      if ( keyCode == -6 || keyCode == -7 ) {
         // For example, -6 becomes -21 and -7 becomes -22, which lands them on the left and right
         // soft-key cases below.
         keyCode -= 15;
      }
      // Each bit accepts several equivalent codes 15 apart, so the different soft and fire key
      // numberings end on the same bit. Fire also comes from the 5 key.
      switch ( keyCode ) {
         case -22:
         case -7:
         case 22:
            keyState |= 0x400;
            break;
         case -21:
         case -6:
         case 21:
            keyState |= 0x1000;
            break;
         case -20:
         case -5:
         case 20:
         case KEY_NUM5:
            keyState |= 0x100;
            break;
         case KEY_POUND:
            keyState |= 0x800;
            break;
         case KEY_STAR:
            keyState |= 0x200;
            break;
         case KEY_NUM0:
            keyState |= 0x2000;
            break;
         case KEY_NUM1:
            keyState |= 0x10;
            break;
         case KEY_NUM3:
            keyState |= 0x40;
            break;
         case KEY_NUM7:
            keyState |= 0x20;
            break;
         case KEY_NUM9:
            keyState |= 0x80;
            break;
         default:
            break;
      }
   }

   /**
    * Clears the same bits that keyPressed set for the same code under the current keyMapMode.
    */
   protected void keyReleased(int keyCode) {
      if ( keyMapMode == 0 ) {
         switch ( keyCode ) {
            case -4:
            case KEY_NUM6:
               keyState &= ~2;
               break;
            case -3:
            case KEY_NUM4:
               keyState &= ~1;
               break;
            case -2:
            case KEY_NUM8:
               keyState &= ~8;
               break;
            case -1:
            case KEY_NUM2:
               keyState &= ~4;
               break;
            default:
               break;
         }
      } else {
         switch ( keyCode ) {
            case -4:
            case KEY_NUM6:
               keyState &= ~4;
               break;
            case -3:
            case KEY_NUM4:
               keyState &= ~8;
               break;
            case -2:
            case KEY_NUM8:
               keyState &= ~2;
               break;
            case -1:
            case KEY_NUM2:
               keyState &= ~1;
               break;
            default:
               break;
         }
      }
      if ( keyCode == -6 || keyCode == -7 ) {
         keyCode -= 15;
      }
      switch ( keyCode ) {
         case -22:
         case 22:
            keyState &= ~0x400;
            break;
         case -21:
         case 21:
            keyState &= ~0x1000;
            break;
         case -20:
         case -5:
         case 20:
         case KEY_NUM5:
            keyState &= ~0x100;
            // Releasing fire also clears PartyData.partyMoving.
            PartyData.partyMoving = false;
            break;
         case KEY_POUND:
            keyState &= ~0x800;
            break;
         case KEY_STAR:
            keyState &= ~0x200;
            break;
         case KEY_NUM0:
            keyState &= ~0x2000;
            break;
         case KEY_NUM1:
            keyState &= ~0x10;
            break;
         case KEY_NUM3:
            keyState &= ~0x40;
            break;
         case KEY_NUM7:
            keyState &= ~0x20;
            break;
         case KEY_NUM9:
            keyState &= ~0x80;
            break;
         default:
            break;
      }
   }

   // Cheat code detection
   static boolean isCheatEntered() {
      // Compares the eight latest presses, oldest first. Case 8 checks it in the same paint in
      // which updateKeyEdges stored the newest press, so the match fires in the frame when the
      // last key of the sequence goes down.
      for ( int i = 0; i < 8; i++ ) {
         if ( cheatBuffer[i] != cheatCode[i] ) {
            return false;
         }
      }
      return true;
   }

   /**
    * Used by game over and by menu entry 19. stage.reset runs before setState(1), so the loading
    * frames work on a reset stage.
    */
   static void startLevel() { // Reset the stage and load it again
      showArrow = false;
      stage.reset();
      instance.setState(1);
   }

   /**
    * Runs on its own thread until setState(3), then destroys the MIDlet.
    */
   public void run() { // Main game loop: render frame-by-frame using Canvas.repaint()
      long lastGCTime = System.currentTimeMillis(); // Time of last GC
      while ( state != 3 ) { // Runs until the exit state
         if ( paused ) { // If paused, periodically call GC and yield
            if ( System.currentTimeMillis() - lastGCTime > 10000L ) {
               System.gc();
               lastGCTime = System.currentTimeMillis();
            }
            Thread.yield();
         } else {
            // Gives a 66 ms frame budget, so at most about 15 frames per second. The deadline is
            // taken before painting, so paint time counts against it.
            long frameEnd = System.currentTimeMillis() + 66;
            frameBusy = true;
            // repaint only queues a paint. Polling frameBusy every 15 ms keeps this thread from
            // starting the next frame before paint has run.
            repaint(); // Trigger a paint
            while ( frameBusy ) {
               // Wait for paint to complete
               try {
                  Thread.sleep(15L);
               } catch ( Exception exception ) {
                  // ignore
               }
            }
            Thread.yield();
            while ( frameEnd > System.currentTimeMillis() ) { // Busy-wait to cap to ~15fps
            }
         }
      }
      MainMidlet.app.destroyApp(true);
   }

   static void clearScreen() { // Clear the entire screen to black
      screenGraphics.setClip(0, 0, 240, 320); // Set clip to full screen
      screenGraphics.setColor(0); // Set draw color to black
      screenGraphics.fillRect(0, 0, 240, 320); // Fill entire screen black
   }

   /**
    * True for fire (0x100) or the left soft key (0x1000). A true result clears all key masks, so
    * the press is consumed and later checks in the same frame see nothing.
    */
   static boolean isActionPressed() {
      if ( (pressedKeys & 0x100) == 0 && (pressedKeys & 0x1000) == 0 ) {
         return false;
      }
      clearKeys();
      return true;
   }

   /**
    * Finds a marker made of '|' and two fixed characters, keeps the text up to and including those
    * three characters, inserts the MIDlet-Version property, and keeps everything from the next '|'
    * onward.
    */
   static void updateVersionText() { // Put the MIDlet version into the about text
      String version = MainMidlet.app.getAppProperty("MIDlet-Version");
      String about = GameData.texts[1];
      int start = about.indexOf("|\u7248\u672c");
      // For example, with the marker at index 10 and the next '|' at 17, characters 13 to 16 are
      // replaced by the version.
      int end = about.indexOf('|', start + 1);
      GameData.texts[1] = about.substring(0, start + 3) + version + about.substring(end);
   }

   public void paint(Graphics g) { // Main rendering method -- called by run() via repaint()
      try {
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         // Key edges are computed once per frame, before any case reads pressedKeys.
         updateKeyEdges(keyState);
         // Static helpers draw through this field. It is set to null at the end of paint, so
         // drawArrow and drawHud return early when called outside a frame.
         screenGraphics = g; // Store graphics reference for drawing helpers
         switch ( state ) {
            case 0: { // Logo
               clearScreen();
               g.drawImage(logoImage, 240 / 2, 160, Graphics.HCENTER | Graphics.VCENTER);
               // The logo stays for at least 20 frames. After that a fire or left soft press skips
               // it, and at frame 50 it moves on anyway: about 1.3 s minimum and 3.3 s maximum at
               // 66 ms per frame.
               if ( stateFrame >= 20 && (isActionPressed() || stateFrame >= 50) ) {
                  setState(5);
               }
               stateFrame++;
               break;
            }

            case 1: { // Stage loading
               // The rest of this case still runs this frame, but setState restarts stateFrame, so
               // the load threshold below is not reached.
               if ( GameData.mode == 2 && !unlocked ) {
                  setState(24);
               }
               stateFrame++;
               clearScreen();
               g.setColor(255, 255, 255);
               // The bar at y 256 grows 60 px per frame: empty on frame 1 and 240 px wide on frame
               // 5.
               g.fillRect(0, 32 * 8, (stateFrame - 1) * 60, 1); // Progress bar at bottom
               stage.drawIntro(stateFrame);
               // On frame 7 the stage is set up. A pending opening scene leads to cutscene state
               // 9; otherwise play starts.
               if ( stateFrame >= 7 ) {
                  setupStage();
                  if ( GameData.scenePending ) {
                     stage.startScene(GameData.openingScene); // Start the opening scene
                     setState(9);
                  } else {
                     setState(2);
                  }
               }
               break;
            }

            case 2: // In game
               // Exact comparison: the pause menu opens only when the left soft key is the only
               // key held. The right soft key alone opens the help prompt.
               if ( lastKeys == 0x1000 ) {
                  setState(15);
                  break;
               }
               if ( lastKeys == 0x400 ) { // Help prompt
                  setState(25);
                  break;
               }
               stateFrame++;
               // The world is drawn 32 px lower, below the HUD strip; the translate further down
               // undoes this before the HUD is drawn.
               g.translate(0, 32); // Offset by HUD height (32px)
               // prepare is skipped while a dialog or menu has paused updates; tick and update
               // still draw the world.
               if ( !skipUpdates ) {
                  GameData.prepare();
                  if ( state == 9 ) { // Prepare may have started a cutscene
                     break;
                  }
               }
               GameData.tick();
               GameData.update();
               // Only these stage modes get the falling particle layer on top of the world.
               if ( GameData.mode == 1 || GameData.mode == 6 || GameData.mode == 7
                  || GameData.mode == 8 || GameData.mode == 9 || GameData.mode == 10
                  || GameData.mode == 11 || GameData.mode == 12 || GameData.mode == 14
                  || GameData.mode == 15 || GameData.mode == 16 ) { // For certain stages, render particle effects (snow, etc.)
                  updateParticles();
               }
               if ( messageMode == 0 ) { // Draw active dialog text
                  advanceText();
               } else if ( messageMode == 1 ) { // Draw message box
                  drawMessageBox();
               }
               if ( spinnerActive ) { // Draw spinner overlay if active
                  drawSpinner();
               }
               g.translate(0, -32); // Reset translation
               drawArrow(true, 4);
               // The HUD is repainted only when something marked it dirty, not on every frame.
               if ( redrawPending ) {
                  drawHud();
                  redrawPending = false;
               }
               break;

            case 4: { // Game over
               clearScreen();
               // Shows the leader's sprite set to frame 16 beside the game-over dialog.
               PartyData partyMember = PartyData.leader.getSprite(0);
               partyMember.facing = 0;
               partyMember.frame = 0;
               partyMember.setFrame(16, true);
               partyMember.draw(-120, -140);
               drawDialog(0xFFFFFF, GameData.texts[31], GameData.texts[37], GameData.texts[36]);
               g.drawString(GameData.texts[20], 120, 190, Graphics.HCENTER | Graphics.TOP);
               // The left soft key restarts the level through startLevel; the right soft key
               // returns to the main menu.
               if ( (pressedKeys & 0x1000) != 0 ) {
                  startLevel();
               } else if ( (pressedKeys & 0x400) != 0 ) {
                  setState(8);
               }
               break;
            }

            case 5: { // Loading screen
               clearScreen();
               // Drawn by the GameData that setState(5) created.
               stage.drawLoading(stateFrame);
               // After 5 frames it switches to intro text state 22. setState resets stateFrame
               // before the bar below is drawn.
               if ( stateFrame >= 5 ) {
                  setState(22);
               }
               g.setColor(255, 255, 255);
               g.fillRect(0, 32 * 8, stateFrame * 60, 1);
               stateFrame++;
               break;
            }

            case 6: { // Paged text screen
               clearScreen();
               // The tested bits, 8 in mode 0 and 2 in mode 1, both come from the physical down
               // key. Bits 4 and 1 in the next branch both come from physical up.
               if ( keyMapMode == 0 && (pressedKeys & 8) != 0
                  || keyMapMode == 1 && (pressedKeys & 2) != 0 ) {
                  selection++;
                  int totalPages = (helpLines.length - 1 - 7) / 6
                     + ((helpLines.length - 1 - 7) % 6 == 0 ? 0 : 1);
                  if ( selection >= totalPages ) { // Wrap around
                     selection = 0;
                  }
               } else if ( keyMapMode == 0 && (pressedKeys & 4) != 0
                  || keyMapMode == 1 && (pressedKeys & 1) != 0 ) {
                  selection--;
                  if ( selection < 0 ) {
                     int totalPages = (helpLines.length - 1 - 7) / 6
                        + ((helpLines.length - 1 - 7) % 6 == 0 ? 0 : 1);
                     selection = totalPages - 1;
                  }
               } else if ( keyMapMode == 0 && (pressedKeys == 1 || pressedKeys == 2)
                  || keyMapMode == 1 && (pressedKeys == 4 || pressedKeys == 8) ) {
                  keyMapMode ^= 1;
                  selection = 0;
               } else if ( (pressedKeys & 0x400) != 0 ) {
                  // Coming from help prompt 25, the screen returns to the pause menu rather than
                  // to the prompt.
                  selection = 0;
                  if ( previousState == 25 ) {
                     setState(15);
                  } else {
                     setState(previousState);
                  }
                  clearKeys();
                  break;
               }
               screenGraphics.setColor(85);
               screenGraphics.fillRoundRect(10, 70, 220, 180, 10, 10);
               screenGraphics.setColor(0xFFFF00);
               screenGraphics.drawRoundRect(10, 70, 220, 180, 10, 10);
               // The title is helpLines[0] in mode 0 and helpLines[7] in mode 1.
               drawOutlinedText(screenGraphics, 0xFFFFFF, helpLines[keyMapMode * 7], 76222, 120, 18,
                  Graphics.HCENTER | Graphics.TOP);
               // Draw page arrow triangles
               screenGraphics.setColor(127, 172, 253);
               screenGraphics.fillTriangle(65 - 6, 32 - 7, 65, 32 - 13, 65, 32 - 1);
               screenGraphics.fillTriangle(175, 32 - 13, 175, 32 - 1, 181, 32 - 7);
               screenGraphics.fillTriangle(120, 60, 120 - 6, 70, 120 + 5, 70);
               screenGraphics.fillTriangle(120, 300, 120 - 5, 300 - 10, 120 + 6, 300 - 10);
               drawDialog(0xFFFFFF, "", GameData.texts[40], "");
               g.setColor(0xFFFFFF);
               int lineWidth = 0;
               int lineCount = 0;
               for ( int item = 1; item < 7; item++ ) {
                  int index;
                  if ( keyMapMode == 1 ) {
                     index = item + selection * 6 + 7;
                  } else {
                     index = item + selection * 6;
                     if ( index >= 7 ) {
                        index = item + selection * 6 + 7;
                     }
                  }
                  if ( index >= helpLines.length ) {
                     break;
                  }
                  String text = helpLines[index];
                  int textWidth = g.getFont().charsWidth(text.toCharArray(), 0, text.length());
                  // A running halving average, not a maximum. Widths 100 then 140 give (0+100)/2 =
                  // 50, then (50+140)/2 = 95.
                  lineWidth = (lineWidth + textWidth) / 2;
                  lineCount++;
               }
               // Vertical centring. With 6 lines the offset is 1, so item 1 lands at y 26*(3+1-1)
               // + 15 + 6 = 99.
               int centerOffset = lineCount - 5;
               for ( int item = 1; item < 7; item++ ) {
                  int index;
                  if ( keyMapMode == 1 ) {
                     index = item + selection * 6 + 7;
                  } else {
                     index = item + selection * 6;
                     if ( index >= 7 ) {
                        index = item + selection * 6 + 7;
                     }
                  }
                  if ( index >= helpLines.length ) {
                     break;
                  }
                  int xOff = (240 - lineWidth) / 2;
                  int lineY = 26 * (3 + item - centerOffset) + centerOffset * 15 + 6;
                  g.drawString(helpLines[index], xOff, lineY, Graphics.LEFT | Graphics.TOP);
               }
               break;
            }

            case 7: { // About text
               clearScreen();
               // Fire, the left soft key, or the text scrolling off screen leads to the main menu.
               if ( isActionPressed() || isTextFinished(GameData.texts[1]) ) {
                  setState(8);
                  clearKeys();
               }
               stateFrame++;
               drawArrow(true, 4);
               break;
            }

            case 8: { // Main menu
               clearScreen();
               g.drawImage(sprites[21], 240 / 2, 150, Graphics.HCENTER | Graphics.VCENTER);
               String dialogText = GameData.texts[mainMenuItems[cursor]];
               // The sound entry adds texts[28] or texts[29] to show the current setting.
               if ( mainMenuItems[cursor] == 23 ) { // Sound entry shows its current setting
                  if ( soundOn ) {
                     dialogText += GameData.texts[28];
                  } else {
                     dialogText += GameData.texts[29];
                  }
               }
               drawMenuLabel(g, dialogText); // Draw selected option label
               drawArrow(true, 4);
               // On a match the cheat sets the low seven bits of each PartyData flag, sets glyph 2
               // with argument 2, and sets keepItems so a new game keeps them.
               if ( pressedKeys != 0 && isCheatEntered() ) {
                  keepItems = true;
                  for ( int i = 0; i < 3; i++ ) {
                     PartyData.flags[i] |= 0x7F;
                  }
                  PartyData.glyphIndex = 2;
                  PartyData.glyphArg = 2;
               }
               handleMenuInput(mainMenuItems); // Handle cursor navigation and selection
               break;
            }

            case 9: { // Cutscene
               showArrow = false;
               g.translate(0, 32); // Offset game area below HUD
               // Once the scene is done, advanceScreen chooses the next state from the pending
               // results in GameData.
               if ( stage.isSceneDone() ) {
                  showArrow = false;
                  advanceScreen();
               } else {
                  if ( scrolling ) {
                     drawScrollText();
                  }
                  if ( messageMode == 0 ) {
                     advanceText();
                  } else if ( messageMode == 1 ) {
                     drawMessageBox();
                  }
               }
               if ( spinnerActive ) {
                  drawSpinner();
               }
               g.translate(0, -32); // Reset translation
               if ( redrawPending ) {
                  drawHud();
               }
               // The flag is set again every frame, so the HUD keeps being redrawn during the
               // cutscene unless advanceScreen has just cleared it.
               redrawPending = true;
               break;
            }

            case 12: { // Intro text before a new game
               clearScreen();
               // selection acts as a one-shot flag here: sound 6 starts only on the first frame.
               if ( selection == 0 ) {
                  playSound(6);
                  selection = 1;
               }
               // Fire or a finished scroll sets stage mode 0 and starts loading.
               if ( isActionPressed() || isTextFinished(pendingMessage) ) {
                  GameData.mode = 0;
                  setState(1);
               }
               stateFrame++;
               break;
            }

            case 15: { // Pause menu
               // tick and update keep drawing the world behind the menu. skipUpdates stays set
               // until a menu action clears it, so returning to play does not run prepare early.
               skipUpdates = true; // Pause world updates
               g.translate(0, 32);
               GameData.tick();
               GameData.update();
               g.translate(0, -32);
               drawHud();
               g.setColor(0xFFFFFF);
               g.setClip(0, 0, 240, 320);
               for ( int item = 0; item < pauseMenuItems.length; item++ ) {
                  String text = GameData.texts[pauseMenuItems[item]];
                  if ( pauseMenuItems[item] == 23 ) { // Sound entry shows its current setting
                     if ( soundOn ) {
                        text += GameData.texts[28];
                     } else {
                        text += GameData.texts[29];
                     }
                  }
                  int color = item == cursor ? highlightColor : textColor;
                  // Rows are placed 26 px apart starting at y 104. The entry under the cursor uses
                  // highlightColor.
                  drawOutlinedText(g, color, text, 0, 240 / 2, 26 * (4 + item),
                     Graphics.HCENTER | Graphics.TOP);
                  g.setColor(0xFFFFFF);
               }
               drawArrow(true, 4);
               handleMenuInput(pauseMenuItems);
               break;
            }

            case 16: { // Closing frame after a level end or death
               g.translate(0, 32);
               // selection 1 comes from advanceScreen for a level end. stateFrame grows by 10 per
               // frame, so the check passes on the eleventh frame, when it reads 100, and
               // advanceScreen runs again.
               if ( selection > 0 ) {
                  if ( stateFrame > 90 ) {
                     advanceScreen();
                     g.translate(0, -32);
                     break;
                  }
               } else {
                  GameData.tick();
                  GameData.update();
                  // Passes when stateFrame reads 140, on the fifteenth frame, so the black border
                  // has nearly closed.
                  if ( stateFrame > 130 ) { // Handle death/respawn sequence
                     if ( PartyData.leader.hp <= 0 ) {
                        setState(4);
                     } else if ( PartyData.respawnTimer < 0 ) {
                        // A negative respawnTimer costs one hp, and the timer is then set to the
                        // new hp value.
                        PartyData.leader.hp--;
                        PartyData.respawnTimer = PartyData.leader.hp;
                        if ( PartyData.leader.hp <= 0 ) {
                           setState(4);
                        } else {
                           // savedPos packs x in the high 16 bits and y in the low 16. For
                           // example, 0x00500030 gives x 80 and y 48.
                           PartyData.leader.posX = PartyData.savedPos >> 16;
                           PartyData.leader.posY = PartyData.savedPos & 0xFFFF;
                           PartyData.leader.setPos(PartyData.leader.posX, PartyData.leader.posY);
                           PartyData.leader.facing = PartyData.leader.homeFacing;
                           PartyData.leader.setFrame(0);
                           setState(2);
                        }
                     } else {
                        setState(9);
                     }
                  }
               }
               g.setClip(0, 0, 240, 320);
               g.setColor(0);
               // Four black bands grow inward by stateFrame pixels from each edge of the 288-px
               // game area.
               g.fillRect(0, 0, 240, stateFrame); // Top
               g.fillRect(0, 0, stateFrame, 32 * 9); // Left
               g.fillRect(0, 32 * 9 - stateFrame, 240, stateFrame); // Bottom
               g.fillRect(240 - stateFrame, 0, stateFrame, 32 * 9); // Right
               stateFrame += 10;
               g.translate(0, -32);
               drawHud();
               break;
            }

            case 18: { // Slide show
               clearScreen();
               // Banner type 1 uses portrait frame 1; any other positive type uses frame 4.
               if ( GameData.bannerType > 0 ) {
                  if ( GameData.bannerType == 1 ) {
                     hudRenderer.setFrame(1, true);
                  } else {
                     hudRenderer.setFrame(4, true);
                  }
                  hudRenderer.draw(-5, -30);
               }
               stateFrame++;
               // A finished slide scrolls up 2 px per frame from y 325 until it leaves the screen.
               // Otherwise the text stays at y 60 for 50 frames.
               if ( GameData.finishedSlide ) {
                  if ( isActionPressed() || drawWrappedText(GameData.slideTexts[selection], 0,
                     13 * 25 - stateFrame * 2, 2, 1, transitionOffset, 320, false) ) {
                     advanceScreen();
                     redrawPending = true;
                  }
               } else {
                  drawWrappedText(GameData.slideTexts[selection], 0, 60, 2, 1, transitionOffset, 320, false);
                  if ( isActionPressed() || stateFrame >= 50 ) {
                     advanceScreen();
                     redrawPending = true;
                  }
               }
               break;
            }

            case 19: { // Exit confirmation
               clearScreen();
               drawDialog(0xFFFFFF, GameData.texts[33], GameData.texts[37], GameData.texts[36]);
               // In these confirmation screens the left soft key (0x1000) confirms and the right
               // soft key (0x400) declines.
               if ( (pressedKeys & 0x1000) != 0 ) {
                  setState(3);
               } else if ( (pressedKeys & 0x400) != 0 ) {
                  setState(previousState);
               }
               break;
            }

            case 20: { // New game confirmation
               clearScreen();
               drawDialog(0xFFFFFF, GameData.texts[34], GameData.texts[37], GameData.texts[36]);
               if ( (pressedKeys & 0x1000) != 0 ) {
                  setState(12);
               } else if ( (pressedKeys & 0x400) != 0 ) {
                  setState(8);
               }
               break;
            }

            case 21: { // Sound prompt
               clearScreen();
               drawDialog(0xFFFFFF, GameData.texts[30], GameData.texts[37], GameData.texts[36]);
               if ( (pressedKeys & 0x1000) != 0 ) {
                  soundOn = true;
                  setState(8);
               } else if ( (pressedKeys & 0x400) != 0 ) {
                  soundOn = false;
                  setState(8);
               }
               break;
            }

            case 22: { // Intro text
               clearScreen();
               if ( isActionPressed() || isTextFinished(GameData.texts[3]) ) {
                  setState(21);
                  clearKeys();
               }
               stateFrame++;
               drawArrow(true, 4);
               break;
            }

            case 23: { // Interrupted; waits for the left soft key
               skipUpdates = true;
               // After an interrupted cutscene, the actors are redrawn over the frozen scene
               // without updating; otherwise the screen is cleared.
               if ( previousState == 9 ) {
                  g.translate(0, 32);
                  GameData.tick();
                  for ( int i = 0; i < GameData.actorCount; i++ ) {
                     GameData.actors[i].draw(GameData.cameraX, GameData.cameraY);
                  }
                  g.translate(0, -32);
                  drawHud();
               } else {
                  clearScreen();
               }
               drawOutlinedText(g, highlightColor, pauseMessage, 0, 120, 130, Graphics.HCENTER | Graphics.TOP);
               drawArrow(true, 4);
               if ( (pressedKeys & 0x1000) != 0 ) {
                  clearKeys();
                  // A plain assignment rather than setState, so the interrupted state continues
                  // with its counters and resources.
                  state = previousState;
                  // While a dialog is active skipUpdates stays set, because the dialog still holds
                  // the pause.
                  if ( messageMode != 0 ) {
                     skipUpdates = false;
                  }
               }
               break;
            }

            case 24: { // Purchase offer
               drawWelcome(g);
               if ( (pressedKeys & 0x1000) != 0 ) {
                  setState(28);
               } else if ( (pressedKeys & 0x400) != 0 ) {
                  setState(3);
               }
               break;
            }

            case 25: { // Confirmation before the paged text screen
               skipUpdates = true;
               g.translate(0, 32);
               GameData.tick();
               GameData.update();
               g.translate(0, -32);
               drawHud();
               drawDialog(0xFFFFFF, GameData.texts[35], GameData.texts[37], GameData.texts[36]);
               if ( (pressedKeys & 0x400) != 0 ) {
                  skipUpdates = false;
                  setState(previousState);
               } else if ( (pressedKeys & 0x1000) != 0 ) {
                  setState(6);
               }
               break;
            }

            case 26: { // Purchase message sent
               bannerImage = null;
               g.setColor(0xFFFFFF);
               g.fillRect(0, 0, 240, 320); // White background
               g.setColor(0);
               g.drawString("\u5df2\u6210\u529f\u53d1\u9001", 240 / 2, 70, Graphics.HCENTER | Graphics.TOP);
               g.drawString("\u786e\u5b9a", 0, 320 - 20, Graphics.LEFT | Graphics.TOP);
               if ( (pressedKeys & 0x1000) != 0 ) {
                  setState(1);
               }
               break;
            }

            case 27: { // Purchase failed
               bannerImage = null;
               g.setColor(0xFFFFFF);
               g.fillRect(0, 0, 240, 320); // Fill screen white
               g.setColor(0);
               g.drawString("\u7f34\u8d39\u5931\u8d25", 240 / 2, 70, Graphics.HCENTER | Graphics.TOP);
               g.drawString("\u9000\u51fa", 0, 320 - 40, Graphics.LEFT | Graphics.TOP);
               if ( (pressedKeys & 0x1000) != 0 ) {
                  setState(3);
               }
               break;
            }

            // Runs within a single frame. smsParams[0] starts the payload, and smsParams[1] is
            // kept as smsReply for the check.
            case 28: { // Send the purchase message
               String smsParams[] = smsSender.a(2);
               smsReply = smsParams[1];
               // Rebuilt from empty on each pass through this state, so repeated sends do not
               // accumulate old fields.
               GameCanvas.verifyPayload = "";
               verifyPayload += (smsParams[0] + " ");
               verifyPayload += ("170 ");
               verifyPayload += ("000000 ");
               verifyPayload += ("Z600 ");
               verifyPayload += (smsSender.d() + " ");
               verifyPayload += (smsSender.a() + " ");
               verifyPayload += (smsSender.b() + " ");
               verifyPayload += ("381 ");
               verifyPayload += (smsSender.c() + " ");
               verifyPayload += ("01 ");
               verifyPayload += ("01 ");
               verifyPayload += ("Z600");
               // A false result goes to failure state 27.
               boolean verified = Verifier.verify(GameCanvas.verifyPayload, smsReply);
               if ( !verified ) {
                  setState(27);
                  break;
               }
               // Each success adds one and is saved at once. After the first success the state
               // stays 28, so the next paint repeats the send; the second success unlocks and
               // moves to state 26.
               unlockCount++;
               saveProgress();
               if ( unlockCount == 2 ) {
                  unlocked = true;
                  setState(26);
               }
               break;
            }

            case 29: { // Scrolling text with menu / exit soft keys
               clearScreen();
               if ( isActionPressed() || isTextFinished(GameData.texts[43]) ) {
                  setState(8);
                  clearKeys();
               }
               stateFrame++;
               g.setColor(255, 255, 255);
               g.drawString("\u83dc\u5355", 0, 320 - 20, Graphics.LEFT | Graphics.TOP);
               g.drawString("\u9000\u51fa", 240 - 40, 320 - 20, Graphics.LEFT | Graphics.TOP);
               // The right soft key exits from this screen; fire or the left soft key returns to
               // the main menu.
               if ( (pressedKeys & 0x400) != 0 ) {
                  setState(3);
               }
               break;
            }

            default:
               break;
         }

         // The continue arrow is drawn last so it sits above everything, and only in cutscene
         // dialogs and the interrupted screen.
         if ( showArrow && state != 6 && (state == 9 && GameData.inDialog || state == 23) ) {
            drawArrow(true, 4);
         }
         screenGraphics = null; // Clear graphics reference
      } catch ( Exception exception ) {
         // ignore
      }
      frameBusy = false; // Signal frame rendering complete (unblocks run loop)
   }

   void advanceScreen() { // Advance to the next screen/level based on game state
      // Checked in priority order: level end first, then a requested slide, then a chained scene,
      // then the action code.
      if ( GameData.levelComplete ) {
         setState(16);
         // selection 1 tells state 16 to run its closing animation and then call advanceScreen
         // again.
         selection = 1;
         GameData.levelComplete = false;
         return;
      }
      if ( GameData.nextSlide >= 0 ) { // Slide requested
         setState(18);
         transitionOffset = GameData.bannerType != 0 ? 60 : 0;
         selection = GameData.nextSlide;
         GameData.nextSlide = -1;
         return;
      }
      // An action of -5 blocks chaining, even when a next scene is set.
      if ( GameData.nextScene >= 0 && GameData.action != -5 ) { // Start the chained scene
         GameData.pendingStage = null;
         stage.startScene(GameData.nextScene);
         // The state switches to 9 only when scenePending is false after startScene.
         if ( !GameData.scenePending ) {
            setState(9);
            redrawPending = false;
         }
         return;
      }
      // Action -1 resumes play, -2 shows the about text, and any other value is used as the stage
      // mode to load.
      if ( GameData.action == -1 ) { // Back to the game
         GameData.setParty(PartyData.leader);
         // The leader returns to frame 8 when it has frame 11, otherwise to frame 0.
         if ( PartyData.leader.hasFrame(11) ) {
            PartyData.leader.setFrame(8);
         } else {
            PartyData.leader.setFrame(0);
         }
         setState(2);
      } else if ( GameData.action == -2 ) {
         setState(7);
      } else {
         GameData.mode = GameData.action;
         setState(1);
      }
   }

   /**
    * Uses drawTextLines, so the title's first line is drawn at y 158.
    */
   void drawDialog(int fg, String title, String rightLabel, String leftLabel) { // Draw a title with left/right soft-key labels
      screenGraphics.setClip(0, 0, 240, 320);
      int oldTextColor = textColor;
      textColor = fg;
      drawTextLines(0, title, 120, 140, Graphics.HCENTER | Graphics.TOP, fg);
      screenGraphics.drawString(leftLabel, 4, 320 - 20, Graphics.LEFT | Graphics.TOP);
      // The right label is measured so that it ends 2 px from the right edge. Callers pass the
      // label for the right soft key first.
      int width = screenGraphics.getFont().charsWidth(rightLabel.toCharArray(), 0, rightLabel.length());
      screenGraphics.drawString(rightLabel, 240 - width - 2, 320 - 20, Graphics.LEFT | Graphics.TOP);
      textColor = oldTextColor;
   }

   /**
    * Up or left moves the cursor up, down or right moves it down, and it wraps at both ends. In
    * mode 1 the tested bits 8/1 and 4/2 still come from physical left/up and right/down.
    */
   void handleMenuInput(int[] items) {
      if ( (keyMapMode == 0 && (pressedKeys == 4 || pressedKeys == 1))
         || (keyMapMode != 0 && (pressedKeys == 8 || pressedKeys == 1)) ) {
         --cursor;
         if ( cursor < 0 ) {
            cursor = items.length - 1;
         }
         // Skips only one entry. For example, in the pause menu with the cursor at 2, moving up
         // reaches index 1 (entry 19) and steps on to 0.
         if ( skipLocked && items[cursor] == 19 ) {
            --cursor;
         }
         playSound(4);
      } else if ( (keyMapMode == 0 && (pressedKeys == 8 || pressedKeys == 2))
         || (keyMapMode != 0 && (pressedKeys == 4 || pressedKeys == 2)) ) {
         ++cursor;
         if ( cursor > items.length - 1 ) {
            cursor = 0;
         }
         if ( skipLocked && items[cursor] == 19 ) {
            ++cursor;
         }
         playSound(4);
      } else if ( isActionPressed() ) {
         // World updates resume only when no message is active.
         if ( messageMode == -1 ) {
            skipUpdates = false;
         }
         switch ( items[cursor] ) {
            case 17:
               cursor = 0;
               showArrow = false;
               setState(8);
               break;
            case 18:
               // Without skipLocked, a new game asks for confirmation first.
               if ( !skipLocked ) {
                  setState(20);
                  break;
               }
               setState(12);
               break;
            case 19:
               cursor = 0;
               showArrow = false;
               startLevel();
               break;
            case 21:
               setState(7);
               break;
            case 22:
               setState(19);
               break;
            case 23: // Toggle sound
               soundOn = !soundOn;
               break;
            case 24:
               setState(6);
               break;
            case 27: // Back to the game
               setState(2);
               break;
            case 44:
               openChannelUrl();
               setState(29);
               break;
            default:
               break;
         }
         // Sound 0 plays after every confirmed entry, including the sound toggle.
         playSound(0);
      }
      // Runs on every frame the menu is shown, so pressedKeys is zero once the menu has run.
      clearKeys();
   }

   void setupStage() { // Initialize current stage rendering parameters and colors
      GameData.clearStage();
      GameData.setParty(null);
      // The constant holds a 2-bit palette code per mode: shifting right by 2*mode and masking
      // with 3 picks that mode's code.
      long palette = 156232209408L >> (GameData.mode << 1) & 3L; // Two bits per mode select the palette
      // Codes 0, 1 and 3 use the first colour pair; only code 2 selects the second.
      if ( palette == 0L ) {
         textColor = 9043966;
         highlightColor = 15990528;
      } else if ( palette == 2L ) {
         textColor = 14184447;
         highlightColor = 16769828;
      } else {
         textColor = 9043966;
         highlightColor = 15990528;
      }
      redrawPending = true;
      skipUpdates = false;
      System.gc();
   }

   /**
    * Draws a white downward triangle with a black outline near the bottom edge. With size 4 and
    * pointRight true, it spans x 7 to 15 at y 309 and reaches its tip at (11, 313); false places
    * it near the right corner.
    */
   void drawArrow(boolean pointRight, int size) {
      if ( screenGraphics == null || size < 1 ) {
         return;
      }
      int cx = pointRight ? (7 + size) : (240 - 7 - size);
      int cy = 320 - 7 - size;
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillTriangle(cx + size, cy, cx - size, cy, cx, cy + size);
      screenGraphics.setColor(0);
      screenGraphics.drawLine(cx + size, cy, cx - size, cy);
      screenGraphics.drawLine(cx + size, cy, cx, cy + size);
      screenGraphics.drawLine(cx - size, cy, cx, cy + size);
   }

   void setState(int newState) { // Switch state and prepare the resources of the new one
      // Overwritten on every call, even when newState equals the current state.
      previousState = state;
      state = newState;
      stateFrame = 0;
      selection = 0;
      // Leaving the main menu or the new-game confirmation for any state other than exit
      // confirmation or new-game confirmation frees the menu image and stops music 7.
      if ( (previousState == 8 || previousState == 20) && state != 19 && state != 20 ) { // Leaving the main menu
         unloadSprite(21);
         stopSound(7);
      }
      // Stops every preloaded player unless the last started sound was 3. A running sound 6 is
      // also closed.
      if ( currentSound != 3 ) {
         stopSoundRange(0, soundCount);
      }
      if ( currentSound == 6 ) {
         stopSound(6);
      }
      switch ( state ) {
         case 0:
            try {
               logoImage = Image.createImage("/logo.png");
               bannerImage = Image.createImage("/daping.png");
            } catch ( Exception exception ) {
               // ignore
            }
            break;
         case 1:
            loadSprite(18);
            // Clears all dialog, scroll and spinner state so a freshly loaded stage starts without
            // overlays.
            scrolling = false;
            messageMode = -1;
            spinnerActive = false;
            redrawPending = false;
            messageCharIndex = 0;
            dialogLineStart = 0;
            lineShowing = false;
            linePageStart = 0;
            showArrow = false;
            break;
         case 2:
            clearKeys();
            break;
         case 4:
            playSound(1);
            break;
         case 5:
            stage = new GameData();
            break;
         // The entry count is the number of '|' characters plus one. For example, "a|b" gives two
         // entries, "a" and "b".
         case 6: { // Split texts[2] into lines at '|'
            int lineStart = 0;
            String helpText = GameData.texts[2];
            int itemCount = 1;
            for ( int idx = 0; idx < helpText.length(); idx++ ) {
               if ( helpText.charAt(idx) == '|' ) {
                  ++itemCount;
               }
            }
            helpLines = new String[itemCount];
            int item = 0;
            int idx = 0;
            while ( idx < helpText.length() ) {
               while ( idx < helpText.length() && helpText.charAt(idx) != '|' ) {
                  ++idx;
               }
               helpLines[item] = helpText.substring(lineStart, idx);
               ++item;
               ++idx;
               lineStart = idx;
            }
            break;
         }
         case 8: {
            // The logo, texts[30] and the help lines are not needed again once the menu is
            // reached, so they are released. Then every sprite is unloaded and only the menu image
            // is reloaded.
            logoImage = null;
            GameData.texts[30] = null;
            if ( helpLines != null ) {
               for ( int item = 0; item < helpLines.length; item++ ) {
                  helpLines[item] = null;
               }
               helpLines = null;
            }
            for ( int spriteIdx = 0; spriteIdx < sprites.length; spriteIdx++ ) {
               unloadSprite(spriteIdx);
            }
            GameData.lastSelection = -1;
            GameData.timer = 0L;
            loadSprite(21);
            loadSound(7);
            playSound(7);
            break;
         }
         case 9:
            if ( GameData.musicPending ) {
               playSound(6);
            }
            break;
         // Clears the game flags and the three level, experience and count entries. Items survive
         // only when keepItems is set.
         case 12: { // Reset progress for a new game
            for ( int item = 0; item < GameData.flags.length; item++ ) {
               GameData.flags[item] = 0;
            }
            for ( int item = 0; item < 3; item++ ) {
               PartyData.levels[item] = 0;
               PartyData.exp[item] = 0;
               GameData.counts[item] = 0;
            }
            PartyData.respawnTimer = 0;
            if ( !keepItems ) {
               for ( int item = 0; item < 3; item++ ) {
                  PartyData.flags[item] = 0;
               }
               PartyData.glyphIndex = -1;
               PartyData.glyphArg = 0;
            }
            PartyData.energy = 0;
            PartyData.lastAction = 12;
            break;
         }
         case 15:
            if ( helpLines != null ) {
               for ( int item = 0; item < helpLines.length; item++ ) {
                  helpLines[item] = null;
               }
               helpLines = null;
            }
            break;
         case 18:
            if ( GameData.slideMusic ) {
               playSound(6);
            }
            break;
         default:
            break;
      }
   }

   /**
    * The digit sheet holds 6x8 tiles in two rows, 0 to 4 on top and 5 to 9 below. A 6x8 clip
    * window selects one tile by shifting the image.
    */
   static void drawNumber(int number, int x, int y) { // Draw a number right-aligned ending at x
      Image numImg = sprites[16]; // Sprite index 16 contains number tiles
      int n = number;
      while ( n != 0 ) {
         // Single-digit numbers step 12 px, others 6 px. For example, 37 at x 223 draws 7 at x 217
         // and then 3 at x 211; 0 draws nothing because the loop needs n != 0.
         x -= (number < 10) ? 12 : 6; // Move left for next digit
         screenGraphics.setClip(x, y, 6, 8);
         // Digit 7 uses the lower row, shifted left by (7-5)*6 = 12 px and up by 8.
         if ( n % 10 < 5 ) {
            screenGraphics.drawImage(numImg, -(n % 10) * 6 + x, y, Graphics.LEFT | Graphics.TOP);
         } else {
            screenGraphics.drawImage(numImg, -(n % 10 - 5) * 6 + x, y - 8, Graphics.LEFT | Graphics.TOP);
         }
         n /= 10;
      }
   }

   /**
    * An empty text is ignored. The mode chooses whether states 2 and 9 draw a paged dialog or a
    * message box.
    */
   static void showMessage(int mode, int glyphId, String text) { // Show a dialog (mode 0) or message box (mode 1)
      if ( "".equals(text) ) {
         return;
      }
      // Pauses world logic until hideMessage.
      skipUpdates = true;
      messageMode = mode;
      messageText = text;
      messageGlyph = glyphId;
      scrolling = false;
      spinnerActive = false;
      linePageStart = 0;
   }

   static void hideMessage() { // Dismiss the active message
      skipUpdates = false;
      // Clears the keys so that the press that dismissed the message does not act again.
      clearKeys();
      messageMode = -1;
      lineShowing = false;
   }

   /**
    * Draws a 138x80 box with its text centred at y 218 and the glyph above it.
    */
   static void drawMessageBox() { // Draw the message box with rounded border and glyph icon
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(85);
      screenGraphics.fillRoundRect(48, 168, 138, 80, 10, 10);
      screenGraphics.setColor(0xFFFF00);
      screenGraphics.drawRoundRect(48, 168, 138, 80, 10, 10);
      screenGraphics.setColor(textColor);
      screenGraphics.drawString(messageText, 120, 168 + 50, Graphics.HCENTER | Graphics.TOP);
      glyphRenderer.setFrame(messageGlyph, true);
      glyphRenderer.draw(-115, -168 - 38);
      // Fire or the left soft key dismisses the box.
      if ( isActionPressed() ) {
         hideMessage();
      }
   }

   static void drawTextLine() { // Draw the current dialog line with portrait and speaker name
      int iconId = 1;
      screenGraphics.setColor(textColor);
      String speakerName;
      // messageGlyph chooses both the portrait frame and the speaker name. Glyphs 4 and 6 show a
      // name without a portrait; unlisted glyphs show neither.
      switch ( messageGlyph ) {
         case 0:
            hudRenderer.setFrame(1, true);
            speakerName = GameData.texts[10];
            break;
         case 1:
            hudRenderer.setFrame(4, true);
            speakerName = GameData.texts[12];
            break;
         case 2:
            hudRenderer.setFrame(3, true);
            speakerName = GameData.texts[13];
            break;
         case 4:
            iconId = 0;
            speakerName = GameData.texts[14];
            break;
         case 6:
            iconId = 0;
            speakerName = GameData.texts[16];
            break;
         case 12:
            hudRenderer.setFrame(2, true);
            speakerName = GameData.texts[11];
            break;
         case 37:
            hudRenderer.setFrame(5, true);
            speakerName = GameData.texts[15];
            break;
         default:
            iconId = 0;
            speakerName = "";
            break;
      }
      if ( iconId != 0 ) {
         hudRenderer.draw(0, -190);
      }
      hudRenderer.setFrame(10, true);
      hudRenderer.draw(-120, -276);
      screenGraphics.setClip(6, 180, 240, 99);
      if ( speakerName.length() > 0 ) {
         screenGraphics.setColor(0);
         screenGraphics.drawString(speakerName, 6, 180 + 46, Graphics.LEFT | Graphics.TOP);
      }
      // Draws up to four lines from linePageStart and returns where the next block would start.
      int result = drawTextLines(linePageStart, currentLine, 11, 180 + 46,
         Graphics.LEFT | Graphics.TOP, 0);
      // Any newly pressed key moves to the next block. Past the end, lineShowing is cleared so
      // advanceText moves on.
      if ( pressedKeys != 0 ) {
         linePageStart = result;
         if ( linePageStart >= currentLine.length() ) {
            linePageStart = 0;
            lineShowing = false;
         }
      }
   }

   /**
    * While a line is showing, it delegates to drawTextLine. Otherwise it either ends the dialog or
    * takes the next line.
    */
   static void advanceText() { // Show the current dialog line or start the next one
      if ( lineShowing ) {
         drawTextLine();
         return;
      }
      clearKeys();
      // The post-increment below leaves the index at length+1 after the last line, so this test
      // ends the dialog on the call after that line finishes.
      if ( messageCharIndex == messageText.length() + 1 ) {
         hideMessage();
         messageCharIndex = 0;
         dialogLineStart = 0;
         return;
      }
      dialogLineStart = messageCharIndex;
      // The scan runs to the end of the text, so the whole message becomes one line, and
      // drawTextLine pages within it.
      while ( messageCharIndex < messageText.length() ) {
         ++messageCharIndex;
      }
      currentLine = messageText.substring(dialogLineStart, messageCharIndex++);
      lineShowing = true;
   }

   /**
    * Text containing '|' is drawn line by line with a one-pixel black shadow, 18 px apart from y
    * 185. Text without '|' goes through drawTextLines in white.
    */
   static void drawScrollText() { // Draw the scroll text with a shadow for a limited time
      screenGraphics.setClip(10, 155, 150, 120);
      screenGraphics.setColor(textColor);
      if ( scrollText.indexOf('|') != -1 ) {
         int lineStart = 0;
         int scrollTextIndex = 0;
         int y = 180 + 5;
         int lx = 10;
         screenGraphics.setClip(0, 0, 240, 320);
         while ( true ) {
            if ( scrollTextIndex < scrollText.length() && scrollText.charAt(scrollTextIndex) != '|' ) {
               scrollTextIndex++;
               continue;
            }
            String line = scrollText.substring(lineStart, scrollTextIndex);
            if ( y <= 320 && y >= -21 ) {
               screenGraphics.setColor(0); // Shadow
               screenGraphics.drawString(line, lx + 1, y + 1, Graphics.LEFT | Graphics.TOP);
               screenGraphics.setColor(textColor); // Main
               screenGraphics.drawString(line, lx, y, Graphics.LEFT | Graphics.TOP);
            }
            y += 18;
            ++scrollTextIndex;
            lineStart = scrollTextIndex;
            if ( scrollTextIndex >= scrollText.length() ) {
               break;
            }
         }
      } else {
         drawTextLines(0, scrollText, 10, 180 + 5, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);
      }
      // Counts down once per drawn frame; below zero, scrolling stops and the timer resets.
      scrollTimer--;
      if ( scrollTimer < 0 ) {
         scrollTimer = 40;
         scrolling = false;
      }
   }

   /**
    * Draws into the top 32 px: the background, then a status icon or the energy bar, the hearts,
    * and the item glyph.
    */
   static void drawHud() {
      if ( screenGraphics == null ) {
         return;
      }
      int hp = 0;
      if ( PartyData.leader != null ) {
         hp = PartyData.leader.hp;
      }
      screenGraphics.setClip(0, 0, 240, 32);
      if ( PartyData.leader != null ) {
         // Background frame 0 is used when the leader's status is 0, frame 9 otherwise.
         if ( PartyData.leader.status == 0 ) {
            hudRenderer.setFrame(0, true); // HUD background
         } else {
            hudRenderer.setFrame(9, true);
         }
      } else {
         hudRenderer.setFrame(0, true);
      }
      hudRenderer.draw(-120, -28);
      screenGraphics.setClip(0, 0, 240, 32);
      if ( PartyData.leader != null ) {
         if ( PartyData.leader.status == 2 ) {
            hudRenderer.setFrame(3, true);
            hudRenderer.draw(-2, -2);
         } else if ( PartyData.leader.status == 1 ) {
            hudRenderer.setFrame(4, true);
            hudRenderer.draw(-2, -2);
         } else {
            screenGraphics.setColor(519658);
            // The bar is 79*energy/10 px wide. For example, energy 5 gives 39 px.
            screenGraphics.fillRect(96, 12, PartyData.energy * 79 / 10, 8);
         }
      }
      // Each full heart is 2 hp, and hearts are 8 px apart, four per row. For example, hp 11 gives
      // a row of 4, one more heart on the second row, and a half heart after it.
      int fullHearts = hp / 2; // Full hearts
      int heartsPerRow = 4;
      hudRenderer.setFrame(6, false);
      int heartRow = 0;
      while ( fullHearts >= heartsPerRow ) {
         for ( int col = 0; col < heartsPerRow; col++ ) {
            hudRenderer.draw(-55 - col * 8, -7 - heartRow * 8);
         }
         fullHearts -= heartsPerRow;
         heartRow++;
      }
      for ( int col = 0; col < fullHearts; col++ ) {
         hudRenderer.draw(-55 - col * 8, -7 - heartRow * 8);
      }
      if ( hp % 2 != 0 ) { // Half heart
         hudRenderer.setFrame(7, false);
         hudRenderer.draw(-55 - fullHearts * 8, -7 - heartRow * 8);
      }
      // Draw equipped item glyph
      if ( PartyData.leader != null && PartyData.glyphIndex != -1 && PartyData.leader.status == 0 ) {
         glyphRenderer.setFrame(PartyData.glyphIndex, true);
         // Glyph 5 also shows glyphArg as a number ending at x 223.
         if ( PartyData.glyphIndex == 5 ) { // Glyph 5 shows a count
            drawNumber(PartyData.glyphArg, 223, 18);
            glyphRenderer.draw(-203, -21);
            return;
         }
         glyphRenderer.draw(-203, -21);
      }
   }

   /**
    * The text starts at y 325 and rises 2 px per frame. A three-line text is finished once 325 -
    * 2f + 54 < 0, which is first true at frame 190.
    */
   static boolean isTextFinished(String text) { // Scroll text upwards; true once it has left the screen
      return drawWrappedText(text, 5, 13 * 25 - stateFrame * 2, 2, 1, 0, 320, false);
   }

   /**
    * Lines are 18 px apart. align 2 centres at x 120, 1 right-aligns at x, and any other value
    * left-aligns. A color of 1 means white.
    */
   static boolean drawWrappedText(String text, int x, int startY, int align, int color, int minY, int maxY,
      boolean colorTrigger) { // Draw '|'-separated lines; true if the text ends above the screen
      int charIdx = 0;
      int lineStart = 0;
      int ly = startY;
      // One fixed credits text is pinned at y 139 instead of using startY.
      if ( text.equals("Director||Chen Hao") ) { // Credits text starts at a fixed row
         ly = 139;
      }
      screenGraphics.setColor(color == 1 ? 0xFFFFFF : color);
      screenGraphics.setClip(0, minY, 240, maxY - minY);
      while ( true ) {
         if ( charIdx < text.length() && text.charAt(charIdx) != '|' ) {
            charIdx++;
            continue;
         }
         String line = text.substring(lineStart, charIdx);
         // Only lines between y -21 and maxY are drawn; the others just advance the position.
         if ( ly <= maxY && ly >= -21 ) {
            if ( align == 2 ) {
               screenGraphics.drawString(line, 120, ly, Graphics.HCENTER | Graphics.TOP);
            } else if ( align == 1 ) {
               screenGraphics.drawString(line, x, ly, Graphics.RIGHT | Graphics.TOP);
            } else {
               screenGraphics.drawString(line, x, ly, Graphics.LEFT | Graphics.TOP);
            }
         }
         ly += 18;
         ++charIdx;
         lineStart = charIdx;
         if ( charIdx >= text.length() ) {
            // Returns true once the position after the last line is above the top edge.
            return ly < 0;
         }
      }
   }

   /**
    * Draws up to four '|'-separated lines from startPos, the first at y+18. It returns one past
    * the last line's end.
    */
   static int drawTextLines(int startPos, String text, int x, int y, int anchor, int color) {
      int end = 0;
      int lineIdx = 0;
      for ( int totalLen = text.length(); end < totalLen
         && lineIdx < 4; ++lineIdx ) { // At most four lines from startPos
         // For example, "ab|cd" from 0 draws "ab" (end 3), then "cd" (end 6). Callers treat a
         // result at or past the length as the end of the text.
         end = text.indexOf('|', startPos);
         if ( end == -1 ) {
            end = totalLen;
         }
         screenGraphics.setColor(color);
         screenGraphics.drawString(text.substring(startPos, end), x, y + 18 * (1 + lineIdx), anchor);
         end++;
         startPos = end;
      }
      return end;
   }

   /**
    * Draws the label at y 210 between two outlined triangles, one on each side of the text.
    */
   void drawMenuLabel(Graphics g, String text) { // Draw the menu label between two arrows
      int midX = 120; // Center of screen
      int y0 = 50; // Vertical offset
      g.setClip(0, 0, 240, 320); // Ensure full screen clip
      drawOutlinedText(g, 0xFEDF01, text, 0, 120, 160 + y0, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xFEDF01);
      g.fillTriangle(midX - 56, 160 + y0 + 5 + 3, midX - 50, 160 + y0 - 1 + 3, midX - 50, 160 + y0 + 11 + 3);
      g.fillTriangle(midX + 50, 160 + y0 - 1 + 3, midX + 50, 160 + y0 + 11 + 3, midX + 56, 165 + y0 + 3);
      g.setColor(0); // Outline black
      g.drawLine(midX - 56, 160 + y0 + 5 + 3, midX - 50, 160 + y0 - 1 + 3);
      g.drawLine(midX - 56, 160 + y0 + 5 + 3, midX - 50, 160 + y0 + 11 + 3);
      g.drawLine(midX - 50, 160 + y0 - 1 + 3, midX - 50, 160 + y0 + 11 + 3);
      g.setColor(0); // Outline black
      g.drawLine(midX + 50, 160 + y0 - 1 + 3, midX + 50, 160 + y0 + 11 + 3);
      g.drawLine(midX + 50, 160 + y0 - 1 + 3, midX + 56, 165 + y0 + 3);
      g.drawLine(midX + 50, 160 + y0 + 11 + 3, midX + 56, 165 + y0 + 3);
   }

   // ---- Shadow text drawing ----
   void drawOutlinedText(Graphics g, int fg,
      String text, int bg,
      int x, int y, int anchor) {
      // Draws four background-colour copies offset one pixel in each direction, then the
      // foreground copy on top.
      g.setClip(0, 0, 240, 320);
      g.setColor(bg);
      g.drawString(text, x - 1, y, anchor); // Left
      g.drawString(text, x + 1, y, anchor); // Right
      g.drawString(text, x, y - 1, anchor); // Top
      g.drawString(text, x, y + 1, anchor); // Bottom
      g.setColor(fg);
      g.drawString(text, x, y, anchor);
   }

   // ---- Transform helpers ----

   static int getTransform(boolean mirrorX, boolean mirrorY) { // drawRegion transform for the mirror flags
      // The flags map to drawRegion transforms: horizontal mirror alone gives TRANS_MIRROR,
      // vertical alone gives TRANS_MIRROR_ROT180, and both give TRANS_ROT180.
      if ( !mirrorX && !mirrorY ) {
         return Sprite.TRANS_NONE;
      } else if ( mirrorX && !mirrorY ) {
         return Sprite.TRANS_MIRROR;
      } else if ( !mirrorX && mirrorY ) {
         return Sprite.TRANS_MIRROR_ROT180;
      } else {
         return Sprite.TRANS_ROT180;
      }
   }

   // ---- Sprite drawing helpers ----

   static void drawSprite(int sprIdx, int frameIdx, int x, int y) {
      screenGraphics.drawImage(sprites[sprIdx], x, y, Graphics.LEFT | Graphics.TOP);
   }

   static void drawSpriteRegion(int sprIdx, int frameIdx,
      int srcX, int srcY, int w, int h, int flip,
      int destX, int destY) {
      screenGraphics.drawRegion(sprites[sprIdx], srcX, srcY, w, h, flip, destX, destY, Graphics.LEFT | Graphics.TOP);
   }

   static void drawSpriteImage(Graphics g, int sprIdx, int x, int y) {
      g.drawImage(sprites[sprIdx], x, y, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Copies a fixed 16x8 region from the sprite at the given source position with the given
    * transform.
    */
   static void drawFrame(Graphics g, int sprIdx, int srcX, int srcY, int flip, int destX, int destY) {
      g.drawRegion(sprites[sprIdx], srcX, srcY, 16, 8, flip, destX, destY, Graphics.LEFT | Graphics.TOP);
   }

   // ---- Sprite loading / unloading ----

   static int loadSprite(int slot) {
      // Returns the slot in every case. A load failure is ignored and leaves the entry null.
      try {
         if ( sprites[slot] != null || slot == 12 ) { // Already loaded, or slot 12 which is never loaded here
            return slot;
         }
         // Garbage is collected before and after decoding so the new image has as much heap as
         // possible.
         System.gc();
         sprites[slot] = Image.createImage("/" + GameData.spriteFiles[slot]);
         System.gc();
      } catch ( Exception exception ) {
         // ignore
      }
      return slot;
   }

   static void unloadSprite(int slot) {
      if ( sprites[slot] != null ) {
         sprites[slot] = null;
      }
      System.gc();
   }

   static int getSpriteWidth(int slot) {
      return sprites[slot].getWidth();
   }

   // ---- Sound subsystem ----

   void loadSounds() {
      // Reads every sound's bytes in order from one stream. The raw bytes go to PartyData.sounds
      // for playSound, and each index also gets a realized player.
      try {
         DataInputStream dis = GameData.openResource("/sound.bin", 0);
         soundCount = GameData.soundCount;
         players = new Player[soundCount];
         soundListener = new SoundListener();
         PartyData.sounds = new byte[soundCount][];
         for ( int i = 0; i < soundCount; i++ ) {
            byte[] buf = new byte[GameData.soundLength(i)];
            dis.readFully(buf);
            PartyData.sounds[i] = buf;
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            // Indices 0 to 7 are built as MIDI and later indices as WAV.
            if ( i <= 7 ) {
               players[i] = Manager.createPlayer(bais, "audio/midi");
            } else {
               players[i] = Manager.createPlayer(bais, "audio/x-wav");
            }
            players[i].realize();
            players[i].addPlayerListener(soundListener);
         }
         GameData.closeResource(dis);
      } catch ( Exception exception ) {
         // ignore
      }
   }

   /**
    * Rebuilds a single player that stopSound has cleared. The players array must already exist.
    */
   static void loadSound(int index) {
      if ( players[index] != null ) {
         return; // Already loaded
      }
      try {
         DataInputStream dis = GameData.openResource("/sound.bin", index);
         byte[] buf = new byte[GameData.soundLength(index)];
         dis.readFully(buf);
         // Determine mime type from file signature
         String mime = "audio/";
         // Chooses the MIME type from the first four bytes: MThd gives audio/midi and RIFF gives
         // audio/wav.
         String sig = new String(buf, 0, 4);
         if ( sig.equals("MThd") ) {
            mime += "midi";
         } else if ( sig.equals("RIFF") ) {
            mime += "wav";
         }
         ByteArrayInputStream bais = new ByteArrayInputStream(buf);
         players[index] = Manager.createPlayer(bais, mime);
         players[index].realize();
         players[index].addPlayerListener(new SoundListener());
         GameData.closeResource(dis);
      } catch ( Exception exception ) {
         // ignore
      }
   }

   /**
    * Does nothing when there is no players array or no player for this index.
    */
   static void stopSound(int index) {
      if ( players == null || players[index] == null ) {
         return;
      }
      try {
         if ( players[index].getState() == Player.STARTED ) {
            players[index].stop();
         }
         // Stopping leaves the player prefetched, and a REALIZED player is deallocated before it
         // is closed.
         if ( players[index].getState() == Player.REALIZED ) {
            players[index].deallocate();
         }
         // A closed player cannot be reused, so the entry is cleared for loadSound to rebuild.
         players[index].close(); // Release the player that is dropped
         players[index] = null;
         System.gc();
      } catch ( Exception exception ) {
         // ignore
      }
   }

   /**
    * Calls stop repeatedly, yielding in between, until the player reports it is no longer STARTED.
    */
   static void stopCurrentSound() { // Stop the currently playing sound
      try {
         if ( currentPlayer != null ) {
            while ( currentPlayer.getState() == Player.STARTED ) {
               currentPlayer.stop();
               Thread.yield();
            }
         }
      } catch ( Exception exception ) {
         // ignore
      }
   }

   /**
    * Does nothing when sound is off or the index is out of range.
    */
   public static void playSound(int index) { // Play a sound by index; sound 6 loops
      if ( !soundOn ) {
         return;
      }
      if ( index >= soundCount || index < 0 ) {
         return;
      }
      if ( index == 11 ) { // Sound 11 is never played
         return;
      }
      if ( currentSound == index && index != 11 || currentSound != index ) {
         stopCurrentSound();
      }
      if ( currentPlayer != null && currentSound == index && index == 11 ) {
         try {
            currentPlayer.start();
         } catch ( MediaException exception ) {
            // ignore
         }
         return;
      }
      try {
         // The previous player is released before a new one is built from the stored bytes, so
         // only one currentPlayer exists at a time.
         if ( currentPlayer != null ) {
            currentPlayer.deallocate();
            currentPlayer.close();
            currentPlayer = null;
         }
         byte[] soundData = PartyData.sounds[index];
         String mime;
         if ( index <= 7 ) {
            mime = "audio/midi";
         } else {
            mime = "audio/x-wav";
         }
         currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData), mime);
         currentPlayer.addPlayerListener(soundListener);
         // A loop count of -1 repeats the track until it is stopped.
         if ( index == 6 ) { // Loop music track
            currentPlayer.setLoopCount(-1);
         }
         // Realize, prefetch and start are called in the order a Player requires.
         currentPlayer.realize();
         currentPlayer.prefetch();
         currentPlayer.start();
         currentTrackName = getTrackName(index);
         currentSound = index;
      } catch ( Exception exception ) {
         // ignore
      }
   }

   static String getTrackName(int soundId) {
      return PartyData.soundNames[soundId];
   }

   /**
    * Stops and deallocates the preloaded players from fromId up to, but not including, toId
    * without closing them, so they can be started again.
    */
   static void stopSoundRange(int fromId, int toId) {
      stopCurrentSound();
      try {
         for ( int i = fromId; i < toId; i++ ) {
            if ( players[i] != null ) {
               if ( players[i].getState() == Player.STARTED ) {
                  players[i].stop();
               }
               if ( players[i].getState() == Player.REALIZED ) {
                  players[i].deallocate();
               }
            }
         }
      } catch ( Exception exception ) {
         // ignore
      }
   }

   // ---- Particle effects used during certain stages (snow, rain, etc.) ----

   static void initParticles() {
      // abs(nextInt()%100) gives 0 to 99, scaled to x 0..237 and y 0..285.
      for ( int i = 0; i < 60; i++ ) {
         particleX[i] = Math.abs(random.nextInt() % 100) * 240 / 100;
         particleY[i] = Math.abs(random.nextInt() % 100) * 288 / 100;
         // Vertical speed is 6 plus a value from -5 to 5, so 1 to 11 px per frame.
         particleSpeedY[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
         // Horizontal speed is 3 plus a value from -4 to 4, so -1 to 7.
         particleSpeedX[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
         particleSize[i] = Math.abs(random.nextInt() % 3);
      }
   }

   /**
    * Called once per frame in the snowy stage modes. It moves each particle by its own speed plus
    * the shared wind, wraps it inside the game area, and draws it as a white square.
    */
   static void updateParticles() {
      int randomBits = 0;
      // Clipped to the 288-px game area under the HUD.
      screenGraphics.setClip(0, 0, 240, 32 * 9);
      screenGraphics.setColor(255, 255, 255);
      // When the timer runs out, a new gust length and drift are drawn.
      if ( windTimer > 1 ) {
         windTimer--;
      } else {
         windTimer = 200 + random.nextInt() % 100 * 80 / 100;
         windDrift = random.nextInt() % 100 * 10 / 100;
      }
      for ( int i = 0; i < 60; i++ ) {
         // One random int supplies decimal digits for nine particles. Each particle takes
         // randomBits % 10 and then divides by ten.
         if ( i % 9 == 0 ) {
            randomBits = random.nextInt();
         }
         particleY[i] += particleSpeedY[i];
         if ( particleY[i] > 32 * 9 ) {
            particleY[i] = 0;
         }
         particleX[i] += particleSpeedX[i] + windDrift;
         if ( particleX[i] > 240 ) {
            particleX[i] = 0;
         }
         if ( particleX[i] < 0 ) {
            particleX[i] += 240;
         }
         // A digit of 9 speeds the particle up. Digits below 2 slow it, and negative ints give
         // negative digits, which also slow it.
         int horizontalRand = randomBits % 10;
         randomBits /= 10;
         if ( horizontalRand > 8 ) {
            particleSpeedX[i]++;
         }
         if ( horizontalRand < 2 ) {
            particleSpeedX[i]--;
         }
         if ( particleSpeedX[i] < 0 ) {
            particleSpeedX[i] = 0;
         }
         // A speed above 5 drops back to 4; a negative speed becomes 0.
         if ( particleSpeedX[i] > 5 ) {
            particleSpeedX[i] = 4;
         }
         screenGraphics.setColor(255, 255, 255);
         screenGraphics.fillRect(particleX[i], particleY[i], particleSize[i], particleSize[i]);
      }
   }

   /**
    * Also increments stateFrame, so in states that count frames themselves the counter advances
    * twice per frame.
    */
   static void drawSpinner() { // Draw six rotating arcs around the hero
      stateFrame++;
      // posX >> 8 divides by 256 before the camera offset is subtracted. The centre sits 20 px
      // above the hero.
      int cx = (GameData.hero.posX >> 8) - GameData.cameraX;
      int cy = (GameData.hero.posY >> 8) - GameData.cameraY - 20;
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0xFFFFFF);
      // Six 10-degree arcs of a 180-px circle, spaced 60 degrees apart, rotating 10 degrees per
      // frame.
      for ( int i = 0; i < 6; i++ ) {
         screenGraphics.fillArc(cx - 90, cy - 90, 180, 180,
            360 * i / 6 + 30 + stateFrame * 10, 10);
      }
   }

   /**
    * Reads the channel code from the application property, builds channelUrl from the base
    * address, productId and the code, and asks the platform to open it.
    */
   public void openChannelUrl() { // Build the channel page URL and open it in the browser
      channelCode = MainMidlet.app.getAppProperty("SINA_CHANNEL_1ST");
      channelUrl = "http://portal.example" + productId + "&from=" + channelCode;
      try {
         // A ConnectionNotFoundException is printed, and the caller still moves to state 29.
         midlet.platformRequest(channelUrl);
      } catch ( ConnectionNotFoundException pe ) {
         pe.printStackTrace();
      }
   }

}
