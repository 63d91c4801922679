/*
 * Moves with a fixed per-tick acceleration and turns collisions into game effects. setupAnimated
 * sets position, size, start velocity, acceleration, mode and type. Each accelerate call adds
 * accelX and accelY to the velocity. onCollide uses the other body's posX as a selector and reads
 * type and mode from that body's parent entity. It then asks the owning list's game to act,
 * schedules its own removal and flushes the list's pending removals.
 */
package unnamed;

public final class AnimatedEntity extends MovingBody {
   public int type;
   public int mode;
   private EntityList list;
   private int accelX;
   private int accelY;

   public AnimatedEntity(EntityList entities) {
      this.list = entities;
   }

   public final void accelerate() {
      if(0 == 0) {
         this.velocityX += this.accelX;
         this.velocityY += this.accelY;
      }
   }

   public final void setupAnimated(int x, int y, int halfW, int halfH, int deltaX, int deltaY, int accelX, int accelY, int mode, int type) {
      super.setup(x, y, halfW, halfH, deltaX, deltaY);
      this.accelX = accelX;
      this.accelY = accelY;
      this.mode = mode;
      this.type = type;
   }

   public final void onCollide(MovingBody o) {
      // The cast requires every colliding body's parent to be an AnimatedEntity; any other parent
      // throws ClassCastException.
      AnimatedEntity animatedEntity = (AnimatedEntity)o.parent;
      GameScreen2 game = this.list.game;
      if(o.posX == 1) {
         game.setFlag(0, true);
         this.list.scheduleRemoval(this);
      }

      if(o.posX == 2 || o.posX == 8) {
         // Parent mode 1 skips every type effect and only spawns a score effect one full height
         // above the parent.
         if(animatedEntity.mode != 1) {
            if(animatedEntity.type == 2) {
               game.level.queueType(7);
            }

            if(animatedEntity.type == 0) {
               game.level.queueType(6);
            }

            if(animatedEntity.type == 6) {
               game.blocker.activate();
            }

            if(animatedEntity.type == 3) {
               game.chargeMeter.release();
            }

            if(animatedEntity.type == 5) {
               for(int i = 0; i < game.scorpions.length; ++i) {
                  game.scorpions[i].start();
               }
            }

            if(animatedEntity.type == 4) {
               game.bubbles.startReverse();
            }

            if(animatedEntity.type == 1) {
               game.bubbles.slowDown();
            }

            // Types 7 and up map to group index type - 7, so type 9 removes groups with index 2.
            if(animatedEntity.type >= 7) {
               game.bubbles.removeGroups(animatedEntity.type - 7);
            }

            game.setMode(animatedEntity.type);
         } else {
            game.spawnEffect(this.list.randomDelay(), 1, 0, 0, animatedEntity.posX, animatedEntity.posY - (animatedEntity.halfHeight << 1), true, 4);
         }

         this.list.scheduleRemoval(this);
      }

      // The flush runs on every path, so a removal scheduled above takes effect before the method
      // returns.
      this.list.flushRemovals();
   }
}
