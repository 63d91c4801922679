/*
 * Moves axis-aligned boxes in 16.16 fixed point and tests their motion for collisions. setup
 * places a body and advance moves it one step, keeping its previous position so that each step can
 * be swept. The collision queries test that step against another body or against a wall, and the
 * instance running a query serves as a hit record: parent, target and posX hold the query's
 * inputs, and on a hit velocityY holds the 16.16 fraction of the step at which contact begins.
 */
package unnamed;

public class MovingBody {
   private GameScreen2 owner;

   public MovingBody parent;
   public MovingBody target;
   public int halfWidth;
   public int halfHeight;
   public int prevX;
   public int prevY;
   public int posX;
   public int posY;
   public int velocityX;
   public int velocityY;
   public int color;
   public boolean active;


    public void onCollide(MovingBody movingBody) {
    }

    /**
     * Uses the target's own half sizes, whereas checkCollisionAt lets the caller pass other half
     * sizes.
     */
    public boolean checkCollision(MovingBody parent, MovingBody target, int x) {
        this.parent = parent;
        this.target = target;
        this.posX = x;
        return computeOverlap(parent, target.prevX, target.prevY, target.posX, target.posY, target.halfWidth, target.halfHeight);
    }

    public boolean checkCollisionAt(MovingBody parent, MovingBody target, int halfWidth, int halfHeight, int x) {
        this.parent = parent;
        this.target = target;
        this.posX = x;
        return computeOverlap(parent, target.prevX, target.prevY, target.posX, target.posY, halfWidth, halfHeight);
    }

    // Swept box test; on a hit the 16.16 entry time is stored in velocityY.
    private boolean computeOverlap(MovingBody body, int targetPrevX, int targetPrevY, int targetCurX, int targetCurY, int targetHalfWidth, int targetHalfHeight) {
        int parentPrevX = body.prevX;
        int parentPrevY = body.prevY;
        // The test works in the target's frame: deltaX and deltaY are the body's motion minus the
        // target's, so only the body moves and the target box is grown by the body's half sizes.
        int deltaX = body.posX - body.prevX - (targetCurX - targetPrevX);
        int deltaY = body.posY - body.prevY - (targetCurY - targetPrevY);
        int minX = targetPrevX - targetHalfWidth - body.halfWidth;
        int minY = targetPrevY - targetHalfHeight - body.halfHeight;
        int maxX = targetPrevX + targetHalfWidth + body.halfWidth;
        int maxY = targetPrevY + targetHalfHeight + body.halfHeight;
        long entryTime = 0L;
        long exitTime = 65536L;
        long d2 = 0L;
        // Motion under 25 raw units on an axis counts as none, which also keeps the divisor away
        // from zero, and the body must then already lie strictly inside the box on that axis.
        if (Math.abs(deltaX) >= 25) {
            // Times to reach each box edge are in 16.16, where 65536 is the whole step; for
            // example, closing 10.0 on an edge 16.0 away gives 104857 (1.6), which is past 65536,
            // so there is no hit this step.
            long t1 = fixedDivideLong(minX - parentPrevX, deltaX);
            d2 = fixedDivideLong(maxX - parentPrevX, deltaX);
            if (t1 > d2) {
                exitTime = t1;
            } else {
                exitTime = d2;
                d2 = t1;
            }
            if (0L > exitTime || d2 > 65536L) {
                return false;
            }
            entryTime = Math.max(0L, d2);
            exitTime = Math.min(65536L, exitTime);
        } else if (parentPrevX <= minX || parentPrevX >= maxX) {
            return false;
        }
        if (Math.abs(deltaY) >= 25) {
            long t1 = fixedDivideLong(minY - parentPrevY, deltaY);
            long t2 = fixedDivideLong(maxY - parentPrevY, deltaY);
            if (t1 > t2) {
                d2 = t2;
            } else {
                d2 = t1;
                t1 = t2;
            }
            if (entryTime > t1 || d2 > exitTime) {
                return false;
            }
        } else if (parentPrevY <= minY || parentPrevY >= maxY) {
            return false;
        }
        // Contact starts at the later of the two axis entry times, and never before 0.
        if (entryTime > d2) {
            d2 = entryTime;
        }
        this.velocityY = (int)d2;
        return true;
    }

    public boolean canIntercept(MovingBody movingBody, int index) {
        this.parent = movingBody;
        this.posX = 1;
        int wallX = owner.offsetX[index];
        int wallY = owner.offsetY[index];

        int dirX = GameScreen2.dirX[index];
        int dirY = GameScreen2.dirY[index];
        // approach is negative when the body moves against the direction given for this index. For
        // example, with direction (1,0), wall at 0, halfWidth 2, prevX 5 and posX 1, approach is
        // -4 and gap is 3, and the stored fraction is fixedDivide(3,4) = 49152 (0.75).
        int approach = (dirX * (movingBody.posX - movingBody.prevX)) + (dirY * (movingBody.posY - movingBody.prevY));
        if (approach < 0) {
            int gap = (dirX * (movingBody.prevX - (wallX + (dirX * movingBody.halfWidth)))) + (dirY * (movingBody.prevY - (wallY + (dirY * movingBody.halfHeight))));
            if (gap <= (approach * -1)) {
                this.velocityY = fixedDivide(gap, approach * -1);
                return true;
            }
        }
        return false;
    }

    public void setup(int x, int y, int halfWidth, int halfHeight, int velocityX, int velocityY) {
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.posX = x;
        this.prevX = x;
        this.posY = y;
        this.prevY = y;
        this.active = true;
    }

    /**
     * step is 16.16, so a step of 65536 adds one whole velocity.
     */
    public void advance(int step) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += fixedMultiply(this.velocityX, step);
        this.posY += fixedMultiply(this.velocityY, step);
    }

    /**
     * A fraction of 65536 leaves the position unchanged, and a fraction of 0 restores the previous
     * one.
     */
    public final void interpolate(int fraction) {
        this.posX = this.prevX + fixedMultiply(fraction, this.posX - this.prevX);
        this.posY = this.prevY + fixedMultiply(fraction, this.posY - this.prevY);
    }

    // 16.16 fixed-point helpers
    public static int fixedDivide(int a, int b) {
        // Shifting up 32 bits and then down 16 keeps the fractional bits; a b of 0 throws
        // ArithmeticException.
        return (int)(((long)a << 32) / b >> 16);
    }

    public static int fixedMultiply(int a, int b) {
        return (int)(((long)a * b) >> 16);
    }

    public static long fixedDivideLong(long a, long b) {
        return (a << 32) / b >> 16;
    }

    // Newton iteration square root in 16.16
    public static int fixedSqrt(int value) {
        // Starts from (value + 1.0) / 2 and runs eight Newton steps; for example, 4.0 (262144)
        // goes 2.5, 2.05, 2.0006 toward 2.0 (131072).
        int iterations = 8;
        int guess = value + 65536 >> 1;
        do {
            --iterations;
            guess = (int)((guess + (((long)value << 32) / guess >> 16)) >> 1);
        } while (iterations != 0);
        return guess;
    }

    public MovingBody() {

    }
    public MovingBody(GameScreen2 owner) {
        this.owner = owner;
    }
}
