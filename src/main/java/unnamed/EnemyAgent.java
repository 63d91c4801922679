/*
 * Moves upward at a set speed and reacts to collisions according to the other body's posX, which
 * is read here as a kind code. For code 1, the agent counts a stat, resets the combo, queues
 * itself for removal and asks the level to spawn again. For code 0, the other body's target is a
 * chain Node. The agent works out a direction from the ball's neighbours, or from path points when
 * there is no neighbour, and passes it to level.computePath. When level.currentType is 7, the
 * agent instead spawns a random bubble just below the ball and stops the path.
 */
package unnamed;

public final class EnemyAgent extends MovingBody {

	public int speed;

	private Level level;

	public EnemyAgent(Level level) {
		this.level = level;
	}

	/**
	 * Both terms go through fixedMultiply, so inputs are 16.16 values and the result is on the
	 * same scale. It is only used to compare two distances, so no square root is taken.
	 */
	private static int squaredDistance(int x1, int y1, int x2, int y2) {
		return fixedMultiply(x1 - x2, x1 - x2)
			+ fixedMultiply(y1 - y2, y1 - y2);
	}

	public final boolean start() {
		velocityX = 0;
		// Velocity is negative y, so the agent travels up the screen.
		velocityY = -speed;
		active = true;
		return true;
	}

	public final void onCollide(MovingBody other) {
		if (other.posX == 1) {
			level.game.addStat(3, 1);
			level.game.resetCombo();
			level.game.bubbles.lastId = -1;

			level.scheduleRemoval(this);
			level.spawnIfReady();
		}

		if (other.posX != 16) {
			if (other.posX == 0) {
				BubbleGame bubbles = level.game.bubbles;
				Node ball = (Node) other.target;
				if (level.currentType == 7) {
					bubbles.spawnRandom(posX, ball.posY + ball.halfHeight + (5 << 16), -1);
					level.stopPath(true);
					return;
				}
				int dir = -1;
				int behindX;
				int behindY;
				if (ball.next == null) {
					int slot = ball.path;
					// With no ball behind, the point one ball-width back is found along the path.
					// While it lies before the start of the current slot and that slot has no free
					// space, it moves to the slot given by bubbles.getLevel and adds that slot's
					// length. setLevel then fixes cellX and cellY at the final offset.
					for (behindX = ball.distance - (ball.halfWidth << 1); behindX < 0 && !bubbles.hasFreeSlot(slot);) {
						slot = bubbles.getLevel(slot);
						behindX += bubbles.getPathLength(slot);
					}
					bubbles.setLevel(behindX, slot);
					behindX = bubbles.cellX;
					behindY = bubbles.cellY;
				} else {
					behindX = ball.next.posX;
					behindY = ball.next.posY;
				}
				int aheadX;
				int aheadY;
				if (ball.prev == null) {
					int slot = ball.path;
					// This is the forward counterpart. Any overshoot past the current slot's
					// length carries into nextSlot until the offset fits, and the resulting cell
					// is the point one ball-width ahead.
					for (aheadX = ball.distance + (ball.halfWidth << 1); aheadX > bubbles.getPathLength(slot);) {
						aheadX -= bubbles.getPathLength(slot);
						slot = bubbles.nextSlot(slot);
					}
					bubbles.setLevel(aheadX, slot);
					aheadX = bubbles.cellX;
					aheadY = bubbles.cellY;
				} else {
					aheadX = ball.prev.posX;
					aheadY = ball.prev.posY;
				}
				int toBehind = squaredDistance(behindX, behindY, posX, posY);
				int toAhead = squaredDistance(aheadX, aheadY, posX, posY);
				// The neighbour rules only apply when rules.isCentered() is false and the ball's
				// color is not 8. A hidden neighbour, or an unblocked slot at an open end, decides
				// the side. dir 1 points toward next/behind handling, and dir 0 toward prev/ahead.
				if (!level.game.rules.isCentered() && ball.color != 8) {
					if (ball.next != null && ball.prev != null) {
						if (!ball.next.visible) {
							dir = 1;
						} else if (!ball.prev.visible) {
							dir = 0;
						}
					} else if (ball.next == null && ball.prev != null) {
						if (ball.prev.visible) {
							if (!level.game.bubbles.blocked[bubbles.getLevel(ball.path)]) {
								dir = 1;
							}
						} else {
							dir = 0;
						}
					} else if (ball.next != null && ball.prev == null) {
						if (!ball.next.visible) {
							dir = 1;
						} else if (!level.game.bubbles.blocked[bubbles.nextSlot(ball.path)]) {
							dir = 0;
						}
					} else if (ball.next == null && ball.prev == null) {
						if (!level.game.bubbles.blocked[bubbles.getLevel(ball.path)]) {
							dir = 1;
						} else if (!level.game.bubbles.blocked[bubbles.nextSlot(ball.path)]) {
							dir = 0;
						}
					}
				}
				// no blocked side found: head for the nearer end
				if (dir == -1) {
					// Ties go to dir 0. A color-8 ball always resolves to dir 1 here, whatever the
					// distances.
					if (toBehind <= toAhead && ball.color != 8) {
						dir = 0;
					} else {
						dir = 1;
					}
				}
				level.computePath(posX, posY, ball, dir);
				return;
			}
		} else {
			if (level.currentType == 7) {
				return;
			}
		}
	}
}
