package unnamed;

public final class EnemyAgent extends MovingBody {

	public int speed;

	private Level level;

	public EnemyAgent(Level level) {
		this.level = level;
	}

	private static int squaredDistance(int x1, int y1, int x2, int y2) {
		return fixedMultiply(x1 - x2, x1 - x2)
			+ fixedMultiply(y1 - y2, y1 - y2);
	}

	public final boolean start() {
		velocityX = 0;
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
				BubbleGame l = level.game.bubbles;
				Node b = (Node) other.target;
				if (level.currentType == 7) {
					l.spawnRandom(posX, b.posY + b.halfHeight + (5 << 16), -1);
					level.stopPath(true);
					return;
				}
				int dir = -1;
				int ax;
				int inc;
				if (b.next == null) {
					int s = b.path;
					for (ax = b.distance - (b.halfWidth << 1); ax < 0 && !l.hasFreeSlot(s);) {
						s = l.getLevel(s);
						ax += l.getPathLength(s);
					}
					l.setLevel(ax, s);
					ax = l.cellX;
					inc = l.cellY;
				} else {
					ax = b.next.posX;
					inc = b.next.posY;
				}
				int da;
				int dc;
				if (b.prev == null) {
					int s = b.path;
					for (da = b.distance + (b.halfWidth << 1); da > l.getPathLength(s);) {
						da -= l.getPathLength(s);
						s = l.nextSlot(s);
					}
					l.setLevel(da, s);
					da = l.cellX;
					dc = l.cellY;
				} else {
					da = b.prev.posX;
					dc = b.prev.posY;
				}
				int a = squaredDistance(ax, inc, posX, posY);
				int c = squaredDistance(da, dc, posX, posY);
				if (!level.game.rules.isCentered() && b.color != 8) {
					if (b.next != null && b.prev != null) {
						if (!b.next.visible) {
							dir = 1;
						} else if (!b.prev.visible) {
							dir = 0;
						}
					} else if (b.next == null && b.prev != null) {
						if (b.prev.visible) {
							if (!level.game.bubbles.blocked[l.getLevel(b.path)]) {
								dir = 1;
							}
						} else {
							dir = 0;
						}
					} else if (b.next != null && b.prev == null) {
						if (!b.next.visible) {
							dir = 1;
						} else if (!level.game.bubbles.blocked[l.nextSlot(b.path)]) {
							dir = 0;
						}
					} else if (b.next == null && b.prev == null) {
						if (!level.game.bubbles.blocked[l.getLevel(b.path)]) {
							dir = 1;
						} else if (!level.game.bubbles.blocked[l.nextSlot(b.path)]) {
							dir = 0;
						}
					}
				}
				// no blocked side found: head for the nearer end
				if (dir == -1) {
					if (a <= c && b.color != 8) {
						dir = 0;
					} else {
						dir = 1;
					}
				}
				level.computePath(posX, posY, b, dir);
				return;
			}
		} else {
			if (level.currentType == 7) {
				return;
			}
		}
	}
}
