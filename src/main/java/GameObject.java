/*
 * Picks which game objects to draw this frame and in what order, then draws them. collectVisible
 * fills a shared fixed-size list from three source arrays by testing each object's horizontal
 * pixel position against the camera, then sorts the list by priority. drawAll paints that list, so
 * collectVisible must run first each frame. Positions are fixed point with 8 fractional bits, so
 * `>> 8` turns them into pixels.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
   public int x;
   public int y;
   public short width;
   public short height;
   public short depth;
   /**
    * Holds at most 100 objects, and collectVisible writes without a bound check, so the three
    * source lists together must yield no more than 100 matches.
    */
   private static GameObject[] visibleObjects = new GameObject[100];
   /**
    * Number of valid entries in visibleObjects; slots past it hold objects from earlier frames.
    */
   private static int visibleCount = 0;

   public abstract int getSize();

   public abstract boolean drawFront(Graphics g, int frame);

   public abstract void drawBack(Graphics g, int frame);

   public abstract int getPriority();

   public abstract int getCollisionY();

   public abstract int getCollisionX();

   public static void collectVisible(
      int cameraLeft,
      int cameraRight,
      GameObject[] mainList,
      GameObject[] largeObjectList,
      GameObject[] extraList,
      int extraCount
   ) {
      visibleCount = 0;
      int count = mainList.length;

      int i;
      for(i = 0; i < count; ++i) {
         GameObject obj = mainList[i];
         // Kept if its left pixel is before cameraRight and no more than its size left of
         // cameraLeft; e.g. cameraLeft 100 and size 32 keep x 68 but drop x 67.
         if ((obj.x >> 8) < cameraRight && (obj.x >> 8) >= cameraLeft - obj.getSize()) {
            visibleObjects[visibleCount++] = obj;
         }
      }

      count = largeObjectList.length;

      for(i = 0; i < count; ++i) {
         GameObject obj = largeObjectList[i];
         // Large objects get a margin of half their size on each side; those too far right are
         // skipped.
         if ((obj.x >> 8) < cameraRight + (obj.getSize() >> 1)) {
            // Ends the whole scan at the first object too far left, so this list must be ordered
            // from right to left; later entries are never tested.
            if ((obj.x >> 8) < cameraLeft - (obj.getSize() >> 1)) {
               break;
            }

            visibleObjects[visibleCount++] = obj;
         }
      }

      for(count = 0; count < extraCount; ++count) {
         // Extras use a fixed 64-pixel margin, and the right bound here is inclusive.
         if (extraList[count].x >> 8 >= cameraLeft - 64 && extraList[count].x >> 8 <= cameraRight + 64) {
            visibleObjects[visibleCount++] = extraList[count];
         }
      }

      // count becomes the swap counter; starting it non-zero makes the loop run at least once.
      count = visibleObjects.length;

      // Bubble sort into descending priority, repeated until a pass makes no swap; equal
      // priorities keep their order. E.g. 1,3,2 becomes 3,2,1 in one pass and a second pass
      // confirms it.
      while(count > 0) {
         count = 0;

         for(i = 0; i < visibleCount - 1; ++i) {
            if (visibleObjects[i].getPriority() < visibleObjects[i + 1].getPriority()) {
               GameObject tmp = visibleObjects[i];
               visibleObjects[i] = visibleObjects[i + 1];
               visibleObjects[i + 1] = tmp;
               ++count;
            }
         }
      }

   }

   // Draws the back half of every visible object first, then the front halves.
   public static void drawAll(Graphics g, int cameraLeft, int cameraRight, int cameraTop, int cameraBottom, int frame) {
      // The clip is always the fixed 128 by 128 area at the origin.
      int cameraHeight = 128;
      int cameraWidth = 128;
      // back halves
      g.setClip(0, 0, cameraWidth, cameraHeight);
      // Walks the list backwards, so the lowest priority is drawn first and the highest ends on
      // top.
      for (int i = visibleCount; i-- > 0;) {
         GameObject actor = visibleObjects[i];
         actor.drawBack(g, frame);
      }

      // front halves
      for (int i = visibleCount; i-- > 0;) {
         GameObject actor = visibleObjects[i];
         // The clip is reset before every front draw, since a previous drawFront may have narrowed
         // it.
         g.setClip(0, 0, cameraWidth, cameraHeight);
         actor.drawFront(g, frame);
      }
   }

   /**
    * True when value lies strictly between -size and reference; e.g. reference 10 and size 5
    * accept -4 through 9.
    */
   protected static boolean isInRange(int value, int reference, int size) {
      return value < reference && value > -size;
   }

   protected final int getDy() {
      // Subtraction binds tighter than the shift, so this is the pixel distance to the player;
      // positive means the player is below.
      return CityScene.player.y - this.y >> 8;
   }

   protected final int getDx() {
      // Pixel distance to the player; positive means the player is to the right.
      return CityScene.player.x - this.x >> 8;
   }
}
