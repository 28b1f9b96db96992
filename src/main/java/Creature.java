import javax.microedition.lcdui.Graphics;

/**
 * An animated character on the field: movement with collision against walls and
 * obstacles, frame-timed animation, and drawing with an optional health bar.
 */
public class Creature extends GameObject implements ItemTable
{
    /** True for types 5, 11, 18, 19 and 20; these draw a health bar. */
    private boolean     isBossType = false;
    public  byte        layer       = 3;
    /** Creature type; index into the {@link ItemTable} arrays. */
    protected int type;
    /** Loaded sprite sets for this type. */
    protected SpriteSet[] sprites = null;
    /** Current frame within {@code sprites[animIndex]}. */
    protected int frameIndex;
    /** Index of the current sprite set, or -1. */
    protected int animIndex;
    /** Current weapon/item state. */
    protected int state;
    /** True when {@code animations[type][0][9]} is defined. */
    boolean hasSpecialAttack = false;
    /** Current animation sequence. */
    protected int sequence;
    /** Current action state. */
    protected int action;
    short armour;
    /** Creature's current health. */
    short health;
    /** Time carried over to the next frame advance. */
    private int pendingOffset = 0;
    /** True while an action animation is playing. */
    protected boolean busy = true;
    /** Horizontal speed. */
    protected int speed;
    /** Vertical speed = speed / 2. */
    protected int verticalSpeed;
    /** Horizontal velocity in logical units. */
    protected int velocityX = 0;
    /** Vertical velocity in logical units. */
    protected int velocityY = 0;
    /** True = facing right (+velocityX). */
    protected boolean facingRight = true;
    /** Countdown used while {@code action == 0}. */
    int cooldown;
    /** Drawn when true. */
    boolean visible = true;

    /** Loads the atlases and sprite sets for type {@code t}, reusing the scene's tile banks. */
    public static void loadAtlases(int t) {
        Atlas[] gfx;
        // The previous scene banks are passed in, so atlases that no longer appear in the list are
        // released.
        gfx = Atlas.releaseUnused(Atlas.loadNames(ItemTable.atlasNames[t]), CityScene.tileBanks);
        SpriteSet.load(ItemTable.atlasNames[t], ItemTable.animations[t], gfx);
    }

    public final void init(int t, int cx, int cy, byte mode, int cool) {
        Atlas[] gfx;
        type = t;
        switch (type) {
            case 5: case 11: case 18: case 19: case 20:
                isBossType = true; break;
            default: isBossType = false; break;
        }
        // With no previous set, nothing is released; shared atlases come from the cache.
        gfx = Atlas.releaseUnused(Atlas.loadNames(ItemTable.atlasNames[type]), null);
        sprites = SpriteSet.load(ItemTable.atlasNames[type], ItemTable.animations[type], gfx);
        x = cx << 8;
        y = cy << 8;
        facingRight = true;
        speed = ItemTable.speeds[type] / 2;
        verticalSpeed = speed >> 1;
        height = (short) (ItemTable.heights[type] / 2);
        depth = (short) (ItemTable.depths[type] / 2);
        width = 64;
        action = -1;
        sequence = -1;
        health = ItemTable.maxHealth[type];
        armour = 0;
        visible = true;
        // Index 9 of the first state's sequences being -1 marks the type as lacking that
        // animation.
        hasSpecialAttack = ItemTable.animations[type][0][9] != -1;

        // Type 0 starts directly in action state 1. Other types start in state 0, waiting for cool
        // before walking.
        if (type == 0) {
            setFrame(1, 0, 0, true);
        } else {
            setAnimation(0, 0);
            cooldown = cool;
        }

        busy = false;
    }

    protected final void setAnimation(int newAction, int newSequence) {
        setFrame(newAction, newSequence, state, true);
    }

    protected final void setFrame(int newAction, int newSequence, int newWeapon, boolean restart) {
        int set;
        int seq;
        // Re-requesting the same state, item and sequence keeps the current frame and time.
        if ((action == newAction) && (state == newWeapon) && (sequence == newSequence)) {
            return;
        }
        // look up the sprite set for this state and sequence; out-of-range sequences fall back to 0
        if (newWeapon >= ItemTable.animations[type].length) {
            set = -1;
        } else {
            seq = newSequence;
            if (seq >= ItemTable.animations[type][newWeapon].length) seq = 0;
            set = ItemTable.animations[type][newWeapon][seq];
        }
        // When no sprite set is defined, the current animation is kept and the action flag is
        // cleared.
        if (set == -1) {
            busy = false;
            return;
        }
        animIndex = set;
        sequence = newSequence;
        // Without a box, setWeapon always applies the new weapon.
        if (state != newWeapon) setWeapon(newWeapon, false);
        action = newAction;
        if (restart) {
            frameIndex = 0;
            pendingOffset = 0;
        } else if (sprites[animIndex].getFrameCount() <= frameIndex) {
            frameIndex = 0;
            pendingOffset = 0;
        }
    }

    // === Collision & Movement ===

    protected final boolean move(int dt) {
        boolean anyChange;
        int oldYP;
        int dir;
        Obstacle[] walls;
        Obstacle[] obs;
        GameObject go;
        int i, frame;
        Obstacle os;
        int oldX;
        int deltaX;

        anyChange = false;

        if (velocityY != 0) {
            oldYP  = y >> 8;
            frame  = 0;
            y     += velocityY * dt;

            // The vertical range is clamped to 0..12800, which is 0..50 pixels.
            if (y < 0) {
                y = 0;
            } else if (y >= 12800) {
                y = 12800;
            }

            dir    = velocityY;
            walls  = CityScene.walls;
            obs    = CityScene.foregroundSprites;

            for (i = 0; i < walls.length; ++i) {
                go     = walls[i];
                deltaX = go.getCollisionX() - getCollisionX();
                // Only entries within 128 pixels horizontally are tested. The loop stops at the
                // first one 128 pixels or more to the left, so it relies on the entries being
                // ordered by decreasing x.
                if (deltaX < 32768) {
                    if (deltaX <= -32768) {
                        break;
                    } else if (isInRange(deltaX, height << 8, go.height << 8) && isInRange(go.getCollisionY() - getCollisionY(), depth << 8, go.depth << 8)) {
                        // This pushes the creature out so its collision y sits a full depth
                        // before the wall's anchor. When moving up, it moves past the wall by the
                        // sum of both depths instead.
                        y = go.getCollisionY() - 26112 - (depth << 7);
                        if (dir < 0) y += (go.depth + depth) << 8;
                        frame |= 0x1;
                    }
                }
            }

            for (i = 0; i < obs.length; ++i) {
                os = obs[i];
                if ((os.variant == 2) && (os.kind == 2)) continue; // kind 2, variant 2 does not block movement
                deltaX = os.x - getCollisionX();
                if (deltaX < 32768) {
                    if (deltaX <= -32768) {
                        break;
                    } else if (isInRange(deltaX, height << 8, os.height << 8) && isInRange(os.getCollisionY() - getCollisionY(), depth << 8, os.depth << 8)) {
                        y = os.getCollisionY() - 26112 - (depth << 7);
                        if (dir < 0) y += (os.depth + depth) << 8;
                        frame |= 0x1;
                    }
                }
            }

            anyChange |= oldYP != y >> 8;
        }

        if (velocityX != 0) {
            oldX    = x >> 8;
            frame   = 0;
            x      += velocityX * dt;

            // The camera bounds are applied only in the direction of motion.
            if ((velocityX < 0) && (x < CityScene.cameraMinX << 8)) {
                x = CityScene.cameraMinX << 8;
            } else if ((velocityX > 0) && (x > CityScene.cameraMaxX << 8)) {
                x = CityScene.cameraMaxX << 8;
            }

            dir    = velocityX;
            walls  = CityScene.walls;
            obs    = CityScene.foregroundSprites;

            for (i = 0; i < walls.length; ++i) {
                go     = walls[i];
                deltaX = go.getCollisionX() - getCollisionX();
                if (deltaX < 32768) {
                    if (deltaX <= -32768) {
                        break;
                    } else if (isInRange(deltaX, height << 8, go.height << 8) && isInRange(go.getCollisionY() - getCollisionY(), depth << 8, go.depth << 8)) {
                        // This pushes out horizontally by the same scheme, using the height fields
                        // as half-widths.
                        x = go.x - (height << 7);
                        if (dir < 0) x += (go.height + height) << 8;
                        frame |= 0x1;
                    }
                }
            }

            for (i = 0; i < obs.length; ++i) {
                os = obs[i];
                if ((os.variant == 2) && (os.kind == 2)) continue; // kind 2, variant 2 does not block movement
                deltaX = os.x - getCollisionX();
                if (deltaX < 32768) {
                    if (deltaX <= -32768) {
                        break;
                    } else if (isInRange(deltaX, height << 8, os.height << 8) && isInRange(os.getCollisionY() - getCollisionY(), depth << 8, os.depth << 8)) {
                        x = os.x - (height << 7);
                        if (dir < 0) x += (os.height + height) << 8;
                        frame |= 0x1;
                    }
                }
            }

            // onMoved runs only after horizontal motion; Player uses it to make the camera follow.
            onMoved();
            anyChange |= oldX != x >> 8;
        }

        return anyChange;
    }

    protected void onMoved() {}

    public final boolean update(int dt) {
        int oldSequence, oldWeapon, time, oldAction, next;
        boolean frameChanged, changed;

        frameChanged = false;

        // The player only updates while the input state is 10.
        if ((this == CityScene.player) && (KeyInput.gameState != 10)) return false;

        // Action state 0 is a wait: after cool runs out, the creature starts walking and no frames
        // advance.
        if (action == 0) {
            cooldown = cooldown - dt;
            if (cooldown <= 0) {
                cooldown = 0;
                setAnimation(2, 1);
                return true;
            }
            return false;
        }

        oldAction = action;
        oldSequence = sequence;
        oldWeapon = state;
        changed = handleInput(dt);

        if (action == 7) {
            // state 7 holds the last frame of its animation
            frameIndex = (sprites[animIndex].getFrameCount()) - 1;
        } else {
            if (animIndex != -1) {

                frameChanged = false;
                time = dt + pendingOffset;

                while (true) {
                    // A frame ends only when the accumulated time exceeds its duration, so time
                    // exactly equal to the duration waits for the next update. Leftover time
                    // carries into pendingOffset.
                    if (time > sprites[animIndex].getDuration(frameIndex)) {
                        time -= sprites[animIndex].getDuration(frameIndex);
                        next = (frameIndex + 1) % sprites[animIndex].getFrameCount();
                        // Looping animations wrap freely. An action (busy) ending on wrap falls
                        // through to the branches below.
                        if ((next > frameIndex) || (!busy)) {
                            frameIndex = next;
                            frameChanged = true;
                            continue;
                        } else if (action != 6) {
                            // An item with no charges left is dropped before returning to state 1.
                            if ((state != 0) && (CityScene.ammo[state] <= 0)) selectLoadedWeapon();
                            setAnimation(1, 0);
                            busy = false;
                            frameChanged = true;
                            break;
                        } else if (CityScene.player == this) {
                            // Action state 6 ending for the player saves the game and switches to
                            // screen 21 with text 38.
                            KeyInput.setHasSavedGame(false);
                            CityScene.saveGame();
                            KeyInput.titleText = new TextRenderer(SpriteConfig.texts[38], 6, 128, (byte) 0);
                            if (KeyInput.soundEnabled) Sound.stop();
                            KeyInput.changeState((byte) 21);
                            frameChanged = true;
                            break;
                        } else {
                            busy = true;
                            // Other creatures finishing state 6 hold their last frame in state 7
                            // with a 1000 cooldown.
                            setFrame(7, 8, state, false);
                            cooldown = 1000;
                        }
                    }
                    pendingOffset = time;
                    break;
                }
            }
            changed |= frameChanged;
        }

        if ((action != oldAction) || (state != oldWeapon) || (sequence != oldSequence) || changed) {
            return true;
        }

        return false;
    }

    protected boolean handleInput( int dt) {
        return false;
    }

    // === Drawing ===

    public final boolean drawFront(Graphics graphics, int shift) {
        int x_, y_;

        if (animIndex == -1) return false;
        if (!visible) return true;

        x_ = (x >> 8) - shift;
        y_ = (getPriority() - 30);

        // Atlas.drawClipped narrows the clip, so it is reset before and after drawing.
        graphics.setClip(0, 0, 128, 128);

        try {
            sprites[animIndex].draw(graphics, frameIndex, x_, y_, facingRight);
        } catch (Exception e) {
        }

        graphics.setClip(0, 0, 128, 128);

        graphics.setClip(0, 0, 128, 128);
        if (isBossType) {
            x_ += sprites[animIndex].getOffsetX(frameIndex, facingRight);
            graphics.setClip(x_ - CityScene.shadowHalfWidth, y_ + CityScene.shadowHalfHeight, (CityScene.shadowHalfWidth << 1) + 2, 4);
            graphics.setColor(0x440000);//dark red
            graphics.fillRect(x_ - CityScene.shadowHalfWidth, y_ + CityScene.shadowHalfHeight, (CityScene.shadowHalfWidth << 1) + 2, 4);
            graphics.setColor(0xff0000);//red
            // The bar width scales with health. For example, shadowHalfWidth 10 with health 50 of 100
            // gives 10 of 20 pixels.
            graphics.fillRect(x_ - CityScene.shadowHalfWidth + 1, y_ + CityScene.shadowHalfHeight + 1, (((CityScene.shadowHalfWidth << 1) * health) / ItemTable.maxHealth[type]), 2);
        }
        return true;
    }

    /**
     * Draws HUD item 11 or 12, chosen by position parity, clipped around the creature's anchor.
     */
    public final void drawBack(Graphics graphics, int shift) {
        int x_, y_;

        if (animIndex == -1) return;
        if (!visible) return;

        x_ = (x >> 8) - shift;
        try {
            x_ += sprites[animIndex].getOffsetX(frameIndex, facingRight);
        } catch (Exception e) {
        }
        y_ = getPriority() - 30;

        graphics.setClip(0, 0, 128, 128);

        graphics.setClip(x_ - CityScene.shadowHalfWidth, y_ - CityScene.shadowHalfHeight, CityScene.shadowHalfWidth << 1, CityScene.shadowHalfHeight << 1);
        // The entry alternates between 11 and 12 with the parity of x_ + y_.
        CityScene.drawHudItem(graphics, x_ - CityScene.shadowHalfWidth, y_ - CityScene.shadowHalfHeight, ((x_ + y_) % 2) == 0 ? 11 : 12, true);
    }

    /**
     * Returns the creature's width.
     */
    public final int getSize() {
        return width;
    }

    /**
     * Depth-sort priority: 102 + (y >> 8).
     */
    public final int getPriority() {
        // The offset of 102 pixels keeps creatures ahead of obstacles at the same y; 26112 in
        // getCollisionY is 102 << 8.
        return 102 + (y >> 8);
    }

    /**
     * Collision y.
     */
    public final int getCollisionY() {
        // The collision y is offset by 102 pixels and reduced by half the depth, matching the
        // push-out formulas in move().
        return y - (depth << 7) + 26112;
    }

    /**
     * Collision x.
     */
    public final int getCollisionX() {
        // The collision x is the left edge: x minus half of height, in fixed point.
        return x - (height << 7);
    }

    public void collect(int item) {
    }

    public void setWeapon(int weapon, boolean fromBox) {
    }

    public void selectLoadedWeapon() {
    }

    public void consumeCharge() {
    }

    }
