import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData { // The world: texts, resources, stages and scenes

   static String[] texts; // Lines of /texts.txt

   static int mode = 0; // Stage number

   static boolean scenePending; // The stage opens with a scene not yet started

   static int openingScene; // The stage's opening scene

   static boolean inDialog; // A scene's dialog line waits for a key

   static int bannerType; // Portrait shown with the slide: 0 none

   static boolean finishedSlide; // The slide scrolls up until it has left the screen

   static String[] slideTexts; // Slide texts, by text index

   static int actorCount; // Actors on the stage, the leader first

   static PartyData[] actors;

   static int cameraX; // World pixel at the view's top left

   static int cameraY;

   static boolean levelComplete; // The scene has completed the stage

   static int nextSlide = -1; // Slide shown after the scene, -1 none

   static int nextScene = -1; // Scene chained after the slide, -1 none

   static int action = -1; // Then: -1 play, -2 about text, -5 no scene chain, else the next stage

   static String pendingStage; // Stage waiting to be loaded

   static int lastSelection; // Menu entry chosen last

   static long timer; // Time played

   static byte[] flags = new byte[10]; // Scenes already played in this game

   static int[] counts = new int[3]; // Counters of the game

   static boolean musicPending; // The scene plays the loop music

   static boolean slideMusic; // The slide plays the loop music

   static PartyData hero; // The party member the camera follows

   static String[] spriteFiles = new String[23]; // Image of each sprite slot

   static int soundCount; // Sounds in the pack

   private static int[] soundLengths; // Length of each sound in the pack

   private static String[] world; // Lines of /world.txt: sprites, stages and scenes

   private static String[] map; // Rows of the stage's map: 16x16 tiles, '#' wall, '^' trap, digit: scene trigger

   private static int scene; // Next line of the scene being run

   private static int spinFrames; // Frames the spinner still turns

   private static int hurtFrames; // Frames before the leader can be hurt again

   private static byte[] loadedFlags = new byte[10]; // flags and energy as the stage was loaded

   private static int loadedEnergy;

   private static final int[] DX = { 1, -1, 0, 0 }; // Step of each facing

   private static final int[] DY = { 0, 0, -1, 1 };

   static {
      // Slots 16 to 22 have fixed images. The constructor sizes GameCanvas.sprites to the 23 slots
      // of this array.
      spriteFiles[16] = "digits.png";
      spriteFiles[17] = "hud.png";
      spriteFiles[18] = "tiles.png";
      spriteFiles[19] = "glyphs.png";
      spriteFiles[20] = "hero.png";
      spriteFiles[21] = "menu.png";
      spriteFiles[22] = "enemy.png";
   }

   /**
    * Both text resources are read first, since every later step looks up texts or world lines.
    * slideTexts is the same array as texts, not a copy.
    */
   GameData() {
      texts = lines("/texts.txt");
      world = lines("/world.txt");
      slideTexts = texts;
      GameCanvas.updateVersionText();
      GameCanvas.sprites = new Image[spriteFiles.length];
      GameCanvas.hudRenderer = new PartyData(numbers(world[find("hud")]));
      GameCanvas.glyphRenderer = new PartyData(numbers(world[find("glyph")]));
      GameCanvas.pendingMessage = texts[4];
      GameCanvas.pauseMessage = texts[5];
   }

   private static String[] lines(String name) { // Lines of a UTF-8 text resource
      try {
         InputStream in = GameData.class.getResourceAsStream(name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         for ( int b = in.read(); b >= 0; b = in.read() ) {
            out.write(b);
         }
         in.close();
         // The bytes are gathered whole before decoding, so a multi-byte UTF-8 character is never
         // split.
         String text = new String(out.toByteArray(), "UTF-8");
         Vector found = new Vector();
         // Splits on '\n' only, so a '\r' stays at the end of a line. A final newline adds no
         // empty line: "a\n\nb\n" gives "a", "", "b". An empty resource gives no lines.
         for ( int start = 0, end; start < text.length(); start = end + 1 ) {
            end = text.indexOf('\n', start);
            if ( end < 0 ) {
               end = text.length();
            }
            found.addElement(text.substring(start, end));
         }
         String[] result = new String[found.size()];
         found.copyInto(result);
         return result;
      } catch ( IOException exception ) {
         // A read failure surfaces unchecked and carries the resource name.
         throw new RuntimeException(name);
      }
   }

   /**
    * The key must be present; with no match the scan runs off the end and throws. The trailing
    * space keeps "stage 1" from matching "stage 10".
    */
   private static int find(String key) { // The world line that starts with key and a space
      int i = 0;
      while ( !world[i].startsWith(key + " ") ) {
         i++;
      }
      return i;
   }

   /**
    * Words are split on single spaces, and the line needs at least count - 1 of them or substring
    * throws. words("say 3 Hi there", 3) gives "say", "3", "Hi there".
    */
   private static String[] words(String line, int count) { // The first count - 1 words of a line, then the rest
      String[] result = new String[count];
      for ( int i = 0; i < count - 1; i++ ) {
         int space = line.indexOf(' ');
         result[i] = line.substring(0, space);
         line = line.substring(space + 1);
      }
      result[count - 1] = line;
      return result;
   }

   private static int[] numbers(String line) { // The numbers after a line's first word
      int count = 0;
      // One number per space: "hud 21 0 0 8 8" has five spaces and gives 21, 0, 0, 8, 8. A
      // trailing or doubled space makes an empty word, which parseInt rejects.
      for ( int i = line.indexOf(' '); i >= 0; i = line.indexOf(' ', i + 1) ) {
         count++;
      }
      String[] found = words(line, count + 1);
      int[] result = new int[count];
      for ( int i = 0; i < count; i++ ) {
         result[i] = Integer.parseInt(found[i + 1]);
      }
      return result;
   }

   // ---- Resource packs: a short count, an int length for each entry, then the entries ----

   static DataInputStream openResource(String name, int entry) throws IOException { // Stream at the start of an entry
      // The header is read again on every open, so soundCount and soundLengths follow the last
      // pack opened. With lengths 100, 40 and 60, entry 2 starts 140 bytes after the 14-byte
      // header.
      DataInputStream dis = new DataInputStream(GameData.class.getResourceAsStream(name));
      soundCount = dis.readShort();
      soundLengths = new int[soundCount];
      int skip = 0;
      for ( int i = 0; i < soundCount; i++ ) {
         soundLengths[i] = dis.readInt();
         if ( i < entry ) {
            skip += soundLengths[i];
         }
      }
      dis.skipBytes(skip);
      return dis;
   }

   /**
    * Valid only after openResource has read the pack's lengths.
    */
   static int soundLength(int entry) {
      return soundLengths[entry];
   }

   static void closeResource(DataInputStream dis) throws IOException {
      dis.close();
   }

   // ---- Stages ----

   void drawIntro(int frame) { // Stage loading: show the stage's title, build the stage on the last frame
      // The stage line is looked up on every frame. mode must have a "stage" line.
      int line = find("stage " + mode);
      String[] header = words(world[line], 5); // stage, number, half hearts, opening scene, title
      // The stage is built once, on frame 7, while the title stays on screen.
      if ( frame == 7 ) {
         build(line + 1, Integer.parseInt(header[2]), Integer.parseInt(header[3]));
      }
      GameCanvas.screenGraphics.setColor(0xFFFFFF);
      GameCanvas.screenGraphics.drawString(header[4], 120, 140, Graphics.HCENTER | Graphics.TOP);
   }

   private static void build(int first, int hp, int opening) { // The map from its rows, the leader ('@') and the enemies ('e')
      GameCanvas.loadSprite(16);
      int rows = 0;
      // Map rows are the consecutive lines after the header that start with '#'; the first line
      // that doesn't ends the map. Widths are taken from the first row.
      while ( world[first + rows].startsWith("#") ) {
         rows++;
      }
      map = new String[rows];
      // Room for the leader and at most 15 enemies. A 16th 'e' overflows the array.
      actors = new PartyData[16];
      PartyData.leader = actors[0] = new PartyData(numbers(world[find("leader")]));
      PartyData.leader.hp = hp;
      actorCount = 1;
      int[] enemy = numbers(world[find("enemy")]);
      for ( int y = 0; y < rows; y++ ) {
         map[y] = world[first + y];
         for ( int x = 0; x < map[y].length(); x++ ) {
            if ( map[y].charAt(x) == '@' ) {
               // Actors stand at the centre of their tile: column 1, row 1 gives pixel (24, 24).
               // Without an '@' the leader stays at (0, 0).
               PartyData.leader.setPos(x * 16 + 8, y * 16 + 8);
            } else if ( map[y].charAt(x) == 'e' ) {
               actors[actorCount] = new PartyData(enemy);
               actors[actorCount].hp = 2; // Strikes an enemy takes
               actors[actorCount++].setPos(x * 16 + 8, y * 16 + 8);
            }
         }
      }
      // Packs the leader's start as the checkpoint: (24, 24) gives 0x00180018.
      PartyData.savedPos = (PartyData.leader.posX >> 8) << 16 | (PartyData.leader.posY >> 8);
      hero = PartyData.leader;
      openingScene = opening;
      // A negative opening scene means the stage starts in play.
      scenePending = opening >= 0;
      // The snapshot is taken once the stage is built. reset returns the scene flags and energy of
      // this moment, so triggers played since then can play again.
      System.arraycopy(flags, 0, loadedFlags, 0, flags.length);
      loadedEnergy = PartyData.energy;
   }

   void reset() { // Put the stage back as it was loaded; loading it again makes the map, actors and hearts new
      System.arraycopy(loadedFlags, 0, flags, 0, flags.length);
      PartyData.energy = loadedEnergy;
   }

   static void clearStage() { // Forget the outcome of the last scene
      levelComplete = false;
      nextSlide = -1;
      nextScene = -1;
      spinFrames = 0;
      hurtFrames = 0;
   }

   static void setParty(PartyData member) { // The member the camera follows; null: the stage's leader
      hero = member != null ? member : PartyData.leader;
   }

   void drawLoading(int frame) { // Loading screen
      GameCanvas.screenGraphics.setColor(0xFFFFFF);
      GameCanvas.screenGraphics.drawString(texts[0], 120, 140, Graphics.HCENTER | Graphics.TOP);
   }

   static void tick() { // Follow the hero with the camera and draw the map
      Graphics g = GameCanvas.screenGraphics;
      // Centres the hero in the 240 by 288 view, clamped to the map. A hero at x 202 gives 82 on a
      // map at least 322 pixels wide. A map narrower than the view pins the camera at 0.
      cameraX = Math.max(0, Math.min((hero.posX >> 8) - 120, map[0].length() * 16 - 240));
      cameraY = Math.max(0, Math.min((hero.posY >> 8) - 144, map.length * 16 - 288));
      g.setClip(0, 0, 240, 288);
      g.setColor(0);
      g.fillRect(0, 0, 240, 288);
      // Only tiles inside both the map and the view are drawn.
      for ( int y = cameraY / 16; y < map.length && y * 16 < cameraY + 288; y++ ) {
         for ( int x = cameraX / 16; x < map[y].length() && x * 16 < cameraX + 240; x++ ) {
            // 0 is wall and 1 is trap. Every other character, including '@', 'e' and digits,
            // leaves the black background.
            int tile = "#^".indexOf(map[y].charAt(x));
            if ( tile >= 0 ) {
               GameCanvas.drawFrame(g, 18, tile * 16, 0, 0, x * 16 - cameraX, y * 16 - cameraY);
               GameCanvas.drawFrame(g, 18, tile * 16, 8, 0, x * 16 - cameraX, y * 16 + 8 - cameraY);
            }
         }
      }
   }

   static void update() { // Draw the actors over the map
      // Drawn from the last actor down, so the leader, at index 0, is drawn on top.
      for ( int i = actorCount - 1; i >= 0; i-- ) {
         actors[i].draw(cameraX, cameraY);
      }
   }

   static void prepare() { // A step of play: the leader, the enemies, the traps and the scene triggers
      PartyData leader = PartyData.leader;
      int keys = GameCanvas.keyState;
      // Fire strikes once per press. partyMoving stays set until it is cleared elsewhere, so
      // holding fire shows the strike frame without striking again.
      if ( (keys & 0x100) != 0 ) {
         if ( !PartyData.partyMoving ) {
            PartyData.partyMoving = true;
            strike(leader);
         }
         leader.setFrame(3, false);
      } else if ( (keys & 15) != 0 ) {
         // When several direction bits are set, value 1 wins, then 2, then 4, else down.
         leader.facing = (keys & 1) != 0 ? 1 : (keys & 2) != 0 ? 0 : (keys & 4) != 0 ? 2 : 3;
         move(leader, DX[leader.facing] * 2, DY[leader.facing] * 2);
         // Walking frames 1 and 2 alternate every 4 steps: a counter of 4 to 7 gives frame 2.
         leader.setFrame(1 + (++leader.frame >> 2 & 1), false);
      } else {
         leader.setFrame(0, false);
      }
      // Counted down before the enemy check, so the 20 frames include the frame that set them.
      if ( hurtFrames > 0 ) {
         hurtFrames--;
      }
      for ( int i = 1; i < actorCount; i++ ) {
         PartyData enemy = actors[i];
         // Enemies walk only sideways, one pixel per step, and swap right and left at a wall.
         if ( !move(enemy, DX[enemy.facing], 0) ) {
            enemy.facing ^= 1; // Turn at walls
         }
         // Two-frame walk, switching every 8 steps.
         enemy.setFrame(++enemy.frame >> 3 & 1, false);
         if ( hurtFrames == 0 && near(enemy, leader.posX >> 8, leader.posY >> 8) ) {
            leader.hp--; // Half a heart
            // At most one enemy touch per 20 frames, however many enemies overlap the leader.
            hurtFrames = 20;
            GameCanvas.redrawPending = true;
            if ( leader.hp <= 0 ) {
               GameCanvas.instance.setState(16);
               // Game over skips the trap and trigger checks for this step.
               return;
            }
         }
      }
      char tile = tileAt(leader.posX >> 8, leader.posY >> 8);
      if ( tile == '^' ) {
         leader.hp--; // The closing frame takes the other half heart
         PartyData.respawnTimer = -1;
         GameCanvas.instance.setState(16);
      } else if ( tile >= '0' && tile <= '9' && flags[tile - '0'] == 0 ) {
         flags[tile - '0'] = 1;
         GameCanvas.stage.startScene(tile - '0');
         GameCanvas.instance.setState(9);
      }
   }

   private static void strike(PartyData leader) { // Hit the enemies in front of the leader
      // The strike point is one tile ahead of the leader's centre.
      int x = (leader.posX >> 8) + DX[leader.facing] * 16;
      int y = (leader.posY >> 8) + DY[leader.facing] * 16;
      for ( int i = 1; i < actorCount; i++ ) {
         if ( near(actors[i], x, y) && --actors[i].hp <= 0 ) {
            // Swap-remove: the last enemy fills the freed slot, and i-- checks it in the same
            // pass. Enemy order is not kept.
            actors[i--] = actors[--actorCount];
            // Each kill adds one energy, capped at 10.
            PartyData.energy = Math.min(10, PartyData.energy + 1);
            GameCanvas.redrawPending = true;
         }
      }
   }

   private static boolean near(PartyData actor, int x, int y) { // Within 12 pixels each way
      // The comparison is strict, so centres exactly 12 pixels apart do not touch.
      return Math.abs((actor.posX >> 8) - x) < 12 && Math.abs((actor.posY >> 8) - y) < 12;
   }

   private static boolean move(PartyData actor, int dx, int dy) { // Step unless a wall is in the way
      int x = (actor.posX >> 8) + dx;
      int y = (actor.posY >> 8) + dy;
      // The actor's box reaches 6 pixels left and up of its centre and 5 right and down, and all
      // four corners of the new spot are checked. A wall starting at x 208 stops a centre at 202,
      // whose right edge is 207.
      if ( tileAt(x - 6, y - 6) == '#' || tileAt(x + 5, y - 6) == '#' || tileAt(x - 6, y + 5) == '#'
         || tileAt(x + 5, y + 5) == '#' ) {
         return false;
      }
      // A blocked step is not shortened: two-pixel steps from an odd x stop one pixel short of the
      // wall.
      actor.setPos(x, y);
      return true;
   }

   private static char tileAt(int x, int y) { // Tile at a world pixel; outside the map is wall
      // Anything off the map counts as wall, so no actor can walk out of it.
      if ( x < 0 || y < 0 || y >= map.length * 16 || x >= map[0].length() * 16 ) {
         return '#';
      }
      return map[y / 16].charAt(x / 16);
   }

   // ---- Scenes: a "scene N music" line, then one line each, run in turn, until an "end" line ----

   void startScene(int n) { // Start scene n
      scene = find("scene " + n);
      // The header's numbers are the scene number and the music flag. After the increment, scene
      // points at the first line to run.
      musicPending = numbers(world[scene++])[1] != 0;
      scenePending = false; // The opening scene has been started
      spinFrames = 0;
   }

   boolean isSceneDone() { // Draw the stage and run the scene's next line once the last has closed
      tick();
      update();
      inDialog = GameCanvas.messageMode == 0;
      GameCanvas.showArrow = inDialog;
      // The next line waits while a message shows, text scrolls or the spinner turns. spinFrames
      // counts down only once the other two are clear. After startScene it is 0, so the first line
      // runs at once.
      if ( GameCanvas.messageMode != -1 || GameCanvas.scrolling || --spinFrames > 0 ) {
         return false;
      }
      GameCanvas.spinnerActive = false;
      String line = world[scene++];
      // "end 1 7 0 0 -1 1 0" completes the stage, shows slide 7, chains no scene and leads to
      // stage 1.
      if ( line.startsWith("end ") ) { // complete, slide, banner, finished slide, chained scene, action, slide music
         int[] end = numbers(line);
         levelComplete = end[0] != 0;
         nextSlide = end[1];
         bannerType = end[2];
         finishedSlide = end[3] != 0;
         nextScene = end[4];
         action = end[5];
         slideMusic = end[6] != 0;
         return true;
      }
      if ( line.startsWith("spin ") ) { // Frames
         GameCanvas.spinnerActive = true;
         // "spin 30" holds the scene for 29 more calls; the 30th call runs the next line.
         spinFrames = numbers(line)[0];
      } else if ( line.startsWith("scroll ") ) {
         // Drops the 7-character "scroll " prefix.
         GameCanvas.scrollText = line.substring(7);
         GameCanvas.scrolling = true;
      } else { // say speaker text, box glyph text
         String[] say = words(line, 3);
         // "say" shows a dialog line, mode 0, which waits for a key. Any other first word shows
         // mode 1.
         GameCanvas.showMessage(say[0].equals("say") ? 0 : 1, Integer.parseInt(say[1]), say[2]);
      }
      return false;
   }
}
