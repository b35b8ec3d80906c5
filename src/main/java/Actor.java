/*
 * Models every object in a level: the hero, enemies, thrown or fired shots, pickups, moving blocks
 * and switches, told apart only by the numeric type range they belong to. Shared record tables
 * (ids, frames, frameData) are filled once by loadAll. Each object is then built by findFrames
 * followed by fromData or readObject, which both read currentIndex straight after the lookup. Each
 * frame the caller runs the update method for that type range, and these drive small integer state
 * machines (setPose for shots, setAction for enemies, applyState for the hero). The hero's weapon,
 * ammo and input flags live in static fields shared by all instances, and save and load write and
 * read the same per-type field sequence.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

class Actor {
   /**
    * Ammo stock for each weapon slot, indexed by stage; readState starts a new hero at 24, 20, 0
    * and 2.
    */
   static short[] counters;
   /**
    * Magazine capacity of the current weapon, taken from bytes 22 and 23 of its record by init.
    */
   static short maxPower;
   static short checksum;
   static Sprite[] weaponSprites;
   /**
    * Current weapon slot 0 to 3; its weapon record id is 70 + stage and its projectile type is 120
    * + stage.
    */
   static int stage;
   /**
    * Scratch value that the caller sets just before tryShoot; for type 123 shots it becomes the
    * launch speed.
    */
   static int damage;
   /**
    * Animation sequences for each loaded record, at the same index as ids and frames.
    */
   static int[][][] frameData;
   /**
    * Raw record bytes: 8 header bytes (sheet, width, height and interval as big-endian shorts),
    * then the category-specific bytes.
    */
   static byte[][] frames;
   static short[] ids;
   /**
    * Vertical probe offset below an actor's top, set to three quarters of the hero sprite height;
    * used to decide whether hero and enemy share a height band.
    */
   static int searchRange;
   /**
    * Bits set by checkCollision(3): 1 means the tile map was hit, 2 means a decor platform was
    * hit.
    */
   static int collisionFlags;
   /**
    * Index of the record found by the last findFrames; it must be read before the next lookup
    * overwrites it.
    */
   static int currentIndex;
   /**
    * Y where the current fall began; -256 means no fall is being tracked.
    */
   static int minTrigger;
   /**
    * While set, update moves rounds from the stock into power instead of firing.
    */
   static boolean stunned;
   /**
    * Written by updateEnemy for the enemy being updated and read by setAction(10) during that same
    * update, so it is only valid inside one enemy's tick.
    */
   static boolean touching;
   static boolean falling;
   static boolean leftHeld;
   static boolean rightHeld;
   static boolean attacking;
   static boolean jumpHeld;
   /**
    * Charge of the stage 3 throw in tenths of a second, capped at 29.
    */
   static int bonus;
   static long lastHitCheck;
   static long lastTurnTime;
   /**
    * Rounds currently loaded in the hero's weapon.
    */
   static short power;
   boolean facingLeft;
   boolean visible = true;
   byte hp;
   static byte gold;
   byte speed;
   byte fallSpeed;
   /**
    * For enemies, the length in ms of a firing burst (see tryShoot); for dropped pickups, the
    * weapon record id.
    */
   short range;
   short delayTicks;
   short kind;
   int width;
   int height;
   int x;
   int y;
   /**
    * minX and maxX hold a patrol span on x for enemies, a span on y for movers and pickups, and a
    * hitbox row offset (minX) for shots.
    */
   int minX;
   int maxX;
   boolean frameStarted;
   boolean ticking;
   /**
    * Crouch flag for hero and enemies, "fired by the hero" flag for shots, and a stop flag for
    * moving blocks and switches.
    */
   boolean prone;
   int tickCounter;
   int state;
   long lastAttackTime;
   long nextAttackTime;
   long lastHitTime;
   long lastTick;
   int type;
   int interval;
   int[][] animFrames;
   Actor target;
   Sprite sprite;
   byte[] frameBytes;
   Sprite overlay;
   int[][] overlayCells;

   /**
    * Each actor owns a fresh Sprite cut from the sheet at the given frame size.
    */
   Actor(SpriteSheet sheet, int width, int height) {
      this.width = width;
      this.height = height;
      this.sprite = new Sprite(sheet, width, height);
   }

   /**
    * Searches for the next slot after stage with stock left, and wraps to the lowest such slot
    * only if it lies below stage. For example, with counters {0,5,0,2} and stage 3 it picks slot
    * 1. It returns false when no other slot qualifies.
    */
   boolean advanceStage() {
      int next;
      for(next = stage + 1; next < counters.length && counters[next] <= 0; ++next) {
      }

      if(next < counters.length) {
         // Loaded rounds go back into the old slot's stock before switching, so init can reload
         // from the new slot without losing ammo.
         counters[stage] += power;
         stage = next;
         this.init();
         return true;
      } else {
         for(next = 0; next < counters.length && counters[next] <= 0; ++next) {
         }

         if(next < stage) {
            counters[stage] += power;
            stage = next;
            this.init();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Builds a shot from its record: bytes 8–11 give spawn offsets for left or right facing, byte
    * 12 the hitbox row, byte 13 the speed (negated when facing left) and byte 14 the damage, which
    * is kept in hp.
    */
   static Actor fromData(int baseX, int baseY, boolean left, short kind, boolean fromPlayer) {
      byte[] data = findFrames(kind);
      Actor actor = new Actor(GameCanvas.findFrame((data[0] & 255) << 8 | data[1] & 255), (data[2] & 255) << 8 | data[3] & 255, (data[4] & 255) << 8 | data[5] & 255);
      // Depends on findFrames just above having set currentIndex to this record's slot.
      actor.animFrames = frameData[currentIndex];
      actor.interval = (data[6] & 255) << 8 | data[7] & 255;
      baseX = baseX + data[left?8:10];
      baseY = baseY + data[left?9:11];
      actor.x = baseX;
      actor.y = baseY;
      actor.type = kind;
      actor.hp = data[14];
      actor.minX = data[12];
      actor.speed = (byte)(left?-data[13]:data[13]);
      actor.facingLeft = left;
      // prone marks a shot fired by the hero; updateWalker then tests it against enemies rather
      // than against the hero.
      actor.prone = fromPlayer;
      actor.setPose(0);
      actor.visible = true;
      return actor;
   }

   /**
    * Reads the record header shorts and the optional sequence arrays, then re-packs the four
    * header shorts big-endian into the first 8 bytes so that later code can rebuild them with
    * shifts.
    */
   static byte[] readFrames(short id, int index, DataInputStream in) throws Exception {
      short sheet = in.readShort();
      short frameWidth = in.readShort();
      short frameHeight = in.readShort();
      short frameInterval = in.readShort();
      short sequenceCount = in.readShort();
      int[][] sequences = null;
      if(sequenceCount != 0) {
         sequences = new int[sequenceCount][];

         for(int i = 0; i < sequenceCount; ++i) {
            sequences[i] = Game.readIntArray(in);
         }
      }

      // number of extra data bytes depends on the object category
      int extra = 0;
      if((1 <= id) & (id < 10)) {
         extra = 4;
      }

      if(10 <= id & id < 30) {
         extra = 6;
      }

      // Example: a weapon record id 72 gives a 24-byte array, which covers init's reads of bytes
      // 16, 17, 22 and 23.
      if((70 <= id) & (id < 74)) {
         extra = 16;
      }

      if(120 <= id & id < 140) {
         extra = 7;
      }

      if(140 <= id & id < 160) {
         extra = 2;
      }

      if(160 <= id & id < 180) {
         extra = 1;
      }

      // Ids outside every listed range keep extra at 0 and store only the 8 header bytes.
      byte[] data;
      frames[index] = data = new byte[extra + 8];
      data[0] = (byte)(sheet >> 8);
      data[1] = (byte)(sheet & 255);
      data[2] = (byte)(frameWidth >> 8);
      data[3] = (byte)(frameWidth & 255);
      data[4] = (byte)(frameHeight >> 8);
      data[5] = (byte)(frameHeight & 255);
      data[6] = (byte)(frameInterval >> 8);
      data[7] = (byte)(frameInterval & 255);
      Game.readFully(in, data, 8, extra);
      frameData[index] = sequences;
      return data;
   }

   /**
    * Drops the sprite references so that the actor no longer holds its animation data.
    */
   void release() {
      if(this.sprite != null) {
         this.sprite.release();
      }

      if(this.overlay != null) {
         this.overlay.release();
      }

      this.animFrames = null;
      this.overlay = null;
      this.sprite = null;
   }

   /**
    * Nulls each record slot and each sequence inside it, then drops the tables; the null check on
    * ids makes a second call harmless.
    */
   static void clearAll() {
      if(ids != null) {
         for(int i = 0; i < ids.length; ++i) {
            frames[i] = null;
            int[][] sequences = frameData[i];
            frameData[i] = null;
            if(sequences != null) {
               int remaining = sequences.length;

               while(true) {
                  --remaining;
                  if(remaining < 0) {
                     break;
                  }

                  sequences[remaining] = null;
               }
            }
         }
      }

      ids = null;
      frames = null;
      frameData = null;
   }

   /**
    * Shot poses: 0 is the launch animation, which counts ticks; 1 is flight, with no tick
    * counting; 2 is impact. Sequence pairs 1/4, 2/5 and 0/3 are the right/left variants.
    */
   void setPose(int pose) {
      switch(pose) {
      case 0:
         this.sprite.setSequence(this.animFrames[this.facingLeft?4:1]);
         this.state = 0;
         this.frameStarted = false;
         this.ticking = true;
         this.tickCounter = 0;
         break;
      case 1:
         this.sprite.setSequence(this.animFrames[this.facingLeft?5:2]);
         this.state = 1;
         this.ticking = false;
         this.frameStarted = false;
         break;
      case 2:
         if(this.type == 123) {
            // Type 123 swaps to the shared sprite slot 1 for its impact animation.
            this.sprite = GameCanvas.sprites[1];
            // Recentres the larger explosion sprite on the old box. '-' binds before '>>', so this
            // is (width - sprite.width) / 2.
            this.x += this.width - this.sprite.width >> 1;
            this.y += this.height - this.sprite.height >> 1;
            this.sprite.setPosition(this.x, this.y);
            this.width = this.sprite.width;
            this.height = this.sprite.height;
            this.sprite.setSequence(this.animFrames[0]);
         } else {
            this.sprite.setSequence(this.animFrames[this.facingLeft?3:0]);
         }

         this.state = 2;
         this.frameStarted = false;
         this.ticking = true;
         this.tickCounter = 0;
      }

   }

   /**
    * Enemy state machine. Actions 0–9 enter a state with its sequence (index +11 or more when
    * facing left), while 10–14 are events that decide which state to enter.
    */
   void setAction(int action) {
      switch(action) {
      case 0:
         this.sprite.setSequence(this.animFrames[this.facingLeft?11:0]);
         this.state = 0;
         this.frameStarted = true;
         this.ticking = false;
         break;
      case 1:
         this.sprite.setSequence(this.animFrames[this.facingLeft?13:2]);
         this.state = 1;
         this.ticking = false;
         this.frameStarted = false;
         break;
      case 2:
         this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?17:6):(this.facingLeft?13:2)]);
         this.state = 2;
         this.ticking = false;
         this.frameStarted = false;
         break;
      case 3:
         // Entering aim resets both fire timers, so tryShoot measures the burst length and the
         // shot delay from now.
         this.nextAttackTime = this.lastAttackTime = BaseCanvas.frameTime;
         // drawHead places the weapon overlay at the muzzle and selects the aim sequence.
         this.drawHead();
         if(this.kind == 123) {
            // Type 123 projectiles are thrown, so these enemies go to the throw animation instead
            // of the aim state.
            this.setAction(7);
         } else {
            this.state = 3;
            this.ticking = false;
            this.frameStarted = false;
         }
         break;
      case 4:
         // Melee strike: the hero loses 5 hp at once, but only when GameCanvas.vulnerable is set.
         this.nextAttackTime = this.lastAttackTime = BaseCanvas.frameTime;
         this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?18:7):(this.facingLeft?16:5)]);
         this.state = 4;
         this.frameStarted = false;
         this.ticking = true;
         this.tickCounter = 0;
         if(GameCanvas.vulnerable) {
            GameCanvas.hero.hp -= 5;
            GameCanvas.hero.applyState(12);
         }
         break;
      case 5:
         this.sprite.setSequence(this.animFrames[this.facingLeft?15:4]);
         this.state = 5;
         this.frameStarted = false;
         this.ticking = true;
         this.tickCounter = 0;
         // Dying animation; updateEnemy moves to 6 once the full cycle has played.
         if(GameCanvas.soundOn) {
            BaseCanvas.playTrack(2);
         }
         break;
      case 6:
         this.sprite.setSequence(this.animFrames[this.facingLeft?14:3]);
         this.state = 6;
         this.ticking = false;
         this.frameStarted = false;
         // Counts the kill for this enemy type (slot type - 10) and adds one to the score.
         GameCanvas.counters[this.type - 10]++;
         GameCanvas.score++;
         // drop the weapon of the defeated enemy as a pickup
         byte[] data = findFrames(this.kind + 140 - 120);
         if(data != null) {
            Actor drop = new Actor(GameCanvas.findFrame((data[0] & 255) << 8 | data[1] & 255), (data[2] & 255) << 8 | data[3] & 255, (data[4] & 255) << 8 | data[5] & 255);
            drop.interval = (data[6] & 255) << 8 | data[7] & 255;
            drop.x = this.x;
            drop.y = this.y + this.height - drop.height;
            drop.type = this.kind + 140 - 120;
            drop.range = (short)(this.kind + 70 - 120);
            // Pickups bob over the 8 pixels above their resting y, driven by patrolVertical.
            drop.minX = drop.y - 8;
            drop.maxX = drop.y;
            drop.speed = 1;
            drop.sprite.setHitbox(0, 0, drop.width, drop.height);
            // appendActor may return a new array, so the result is stored back before the count
            // grows.
            GameCanvas.bullets = GameCanvas.appendActor(GameCanvas.bullets, GameCanvas.bulletCount, drop);
            GameCanvas.bulletCount++;
         }
         break;
      case 7:
         this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?21:10):(this.facingLeft?19:8)]);
         this.state = 7;
         this.frameStarted = false;
         this.ticking = true;
         this.tickCounter = 0;
         break;
      case 8:
         this.sprite.setSequence(this.animFrames[this.facingLeft?13:2]);
         this.state = 8;
         this.ticking = false;
         this.frameStarted = false;
         // The pause at a patrol end starts now; updateEnemy case 8 turns the enemy round after
         // 1000 ms.
         this.lastHitTime = this.lastTick;
         break;
      case 9:
         this.prone = false;
         // Equal patrol bounds mean no patrol span, so the enemy stands (1) instead of walking
         // (0).
         this.setAction(this.minX == this.maxX?1:0);
         break;
      case 10:
         // States 2, 3 and 4 (engaged, aiming and melee) count as busy.
         int busy = (this.state == 2?1:0) | (this.state == 3?1:0) | (this.state == 4?1:0);
         // The enemy engages only when the player is in its height band (touching), GameCanvas.state is
         // 2, and the player is in front of it. Otherwise it drops back to patrol, or to standing
         // when it has no patrol span.
         if(!(touching & GameCanvas.state == 2 & (this.facingLeft & GameCanvas.hero.x < this.x | !this.facingLeft & GameCanvas.hero.x > this.x))) {
            if(busy != 0) {
               this.setAction(9);
            }
         } else if(busy == 0) {
            this.setAction(2);
         }
         break;
      case 11:
         // Crouches without changing state, so aiming or engagement continues low.
         this.prone = true;
         this.sprite.setSequence(this.animFrames[this.facingLeft?17:6]);
         break;
      case 12:
         this.prone = false;
         this.setAction(2);
         break;
      case 13:
         this.facingLeft = !this.facingLeft;
         this.sprite.setSequence(this.animFrames[this.facingLeft?11:0]);
         this.ticking = false;
         this.frameStarted = false;
         break;
      case 14:
         if(this.hp <= 0) {
            this.setAction(5);
         } else {
            // Centre-to-centre offset toward the hero, made positive in the facing direction.
            // Example: enemy at x 100 facing right, hero at x 80, both 16 wide, gives dx = -20, so
            // the enemy turns.
            int dx = GameCanvas.hero.x - this.x + (GameCanvas.hero.width - this.width >> 1);
            if(this.facingLeft) {
               dx = -dx;
            }

            if(dx < 0) {
               this.setAction(13);
            }
         }
      }

   }

   /**
    * Hero state machine: 0/1 walk left/right, 2 crouch, 3 stand, 4 start reload, 5 dying, 6 dead,
    * 7 jump wind-up, 8 melee, 9 throw wind-up. 10–14 are commands that map onto these.
    */
   void applyState(int newState) {
      switch(newState) {
      case 0:
         // Walk turns are ignored in the air; speed starts at 0 and update ramps it up from
         // lastTurnTime.
         if(!falling) {
            this.facingLeft = true;
            this.speed = 0;
            this.sprite.setSequence(this.animFrames[12]);
            this.state = 0;
            this.prone = false;
            this.ticking = false;
            this.frameStarted = false;
            lastTurnTime = BaseCanvas.frameTime;
         }
         break;
      case 1:
         if(!falling) {
            this.facingLeft = false;
            this.speed = 0;
            this.sprite.setSequence(this.animFrames[0]);
            this.state = 1;
            this.prone = false;
            this.ticking = false;
            this.frameStarted = false;
            lastTurnTime = BaseCanvas.frameTime;
         }
         break;
      case 2:
         this.sprite.setSequence(this.animFrames[this.facingLeft?18:6]);
         this.state = 2;
         this.speed = 0;
         this.prone = true;
         this.ticking = false;
         this.frameStarted = false;
         break;
      case 3:
         this.speed = 0;
         this.sprite.setSequence(this.animFrames[this.facingLeft?14:2]);
         this.state = 3;
         this.ticking = false;
         this.frameStarted = false;
         this.prone = false;
         break;
      case 4:
         // Only sets the flag; update then refills one round every 100 ms.
         stunned = true;
         break;
      case 5:
         this.sprite.setSequence(this.animFrames[this.facingLeft?16:4]);
         this.state = 5;
         this.frameStarted = false;
         this.ticking = true;
         this.tickCounter = 0;
         if(GameCanvas.soundOn) {
            BaseCanvas.playTrack(2);
         }
         break;
      case 6:
         this.sprite.setSequence(this.animFrames[this.facingLeft?15:3]);
         this.state = 6;
         this.ticking = false;
         this.frameStarted = false;
         break;
      case 7:
         // Jump from a crouch only stands up; a jump starts only with zero vertical speed, that
         // is, on the ground.
         if(this.state == 2) {
            this.applyState(3);
         } else if(this.fallSpeed == 0) {
            this.sprite.setSequence(this.animFrames[this.facingLeft?23:11]);
            this.state = 7;
            this.tickCounter = 0;
            this.frameStarted = false;
            this.ticking = true;
            this.prone = false;
         }
         break;
      case 9:
         this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?22:10):(this.facingLeft?20:8)]);
         this.state = 9;
         this.frameStarted = false;
         this.ticking = true;
         this.tickCounter = 0;
         break;
      case 10:
         this.advanceStage();
         break;
      case 11:
         this.applyState(3);
         break;
      case 12:
         // Called after any damage; reaching 0 hp or less starts the dying animation.
         if(this.hp <= 0) {
            this.applyState(5);
         }
         break;
      case 13:
         // Fire press, ignored while dying, dead or already jumping.
         if((this.state != 5) & (this.state != 6) & (this.state != 7)) {
            this.sprite.setHitbox(0, 0, this.width, this.height);

            // Touching a sentry hands control to GameCanvas state 11 and fires nothing.
            for(int i = 0; i < GameCanvas.guardCount; ++i) {
               if(this.sprite.collidesWith(GameCanvas.sentries[i].sprite, false)) {
                  GameCanvas.player = GameCanvas.sentries[i];
                  GameCanvas.lastTick = BaseCanvas.frameTime;
                  GameCanvas.state = 11;
                  GameCanvas.animFrame = 0;
                  return;
               }
            }

            // nearest enemy in front of the player at the same height
            int nearest = Integer.MAX_VALUE;
            Actor victim = null;

            for(int i = 0; i < GameCanvas.minionCount; ++i) {
               Actor enemy = GameCanvas.minions[i];
               if(enemy.visible & enemy.hp > 0 && (this.y + searchRange >= enemy.y && this.y + searchRange <= enemy.y + enemy.height)) {
                  int dx = enemy.x - this.x + (enemy.width - this.width >> 1);
                  if(this.facingLeft) {
                     dx = -dx;
                  }

                  // Only enemies strictly ahead (dx > 0) count; the smallest such dx wins.
                  if((nearest > dx) & (dx > 0)) {
                     nearest = dx;
                     victim = enemy;
                  }
               }
            }

            // With no enemy within 15 pixels (including none found, where nearest is still
            // MAX_VALUE), ranged fire starts and update shoots while attacking stays set; stage 3
            // instead charges bonus.
            if(nearest > 15) {
               if(stage != 3) {
                  this.drawBody();
               }

               this.nextAttackTime = this.lastAttackTime = BaseCanvas.frameTime;
               bonus = 0;
               attacking = true;
               break;
            }

            // Here nearest <= 15, which is only possible when victim was assigned, so the melee
            // hit below always has a target.
            this.nextAttackTime = this.lastAttackTime = BaseCanvas.frameTime;
            this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?19:7):(this.facingLeft?17:5)]);
            this.state = 8;
            this.frameStarted = false;
            this.ticking = true;
            this.tickCounter = 0;
            victim.hp -= 5;
            victim.setAction(14);
         }
         break;
      case 14:
         // Fire release: for the stage 3 weapon it throws if charging and a round is loaded, and
         // spends that round.
         if(stage == 3) {
            if(attacking && power > 0) {
               --power;
               this.applyState(9);
            }
         } else {
            this.applyState(this.prone?2:3);
         }

         attacking = false;
      }

   }

   /**
    * Frame 0 shows the set state and frame 1 the cleared one, the same mapping that load restores.
    */
   void toggleSide() {
      this.prone = !this.prone;
      this.sprite.frameIndex = this.prone?0:1;
   }

   /**
    * Gravity adds 3 per tick, capped at 6. A jump starting at -12 moves y by -9, -6 and -3, a rise
    * of 18 pixels, before the ground check resumes at 0.
    */
   void updatePhysics() {
      this.fallSpeed += 3;
      if(this.fallSpeed > 6) {
         this.fallSpeed = 6;
      }

      this.y += this.fallSpeed;
      if(this.fallSpeed >= 0) {
         if(this.checkCollision(3)) {
            // fall damage depends on the height fallen from
            if(minTrigger != -256) {
               if(this.state != 5 & this.state != 6 & GameCanvas.vulnerable) {
                  // Landing at least 96 pixels below the fall start kills; at least 80 removes
                  // half of maxHealth. Example: an 85-pixel fall costs maxHealth >> 1.
                  if(this.y - minTrigger >= 96) {
                     this.hp = 0;
                     this.applyState(12);
                     minTrigger = -256;
                     return;
                  }

                  if(this.y - minTrigger >= 80) {
                     this.hp -= GameCanvas.maxHealth >> 1;
                     this.applyState(12);
                  }
               }

               minTrigger = -256;
            }

            if(this.target == null) {
               // Snaps the feet to the top of the tile row that was hit.
               this.y = this.sprite.hitRow * GameCanvas.foreground.getTileHeight() + GameCanvas.foreground.offsetY - this.height;
            } else {
               // Stands on the decor platform, whose hitbox starts 11 pixels down its sprite,
               // unless the map was hit and the platform's facingLeft is clear.
               if(this.target.facingLeft | (collisionFlags & 1) == 0) {
                  this.y = this.target.y + 11 - this.height;
                  // Kept in a local because checkCollision clears this.target.
                  Actor platform = this.target;
                  if(this.checkCollision(2)) {
                     platform.facingLeft = false;
                  }
               } else {
                  this.y = this.sprite.hitRow * GameCanvas.foreground.getTileHeight() + GameCanvas.foreground.offsetY - this.height;
               }

               this.target = null;
            }

            this.fallSpeed = 0;
            this.sprite.setPosition(this.x, this.y);
            // On landing the pose follows the held keys, and an active attack keeps its firing
            // sequence.
            if(falling & this.state != 5 & this.state != 6) {
               falling = false;
               if(leftHeld) {
                  this.applyState(0);
               } else if(rightHeld) {
                  this.applyState(1);
               } else {
                  this.applyState(jumpHeld?7:3);
               }

               if(attacking) {
                  this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?21:9):(this.facingLeft?13:1)]);
               }
            }
         } else {
            falling = true;
            // Records where the fall began only once, so fall damage measures the whole drop.
            if(minTrigger == -256) {
               minTrigger = this.y;
            }
         }
      } else {
         // Rising into a ceiling tile stops the rise and places the top just below that row.
         if(this.checkCollision(2)) {
            this.fallSpeed = 0;
            this.y = (this.sprite.hitRow + 1) * GameCanvas.foreground.getTileHeight() + GameCanvas.foreground.offsetY;
         }

         falling = true;
      }

      // Horizontal motion runs on every physics step as well, so walking states move twice per
      // update tick.
      this.moveHorizontal();
   }

   /**
    * Creates an actor from its record and then reads its position and type-specific data from the
    * level stream.
    */
   static Actor readObject(DataInputStream in) throws Exception {
      short id = in.readShort();
      byte[] data = findFrames(id);
      Actor actor = new Actor(GameCanvas.findFrame((data[0] & 255) << 8 | data[1] & 255), (data[2] & 255) << 8 | data[3] & 255, (data[4] & 255) << 8 | data[5] & 255);
      actor.animFrames = frameData[currentIndex];
      actor.interval = (data[6] & 255) << 8 | data[7] & 255;
      actor.type = id;
      actor.readState(in, data);
      return actor;
   }

   /**
    * Linear search by id, keeping the slot in currentIndex. An id not present leaves index at
    * ids.length, and indexing frames there throws ArrayIndexOutOfBoundsException.
    */
   static byte[] findFrames(int id) {
      int index;
      for(index = 0; index < ids.length && id != ids[index]; ++index) {
      }

      currentIndex = index;
      return frames[index];
   }

   /**
    * Loads the weapon for stage: its overlay sprite, muzzle offsets (frameBytes), capacity, shot
    * delay (bytes 16–17) and projectile type 120 + stage. It then fills the magazine from the
    * stock. Example: stock 24 with capacity 8 gives power 8 and leaves 16.
    */
   void init() {
      this.frameBytes = findFrames(70 + stage);
      this.overlay = weaponSprites[stage];
      this.overlayCells = frameData[currentIndex];
      maxPower = (short)((this.frameBytes[22] & 255) << 8 | this.frameBytes[23] & 255);
      this.delayTicks = (short)((this.frameBytes[16] & 255) << 8 | this.frameBytes[17] & 255);
      this.kind = (short)(120 + stage);
      this.drawBody();
      power = counters[stage] >= maxPower?maxPower:counters[stage];
      counters[stage] -= power;
      this.applyState(this.prone?2:3);
   }

   /**
    * Reads the position, then type-specific fields; data is the object's record from findFrames.
    */
   void readState(DataInputStream in, byte[] data) throws Exception {
      this.sprite.setPosition(this.x = in.readShort(), this.y = in.readShort());
      // A new hero clears all input and fire flags and gets infinite burst length (range) so
      // tryShoot never ends its fire early.
      if((1 <= this.type) & (this.type < 10)) {
         this.hp = data[8];
         this.speed = data[9];
         rightHeld = false;
         leftHeld = false;
         jumpHeld = false;
         attacking = false;
         stunned = false;
         this.facingLeft = false;
         this.applyState(3);
         searchRange = this.sprite.height * 3 / 4;
         this.range = Short.MAX_VALUE;
         minTrigger = -256;
         stage = 0;
         counters = new short[4];
         counters[0] = 24;
         counters[1] = 20;
         counters[2] = 0;
         counters[3] = 2;
      } else if(10 <= this.type & this.type < 30) {
         this.hp = data[8];
         this.speed = data[9];
         // The enemy's weapon record id is in bytes 10–11, and its projectile type is that id - 70
         // + 120.
         int weapon = (data[10] & 255) << 8 | data[11] & 255;
         this.kind = (short)(weapon - 70 + 120);
         this.frameBytes = findFrames(weapon);
         this.overlayCells = frameData[currentIndex];
         this.range = (short)((data[12] & 255) << 8 | data[13] & 255);
         this.minX = in.readShort();
         this.maxX = in.readShort();
         this.facingLeft = in.readBoolean();
         // The patrol span is stored as offsets from the spawn x. Example: x 200 with offsets 40
         // and 60 gives 160 to 260.
         this.minX = this.x - this.minX;
         this.maxX = this.x + this.maxX;
         this.overlay = new Sprite(GameCanvas.findFrame((this.frameBytes[0] & 255) << 8 | this.frameBytes[1] & 255), (this.frameBytes[2] & 255) << 8 | this.frameBytes[3] & 255, (this.frameBytes[4] & 255) << 8 | this.frameBytes[5] & 255);
         this.delayTicks = (short)((this.frameBytes[16] & 255) << 8 | this.frameBytes[17] & 255);
         this.drawHead();
         this.setAction(this.minX == this.maxX?1:0);
      } else if(this.type == 100) {
         this.minX = in.readShort();
         this.maxX = in.readShort();
         // Moves up first only when an upward span is given and no downward span.
         this.facingLeft = this.maxX == 0 && this.minX != 0;
         this.minX = this.y - this.minX;
         this.maxX = this.y + this.maxX;
         this.speed = 1;
         this.prone = false;
      } else if(120 <= this.type & this.type < 140) {
         this.setPose(0);
      } else if(140 <= this.type & this.type < 160 | 160 <= this.type & this.type < 180) {
         if(140 <= this.type & this.type < 160) {
            this.range = (short)((data[0] & 255) << 8 | data[1] & 255);
         }

         if(160 <= this.type & this.type < 180) {
            this.hp = data[8];
         }

         this.minX = this.y - 8;
         this.maxX = this.y;
         this.speed = 1;
         this.sprite.setHitbox(0, 0, this.width, this.height);
      } else if(180 <= this.type & this.type < 200) {
         this.minX = in.readShort();
         this.maxX = in.readShort();
         // minX is the type of the linked object: types 100–119 index decor, any other indexes
         // walls, and the linked object is stopped by setting prone.
         if(100 <= this.minX & this.minX < 120) {
            GameCanvas.decor[this.maxX].prone = true;
         } else {
            GameCanvas.walls[this.maxX].prone = true;
         }

         this.prone = true;
         this.sprite.setPosition(this.x, this.y);
         this.sprite.setHitbox(0, 0, this.width, this.height);
      } else if(200 <= this.type & this.type < 220) {
         this.minX = in.readShort();
         this.maxX = in.readShort();
         this.speed = 2;
         // Starts upward when it has an upward span.
         this.facingLeft = this.minX != 0;
         this.minX = this.y - this.minX;
         this.maxX = this.y + this.maxX;
         this.sprite.setHitbox(0, 0, this.width, this.height);
      }

      this.lastTick = BaseCanvas.frameTime;
   }

   /**
    * Side 0 left edge, 1 right edge, 2 head, 3 feet, each a 2-pixel strip on the sprite. Side 0
    * and 1 also test visible walls, and side 3 tests visible decor, with any hit object kept in
    * target.
    */
   boolean checkCollision(int side) {
      collisionFlags = 0;
      // Syncs the sprite to x and y first, because callers change the fields before checking.
      this.sprite.setPosition(this.x, this.y);
      this.target = null;
      switch(side) {
      case 0:
         this.sprite.setHitbox(0, 2, 2, this.height - 7);
         if(this.sprite.collidesWithMap(GameCanvas.foreground, false)) {
            return true;
         }

         for(int i = 0; i < GameCanvas.wallCount; ++i) {
            if(GameCanvas.walls[i].visible && this.sprite.collidesWith(GameCanvas.walls[i].sprite, false)) {
               this.target = GameCanvas.walls[i];
               return true;
            }
         }
         break;
      case 1:
         this.sprite.setHitbox(this.width - 2, 2, 2, this.height - 7);
         if(this.sprite.collidesWithMap(GameCanvas.foreground, false)) {
            return true;
         }

         for(int i = 0; i < GameCanvas.wallCount; ++i) {
            if(GameCanvas.walls[i].visible && this.sprite.collidesWith(GameCanvas.walls[i].sprite, false)) {
               this.target = GameCanvas.walls[i];
               return true;
            }
         }
         break;
      case 2:
         this.sprite.setHitbox(2, 0, this.width - 4, 2);
         return this.sprite.collidesWithMap(GameCanvas.foreground, false);
      case 3:
         this.sprite.setHitbox(5, this.height - 2, this.width - 10, 2);
         // The platform hit zone is at least 4 pixels deep and grows with the fall speed (6 at
         // full speed), so a fast fall cannot step past it in one tick.
         int depth = Math.abs(this.fallSpeed);
         if(depth < 4) {
            depth = 4;
         }

         for(int i = 0; i < GameCanvas.decorCount; ++i) {
            if(GameCanvas.decor[i].visible) {
               GameCanvas.decor[i].sprite.setHitbox(0, 11, GameCanvas.decor[i].width, depth);
               if(this.sprite.collidesWith(GameCanvas.decor[i].sprite, false)) {
                  this.target = GameCanvas.decor[i];
                  collisionFlags |= 2;
                  // Only the first decor hit is kept, but the map is still tested so both bits can
                  // be set.
                  break;
               }
            }
         }

         if(this.sprite.collidesWithMap(GameCanvas.foreground, false)) {
            collisionFlags |= 1;
         }

         return collisionFlags != 0;
      }

      return false;
   }

   /**
    * Reads the fields that save wrote for this type, in the same order; any change must be made in
    * both methods.
    */
   void load(DataInputStream in) throws Exception {
      this.x = in.readShort();
      this.y = in.readShort();
      if((10 <= this.type) & (this.type < 30)) {
         this.hp = in.readByte();
         this.sprite.setPosition(this.x, this.y);
         if(this.hp > 0) {
            this.setAction(this.minX == this.maxX?1:0);
         } else {
            this.sprite.setSequence(this.animFrames[this.facingLeft?14:3]);
            this.state = 6;
            this.ticking = false;
            this.frameStarted = false;
         }
      }

      if(100 <= this.type && this.type < 120 || 200 <= this.type && this.type < 220 || 180 <= this.type && this.type < 200) {
         this.prone = in.readBoolean();
         this.sprite.setPosition(this.x, this.y);
         this.visible = true;
         if(180 <= this.type && this.type < 200) {
            this.sprite.frameIndex = this.prone?0:1;
         } else if(200 <= this.type && this.type < 220) {
            // A lift saved at its lower bound moves up next.
            this.facingLeft = this.y == this.maxX;
         }
      }

      if((1 <= this.type) & (this.type < 10)) {
         this.hp = in.readByte();
         this.facingLeft = in.readBoolean();
         stage = in.readInt();
         power = in.readShort();
         counters = new short[in.readShort()];

         for(int i = 0; i < counters.length; ++i) {
            counters[i] = in.readShort();
         }

         // Loaded rounds return to the stock before init refills the magazine from it.
         counters[stage] += power;
         gold = in.readByte();
         checksum = in.readShort();
         this.init();
         this.applyState(3);
      }

   }

   void drawSelf(Graphics g) {
      // Shot types 120–122 in flight are drawn as a 16-pixel line at their hitbox row rather than
      // as a sprite.
      if((120 <= this.type) & (this.type <= 122) & (this.state == 1)) {
         g.drawLine(this.x, this.y + this.minX, this.x + 16, this.y + this.minX);
      } else {
         this.drawSprite(g);
      }

   }

   void drawSprite(Graphics g) {
      this.sprite.draw(g);
      // The enemy weapon overlay is only drawn while aiming, and never for thrown type 123.
      if(this.state == 3 && this.kind != 123) {
         this.overlay.draw(g);
      }

   }

   void drawOverlay(Graphics g) {
      this.sprite.draw(g);
      // The hero weapon overlay shows while firing and not reloading, and never for the stage 3
      // weapon.
      if(attacking & !stunned && stage != 3) {
         this.overlay.setSequence(this.overlayCells[this.facingLeft?1:0]);
         this.overlay.draw(g);
      }

   }

   static void loadAll(DataInputStream in) throws Exception {
      if(!GameCanvas.needsReload) {
         // When no reload is needed, the id list (count shorts, 2 bytes each) is skipped to keep
         // the stream aligned.
         in.skip(in.readShort() << 1);
      } else {
         ids = new short[in.readShort()];
         frames = new byte[ids.length][];
         frameData = new int[ids.length][][];
         Game.loadPak("obj.pak");

         for(int i = 0; i < ids.length; ++i) {
            short id;
            ids[i] = id = in.readShort();
            // Advances through the pak until the current chunk's id matches, then parses that
            // chunk as this record.
            while(id != Game.chunkId) {
               Game.advanceChunk();
            }

            readFrames(id, i, Game.nextChunk());
         }

         Game.closePak();
      }

   }

   /**
    * Every 50 ms it moves by speed within minX..maxX, reverses at an end and waits 3 seconds there
    * by pushing lastTick forward; prone stops it.
    */
   void patrolVertical() {
      this.visible = Game.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraRight, GameCanvas.cameraBottom, this.x, this.y, this.x + this.width, this.y + this.height);
      if(BaseCanvas.frameTime - this.lastTick < 50L) {
         return;
      }

      this.lastTick = BaseCanvas.frameTime;
      if(!this.prone) {
         if(this.facingLeft) {
            this.y -= this.speed;
            if(this.y < this.minX) {
               this.y = this.minX;
               this.facingLeft = false;
               this.lastTick += 3000L;
            }
         } else {
            this.y += this.speed;
            if(this.y > this.maxX) {
               this.y = this.maxX;
               this.facingLeft = true;
               this.lastTick += 3000L;
            }
         }

         this.sprite.nextFrame();
         this.sprite.setPosition(this.x, this.y);
      }

   }

   /**
    * Per tick a shot checks for hits (tile map, visible walls, then the hero for enemy shots or
    * enemies for hero shots), advances its animation, and moves while in flight.
    */
   void updateWalker() {
      if(BaseCanvas.frameTime - this.lastTick < this.interval) {
         return;
      }

      this.lastTick = BaseCanvas.frameTime;
      if(this.visible = Game.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraRight, GameCanvas.cameraBottom, this.x, this.y, this.x + this.width, this.y + this.height)) {
         if(this.state != 2) {
            this.sprite.setPosition(this.x, this.y);
            if(this.type == 123) {
               this.sprite.setHitbox(0, 0, this.width, this.height);
            } else {
               this.sprite.setHitbox(0, this.minX, 16, 1);
            }

            if(this.sprite.collidesWithMap(GameCanvas.foreground, false)) {
               this.setPose(2);
            }

            short blockCount = GameCanvas.wallCount;

            for(int i = 0; i < blockCount; ++i) {
               if(GameCanvas.walls[i].visible && this.sprite.collidesWith(GameCanvas.walls[i].sprite, false)) {
                  this.setPose(2);
                  // Places the shot flush against the wall face it came from.
                  this.sprite.x = this.x = GameCanvas.walls[i].x + (this.facingLeft?GameCanvas.walls[i].width:-this.width);
                  return;
               }
            }

            if(!this.prone & GameCanvas.hero.hp > 0) {
               // A crouching hero's hitbox starts 8 pixels lower, so some shots pass over.
               GameCanvas.hero.sprite.setHitbox(0, GameCanvas.hero.prone?8:0, GameCanvas.hero.width, GameCanvas.hero.height);
               if(this.sprite.collidesWith(GameCanvas.hero.sprite, false)) {
                  this.setPose(2);
                  if(GameCanvas.vulnerable & this.type != 123) {
                     GameCanvas.hero.hp -= this.hp;
                     GameCanvas.hero.applyState(12);
                  }
               }
            }

            if(this.prone) {
               short enemyCount = GameCanvas.minionCount;

               for(int i = 0; i < enemyCount; ++i) {
                  Actor enemy = GameCanvas.minions[i];
                  if(enemy.visible && enemy.hp > 0) {
                     // A crouching enemy's hitbox starts 11 pixels lower.
                     enemy.sprite.setHitbox(0, enemy.prone?11:0, enemy.width, enemy.height);
                     if(this.sprite.collidesWith(enemy.sprite, false)) {
                        this.setPose(2);
                        if(this.type != 123) {
                           enemy.hp -= this.hp;
                           enemy.setAction(14);
                        }
                        break;
                     }
                  }
               }
            }
         }

         if(this.frameStarted) {
            this.sprite.nextFrame();
            if(this.ticking) {
               ++this.tickCounter;
            }
         }

         switch(this.state) {
         case 0:
            if(this.frameStarted) {
               // The launch animation becomes flight after one full cycle of ticks.
               if(this.tickCounter == this.sprite.getFrameCount()) {
                  this.setPose(1);
               }
            } else {
               this.frameStarted = true;
            }
            break;
         case 2:
            if(this.frameStarted) {
               if(this.tickCounter == this.sprite.getFrameCount()) {
                  this.visible = false;
                  // After a full impact cycle the shot is hidden and its sprite dropped.
                  this.sprite = null;
                  if(this.type == 123) {
                     // explosion hits everything within a radius of 30
                     int centerX = this.x + (this.width >> 1);
                     int centerY = this.y + (this.height >> 1);

                     for(int i = 0; i < GameCanvas.minionCount; ++i) {
                        Actor enemy = GameCanvas.minions[i];
                        if(enemy.hp > 0 & enemy.visible) {
                           int dx = enemy.x + (enemy.width >> 1) - centerX;
                           int dy = enemy.y + (enemy.height >> 1) - centerY;
                           // 900 is 30 squared: centres within 30 pixels take the blast.
                           if(dx * dx + dy * dy <= 900) {
                              enemy.hp = 0;
                              enemy.setAction(14);
                           }
                        }
                     }

                     if(GameCanvas.hero.hp > 0 & GameCanvas.vulnerable) {
                        int dx = GameCanvas.hero.x + (GameCanvas.hero.width >> 1) - centerX;
                        int dy = GameCanvas.hero.y + (GameCanvas.hero.height >> 1) - centerY;
                        if(dx * dx + dy * dy <= 900) {
                           GameCanvas.hero.hp = 0;
                           GameCanvas.hero.applyState(12);
                        }
                     }
                  }
               }
            } else {
               this.frameStarted = true;
            }
         }

         if(this.state == 1) {
            this.x += this.speed;
            if(this.type == 123) {
               // Type 123 arcs, with gravity adding 1 per tick up to 8.
               ++this.fallSpeed;
               if(this.fallSpeed > 8) {
                  this.fallSpeed = 8;
               }

               this.y += this.fallSpeed;
            }

            this.sprite.setPosition(this.x, this.y);
         }
      }

   }

   /**
    * Pickup update: it bobs via patrolVertical and, on touching the hero, adds weapon stock or
    * health and removes itself from the bullet list.
    */
   void checkHit() {
      this.visible = Game.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraRight, GameCanvas.cameraBottom, this.x, this.y, this.x + this.width, this.y + this.height);
      if(BaseCanvas.frameTime - this.lastTick < this.interval) {
         return;
      }

      if(this.visible) {
         this.patrolVertical();
         this.lastTick = BaseCanvas.frameTime;
         this.sprite.setPosition(this.x, this.y);
         GameCanvas.hero.sprite.setHitbox(0, 0, GameCanvas.hero.width, GameCanvas.hero.height);
         if(this.sprite.collidesWith(GameCanvas.hero.sprite, false)) {
            if((140 <= this.type) & (this.type < 160)) {
               int weapon = this.type - 140;
               byte[] data = findFrames(70 + weapon);
               // Adds one full magazine (the capacity in bytes 22–23 of the weapon record) to that
               // slot's stock.
               counters[weapon] += (data[22] & 255) << 8 | data[23] & 255;
               GameCanvas.bulletCount = GameCanvas.removeActor(GameCanvas.bullets, GameCanvas.bulletCount, this);
               return;
            }

            if(160 <= this.type & this.type < 180) {
               // A health pickup is left in place while the hero is at full health; otherwise hp
               // is capped at maxHealth. Example: 18 hp, max 20, pickup 5 gives 20.
               if(GameCanvas.hero.hp < GameCanvas.maxHealth) {
                  GameCanvas.hero.hp += this.hp;
                  if(GameCanvas.hero.hp > GameCanvas.maxHealth) {
                     GameCanvas.hero.hp = (byte)GameCanvas.maxHealth;
                  }

                  GameCanvas.bulletCount = GameCanvas.removeActor(GameCanvas.bullets, GameCanvas.bulletCount, this);
               }

               return;
            }
         }

         this.sprite.nextFrame();
      }

   }

   /**
    * Moves once toward an end of its span, then sets prone, which stops it until something clears
    * that flag.
    */
   void updateDoor() {
      this.visible = Game.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraRight, GameCanvas.cameraBottom, this.x, this.y, this.x + this.width, this.y + this.height);
      if(BaseCanvas.frameTime - this.lastTick < this.interval) {
         return;
      }

      this.lastTick = BaseCanvas.frameTime;
      if(this.visible) {
         if(this.prone) {
            return;
         }

         if(this.facingLeft) {
            this.y -= this.speed;
            if(this.y < this.minX) {
               this.y = this.minX;
               this.facingLeft = false;
               this.prone = true;
            }
         } else {
            this.y += this.speed;
            if(this.y > this.maxX) {
               this.y = this.maxX;
               this.facingLeft = true;
               this.prone = true;
            }
         }

         this.sprite.nextFrame();
         this.sprite.setPosition(this.x, this.y);
      }

   }

   /**
    * Enemy tick: decides whether the hero shares its height band and how far ahead the hero is,
    * runs the state logic, advances the animation, and then finishes timed animations.
    */
   void updateEnemy() {
      this.visible = Game.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraRight, GameCanvas.cameraBottom, this.x, this.y, this.x + this.width, this.y + this.height);
      if(BaseCanvas.frameTime - this.lastTick < this.interval) {
         return;
      }

      this.lastTick = BaseCanvas.frameTime;
      if(this.visible) {
         if(this.state == 6) {
            return;
         }

         touching = GameCanvas.hero.y + searchRange >= this.y && GameCanvas.hero.y + searchRange <= this.y + this.height;
         int distance = Integer.MAX_VALUE;
         if(touching) {
            // Signed centre offset toward the hero, positive only when the hero is in front; it
            // stays MAX_VALUE when out of the band.
            distance = GameCanvas.hero.x - this.x + (GameCanvas.hero.width - this.width >> 1);
            if(this.facingLeft) {
               distance = -distance;
            }
         }

         switch(this.state) {
         case 0:
            this.x += this.facingLeft?-this.speed:this.speed;
            if(this.facingLeft & this.x < this.minX | !this.facingLeft & this.x > this.maxX) {
               this.x = this.facingLeft?this.minX:this.maxX;
               // At a patrol end it clamps and pauses; setAction(10) then engages if the hero is
               // in view.
               this.setAction(8);
            }

            this.sprite.setPosition(this.x, this.y);
            this.setAction(10);
            break;
         case 1:
            this.setAction(10);
            break;
         case 2:
            if(distance < 0 | !touching) {
               this.setAction(10);
               return;
            }

            // Crouch changes only when the hero is not already crouching along with the enemy.
            if(this.lastTick - this.lastHitTime > 4000L) {
               // randomized delay before the next crouch change
               this.lastHitTime = this.lastTick + (4000 * (byte)(int)this.lastTick >> 8);
               if(!(GameCanvas.hero.prone & this.prone)) {
                  this.setAction(this.prone?12:11);
               }
            }

            // Within 15 pixels it uses melee at most once a second; farther away it aims once
            // delayTicks has passed.
            if(distance <= 15) {
               if(BaseCanvas.frameTime - this.lastAttackTime >= 1000L) {
                  this.setAction(4);
               }
            } else if(BaseCanvas.frameTime - this.lastAttackTime >= this.delayTicks) {
               this.setAction(3);
            }
            break;
         case 3:
            this.tryShoot();
            break;
         case 8:
            if(this.lastTick - this.lastHitTime > 1000L) {
               this.setAction(13);
               this.frameStarted = true;
               this.state = 0;
            }
         }

         if(this.frameStarted) {
            this.sprite.nextFrame();
            if(this.ticking) {
               ++this.tickCounter;
            }
         }

         switch(this.state) {
         case 4:
            if(this.frameStarted) {
               if(this.tickCounter == this.sprite.getFrameCount()) {
                  this.setAction(2);
               }
            } else {
               this.frameStarted = true;
            }
            break;
         case 5:
            if(this.frameStarted) {
               if(this.tickCounter == this.sprite.getFrameCount()) {
                  this.setAction(6);
               }
            } else {
               this.frameStarted = true;
            }
            break;
         case 7:
            if(this.frameStarted) {
               if(this.tickCounter == this.sprite.getFrameCount()) {
                  // Throw speed grows with distance. Example: 91 pixels gives 6.
                  damage = distance * 6 / 91;
                  this.lastAttackTime = BaseCanvas.frameTime;
                  // With the burst window just reset, this call can only fire, once delayTicks has
                  // elapsed.
                  this.tryShoot();
                  // Backdating by range makes the next call take tryShoot's window branch, which
                  // ends the throw and returns to state 2.
                  this.lastAttackTime = BaseCanvas.frameTime - this.range;
                  this.tryShoot();
               }
            } else {
               this.frameStarted = true;
            }
         }

      }
   }

   void updateFrame() {
      this.visible = Game.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraRight, GameCanvas.cameraBottom, this.x, this.y, this.x + this.width, this.y + this.height);
      if(BaseCanvas.frameTime - this.lastTick < this.interval) {
         return;
      }

      this.lastTick = BaseCanvas.frameTime;
      if(this.visible) {
         this.sprite.nextFrame();
      }

   }

   /**
    * Hero tick: physics, walking speed, animation end handling, then reloading or firing.
    */
   void update() {
      if(BaseCanvas.frameTime - this.lastTick < this.interval) {
         return;
      }

      this.lastTick = BaseCanvas.frameTime;
      this.updatePhysics();
      switch(this.state) {
      case 0:
      case 1:
         // walking speeds up after holding the direction for a while
         if(this.lastTick - lastTurnTime > 900L) {
            // Walking speed stays 0 for the first 150 ms after a turn, becomes 1 after that and 2
            // after 900 ms.
            this.speed = this.facingLeft?(byte)-2:(byte)2;
         } else if(this.lastTick - lastTurnTime > 150L) {
            this.speed = this.facingLeft?(byte)-1:(byte)1;
            this.frameStarted = true;
         }

         this.moveHorizontal();
      }

      if(this.frameStarted) {
         this.sprite.nextFrame();
         if(this.ticking) {
            ++this.tickCounter;
         }
      }

      switch(this.state) {
      case 5:
         if(this.frameStarted) {
            if(this.tickCounter == this.sprite.getFrameCount()) {
               this.applyState(6);
            }
         } else {
            this.frameStarted = true;
         }
         return;
      case 7:
         if(this.frameStarted) {
            if(this.tickCounter >= this.sprite.getFrameCount() - 1) {
               // Launch: -12 upward and 4 sideways; the state returns to 3 so physics takes over.
               this.fallSpeed = -12;
               this.speed = this.facingLeft?(byte)-4:(byte)4;
               ++this.y;
               this.frameStarted = false;
               this.state = 3;
            }
         } else {
            this.frameStarted = true;
         }
         break;
      case 8:
         if(this.frameStarted) {
            if(this.tickCounter == this.sprite.getFrameCount()) {
               this.applyState(this.prone?2:3);
            }
         } else {
            this.frameStarted = true;
         }
         break;
      case 9:
         if(this.frameStarted) {
            if(this.tickCounter == this.sprite.getFrameCount()) {
               // Converts the charge into throw speed. Example: bonus 29 gives 8 and 15 gives 4.
               damage = bonus * 8 / 29;
               // Backdates the delay timer so this tryShoot is not blocked by delayTicks.
               this.nextAttackTime = BaseCanvas.frameTime - this.delayTicks;
               if(this.prone) {
                  this.overlay.setPosition(this.x + this.frameBytes[this.facingLeft?12:14], this.y + this.frameBytes[this.facingLeft?13:15]);
               } else {
                  this.overlay.setPosition(this.x + this.frameBytes[this.facingLeft?8:10], this.y + this.frameBytes[this.facingLeft?9:11]);
               }

               this.tryShoot();
               attacking = false;
               this.applyState(this.prone?2:3);
            }
         } else {
            this.frameStarted = true;
         }
      }

      if(stunned) {
         // refill loaded ammo from the weapon's stock
         if(BaseCanvas.frameTime - lastHitCheck > 100L) {
            lastHitCheck = BaseCanvas.frameTime;
            // One round per 100 ms until the magazine is full or the stock runs out.
            if(power < maxPower && counters[stage] > 0) {
               ++power;
               counters[stage]--;
            } else {
               stunned = false;
               if(power == 0) {
                  attacking = false;
               }
            }
         }
         return;
      }

      if(attacking) {
         if(stage == 3) {
            if(power > 0) {
               // The charge counts tenths of a second since the press, and only grows while a
               // round is loaded.
               bonus = (int)(BaseCanvas.frameTime - this.lastAttackTime) / 100;
            }

            if(bonus > 29) {
               bonus = 29;
            }
         } else {
            this.drawBody();
            if(power > 0 & !stunned) {
               // A round is spent only when tryShoot actually fires.
               if(this.tryShoot()) {
                  --power;
               }
            } else {
               // An empty magazine starts a reload and ends the firing pose.
               stunned = true;
               this.applyState(this.prone?2:3);
            }
         }
      }

   }

   void refreshFlag() {
      this.visible = Game.overlaps(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraRight, GameCanvas.cameraBottom, this.x, this.y, this.x + this.width, this.y + this.height);
   }

   /**
    * Pickups write their type first, since the rest of their state comes from their record; other
    * types write position plus the fields that load reads back.
    */
   void save(DataOutputStream out) throws Exception {
      if(140 <= this.type && this.type < 160 || 160 <= this.type && this.type < 180) {
         out.writeShort(this.type);
         out.writeShort(this.x);
         out.writeShort(this.y);
      } else {
         out.writeShort(this.x);
         out.writeShort(this.y);
         if(10 <= this.type && this.type < 30) {
            out.writeByte(this.hp);
         }

         if(100 <= this.type && this.type < 120 || 200 <= this.type && this.type < 220 || 180 <= this.type && this.type < 200) {
            out.writeBoolean(this.prone);
         }

         if(1 <= this.type && this.type < 10) {
            out.writeByte(this.hp);
            out.writeBoolean(this.facingLeft);
            out.writeInt(stage);
            out.writeShort(power);
            out.writeShort(counters.length);

            for(int i = 0; i < counters.length; ++i) {
               out.writeShort(counters[i]);
            }

            out.writeByte(gold);
            out.writeShort(checksum);
         }
      }

   }

   /**
    * Places the weapon overlay at the muzzle offsets for the current pose (bytes 8–11 standing,
    * 12–15 crouching), 1 pixel outward and 3 lower, and selects the aim sequences.
    */
   void drawHead() {
      if(this.prone) {
         this.overlay.setPosition(this.x + (this.facingLeft?this.frameBytes[12] - 1:this.frameBytes[14] + 1), this.y + 3 + this.frameBytes[this.facingLeft?13:15]);
      } else {
         this.overlay.setPosition(this.x + (this.facingLeft?this.frameBytes[8] - 1:this.frameBytes[10] + 1), this.y + 3 + this.frameBytes[this.facingLeft?9:11]);
      }

      this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?20:9):(this.facingLeft?12:1)]);
      this.overlay.setSequence(this.overlayCells[this.facingLeft?1:0]);
   }

   /**
    * Same muzzle placement without the extra shift, selecting the firing sequences instead.
    */
   void drawBody() {
      if(this.prone) {
         this.overlay.setPosition(this.x + this.frameBytes[this.facingLeft?12:14], this.y + this.frameBytes[this.facingLeft?13:15]);
      } else {
         this.overlay.setPosition(this.x + this.frameBytes[this.facingLeft?8:10], this.y + this.frameBytes[this.facingLeft?9:11]);
      }

      this.sprite.setSequence(this.animFrames[this.prone?(this.facingLeft?21:9):(this.facingLeft?13:1)]);
      this.overlay.setSequence(this.overlayCells[this.facingLeft?1:0]);
   }

   /**
    * Uses two timers. Once range ms pass since lastAttackTime, the burst window restarts and an
    * enemy returns to state 2 without firing. Otherwise a shot fires when delayTicks have passed
    * since nextAttackTime, and it returns true only when a shot was made.
    */
   boolean tryShoot() {
      if(BaseCanvas.frameTime - this.lastAttackTime >= this.range) {
         this.lastAttackTime = BaseCanvas.frameTime;
         if(10 <= this.type && this.type < 30) {
            this.setAction(2);
         }

         return false;
      } else if(BaseCanvas.frameTime - this.nextAttackTime >= this.delayTicks) {
         this.nextAttackTime = BaseCanvas.frameTime;
         Actor shot = fromData(this.overlay.x, this.overlay.y, this.facingLeft, this.kind, this.equals(GameCanvas.hero));
         if(this.kind == 123) {
            // Thrown shots always start upward at -damage, with horizontal speed damage signed by
            // facing. Example: damage 6 facing left gives speed -6 and fallSpeed -6.
            shot.fallSpeed = (byte)(-damage);
            if(this.facingLeft) {
               damage = -damage;
            }

            shot.speed = (byte)damage;
         } else {
            // Other weapons nudge the overlay 2 pixels backward per shot.
            this.overlay.x += this.facingLeft?2:-2;
         }

         GameCanvas.shots = GameCanvas.appendActor(GameCanvas.shots, GameCanvas.shotCount, shot);
         GameCanvas.shotCount++;
         if(shot.prone) {
            // Backdating lastTick makes the immediate updateWalker run its checks now, so a hero
            // shot spawned inside an enemy hits on the same frame.
            shot.lastTick = BaseCanvas.frameTime - shot.interval - 1L;
            shot.updateWalker();
         }

         if(GameCanvas.soundOn) {
            BaseCanvas.playTrack(1);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Skipped entirely while attacking, so the hero cannot move while firing.
    */
   void moveHorizontal() {
      if(attacking) {
         return;
      }

      this.x += this.speed;
      if(this.speed < 0) {
         if(this.x < 0) {
            this.x = 0;
         }

         if(this.checkCollision(0)) {
            if(this.target == null) {
               // Snaps to the right edge of the blocking tile. Example: tile width 16, offset 0,
               // column 5 gives x 96; a wall hit snaps to the wall's right face instead.
               this.x = (this.sprite.hitCol + 1) * GameCanvas.foreground.getTileWidth() + GameCanvas.foreground.offsetX;
            } else {
               this.x = this.target.x + this.target.width;
            }

            this.sprite.setPosition(this.x, this.y);
         }
      } else if(this.speed > 0) {
         if(this.x > GameCanvas.mapWidthPx - this.width) {
            this.x = GameCanvas.mapWidthPx - this.width;
         }

         if(this.checkCollision(1)) {
            if(this.target == null) {
               this.x = this.sprite.hitCol * GameCanvas.foreground.getTileWidth() + GameCanvas.foreground.offsetX - this.width;
            } else {
               this.x = this.target.x - this.width;
            }

            this.sprite.setPosition(this.x, this.y);
         }
      }

   }
}
