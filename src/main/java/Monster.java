/*
 * Runs one enemy's update: handleInput advances its current action (random walk, moving to an
 * attack spot beside CityScene.player, clearing the attack choice, counting down, or blinking
 * out), moves it, then settles hits in both directions. Per-type tuning comes from the
 * CreatureData tables, indexed by this.type. collides builds overlap tests from the current sprite
 * frame's boxes. Positions are fixed point with 8 fractional bits.
 */
import java.util.Random;

public final class Monster extends Creature {
   /**
    * Sign gives the side of the player being approached (positive when the monster is to the
    * player's right), magnitude 1 for the normal attack and 2 for the special one; 0 once the
    * attack action runs.
    */
   private byte attackPhase = 0;
   /**
    * One generator shared by every monster.
    */
   private static Random random = new Random();

   // Monster state flow: pick a random walk direction, chase the player, blink before removal, and resolve combat.
   protected final boolean handleInput(int dt) {
      boolean triggerAttack = false;

      try {
         switch (this.action) {
            case 1:
               // The cooldown loaded here is what action 4 later counts down.
               this.cooldown = CreatureData.idleTimes[this.type];
               // The random value -1, 0 or 1 becomes -2, -1 or 1, so a direction is always chosen;
               // -2 gives three quarters of twice the base speed, for example speed 4 gives
               // -6.
               this.velocityX = random.nextInt(3) - 1;
               if (this.velocityX <= 0) {
                  --this.velocityX;
               }

               if (this.velocityX != -2 && this.velocityX != 2) {
                  this.velocityX *= this.speed;
               } else {
                  this.velocityX = 3 * this.velocityX * this.speed >> 2;
               }

               // Same mapping for the vertical axis, scaled by verticalSpeed.
               this.velocityY = random.nextInt(3) - 1;
               if (this.velocityY <= 0) {
                  --this.velocityY;
               }

               if (this.velocityY != -2 && this.velocityY != 2) {
                  this.velocityY *= this.verticalSpeed;
               } else {
                  this.velocityY = 3 * this.velocityY * this.verticalSpeed >> 2;
               }

               // The walk chance is halved and compared with 0..99; e.g. a table value of 60
               // chooses animation 2 about 30% of the time.
               if (random.nextInt(100) < CreatureData.walkChances[this.type] / 2) {
                  this.setAnimation(2, 1);
               } else {
                  this.setAnimation(4, 1);
               }
               break;
            case 2:
               // Vertical motion stops once the player is strictly inside half the vertical range;
               // e.g. range 10 stops at dy 4 but still moves at dy 5.
               this.velocityY = this.getDy() < CreatureData.verticalRanges[this.type] / 2 && this.getDy() > -CreatureData.verticalRanges[this.type] / 2 ? 0 : (this.getDy() > 0 ? this.verticalSpeed : -this.verticalSpeed);
               this.facingRight = this.getDx() > 0;
               int deltaX = CityScene.player.x - this.x;
               int edgeX;
               int approachX;
               int attackX;
               if (deltaX < 0) {
                  // Player is to the left: the target spot lies half the attack range to the
                  // player's right, but never beyond the camera's right edge at cameraX + 128
                  // pixels. E.g. deltaX -40 px and range 16 give -32 px.
                  edgeX = CityScene.player.x - (CityScene.cameraX + 128 << 8);
                  this.attackPhase = 1;
                  approachX = deltaX + (CreatureData.attackRanges[this.type] << 8) / 2;
                  if (approachX < edgeX) {
                     approachX = edgeX;
                  }

                  if (this.hasSpecialAttack) {
                     attackX = deltaX + (CreatureData.specialRanges[this.type] << 8) / 2;
                     if (attackX < edgeX) {
                        attackX = edgeX;
                     }

                     // Comparing squares compares distances regardless of sign; the nearer of the
                     // two target spots wins, and the special one sets phase 2.
                     if (attackX * attackX < approachX * approachX) {
                        approachX = attackX;
                        this.attackPhase = 2;
                     }
                  }
               } else {
                  // Mirror case: the target spot lies left of the player, but never past the
                  // camera's left edge.
                  edgeX = CityScene.player.x - (CityScene.cameraX << 8);
                  this.attackPhase = -1;
                  approachX = deltaX - (CreatureData.attackRanges[this.type] << 8) / 2;
                  if (approachX > edgeX) {
                     approachX = edgeX;
                  }

                  if (this.hasSpecialAttack) {
                     attackX = deltaX - (CreatureData.specialRanges[this.type] << 8) / 2;
                     if (attackX > edgeX) {
                        attackX = edgeX;
                     }

                     if (attackX * attackX < approachX * approachX) {
                        approachX = attackX;
                        this.attackPhase = -2;
                     }
                  }
               }

               // Back to pixels; a zero distance gets the negative speed here, but the stop test
               // below then zeroes it.
               approachX >>= 8;
               this.velocityX = approachX > 0 ? this.speed : -this.speed;
               // Stops when strictly within half the stop range of the chosen attack; e.g. a stop
               // range of 8 stops at 3 pixels but not at 4.
               switch (this.attackPhase) {
                  case -2:
                  case 2:
                     if (approachX < CreatureData.specialStopRanges[this.type] / 2 && approachX > -CreatureData.specialStopRanges[this.type] / 2) {
                        this.velocityX = 0;
                     }
                     break;
                  case -1:
                  case 1:
                     if (approachX < CreatureData.attackStopRanges[this.type] / 2 && approachX > -CreatureData.attackStopRanges[this.type] / 2) {
                        this.velocityX = 0;
                     }
               }

               // In place on both axes, so the attack begins: animation 9 for the special side,
               // otherwise 2.
               if (this.velocityX == 0 && this.velocityY == 0) {
                  this.busy = true;
                  if (this.hasSpecialAttack && (this.attackPhase == 2 || this.attackPhase == -2)) {
                     this.setAnimation(3, 9);
                  } else {
                     this.setAnimation(3, 2);
                  }
               }
               break;
            case 3:
               this.attackPhase = 0;
               break;
            case 4:
               // Countdown set in action 1; when it runs out the monster starts walking again.
               this.cooldown -= dt;
               if (this.cooldown <= 0) {
                  this.setAnimation(2, 1);
               }
               break;
            case 7: {
               // Once the countdown ends the monster is removed and the update returns at once,
               // skipping movement and combat.
               this.cooldown -= dt;
               if (this.cooldown <= 0) {
                  CityScene.removeEntity(this);
                  return true;
               }

               // Visibility flips every 200 units of cooldown; e.g. 450 gives 2, which is even, so
               // visible, and 350 gives 1, so hidden.
               boolean blinkOn = this.cooldown / 200 % 2 == 0;
               if (this.visible != blinkOn) {
                  triggerAttack = true;
               }

               this.visible = blinkOn;
               break;
            }
            default:
               break;
         }

         // A chasing monster whose move reports false drops back to animation 1.
         triggerAttack = this.move(dt);
         if (!triggerAttack && this.action == 2) {
            this.setAnimation(1, 0);
         }

         // Hits in either direction are only checked inside the same vertical band that the chase
         // uses.
         if (this.getDy() < CreatureData.verticalRanges[this.type] / 2 && this.getDy() > -CreatureData.verticalRanges[this.type] / 2) {
            // The player's attack box must overlap this monster's other box, and the type's
            // vulnerability mask must share a bit with the flags of the player's current sequence.
            if (this.collides(false, CityScene.player) && (CreatureData.vulnerableMasks[this.type] & CreatureData.sequenceFlags[CityScene.player.sequence]) != 0) {
               this.velocityY = 0;
               this.velocityX = 0;
               this.busy = true;
               // Sequences 3 and 4 deal a fixed 2; the rest use the damage table for the player's
               // type and state, and state 1 in sequence 2 or 5 also spends a charge.
               if (CityScene.player.sequence != 3 && CityScene.player.sequence != 4) {
                  this.health -= CreatureData.damages[CityScene.player.type][CityScene.player.state];
                  if (CityScene.player.state == 1 && (CityScene.player.sequence == 2 || CityScene.player.sequence == 5)) {
                     CityScene.player.consumeCharge();
                  }
               } else {
                  this.health -= 2;
               }

               // Survivors play reaction 7 when bit 0 of the sequence flags is set, otherwise 6; a
               // kill plays animation 6 with 8.
               if (this.health > 0) {
                  this.setAnimation(5, (1 & CreatureData.sequenceFlags[CityScene.player.sequence]) != 0 ? 7 : 6);
               } else {
                  this.setAnimation(6, 8);
               }
            }

            // A player who is already busy cannot be hit again; a hit freezes the player and marks
            // them busy.
            if (!CityScene.player.busy && this.collides(true, CityScene.player)) {
               CityScene.player.velocityY = 0;
               CityScene.player.velocityX = 0;
               CityScene.player.busy = true;
               CityScene.player.armour -= CreatureData.damages[this.type][this.state];
               if (CreatureData.vibrateOnHit[this.type]) {
                  Sound.vibrate(200);
               }

               // Damage uses up the player's armour first; any excess is taken from health and the
               // armour is clamped at 0.
               if (CityScene.player.armour < 0) {
                  CityScene.player.health += CityScene.player.armour;
                  CityScene.player.armour = 0;
               }

               if (CityScene.player.health > 0) {
                  // The player's reaction is chosen from this monster's own sequence flags.
                  CityScene.player.setAnimation(5, (1 & CreatureData.sequenceFlags[this.sequence]) != 0 ? 7 : 6);
               } else {
                  CityScene.player.setAnimation(6, 8);
               }
            }
         }
      } catch (Exception e) {
         // Any exception is printed and swallowed, and the method returns triggerAttack as it
         // stood.
         e.printStackTrace();
      }

      return triggerAttack;
   }

   /**
    * With enemyOnOffense true, this monster's box chosen by true is tested against the player's
    * box chosen by false; with false the roles swap. Box edges come in pixels relative to each
    * creature and are shifted into fixed point.
    */
   private boolean collides(boolean enemyOnOffense, Creature other) {
      int myAttackStart = this.sprites[this.animIndex].getBoxEdge(this.frameIndex, enemyOnOffense, true, this.facingRight) << 8;
      int myAttackEnd = this.sprites[this.animIndex].getBoxEdge(this.frameIndex, enemyOnOffense, false, this.facingRight) << 8;
      int myAttackWidth = myAttackEnd - myAttackStart;
      // A width of 1 or less means this frame has no such box.
      if (myAttackWidth <= 1) {
         return false;
      } else {
         int targetDefenseStart = other.sprites[other.animIndex].getBoxEdge(other.frameIndex, !enemyOnOffense, true, other.facingRight) << 8;
         targetDefenseStart += other.x;
         int targetDefenseEnd = other.sprites[other.animIndex].getBoxEdge(other.frameIndex, !enemyOnOffense, false, other.facingRight) << 8;
         int targetDefenseWidth = targetDefenseEnd - (targetDefenseStart - other.x);
         // Overlap when the target start, measured from this box's start, lies strictly between
         // minus the target width and this width; e.g. a 10-pixel box at 100 hits a 20-pixel box
         // starting at 105.
         return targetDefenseWidth <= 1 ? false : isInRange(targetDefenseStart - (myAttackStart + this.x), myAttackWidth, targetDefenseWidth);
      }
   }
}
