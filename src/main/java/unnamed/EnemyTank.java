/*
 * Builds an enemy actor from a row of string fields, borrows or loads its animation frames, and
 * drives it each tick through the state machine in onTurn. While idle (state 0) it calls tryAttack
 * when the player is inside a square of attackRange tiles; otherwise it paths to a tile
 * attackRange away from the player, wanders, or animates in place. tryAttack prepares a Bullet and
 * an attack animation and moves to state 3, where advanceTick paces frames by moveInterval and the
 * bullet is released on a chosen frame. Hit, knockdown and charge states lead either to getting up
 * or, at zero hp, to removal, a random drop, retire-or-discard and a quest kill update.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class EnemyTank extends Actor{
   /**
    * Counts ticks in the dead state after 1500 ms; values 9 to 15 hide the actor and 16 shows it
    * again and resets, giving a blink.
    */
   private int idleTicks;
   /**
    * Time in ms of the last attack; tryAttack needs 5000 ms since it, and chasing needs 2000 ms.
    */
   private long lastAttackTime;
   /**
    * Milliseconds between attack-animation frames in advanceTick; tryAttack sets it to 120.
    */
   private long moveInterval;
   /**
    * Three definition ids from data[11..13]; one is picked at random when the tank dies.
    */
   private byte[] dropTypes;
   private byte attackRange;
   /**
    * Set to attackRange + 4 in the constructor, so 10 tiles with the range of 6.
    */
   private byte sightRange;
   /**
    * Built by tryAttack and handed to GameData.spawnEffect on the release frame of state 3; null
    * for types that fire nothing.
    */
   private Bullet bullet;
   private AssetLoader weapon;
   /**
    * Timestamp cached by advanceTick on each call.
    */
   private long now;

   /**
    * data must hold at least 17 entries (indexes 0 to 16) or an ArrayIndexOutOfBoundsException is
    * thrown; any non-numeric field from index 1 on throws NumberFormatException. Index 3 fills
    * both hp and maxHp, so the tank starts at full health.
    */
   public EnemyTank(byte id, String[] data, byte col, byte row, byte direction, boolean aggressive, byte tier, int mode) {
      super(id, data[0], Byte.parseByte(data[1]), col, row, direction, (byte)2);
      this.attackRange = 6;
      this.sightRange = (byte)(this.attackRange + 4);
      this.spawnKind = tier;
      this.canAct = aggressive;
      this.frameDelay = 2;
      this.rank = Byte.parseByte(data[2]);
      this.hp = Short.parseShort(data[3]);
      this.maxHp = Short.parseShort(data[3]);
      this.mp = Short.parseShort(data[4]);
      this.attack = Short.parseShort(data[5]);
      this.magic = Short.parseShort(data[6]);
      this.defense = Short.parseShort(data[7]);
      this.evasion = Short.parseShort(data[8]);
      this.accuracy = Short.parseShort(data[9]);
      this.xp = Short.parseShort(data[10]);
      this.dropTypes = new byte[3];
      this.dropTypes[0] = Byte.parseByte(data[11]);
      this.dropTypes[1] = Byte.parseByte(data[12]);
      this.dropTypes[2] = Byte.parseByte(data[13]);
      this.effects = new byte[3];
      this.effects[0] = Byte.parseByte(data[14]);
      this.effects[1] = Byte.parseByte(data[15]);
      this.effects[2] = Byte.parseByte(data[16]);
      // Frames must be loaded before onDirection, which plays animation 0 from them.
      this.loadAnimations();
      this.onDirection(direction);
      this.setPosition(col, row);
      this.mode = mode;
   }

   /**
    * Shares extraData and the frame array with an existing actor of the same unsigned type, so
    * each type is loaded at most once while such an actor exists. Otherwise it loads the asset
    * group "r"+typeId and fills slots in groups of four: three read from the loaded table, the
    * fourth derived from the third with flag 2 and stored back under its own key.
    */
   public final void loadAnimations() {
      // A negative typeId borrows the frames of its positive counterpart, e.g. -35 and 35 share
      // one set.
      int templateId = this.typeId < 0 ? -this.typeId : this.typeId;
      Actor template;
      if((template = Actor.findByType(templateId)) != null) {
         this.extraData = template.extraData;
         this.animations = template.animations;
         this.variantCount = template.variantCount;
      } else {
         // Default is 28 slots, seven groups of four; types 40 and 42 get a fifth group (28 to 31)
         // for the second attack action used by tryAttack.
         this.variantCount = 1;
         int count = 28;
         if(this.typeId == 40 || this.typeId == 42) {
            this.variantCount = 2;
            count = 32;
         }

         this.animations = new AssetLoader[count];
         this.extraData = new Hashtable();
         AssetLoader.load("r" + this.typeId, this.extraData, false, this.baseState);
         this.animations[0] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 0);
         this.animations[1] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 1);
         this.animations[2] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 2);
         // every fourth frame set is a mirrored copy of the one before it
         AssetLoader[] frames = this.animations;
         int slot = 3;
         int id = this.typeId;
         // The derived set is also put into extraData so an actor that later borrows this table
         // finds it under the same key.
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[2], 2));
         this.animations[4] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 4);
         this.animations[5] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 5);
         this.animations[6] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 6);
         frames = this.animations;
         slot = 7;
         id = this.typeId;
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[6], 2));
         this.animations[8] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 8);
         this.animations[9] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 9);
         this.animations[10] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 10);
         frames = this.animations;
         slot = 11;
         id = this.typeId;
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[10], 2));
         this.animations[12] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 12);
         this.animations[13] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 13);
         this.animations[14] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 14);
         frames = this.animations;
         slot = 15;
         id = this.typeId;
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[14], 2));
         this.animations[16] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 16);
         this.animations[17] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 17);
         this.animations[18] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 18);
         frames = this.animations;
         slot = 19;
         id = this.typeId;
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[18], 2));
         this.animations[20] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 20);
         this.animations[21] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 21);
         this.animations[22] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 22);
         frames = this.animations;
         slot = 23;
         id = this.typeId;
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[22], 2));
         this.animations[24] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 24);
         this.animations[25] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 25);
         this.animations[26] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 26);
         frames = this.animations;
         slot = 27;
         id = this.typeId;
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[26], 2));
         // Single-variant types stop here because the array has only 28 slots.
         if(this.variantCount < 2) {
            return;
         }

         this.animations[28] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 28);
         this.animations[29] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 29);
         this.animations[30] = (AssetLoader)this.extraData.get("r" + this.typeId + "_" + 30);
         frames = this.animations;
         slot = 31;
         id = this.typeId;
         this.extraData.put("r" + id + "_" + slot, frames[slot] = AssetLoader.load("r" + id + "_" + slot, this.animations[30], 2));
      }

   }

   /**
    * Reads nothing; the stream is left as it is.
    */
   final void readState(DataInputStream stream) {
   }

   /**
    * Restarts animation 0 in the new facing and clears actionDone, so the idle branch of onTurn
    * runs its action logic again.
    */
   public final void onDirection(int direction) {
      this.direction = direction;
      super.playAnim((byte)0, true);
      this.frameIndex = 0;
      this.actionDone = false;
   }

   public final void setPosition(byte col, byte row) {
      this.col = col;
      this.row = row;
      // x lands at the horizontal centre of the tile, y at the top of its row: column 3 gives 3 *
      // tileWidth + tileHalf.
      this.pixelX = col * TileMap.tileWidth + TileMap.tileHalf;
      this.pixelY = row * TileMap.tileHeight;
   }

   /**
    * Clearing attacking keeps onTurn in its state switch instead of the fast-advance branch, so
    * state 3 paces the action.
    */
   private void startAction(byte action) {
      this.playAnim(action, true);
      this.attacking = false;
   }

   /**
    * Called once per game tick; overlays (movement steps, hit reaction) update first, then either
    * the attack animation or the current state runs.
    */
   public final void onTurn(int tick) {
      if(this.scheduled) {
         super.updateMoveSteps();
      }

      if(this.reacting) {
         // The hit overlay steps one frame only when battle.isReady(90) allows, and is switched
         // off after its last frame.
         if(this.hitFrame < this.hitAnim.frameCount - 1) {
            if(GameData.battle.isReady(90)) {
               ++this.hitFrame;
            }
         } else {
            this.reacting = false;
         }
      }

      if(this.attacking) {
         super.advanceAnimFast();
         // Once past the last frame, the attack branch ends and Actor.resetState takes over.
         if(this.frameIndex >= this.currentAnim.frameCount) {
            this.frameIndex = 0;
            super.resetState();
         }

      } else {
         // An interruption outside knockdown (12), dead or down (64), stunned (65) and charge (66)
         // restores the saved facing and puts the tank into moving state 1 with animation 4.
         if(this.interrupted && this.state != 12 && this.state != 66 && this.state != 65 && this.state != 64) {
            this.direction = this.savedDirection;
            this.state = (byte)1;
            super.playAnim((byte)4, true);
            this.interrupted = false;
            System.out.println("中断打倒------------------------------");
         }

         switch(this.state) {
         case 0:
            if(!GameData.gamePaused) {
               Actor player = GameData.player;
               // A square test on both axes: with range 6 a player at dx 6, dy 6 counts as in
               // range.
               if(!GameData.gamePaused && player.col >= this.col - this.attackRange && player.col <= this.col + this.attackRange && player.row >= this.row - this.attackRange && player.row <= this.row + this.attackRange) {
                  // When tryAttack declines because of its cooldown, the tank either restarts its
                  // animation and drops its path or, after a failed path search, steps a frame; it
                  // returns either way, so it does not chase on that tick.
                  if(!this.tryAttack()) {
                     if(!this.noPath) {
                        super.restartAnim();
                        this.path.clear();
                        return;
                     }

                     super.advanceAnimFrame();
                  }

                  return;
               }
            }

            // Chasing is allowed only 2000 ms after the last attack and while the player is within
            // sightRange on both axes.
            if(!GameData.gamePaused && System.currentTimeMillis() - this.lastAttackTime > 2000L && this.isNear(GameData.player, this.sightRange)) {
               if(this.isNear(GameData.player, this.sightRange)) {
                  // pick the free tile beside the player that lies closest to this tank
                  byte playerCol = (byte)GameData.player.col;
                  byte playerRow = (byte)GameData.player.row;
                  // Candidates sit attackRange tiles north, east, south and west of the player: a
                  // player at (10,10) gives (10,4), (16,10), (10,16) and (4,10).
                  byte[][] spots = new byte[][]{{playerCol, (byte)(playerRow - this.attackRange)}, {(byte)(playerCol + this.attackRange), playerRow}, {playerCol, (byte)(playerRow + this.attackRange)}, {(byte)(playerCol - this.attackRange), playerRow}};
                  int best = -1;
                  int bestDistance = 10000;
                  int count = spots.length;

                  for(int index = 0; index < count; ++index) {
                     byte spotCol = spots[index][0];
                     byte spotRow = spots[index][1];
                     int distance;
                     // A candidate must lie on the map, have a non-negative tile value, and be
                     // empty, this tank, or held by an actor of kind 4; squared distance avoids a
                     // square root, and on ties the earlier candidate is kept.
                     if(spotCol >= 0 && spotCol < TileMap.mapWidth && spotRow >= 0 && spotRow < TileMap.mapHeight && TileMap.tiles[spotRow][spotCol] >= 0 && (Actor.grid[spotRow][spotCol] == null || Actor.grid[spotRow][spotCol] == this || Actor.grid[spotRow][spotCol].kind == 4) && (distance = (spotCol - this.col) * (spotCol - this.col) + (spotRow - this.row) * (spotRow - this.row)) < bestDistance) {
                        bestDistance = distance;
                        best = index;
                     }
                  }

                  // (-1,-1) means no candidate qualified, and the chase is skipped.
                  byte[] target = best == -1?new byte[]{(byte)-1, (byte)-1}:spots[best];
                  spots[0] = null;
                  spots[1] = null;
                  spots[2] = null;
                  spots[3] = null;
                  if(target[0] != -1) {
                     byte targetCol = target[0];
                     byte targetRow = target[1];
                     boolean moving;
                     // Already standing on the spot: no move, just turn toward the player.
                     if(targetCol == this.col && targetRow == this.row) {
                        moving = false;
                     } else if(this.path.isEmpty()) {
                        Vector steps;
                        int size;
                        // Element 0 of the result is treated as the current cell, so steps start
                        // at 1 and each neighbouring pair becomes one direction byte.
                        if((size = (steps = TileMap.findPath(this.col, this.row, targetCol, targetRow, true)).size()) > 0) {
                           int fromCol = this.col;
                           int fromRow = this.row;

                           for(int step = 1; step < size; ++step) {
                              byte[] cell = (byte[])steps.elementAt(step);
                              byte heading = (byte)GameData.directionBetween(fromCol, fromRow, cell[0], cell[1]);
                              this.path.push(GameData.byteTable[heading]);
                              fromCol = cell[0];
                              fromRow = cell[1];
                           }

                           moving = true;
                        } else {
                           // An empty route sets noPath, which makes idle ticks animate in place
                           // rather than restart.
                           this.noPath = true;
                           moving = false;
                        }
                     } else {
                        moving = true;
                     }

                     if(!moving) {
                        this.direction = GameData.chooseMove(this, GameData.player);
                        return;
                     }
                  }
               }
            }

            // One step is taken per tick; if the popped direction is blocked, that step is dropped
            // and the tick ends.
            if(!this.path.isEmpty()) {
               byte nextDir = ((Byte)this.path.pop()).byteValue();
               if(GameData.canMoveTo(this.col, this.row, nextDir, false, false)) {
                  this.startMoveDir(nextDir);
                  super.advanceMove();
                  return;
               }
            } else if(!this.actionDone) {
               // With no route and the action not done, a tank that has not failed a path search
               // restarts its animation; otherwise it may wander.
               if(!this.noPath) {
                  super.restartAnim();
                  return;
               }

               if(this.frameDelay != 0 && this.canAct) {
                  // Wandering continues only while the wander target is under 5 tiles away on both
                  // axes; otherwise the target is reset to the current tile.
                  if(Math.abs(super.targetCol - this.col) < 5 && Math.abs(super.targetRow - this.row) < 5) {
                     super.wander();
                     return;
                  }

                  super.targetCol = this.col;
                  super.targetRow = this.row;
                  return;
               }

               if(this.noPath) {
                  super.advanceAnimFrame();
                  return;
               }
            }
            break;
         case 1:
            super.advanceMove();
            return;
         case 3:
            // Between frames advanceTick returns false and nothing else happens on that tick.
            if(!this.advanceTick()) {
               return;
            }

            if(this.bullet != null) {
               // Release frame: immediate bullets and type 35 fire on the last frame, delayed
               // bullets three frames before the end; with 8 frames that is frame 7 or frame 5.
               // Returning after release skips the completion check for that tick.
               if(this.bullet.delay == 0 && this.frameIndex == this.currentAnim.frameCount - 1) {
                  GameData.spawnEffect(this.bullet);
                  return;
               }

               if(this.typeId == 35 && this.frameIndex == this.currentAnim.frameCount - 1) {
                  GameData.spawnEffect(this.bullet);
                  return;
               }

               if(this.bullet.delay != 0 && this.typeId != 35 && this.frameIndex == this.currentAnim.frameCount - 3) {
                  GameData.spawnEffect(this.bullet);
                  return;
               }
            }

            // frameIndex reaching frameCount means the last frame has been shown, so the tank
            // returns to idle in the same facing.
            if(this.frameIndex == this.currentAnim.frameCount) {
               this.frameIndex = 0;
               this.onDirection(this.direction);
               this.state = 0;
               return;
            }
            break;
         case 12:
            super.advanceAnimMedium();
            // At the last knockdown frame, a tank knocked down while charging goes back to charge;
            // any other goes to state 64 with a fresh timestamp.
            if(this.frameIndex >= this.currentAnim.frameCount - 1) {
               if(this.prevState == 66) {
                  this.state = (byte)66;
                  return;
               }

               this.state = (byte)64;
               this.path.clear();
               this.stateStartTime = System.currentTimeMillis();
               return;
            }
            break;
         case 16:
            super.advanceAnimMedium();
            // After the animation plays out, charge and prevState are cleared and the tank is idle
            // again.
            if(this.frameIndex >= this.currentAnim.frameCount) {
               this.state = (byte)0;
               this.charge = (byte)0;
               this.onDirection(this.direction);
               this.prevState = -1;
               return;
            }
            break;
         case 64:
            // Down for 1500 ms: a living tank gets up; a dead one blinks until 2000 ms and is then
            // removed.
            if(System.currentTimeMillis() - this.stateStartTime >= 1500L) {
               if(this.hp == 0) {
                  if(System.currentTimeMillis() - this.stateStartTime >= 2000L) {
                     Actor.remove(this);
                     this.prevState = -1;
                     // Picks drop slot 0, 1 or 2; a definition id that Definition.find does not
                     // resolve drops nothing.
                     int dropIndex = Math.abs(GameData.random.nextInt()) % 3;
                     Definition drop;
                     if((drop = Definition.find(this.dropTypes[dropIndex])) != null) {
                        new AnimatedSprite(100, drop.name, drop.flags, (byte)this.col, (byte)this.row, drop);
                     }

                     // In mode 0 the tank is retired unless respawnCount is not -1 and has reached
                     // zero; every other mode discards it.
                     if(this.mode == 0) {
                        if(this.respawnCount != -1 && this.respawnCount <= 0) {
                           this.discard();
                        } else {
                           GameData.retire(this);
                        }
                     } else {
                        this.discard();
                     }

                     // quest entries are triples of (target type, kills, goal)
                     int questEnd = (GameData.questData[0] << 1) + GameData.questData[0];
                     // questData[0] holds the entry count, so the scan ends at 3 * count; with 2
                     // entries it checks indexes 1 and 4 for the type.
                     for(int entry = 1; entry < questEnd; ++entry) {
                        if(entry % 3 == 1 && GameData.questData[entry] == this.typeId) {
                           // The count only rises while under 126, which keeps it inside a byte;
                           // the shown count is capped at the goal and gets a completion suffix
                           // once it equals the goal.
                           if(GameData.questData[entry + 1] < 126) {
                              ++GameData.questData[entry + 1];
                              byte type = GameData.questData[entry];
                              byte kills = GameData.questData[entry + 1];
                              byte goal = GameData.questData[entry + 2];
                              if(kills > goal) {
                                 kills = goal;
                              }

                              // Names are indexed from type 31, so quest targets are expected to
                              // be types 31 and up.
                              ChatPanel.addSystemMessage("[任务]杀死" + GameData.names[type - 31] + ":" + kills + "/" + goal + (kills == goal?"完成":""));
                              return;
                           }
                           // Only the first entry for this type is checked; at the 126 cap nothing
                           // changes.
                           break;
                        }
                     }
                  } else if(++this.idleTicks > 8) {
                     this.present = false;
                     if(this.idleTicks >= 16) {
                        this.present = true;
                        this.idleTicks = 0;
                     }
                  }

                  return;
               }

               this.getUp();
               return;
            }
            break;
         case 65:
            // For idleDuration ms after the hit, the stun overlay loops at isReady(150), wrapping
            // to frame 0 at its end.
            if(System.currentTimeMillis() - this.hitTime < Actor.idleDuration) {
               if(this.hitFrame < this.hitAnim.frameCount - 1) {
                  if(GameData.battle.isReady(150)) {
                     ++this.hitFrame;
                  }
               } else if(this.hitFrame == this.hitAnim.frameCount - 1) {
                  this.hitFrame = 0;
               }
            } else {
               // Once the stun ends, a new overlay starts, movement stops and the state before the
               // stun resumes: knockdown replays animation 12, any other state resumes in
               // attacking mode.
               this.reacting = true;
               this.hitAnim = MainRole.chargeEffects[1];
               this.hitFrame = 0;
               this.attacking = false;
               super.stopMove();
               if(this.prevState == 12) {
                  this.playAnim((byte)12, true);
               } else {
                  this.attacking = true;
               }

               this.frameIndex = 0;
               this.charge = (byte)0;
               this.state = this.prevState;
            }
            break;
         case 66:
            // Charge drains by 2 on each ready step of 30; at zero or below the tank is down in
            // state 64.
            if(GameData.battle.isReady(30)) {
               if(this.charge <= 0) {
                  this.charge = (byte)0;
                  this.state = (byte)64;
                  this.path.clear();
                  this.stateStartTime = System.currentTimeMillis();
                  return;
               }

               this.charge -= 2;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Returns false unless idle and 5000 ms have passed since the last attack; on success it aims
    * at the player by pixel position, builds the bullet for this type and enters state 3.
    */
   private boolean tryAttack() {
      if(this.state == 0 && System.currentTimeMillis() - this.lastAttackTime >= 5000L) {
         int heading = GameData.directionBetween(this.pixelX, this.pixelY, GameData.player.pixelX, GameData.player.pixelY);
         this.lastAttackTime = System.currentTimeMillis();
         this.moveInterval = 120L;
         this.onDirection(heading);
         int offsetX = 0;
         int offsetY = 0;
         // Muzzle offset is 24 px in the facing: 0 is up, 1 down, 2 left, 3 right.
         switch(this.direction) {
         case 0:
            offsetY = -24;
            break;
         case 1:
            offsetY = 24;
            break;
         case 2:
            offsetX = -24;
            break;
         case 3:
            offsetX = 24;
         }

         this.bullet = null;
         int raise;
         // Types 31 and 32 fire from 6 px up; types 33, 37, 38 and 39 from 12 px up, or 10 when
         // facing sideways; type 35 launches a skill sprite; 40 and 42 pick one of two actions.
         // Other types keep the current animation and no bullet.
         switch(this.typeId) {
         case 31:
         case 32:
            this.bullet = new Bullet(this.pixelX + offsetX, this.pixelY + offsetY - 6, GameData.player.pixelX, GameData.player.pixelY, 0, this, GameData.player);
            this.currentAnim = this.animations[24 + this.direction];
            break;
         case 33:
         case 37:
         case 38:
         case 39:
            raise = -12;
            if(this.direction != 3 && this.direction != 2) {
               if(this.direction == 1) {
                  raise = -12;
               }
            } else {
               raise = -10;
            }

            this.bullet = new Bullet(this.pixelX + offsetX, this.pixelY + offsetY + raise, GameData.player.pixelX, GameData.player.pixelY, 0, this, GameData.player);
            this.currentAnim = this.animations[24 + this.direction];
            break;
         case 35:
            // Right-facing reuses the left sprite mirrored.
            if(this.direction == 3) {
               this.weapon = MainRole.skillEffects[2];
               this.weapon.mirrored = true;
            } else {
               this.weapon = MainRole.skillEffects[this.direction];
               this.weapon.mirrored = false;
            }

            if(this.direction == 2 || this.direction == 3) {
               offsetY += 12;
            }

            this.bullet = new Bullet(this.pixelX + offsetX, this.pixelY + offsetY, 2, this, GameData.player, this.weapon, this.weapon.mirrored, 4, 6, 120, this.direction, null, false, true);
            this.currentAnim = this.animations[24 + this.direction];
            break;
         case 40:
         case 42:
            // A random value 0 to 3 is folded into the variants: with 2 variants 2 becomes 0 and 3
            // becomes 1.
            this.comboCount = (byte)(Math.abs(GameData.random.nextInt()) & 3);
            if(this.comboCount >= this.variantCount) {
               this.comboCount -= 2;
            }

            switch(this.comboCount) {
            case 0:
               if(this.typeId == 40) {
                  raise = -12;
                  if(this.direction != 3 && this.direction != 2) {
                     if(this.direction == 1) {
                        raise = -12;
                     }
                  } else {
                     raise = -10;
                  }

                  System.out.println("发射子弹");
                  this.bullet = new Bullet(this.pixelX + offsetX, this.pixelY + offsetY + raise, GameData.player.pixelX, GameData.player.pixelY, 0, this, GameData.player);
               } else {
                  this.weapon = MainRole.auraEffect;
                  this.bullet = new Bullet(this.pixelX + offsetX, this.pixelY + offsetY, 2, this, GameData.player, this.weapon, this.weapon.mirrored, 4, 6, 90, this.direction, null, false, true);
               }

               this.startAction((byte)24);
               break;
            case 1: {
               // Effect id from data[14]; only type 40 fires in this action, type 42 fires
               // nothing.
               ItemTemplate template = ItemTemplate.getById(this.effects[0]);
               if(this.typeId == 40) {
                  this.weapon = MainRole.auraEffect;
                  this.bullet = new Bullet(this.pixelX + offsetX, this.pixelY + offsetY, 2, this, GameData.player, this.weapon, this.weapon.mirrored, 4, 6, 90, this.direction, template, false, true);
               } else {
                  this.bullet = null;
               }

               this.startAction((byte)28);
               break;
            }
            default:
               break;
            }
            break;
         default:
            break;
         }

         // The attack animation is mirrored only when the aim heading is 3 (right).
         this.currentAnim.mirrored = false;
         this.frameIndex = 0;
         if(heading == 3) {
            this.currentAnim.mirrored = true;
         }

         this.state = (byte)3;
         System.gc();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Advances frameIndex at most once per moveInterval and returns whether it did; baseTime is
    * restamped only on an advance.
    */
   private boolean advanceTick() {
      this.now = System.currentTimeMillis();
      if(this.now - this.baseTime >= this.moveInterval) {
         this.baseTime = this.now;
         ++this.frameIndex;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Square range test on tile columns and rows; always false while the game is paused.
    */
   private boolean isNear(Actor other, int range) {
      if(GameData.gamePaused) {
         return false;
      } else {
         int dx = Math.abs(this.col - other.col);
         int dy = Math.abs(this.row - other.row);
         if(dx <= range && dy <= range) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Drops this tank's references, hides it, sets state 5 and hands it to Actor.release.
    */
   private void discard() {
      this.bullet = null;
      this.weapon = null;
      this.dropTypes = null;
      this.interrupted = false;
      this.present = false;
      this.state = (byte)5;
      super.release(false);
   }
}
