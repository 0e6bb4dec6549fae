public class PartyData { // A sprite: the party's leader, an actor, or the HUD and glyph sheets

   static int[] levels; // Level of each party member

   static int[] exp; // Experience of each party member

   static byte[] flags; // Items of each party member

   static boolean partyMoving = false; // Fire is held: the leader has struck and stands

   static PartyData leader; // The party's leader on the stage

   static int glyphIndex = -1; // Item glyph in the HUD, -1 none

   static int glyphArg = 0; // Count shown with glyph 5

   static int respawnTimer = 0; // Below zero: the leader fell into a trap

   static int savedPos; // Checkpoint, x << 16 | y in pixels

   static int energy = 0; // HUD bar, 0-10

   static int lastAction; // Last menu action

   static byte[][] sounds; // Data of each sound

   static String[] soundNames = {
      "select", "gameover", "effect2", "effect3", "move", "effect5", "loop", "menu"
   }; // Name of each sound in /sound.bin

   int sheet; // Sprite slot of the image

   int[] cells; // The slot, then x, y, width, height, anchor x, anchor y of each frame

   int cell; // Current frame

   int frame; // Animation counter

   int facing; // 0 right, 1 left, 2 up, 3 down

   int homeFacing; // Facing at the checkpoint

   int hp; // Leader: half hearts; enemy: strikes left

   int status; // 0 normal

   int posX; // Position, 8.8 fixed point

   int posY;

   private PartyData[] members = new PartyData[3]; // Figures of the party members

   PartyData(int[] cells) {
      sheet = cells[0];
      this.cells = cells;
   }

   /**
    * Figures are made on first use and share this sprite's cells array. member must be 0 to 2.
    */
   PartyData getSprite(int member) { // A party member's figure, drawn from the origin
      if ( members[member] == null ) {
         members[member] = new PartyData(cells);
      }
      return members[member];
   }

   void setFrame(int n, boolean restart) { // Show frame n; restart the animation counter
      cell = n;
      if ( restart ) {
         frame = 0;
      }
   }

   void setFrame(int n) {
      setFrame(n, true);
   }

   /**
    * Frame n's six values end at index 6n + 6, so 13 values hold frames 0 and 1.
    */
   boolean hasFrame(int n) {
      return 6 * n + 7 <= cells.length;
   }

   void draw(int ox, int oy) { // Draw the current frame at the position less (ox, oy)
      // Frame n's values start at 1 + 6n. Facing 1 draws mirrored, and the anchor is subtracted so
      // that it lands on the position.
      int i = 1 + 6 * cell;
      GameCanvas.drawSpriteRegion(GameCanvas.loadSprite(sheet), cell, cells[i], cells[i + 1], cells[i + 2], cells[i + 3],
         GameCanvas.getTransform(facing == 1, false), (posX >> 8) - ox - cells[i + 4], (posY >> 8) - oy - cells[i + 5]);
   }

   void setPos(int x, int y) { // Place at a pixel position
      // setPos(24, 24) stores 6144 in each field; >> 8 reads whole pixels back.
      posX = x << 8;
      posY = y << 8;
   }
}
