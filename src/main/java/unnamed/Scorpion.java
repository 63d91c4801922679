/*
 * Crawls backward along the track as an enemy, starting from the board's settle target, and
 * removes the balls it reaches until its random hit budget runs out. state is 0 when idle and 1
 * when active, and it passes through 2 on the way back to idle. advance moves the scorpion by
 * decreasing remaining, its position within currentCell, and records each newly entered cell in
 * trailIndices. checkHits detaches balls that reach its cell, counts kills, and ends the run early
 * when a colour 8 ball is reached. start must run before checkHits or advance act.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Scorpion extends MovingBody {
   private LevelMenu sprite;
   private LevelMenu animation;
   private int[] trailIndices;
   private int trailCount;
   private int remaining;
   private int speed;
   private int hitsLeft;
   private int killCount;
   public int state;
   public int currentCell;
   public int startCell;
   public GameScreen2 game;

   public Scorpion(GameScreen2 game) {
      this.game = game;
   }

   public final void init() {
      this.sprite = new LevelMenu(this.game, false);
      this.sprite.load("/scorpion.png", "/scorpion.dat", "/scorpion.ani");
      this.animation = new LevelMenu(this.sprite);
      this.trailIndices = new int[70];
   }

   public final void reset() {
      this.state = 0;
   }

   public final boolean isActive() {
      return this.state == 1;
   }

   public final void update() {
      if(this.state != 0) {
         this.animation.advanceFrame(false);
         // An exhausted scorpion passes through state 2 and reaches idle within the same call.
         if(this.hitsLeft <= 0 && this.state == 1) {
            this.state = 2;
         }
      }

      if(this.state == 2) {
         this.state = 0;
      }

   }

   public final void draw(Graphics g, int column) {
      boolean isChain = false;
      // The scorpion is drawn only while its cell is blocked and that cell's colour type equals
      // column.
      isChain = this.game.bubbles.blocked[this.currentCell] && this.game.bubbles.colorTypes[this.currentCell] == column;
      if(this.state == 1 && isChain) {
         int x = this.game.viewOffsetX() + (this.posX - this.halfWidth >> 16);
         int y = this.posY - this.halfHeight >> 16;
         this.animation.drawSelected(g, x, y);
      }

   }

   public final void checkHits(Node[] nodes, int count) {
      BubbleGame bubbles = this.game.bubbles;
      if(this.state == 1) {
         for(int m = 0; m < count; ++m) {
            Node node = nodes[m];
            while(node != null && this.hitsLeft > 0 && !node.locked) {
               int index = node.path;
               int slot = node.path;
               int distance = node.distance;

               // look back along the track for the scorpion's cell
               boolean found;
               // Walks earlier slots while the looked-back distance stays below a fixed threshold,
               // stopping if it meets the scorpion's cell.
               for(found = false; !bubbles.hasFreeSlot(slot) && distance < MovingBody.fixedMultiply(LookupTables.minusTenUnits, LookupTables.minusTwoUnits); distance += bubbles.getPathLength(slot)) {
                  slot = bubbles.getLevel(slot);
                  if(slot == this.currentCell) {
                     found = true;
                     break;
                  }
               }

               // A ball is hit when it sits on the start cell, or on the current cell at or past
               // remaining. A ball in a slot after the scorpion's cell also counts when the gap
               // computed from its slot length, remaining and its distance is at most both
               // half-widths.
               if(index == this.startCell || index == this.currentCell && node.distance >= this.remaining || found && bubbles.getPathLength(index) + this.remaining - node.distance <= node.halfWidth + this.halfWidth) {
                  --this.hitsLeft;
                  ++this.killCount;
                  // The score and the effect value, killCount times 100, are granted once, when
                  // the budget reaches exactly zero.
                  if(this.hitsLeft == 0) {
                     this.game.addStat(0, this.killCount);
                     this.game.spawnEffect(this.killCount * 100, 1, 0, 0, node.posX, node.posY - (node.halfHeight << 1), true, 1);
                  }

                  // When the hit ball's group starts at another ball, every member from that
                  // origin up to the hit ball is detached too, and each counts as a kill.
                  if(node.origin != node && node.origin != null) {
                     Node member = node.origin;
                     while(member != null && member != node) {
                        member = member.nextLink;
                        bubbles.detachBall(member.prevLink);
                        --this.hitsLeft;
                        ++this.killCount;
                        // Reaching a colour 8 member drops it, zeroes the budget and moves the
                        // scorpion to edge slot 0's cell.
                        if(member.color == 8) {
                           bubbles.dropBall(member);
                           bubbles.flushRemovals();
                           this.hitsLeft = 0;
                           this.currentCell = bubbles.getEdgeSlot(0);
                        }

                        if(this.hitsLeft == 0) {
                           this.game.addStat(0, this.killCount);
                           this.game.spawnEffect(this.killCount * 100, 1, 0, 0, node.posX, node.posY - (node.halfHeight << 1), true, 1);
                        }
                     }
                  }

                  // The loop continues along nextLink, detaching the ball behind each step, so a
                  // chain is consumed until the budget or a colour 8 ball stops it.
                  node = node.nextLink;
                  if(node != null) {
                     bubbles.detachBall(node.prevLink);
                  }

                  if(node != null && node.color == 8) {
                     bubbles.dropBall(node);
                     this.currentCell = bubbles.getEdgeSlot(0);
                     bubbles.flushRemovals();
                     this.hitsLeft = 0;
                  }

                  bubbles.flushRemovals();
               } else {
                  node = node.nextLink;
               }
            }
         }
      }

   }

   public final void spawn() {
      this.state = 0;
      this.currentCell = this.game.bubbles.getEdgeSlot(0);
      this.remaining = this.game.bubbles.getPathLength(this.currentCell);
      // The speed is minus eight times the lane, in 16.16 fixed point; for example, lane 2 gives
      // -16 << 16.
      this.speed = -1 * (this.game.bubbles.getLane(this.currentCell) << 3) << 16;
      super.setup(0, 0, this.sprite.heightOf(0) << 15, this.sprite.widthOf(0) << 15, 0, 0);
   }

   public final void start() {
      // A call while already active only re-rolls the budget and resets killCount; the position
      // and trail stay as they are.
      if(this.state != 1) {
         this.game.bubbles.findSettleTarget(true);
         this.currentCell = this.game.bubbles.lastCell;
         this.startCell = this.currentCell;
         this.remaining = this.game.bubbles.getPathLength(this.currentCell);
         this.speed = LookupTables.minusTenUnits;
         super.setup(0, 0, this.sprite.heightOf(0) << 15, this.sprite.widthOf(0) << 15, 0, 0);
         this.animation.selectByName("scorpion");
         this.state = 1;
         int i = 0;

         // Clears the trail to -1 and then records the start cell as its first entry.
         while(i < this.trailIndices.length) {
            this.trailIndices[i] = -1;
            ++i;
         }

         this.trailCount = 0;
         this.trailIndices[this.trailCount] = this.currentCell;
         ++this.trailCount;
      }

      this.hitsLeft = LookupTables.scorpionHits[this.game.random.nextInt(6)];
      this.killCount = 0;
   }

   public final void advance(int tick) {
      if(this.state == 1) {
         int remaining = this.remaining;
         int speed = this.speed;

         while(true) {
            this.remaining = remaining + speed;
            // A cell with a free slot stops the carry, which leaves remaining negative there.
            if(this.remaining >= 0 || this.game.bubbles.hasFreeSlot(this.currentCell)) {
               break;
            }

            this.currentCell = this.game.bubbles.getLevel(this.currentCell);
            // A cell is recorded only when it differs from the last recorded one.
            if(this.trailIndices[this.trailCount - 1] != this.currentCell) {
               this.trailIndices[this.trailCount] = this.currentCell;
               ++this.trailCount;
            }

            // carry the overshoot into the previous cell
            remaining = this.game.bubbles.getPathLength(this.currentCell);
            // For example, remaining 3 and speed -5 give -2, so on a previous cell of length 50
            // the next pass ends at 48.
            speed = this.remaining;
         }

         this.game.bubbles.setLevel(this.remaining, this.currentCell);
         this.velocityX = this.game.bubbles.cellX - this.posX;
         this.velocityY = this.game.bubbles.cellY - this.posY;
         super.advance(tick);
      }

   }
}
