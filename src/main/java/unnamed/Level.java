/*
 * Picks the colour type for the player's current shot and for the queued next shot, and spawns the
 * shot as an EnemyAgent at the player's position. Before launch the player can cycle the shot's
 * type; after launch the shot steps through a precomputed point path. typeCounts counts how many
 * balls of each ordinary type 0 to 5 are in play, and activeTypes packs the types with a nonzero
 * count. setLevel keeps both in step and re-picks current or next when a type runs out. initialize
 * must run before resetFlags, because resetFlags fills the arrays that initialize allocates, and
 * resetFlags must run before any type is picked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Level extends EntityList {
   public boolean placed;
   public int currentType;
   /**
    * Holds the rule-enabled types among 0 to 5, packed into the first enabledCount slots by
    * resetFlags.
    */
   private int[] enabledTypes;
   private int enabledCount;
   private int[] typeCounts;
   /**
    * Holds the types with a nonzero count in the first activeCount slots; setLevel fills a removed
    * entry's gap by moving the last entry into it.
    */
   private int[] activeTypes;
   public int activeCount;
   private EntityList specialImage;
   /**
    * Sets how many times in a row pickRandomType may return the same type; the value comes from
    * the rules' count.
    */
   private int maxRepeat;
   private int repeatCount;
   private int lastType;
   private int menuCount;
   private LevelMenu[] menus;
   private boolean hasSeven;
   private boolean hasSix;
   private int[] pathX;
   private int[] pathY;
   private int[] pathDistances;
   /**
    * Holds fixed-point x,y pairs that the launched shot visits, one per updateAll call. pathStep
    * indexes the next pair, and -1 marks a path that has just finished.
    */
   private int[][] pathPoints = null;
   public int pathStep;
   public boolean pathActive;
   public int nextType;

   public Level(GameScreen2 game, int maxItems) {
      super(game, maxItems);
   }

   /**
    * pickNextType returns the type that was current before it shifts next into current, so the
    * spawned agent gets the old current type.
    */
   public final void spawnNext() {
      this.spawnEnemy(this.pickNextType());
   }

   public final void clearItems() {
      super.clearItems();
      this.nextType = this.chooseType();
   }

   public final void refreshAll() {
      // Swaps current and next, so two calls in a row restore the original pair.
      int nextType = this.currentType;
      this.currentType = this.nextType;
      this.nextType = nextType;
   }

   public final void stopPath(boolean b) {
      // Moving pathStep to the end makes the next updateAll remove the shot. With b true the path
      // is cancelled now instead, which needs an item at index 0.
      this.pathStep = this.pathPoints.length;
      if(b) {
         this.pathActive = false;
         this.pathStep = 0;
         this.scheduleRemoval(this.items[0]);
         this.flushRemovals();
      }

   }

   private void spawnEnemy(int type) {
      // Reuses a pooled agent when one is available. Clearing placed makes updateAll keep the new
      // shot pinned to the player until it is placed.
      EnemyAgent enemy = (EnemyAgent)this.takeFromPool();
      if(enemy == null) {
         enemy = new EnemyAgent(this);
      }

      this.items[this.itemCount++] = enemy;
      enemy.setup(this.startX(), this.startY(), Tuning.halfScaled, Tuning.halfScaled, 0, 0);
      enemy.speed = Tuning.maxValue;
      enemy.color = type;
      this.placed = false;
   }

   public final void spawnIfReady() {
      // Flushing first makes itemCount reflect pending removals. With no balls left to spawn and
      // no active type, an enabled type is used without shifting the current/next pair.
      this.flushRemovals();
      if(this.itemCount == 0 && this.game.canSpawn()) {
         if(this.game.ballsToSpawn <= 0 && this.activeCount <= 0) {
            int type = this.pickEnabledType();
            this.spawnEnemy(type);
         } else {
            this.spawnNext();
         }
      }

   }

   public final void queueType(int type) {
      // With no shot the type is spawned at once. Before placement it replaces the current type;
      // after placement it becomes the next type.
      if(this.itemCount == 0) {
         this.spawnEnemy(type);
      } else if(!this.placed) {
         this.currentType = type;
      } else {
         this.nextType = type;
      }

   }

   public final boolean updateAgents() {
      this.placed = false;

      // placed ends true if any agent's start returns true; the OR keeps earlier results.
      for(int i = 0; i < this.itemCount; ++i) {
         this.placed |= ((EnemyAgent)this.items[i]).start();
      }

      return this.placed;
   }

   public final void clearAgents() {
      this.pathActive = false;

      for(int i = 0; i < this.itemCount; ++i) {
         this.scheduleRemoval(this.items[i]);
      }

      this.flushRemovals();
   }

   public final void initialize() {
      super.allocateArrays();
      this.enabledTypes = new int[6];
      this.typeCounts = new int[6];
      this.activeTypes = new int[6];
      int i = 0;
      this.menus = new LevelMenu[8];

      for(; i < 8; ++i) {
         this.menus[i] = new LevelMenu(this.game, false, false);
         // Each of the eight menus loads variant 0 of its ball image; index 7 also loads variant 1
         // as the special shot image.
         this.menus[i].load(BubbleGame.ballImagePaths[i] + "0" + ".png", BubbleGame.ballImagePaths[i] + "0" + ".dat");
         if(i == 7) {
            this.specialImage = new EntityList(BubbleGame.ballImagePaths[i] + "1" + ".png");
         }
      }

      // Sets the row count used when render draws the next type's menu.
      this.menuCount = this.menus[0].count;
   }

   public final int getMenuWidth() {
      return this.menus[0].widthOf(0) + this.menus[0].glyphY[0];
   }

   private int startX() {
      return this.game.player.prevX;
   }

   private int startY() {
      // Shifts the screen y into 16.16 fixed point to match prevX, which render shifts back down
      // by 16.
      return (this.game.player.getScreenY() << 16) + 0;
   }

   public final int pickEnabledType() {
      // The modulo keeps the index below enabledCount; an enabledCount of zero throws
      // ArithmeticException.
      int index = this.game.random.nextInt(100) % this.enabledCount;
      return this.enabledTypes[index];
   }

   public final int pickActiveType() {
      if(this.activeCount != 0) {
         int index = this.game.random.nextInt(100) % this.activeCount;
         return this.activeTypes[index];
      } else {
         // Returns -1 when no type is active; pickNextType replaces that with an enabled type.
         return -1;
      }
   }

   private int chooseType() {
      // The draws 16 to 99, 84 of every 100, ask the board for a shooting colour. The draws 0 to
      // 15, and a -1 from the board, fall back to a random active type.
      if(this.game.random.nextInt(100) > 15) {
         int colour = this.game.bubbles.pickShootColor();
         if(colour == -1) {
            return this.pickActiveType();
         }

         return colour;
      } else {
         return this.pickActiveType();
      }
   }

   private int pickNextType() {
      int previous = this.currentType;
      this.currentType = this.nextType;
      int next = this.chooseType();
      if(next == -1) {
         next = this.pickEnabledType();
      }

      this.nextType = next;
      return previous;
   }

   public final int pickRandomType(boolean b) {
      // With b false, the same type may be returned at most maxRepeat times in a row while more
      // than one type is enabled; a longer streak triggers a redraw. For example, with maxRepeat 2
      // and type 3 already returned twice, a third 3 is redrawn. With b true the streak restarts
      // at this type.
      int type = this.pickEnabledType();
      if(type == this.lastType && !b) {
         if(this.repeatCount == this.maxRepeat && this.enabledCount > 1) {
            return this.pickRandomType(false);
         }

         this.repeatCount = this.repeatCount + 1;
      } else {
         this.repeatCount = 1;
         this.lastType = type;
      }

      if(this.typeCounts[type] == 0) {
         // A type whose count is zero enters activeTypes here, before setLevel raises its count to
         // one.
         this.activeTypes[this.activeCount++] = type;
      }

      this.setLevel(type, 1);
      return type;
   }

   public final boolean canReach(Node node) {
      // A visible node counts as reachable only when every track segment its full width covers,
      // ahead of and behind its position, is marked blocked; in centered rules mode every visible
      // node counts. For example, distance 10 and halfWidth 4 reach 18, which spills 3 into the
      // next slot on a segment of length 15.
      if(node.visible) {
         if(!this.game.rules.isCentered()) {
            int offset = node.distance;
            int pathIndex = node.path;

            int span = offset + (node.halfWidth << 1);
            while(span > this.game.bubbles.getPathLength(pathIndex)) {
               span -= this.game.bubbles.getPathLength(pathIndex);
               pathIndex = this.game.bubbles.nextSlot(pathIndex);
               if(!this.game.bubbles.blocked[pathIndex]) {
                  return false;
               }
            }

            // The backward check starts one full width behind the node and walks earlier slots
            // while that point is still negative.
            span = node.distance - (node.halfWidth << 1);

            int slot = node.path;
            while(span < 0 && !this.game.bubbles.hasFreeSlot(slot)) {
               slot = this.game.bubbles.getLevel(slot);
               span += this.game.bubbles.getPathLength(slot);
               if(!this.game.bubbles.blocked[slot]) {
                  return false;
               }
            }

            return true;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public final void render(Graphics g) {
      // Requires a shot at index 0. The image is drawn at the shot's previous position minus its
      // half size, plus the camera offset.
      int cameraX = this.game.viewOffsetX();
      int x = 0;
      int y = 0;
      if(this.currentType != 7) {
         x = this.items[0].halfWidth;
         y = this.items[0].halfHeight;
      } else {
         // Type 7 draws specialImage, and its offset is a fixed constant instead of the item's
         // half size.
         x = y = 327680;
      }

      int drawX = (this.items[0].prevX - x >> 16) + cameraX;
      int drawY = this.items[0].prevY - y >> 16;
      EntityList image = null;
      if(this.currentType != 7) {
         image = this.game.bubbles.images[this.currentType][0];
      } else {
         image = this.specialImage;
      }

      image.drawImage(g, drawX, drawY, 20);
      int menuX = this.game.player.getScreenX();
      int menuY = this.game.player.getScreenY();
      // The next type is shown as its menu row at the player's screen position.
      this.menus[this.nextType].drawRow(g, this.menuCount, menuX, menuY, false);
   }

   public final void updateAll(int tick) {
      // While state is 2 and no path is running, or a path has just ended, an unplaced shot is
      // snapped to the player before the base update.
      if(this.game.state == 2 && (!this.pathActive || this.pathStep == -1)) {
         if(!this.placed) {
            this.items[0].prevX = this.items[0].posX = this.startX();
            this.items[0].prevY = this.items[0].posY = this.startY();
         }

         super.updateAll(tick);
      }

      // Each call moves the shot one point along the path. For a 3-point path, calls 1 to 3 place
      // points 0 to 2, call 4 removes the shot and sets pathStep to -1, and call 5 resets the path
      // to inactive.
      if(this.pathActive) {
         if(this.pathStep == this.pathPoints.length) {
            this.pathStep = -1;
            this.scheduleRemoval(this.items[0]);
            this.flushRemovals();
         } else if(this.pathStep != -1) {
            this.items[0].posX = this.items[0].prevX = this.pathPoints[this.pathStep][0];
            this.items[0].posY = this.items[0].prevY = this.pathPoints[this.pathStep][1];
            ++this.pathStep;
         } else {
            this.pathStep = 0;
            this.pathActive = false;
         }
      }

   }

   public final int collectCollisions(MovingBody[] items, int i) {
      // Only a placed shot is tested. items[i] is the slot for the next hit, and the returned i is
      // the next free slot.
      if(this.placed) {
         MovingBody[] candidates = this.game.bubbles.items;
         int count = this.game.bubbles.itemCount;

         for(int j = 0; j < this.itemCount; ++j) {
            MovingBody item = this.items[j];

            int k;
            for(k = 0; k < 3; ++k) {
               // Each of the up to three intercept checks that succeeds moves to the next output
               // slot.
               if(items[i].canIntercept(item, k)) {
                  ++i;
               }
            }

            for(k = 0; k < count; ++k) {
               Node node = (Node)candidates[k];
               boolean reachable = this.canReach(node);
               boolean hazard = this.game.gates.hasBranchCount(node.groupId);
               // Only nodes that are active and reachable and for which gates.hasBranchCount is
               // false are tested. The first hit ends the whole search.
               if(node.active && reachable && !hazard) {
                  int delta;
                  if(node.color == 8) {
                     // Colour 8 nodes are tested with checkCollisionAt, using the device height
                     // correction for both extra arguments.
                     delta = BubbleGame.getDeviceHeightCorrection();
                     if(items[i].checkCollisionAt(item, node, delta, delta, 0)) {
                        ++i;
                        return i;
                     }
                  } else if(items[i].checkCollision(item, node, 0)) {
                     ++i;
                     return i;
                  }
               }
            }
         }
      }

      return i;
   }

   public final void computePath(int startX, int startY, Node ball, int slot) {
      // Counts the shot's type as in play, then launches the ball; the board leaves the landing
      // cell in cellX and cellY.
      this.setLevel(this.currentType, 1);
      this.pathActive = true;
      int length = this.game.bubbles.launchBall(ball, slot);
      int endX = this.game.bubbles.cellX;
      int endY = this.game.bubbles.cellY;
      this.pathX = new int[]{startX, endX};
      this.pathY = new int[]{startY, endY};
      // pathDistances holds cumulative fixed-point distance, so a two-point path gives {0, L}.
      this.pathDistances = new int[this.pathY.length];

      int i;
      for(i = 0; i < this.pathDistances.length; ++i) {
         if(i > 0) {
            int dx = this.pathX[i] - this.pathX[i - 1];
            int dy = this.pathY[i] - this.pathY[i - 1];
            dx = MovingBody.fixedSqrt(MovingBody.fixedMultiply(dx, dx) + MovingBody.fixedMultiply(dy, dy));
            this.pathDistances[i] = dx + this.pathDistances[i - 1];
         }
      }

      // spacing between consecutive points along the polyline, in fixed point
      int step = MovingBody.fixedDivide(this.pathDistances[this.pathDistances.length - 1], length << 16);
      int[][] points = new int[length][2];
      int distance = 0;

      for(int k = 0; k < length; ++k) {
         int[] point = new int[2];
         int polylineLength = this.pathDistances[this.pathDistances.length - 1];
         int along;
         // Wraps distance into the range from 0 to the path length, so findSegment always gets a
         // value on the path.
         if(distance >= 0) {
            if(distance < polylineLength) {
               along = distance;
            } else {
               along = distance % polylineLength;
            }
         } else {
            along = (distance % polylineLength + polylineLength) % polylineLength;
         }

         int j = GameScreen2.findSegment(this.pathDistances, along, 1, this.pathDistances.length);
         // t is the fixed-point fraction along segment j, and the point is interpolated linearly
         // between the segment's ends.
         int t = MovingBody.fixedDivide(along - this.pathDistances[j], this.pathDistances[j + 1] - this.pathDistances[j]);
         int px = this.pathX[j] + MovingBody.fixedMultiply(this.pathX[j + 1] - this.pathX[j], t);
         int py = this.pathY[j] + MovingBody.fixedMultiply(this.pathY[j + 1] - this.pathY[j], t);
         point[0] = px;
         point[1] = py;
         points[k] = point;
         distance += step;
      }

      this.pathPoints = points;
   }

   public final void resetFlags() {
      LevelMenu menu = this.game.rules;
      this.enabledCount = 0;

      int i;
      for(i = 0; i < 6; ++i) {
         this.enabledTypes[i] = 0;
         this.typeCounts[i] = 0;
         this.activeTypes[i] = 0;
      }

      // Rules flags 0 to 5 enable types 0 to 5. Flags 0 and 2 also allow types 7 and 6 as stops in
      // moveSelection.
      for(i = 0; i < 6; ++i) {
         if(menu.hasFlag(i)) {
            this.enabledTypes[this.enabledCount++] = i;
         }
      }

      this.hasSeven = menu.hasFlag(0);
      this.hasSix = menu.hasFlag(2);
      this.activeCount = 0;
      this.maxRepeat = menu.count;
      this.lastType = -1;
      this.repeatCount = 0;
      // An empty points array makes stopPath and updateAll treat the path as finished at length
      // zero.
      this.pathPoints = new int[0][0];
      this.pathActive = false;
      this.pathStep = 0;
   }

   public final void setLevel(int index, int delta) {
      // Types 6, 7 and 8 are never counted. When a count drops to zero, the type leaves
      // activeTypes by taking the last entry's place. For example, removing 1 from {1,4,2} gives
      // {2,4}.
      if(index != 6 && index != 7 && index != 8) {
         this.typeCounts[index] += delta;
         if(this.typeCounts[index] == 0) {
            for(int i = 0; i < this.activeCount; ++i) {
               if(this.activeTypes[i] == index) {
                  if(this.activeCount > 1 && i != this.activeCount - 1) {
                     this.activeTypes[i] = this.activeTypes[this.activeCount - 1];
                  }

                  this.activeTypes[this.activeCount - 1] = 0;
                  --this.activeCount;
                  break;
               }
            }

            // If no type is left and balls are still to spawn, a fresh random type is registered.
            // If no balls remain, the method returns early, so current and next stay as they are.
            if(this.activeCount == 0) {
               if(this.game.ballsToSpawn <= 0) {
                  return;
               }

               this.pickRandomType(true);
            }

            if(this.nextType == index) {
               this.nextType = this.chooseType();
            }

            // The current type is re-picked only while the shot is unplaced and exists.
            if(!this.placed && this.currentType == index && this.itemCount > 0) {
               this.pickNextType();
            }
         }
      }

   }

   public final void moveSelection(int direction) {
      // Only works before the shot is placed, with direction +1 or -1. Going forward, the order is
      // the enabled types, then 6, then 7, then back to the first enabled type; 6 and 7 are
      // skipped when not allowed. Going backward runs the same cycle in reverse. Selecting 6 sets
      // game mode 0, and selecting 7 sets game mode 2.
      if(!this.placed) {
         if(this.currentType != 6) {
            if(this.currentType != 7) {
               int i;
               // Finds the current type's index in enabledTypes.
               for(i = 0; i < this.enabledCount && this.enabledTypes[i] != this.currentType; ++i) {
                  ;
               }

               i += direction;
               if(i >= 0) {
                  if(i == this.enabledCount) {
                     if(this.hasSix) {
                        this.currentType = 6;
                        this.game.setMode(0);
                        return;
                     }

                     if(this.hasSeven) {
                        this.currentType = 7;
                        this.game.setMode(2);
                        return;
                     }

                     i = 0;
                  }
               } else {
                  if(this.hasSeven) {
                     this.currentType = 7;
                     this.game.setMode(2);
                     return;
                  }

                  if(this.hasSix) {
                     this.currentType = 6;
                     this.game.setMode(0);
                     return;
                  }

                  i = this.enabledCount - 1;
               }

               this.currentType = this.enabledTypes[i];
            } else {
               if(direction > 0) {
                  this.currentType = this.enabledTypes[0];
                  return;
               }

               if(this.hasSix) {
                  this.currentType = 6;
                  this.game.setMode(0);
                  return;
               }

               this.currentType = this.enabledTypes[this.enabledCount - 1];
            }
         } else {
            if(direction > 0) {
               if(this.hasSeven) {
                  this.currentType = 7;
                  this.game.setMode(2);
                  return;
               }

               this.currentType = this.enabledTypes[0];
               return;
            }

            this.currentType = this.enabledTypes[this.enabledCount - 1];
         }
      }

   }
}
