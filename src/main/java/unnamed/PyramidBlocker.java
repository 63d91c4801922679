/*
 * Runs a blocker backward along the track from the end of its assigned slot and destroys balls
 * that reach it. The number of balls destroyed is bounded by the static activeCount, which all
 * instances share. attachTo binds the blocker to a slot, activate starts it moving, advance moves
 * it, and checkHits removes at most one ball per call. deactivate or reset later returns it to
 * idle and spawns a random ball in its place. state is 0 when idle, 1 while moving and 2 once
 * stopped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PyramidBlocker extends MovingBody {
   public static int activeCount;
   private EntityList image;
   private int state;
   private int offset;
   private int speed;
   private int slot;
   private int startSlot;
   private GameScreen2 game;

   public PyramidBlocker(GameScreen2 game) {
      this.game = game;
   }

   public final void init() {
      this.image = new EntityList("/pyramidblocker.png");
   }

   public final void advance(int tick) {
      // Moves backward by speed and steps into earlier slots while offset is negative. The blocker
      // stops in state 2 at offset 0 once offset is no longer positive on the slot just before the
      // edge slot.
      if(this.state == 1) {
         this.offset += this.speed;
         if(this.offset > 0 || this.slot != this.game.bubbles.getLevel(this.game.bubbles.getEdgeSlot(this.startSlot))) {
            while(this.offset < 0) {
               this.slot = this.game.bubbles.getLevel(this.slot);
               this.offset += this.game.bubbles.getPathLength(this.slot);
            }

            this.game.bubbles.setLevel(this.offset, this.slot);
            this.velocityX = this.game.bubbles.cellX - this.posX;
            this.velocityY = this.game.bubbles.cellY - this.posY;
            super.advance(tick);
         } else {
            this.state = 2;
            this.offset = 0;
         }
      }

   }

   public final void checkHits(Node[] nodes, int count) {
      BubbleGame bubbles = this.game.bubbles;
      if(activeCount > 0 && this.state != 0) {
         for(int i = 0; i < count; ++i) {
            int currentSlot = nodes[i].path;
            // A ball is hit when it is unlocked and lies on the edge slot or on the blocker's
            // slot. A ball on the slot before the blocker's slot also counts when its front is
            // within the blocker's half width of that slot's end.
            if(!nodes[i].locked && (currentSlot == bubbles.getEdgeSlot(this.startSlot) || currentSlot == this.slot || currentSlot == bubbles.getLevel(this.slot) && nodes[i].distance + nodes[i].halfWidth >= bubbles.getPathLength(currentSlot) - this.halfWidth)) {
               // Balls on the edge slot and colour 8 balls do not use up the hit budget.
               if(currentSlot != bubbles.getEdgeSlot(this.startSlot) && nodes[i].color != 8) {
                  --activeCount;
               }

               Node special = null;
               // A colour 8 ball linked right after the hit ball is dropped along with it.
               if(nodes[i].nextLink != null && nodes[i].nextLink.color == 8) {
                  special = nodes[i].nextLink;
               }

               this.game.addStat(0, 1);
               this.game.spawnEffect(100, 1, 0, 0, nodes[i].posX, nodes[i].posY - (nodes[i].halfHeight << 1), true, 1);
               bubbles.detachBall(nodes[i]);
               if(special != null) {
                  bubbles.dropBall(special);
               }

               bubbles.flushRemovals();
               break;
            }
         }
      }

   }

   public final void activate() {
      // Only an idle blocker with a slot starts moving, from the end of that slot. The shared
      // budget is re-rolled on every call, even while the blocker is already moving.
      if(this.state == 0 && this.slot != -1) {
         this.offset = this.game.bubbles.getPathLength(this.slot);
         this.speed = LookupTables.minusFourUnits;
         super.setup(0, 0, this.image.getWidth() << 15, this.image.getHeight() << 15, 0, 0);
         this.state = 1;
      }

      activeCount = LookupTables.blockerHits[this.game.random.nextInt(5)];
   }

   public final void deactivate() {
      if(this.state != 0) {
         // Returns to idle only after the shared budget is spent, spawning a random ball at the
         // blocker's position.
         if(activeCount <= 0) {
            this.game.bubbles.spawnRandom(this.posX, this.posY, this.startSlot);
            this.state = 0;
         }

      }
   }

   public final void reset() {
      if(this.state != 0) {
         activeCount = 0;
         this.game.bubbles.spawnRandom(this.posX, this.posY, this.startSlot);
         this.state = 0;
      }
   }

   public final void render(Graphics g) {
      // Draws the blocker only while it is out and its slot is marked blocked.
      if(this.state != 0 && this.game.bubbles.blocked[this.slot]) {
         int x = this.game.viewOffsetX() + (this.posX - this.halfWidth >> 16);
         int y = this.posY - this.halfHeight >> 16;
         this.image.drawImage(g, x, y, 20);
      }

   }

   public final void attachTo(int index) {
      this.state = 0;
      this.startSlot = index;
      this.slot = this.game.bubbles.getEdgeSlot(index);
   }
}
