/*
 * A collectible box placed from a map object. It waits until the player is at about the same
 * depth, in an animation sequence with flag bit 1, and overlapping it horizontally. It then plays
 * its pickup animation and passes its item index to the player once close enough. After that it
 * blinks until the timer runs out, and then it disappears. update drives states 0 to 4 and steps
 * animation frames only while a state change has left dirty set.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup extends GameObject
{
  private int itemIndex;
  private SpriteSet[] sprites = null;
  private int frame;
  private int animIndex;
  private boolean looping = true;
  private int frameTime = 0;
  /**
   * Animation indices for states 0, 1 and 2. It has only three entries, which is why setState
   * never indexes it for state 3.
   */
  private static byte[][][] stateSequences = {{{1, 2, 3}}};
  private int state;
  private boolean dirty = false;
  private int timer;
  private boolean visible = true;
  private int size;
  private final static String[] itemNames = 
    {"defence", "firstaid", "knife", "gun", "auto", "pomp"};

  public Pickup(MapObject mapObject)
  {
    // The low byte picks an entry of itemNames, so it must be 0 to 5.
    itemIndex = CityScene.lowByte(mapObject.id);
    Atlas[] atlases = Atlas.releaseUnused(Atlas.loadNames("box"), null);
    sprites = SpriteSet.load("box" + itemNames[itemIndex], stateSequences[0], atlases);
    // Positions are fixed point with 8 fraction bits. The y offset of 102 is added back by
    // getPriority, so priority equals the map y.
    x = mapObject.x << 8;
    y = (mapObject.y - 102) << 8;
    state = 0;
    animIndex = stateSequences[0][0][0];
    frame = 0;
    size = sprites[animIndex].getSize(0, 0);
    height = (short)size;
    depth = (short)(size / 2);
    visible = true;
  }

  private void setState(int value)
  {
    if (state == value) return;
    switch (value)
    {
      // State 3 keeps the current animation and does not reset the timer, so blinking runs against
      // the 2000 set on entering state 2.
      case 3:
        break;
      default:
        animIndex = stateSequences[0][0][value];
        frame = 0;
        timer = 2000;
    }
    state = value;
    dirty = true;
  }

  public boolean update(int elapsedTime)
  {
    // Finished: no further updates, and drawFront also returns false.
    if (state == 4) return false;
    boolean b = false;
    if (state == 3)
    {
      timer -= elapsedTime;
      if (timer <= 0)
      {
        state = 4;
        b = true;
      }
      else
      {
        // The visibility flips every 250 ms: timer 1900 gives 7, which is hidden, and timer 1700
        // gives 6, which is visible.
        boolean b1 = (timer / 250) % 2 == 0;
        if (visible != b1)
          b = true;
        visible = b1;
      }
    }
    else
    {
      int dy = getDy();
      // Touch and pickup are checked only while the player is within depth of this box along y.
      if (dy < depth && dy > -depth)
      {
        Creature c = CityScene.player;
        switch (state)
        {
          case 0:
            if ((CreatureData.sequenceFlags[c.sequence] & 1) != 0)
            {
              boolean b1;
              // horizontal extent of this pickup's current frame
              int left = sprites[animIndex].getBoxEdge(frame, false, true, looping) << 8;
              int absLeft = left + x;
              int width = (sprites[animIndex].getBoxEdge(frame, false, false, looping) << 8) - left;
              if (width <= 1)
                b1 = false;
              else
              {
                // horizontal extent of the player's current frame
                int otherLeft = c.sprites[c.animIndex].getBoxEdge(c.frameIndex, true, true, c.facingRight) << 8;
                int otherAbsLeft = otherLeft + c.x;
                int otherWidth = (c.sprites[c.animIndex].getBoxEdge(c.frameIndex, true, false, c.facingRight) << 8) - otherLeft;
                if (otherWidth <= 1)
                  b1 = false;
                else
                  b1 = isInRange(otherAbsLeft - absLeft, width, otherWidth);
              }
              if (b1)
                setState(1);
            }
            break;
          case 1:
          {
            int dx = getDx();
            if (dx < 0)
              dx = -dx;
            // The player must come within half the box size horizontally.
            if (dx < (((int)height) >> 1))
            {
              setState(2);
              CityScene.player.collect(itemIndex);
            }
            break;
          }
          case 2:
            setState(3);
            break;
        }
      }
      if (dirty)
      {
        int framesLeft = elapsedTime;
        {
          if (animIndex != -1)
          {
            // Time left over from earlier calls is added first. For example, frameTime 30 plus
            // elapsed 100 with 50 ms frames advances two frames and keeps 30.
            for (b = false, framesLeft += frameTime;
                 framesLeft > sprites[animIndex].getDuration(frame);
                 b = true)
            {
              framesLeft -= sprites[animIndex].getDuration(frame);
              // elapsedTime is reused as the next frame index. Wrapping to 0 means the last frame
              // has passed.
              elapsedTime = (frame + 1) % sprites[animIndex].getFrameCount();
              if (elapsedTime <= frame)
              {
                // animation finished: stop without keeping the leftover time
                dirty = false;
                return true;
              }
              frame = elapsedTime;
            }
            frameTime = framesLeft;
          }
        }
      }
    }
    return b;
  }

  public int getSize()
  {
    return size;
  }

  public boolean drawFront(Graphics g, int dx)
  {
    if (state == 4) return false;
    if (animIndex == -1) return false;
    if (!visible) return true;
    // The screen x subtracts the scroll offset dx, and the sprite is drawn 30 pixels above the map
    // y.
    int x1 = (x >> 8) - dx, y1;
    y1 = getPriority() - 30;
    g.setClip(0, 0, 128, 128);
    sprites[animIndex].draw(g, frame, x1, y1, true);
    return true;
  }

  public void drawBack(Graphics g, int dx)
  {
    // do nothing
  }

  public int getPriority()
  {
    return (y >> 8) + 102;
  }

  public int getCollisionX()
  {
    return 0;
  }

  public int getCollisionY()
  {
    return 0;
  }
}
