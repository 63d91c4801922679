/*
 * Represents one ball on the track by a path slot index and a distance along that slot, and links
 * it to neighbours through next/prev and nextLink/prevLink. advance moves the ball by speed, rolls
 * distance across slot boundaries through the game's slot links, and steers it toward the track
 * point the game computes. attach joins this ball behind another and gives its run a shared speed,
 * or takes a colour 8 target's place and removes that target. shiftPrevious packs the following
 * balls tightly behind their predecessors.
 */
package unnamed;

public final class Node extends MovingBody {
   public boolean visible;
   public boolean inserted;
   public boolean locked;
   public int layer;
   public int distance;
   public int speed;
   public int path;
   public Node next = null;
   public Node nextLink = null;
   public Node prev = null;
   public Node prevLink = null;
   public Node leader = null;
   public Node origin = null;
   public boolean escaped;
   public int groupId;
   private BubbleGame game;

   public Node(BubbleGame game) {
      this.game = game;
   }

   public final void clear() {
      this.next = null;
      this.prev = null;
      this.nextLink = null;
      this.prevLink = null;
      this.leader = null;
      this.origin = null;
   }

   public final void attach(Node other) {
      if(other.color != 8) {
         // For an ordinary target, this ball is linked directly behind other on both link pairs.
         this.prevLink = this.prev = other;
         other.nextLink = other.next = this;
         if(other.locked && other.speed <= 0) {
            this.game.timer = this.speed;
         }

         int speed;
         Node cur;
         // While the game is stopped, the run from this ball on takes other's speed unchanged.
         if(this.game.stopped) {
            speed = other.speed;

            for(cur = this; cur != null; cur = cur.next) {
               cur.speed = speed;
            }
         } else {
            // Holds when speed lies in the range 0 to 65535, that is, when its whole-unit part is
            // zero. For example, 0x8000 gives 0, while -1 gives -1.
            if(this.speed >> 16 == 0) {
               // look back for a special node behind the attached one
               for(cur = other; cur != null && cur.color != 8; cur = cur.next) {
                  ;
               }

               if(cur == null) {
                  speed = 0;
               } else {
                  speed = this.game.getLaneOffset(this.path);
               }
            } else {
               speed = this.speed;
            }

            cur = this.game.findTail(this);

            // The adjusted speed is applied from the tail that findTail returns onward along next
            // links.
            for(speed = this.game.adjustSpeed(speed); cur != null; cur = cur.next) {
               cur.speed = speed;
            }
         }

         this.game.queueMerge(this, other);
      } else {
         // For a colour 8 target, this ball takes over other's place in the link chain. Other is
         // then merged, regrouped, marked removed, cleared and dropped, and the chain resumes from
         // the anchor ahead at the anchor's speed.
         Node otherHead = other.prev;
         if(otherHead != null) {
            otherHead.next = null;
            otherHead.nextLink = this;
            this.prevLink = this.prevLink;
         }

         this.prevLink = other.prevLink;
         if(other.prevLink != null) {
            other.prevLink.nextLink = this;
         }

         Node anchor;
         if(other.prev == null) {
            anchor = other.prevLink;
         } else {
            anchor = other.prev;
         }

         this.game.mergeChain(this.leader, other);
         BubbleGame.linkGroup(other.origin, this);
         this.game.setBallRemoved(other);
         other.clear();
         this.game.dropBall(other);
         this.game.flushRemovals();
         this.game.setChainSpeed(anchor, anchor.speed);
      }

   }

   public final void advance(int tick) {
      this.distance += this.speed;
      if(this.speed > 0) {
         // Moving forward, distance past a slot's length rolls into the next slot; for example,
         // length 100 and distance 105 become 5 in the next slot. On an edge slot an unlocked ball
         // also exits two diameters before the slot's end.
         while(this.distance >= this.game.getPathLength(this.path) || this.game.hasEdgeSlot(this.path) && this.distance >= this.game.getPathLength(this.path) - (this.halfWidth << 1) - (this.halfWidth << 1) && !this.locked) {
            if(this.game.hasEdgeSlot(this.path)) {
               // the node has reached the end of the track
               Node next = this.nextLink;
               this.clear();
               // Only a non-colour-8 ball is relinked into a group as it leaves the track; a
               // colour 8 ball is marked removed instead.
               if(this.color != 8) {
                  BubbleGame.linkGroup(next, this);
               } else {
                  this.game.setBallRemoved(this);
               }

               this.game.groupId++;
               this.game.dropBall(this);
               this.game.needsResume = true;
               return;
            }

            this.distance -= this.game.getPathLength(this.path);
            this.path = this.game.nextSlot(this.path);
         }
      } else if(!this.game.hasFreeSlot(this.path)) {
         // Moving backward, the ball rolls into earlier slots until distance is no longer
         // negative, unless the slot has a free slot.
         while(this.distance < 0) {
            this.path = this.game.getLevel(this.path);
            this.distance += this.game.getPathLength(this.path);
         }
      }

      // setLevel puts the track point in cellX and cellY; velocity is set to the gap from the
      // current position to that point.
      this.game.setLevel(this.distance, this.path);
      this.velocityX = this.game.cellX - this.posX;
      this.velocityY = this.game.cellY - this.posY;
      super.advance(tick);
   }

   public final void shiftPrevious() {
      // Each following ball sits at its predecessor's distance minus both half-widths, moved back
      // into earlier slots while negative. For example, a predecessor at 3 and half-widths of 4
      // give -5, which becomes length - 5 in the previous slot.
      for(Node cur = this.next; cur != null && !this.game.hasFreeSlot(cur.path); cur = cur.next) {
         int wrap = 0;
         int gap = cur.prev.distance - cur.prev.halfWidth - cur.halfWidth;
         int slot = cur.prev.path;
         if(!this.game.hasFreeSlot(slot)) {
            while(gap + wrap < 0) {
               slot = this.game.getLevel(slot);
               wrap += this.game.getPathLength(slot);
            }
         }

         cur.distance = wrap + gap;
         cur.path = slot;
      }

   }

   public final void setup(int offset, int speed, int x, int y, int slot, int type) {
      this.distance = offset;
      this.speed = speed;
      // Shifting a size left by 15 gives half of it in 16.16 fixed point.
      super.setup(x, y, Tuning.sizes[1] << 15, Tuning.sizes[1] << 15, 0, 0);
      this.path = slot;
      this.visible = true;
      this.layer = 0;
      this.escaped = false;
      this.inserted = false;
      this.locked = false;
      this.color = type;
   }

   public final boolean isCompatible(Node o) {
      // Colour 6 matches any colour except 8, colour 8 matches nothing, and null is never
      // compatible.
      if(o != null) {
         int mine = this.color;
         int theirs = o.color;
         if(mine != 8 && theirs != 8 && (mine == theirs || mine == 6 || theirs == 6)) {
            return true;
         }
      }

      return false;
   }
}
