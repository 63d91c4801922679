package unnamed;

public final class Node extends MovingBody {
   public boolean active;
   public boolean visited;
   public boolean settled;
   public int counter;
   public int offset;
   public int speed;
   public int pathIndex;
   public Node prev = null;
   public Node next = null;
   public Node head = null;
   public Node tail = null;
   public Node owner = null;
   public Node group = null;
   public boolean marked;
   public int index;
   private BubbleGame game;

   public Node(BubbleGame game) {
      this.game = game;
   }

   public final void clear() {
      this.prev = null;
      this.head = null;
      this.next = null;
      this.tail = null;
      this.owner = null;
      this.group = null;
   }

   public final void attach(Node other) {
      if(other.kind != 8) {
         this.tail = this.head = other;
         other.next = other.prev = this;
         if(other.settled && other.speed <= 0) {
            this.game.timer = this.speed;
         }

         int speed;
         Node cur;
         if(this.game.stopped) {
            speed = other.speed;

            for(cur = this; cur != null; cur = cur.prev) {
               cur.speed = speed;
            }
         } else {
            if(this.speed >> 16 == 0) {
               // look back for a special node behind the attached one
               for(cur = other; cur != null && cur.kind != 8; cur = cur.prev) {
                  ;
               }

               if(cur == null) {
                  speed = 0;
               } else {
                  speed = this.game.getLaneOffset(this.pathIndex);
               }
            } else {
               speed = this.speed;
            }

            cur = this.game.findTail(this);

            for(speed = this.game.adjustSpeed(speed); cur != null; cur = cur.prev) {
               cur.speed = speed;
            }
         }

         this.game.queueMerge(this, other);
      } else {
         Node otherHead = other.head;
         if(otherHead != null) {
            otherHead.prev = null;
            otherHead.next = this;
            this.tail = this.tail;
         }

         this.tail = other.tail;
         if(other.tail != null) {
            other.head.next = this;
         }

         Node anchor;
         if(other.head == null) {
            anchor = other.tail;
         } else {
            anchor = other.head;
         }

         this.game.mergeChain(this.owner, other);
         BubbleGame.linkGroup(other.group, this);
         this.game.removeFromGroup(other);
         other.clear();
         this.game.dropBall((MovingBody)other);
         this.game.flushRemovals();
         this.game.setChainSpeed(anchor, anchor.speed);
      }

   }

   public final void advance(int tick) {
      this.offset += this.speed;
      if(this.speed > 0) {
         while(this.offset >= this.game.getPathLength(this.pathIndex) || this.game.hasEdgeSlot(this.pathIndex) && this.offset >= this.game.getPathLength(this.pathIndex) - (this.halfWidth << 1) - (this.halfWidth << 1) && !this.settled) {
            if(this.game.hasEdgeSlot(this.pathIndex)) {
               // the node has reached the end of the track
               Node next = this.next;
               this.clear();
               if(this.kind != 8) {
                  BubbleGame.linkGroup(next, this);
               } else {
                  this.game.removeFromGroup(this);
               }

               this.game.groupId++;
               this.game.dropBall((MovingBody)this);
               this.game.needsResume = true;
               return;
            }

            this.offset -= this.game.getPathLength(this.pathIndex);
            this.pathIndex = this.game.nextSlot(this.pathIndex);
         }
      } else if(!this.game.hasFreeSlot(this.pathIndex)) {
         while(this.offset < 0) {
            this.pathIndex = this.game.getLevel(this.pathIndex);
            this.offset += this.game.getPathLength(this.pathIndex);
         }
      }

      this.game.setLevel(this.offset, this.pathIndex);
      this.velocityX = this.game.cellX - this.posX;
      this.velocityY = this.game.cellY - this.posY;
      super.advance(tick);
   }

   public final void shiftPrevious() {
      for(Node prev = this.prev; prev != null && !this.game.hasFreeSlot(prev.pathIndex); prev = prev.prev) {
         int wrap = 0;
         int gap = prev.head.offset - prev.head.halfWidth - prev.halfWidth;
         int slot = prev.head.pathIndex;
         if(!this.game.hasFreeSlot(slot)) {
            while(gap + wrap < 0) {
               slot = this.game.getLevel(slot);
               wrap += this.game.getPathLength(slot);
            }
         }

         prev.offset = wrap + gap;
         prev.pathIndex = slot;
      }

   }

   public final void setup(int offset, int speed, int x, int y, int slot, int type) {
      this.offset = offset;
      this.speed = speed;
      super.setup(x, y, Tuning.sizes[1] << 15, Tuning.sizes[1] << 15, 0, 0);
      this.pathIndex = slot;
      this.active = true;
      this.counter = 0;
      this.marked = false;
      this.visited = false;
      this.settled = false;
      this.kind = type;
   }

   public final boolean isCompatible(Node o) {
      if(o != null) {
         int mine = this.kind;
         int theirs = o.kind;
         if(mine != 8 && theirs != 8 && (mine == theirs || mine == 6 || theirs == 6)) {
            return true;
         }
      }

      return false;
   }
}
