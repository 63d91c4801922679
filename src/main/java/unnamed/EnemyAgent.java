package unnamed;

public final class EnemyAgent extends Sprite {

	public int speed;

	private Spawner owner2;

	public EnemyAgent(Spawner owner2) {
		this.owner2 = owner2;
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

	public final void onCollide(Sprite other) {
		if (other.posX == 1) {
			owner2.game.addStat(3, 1);
			owner2.game.onPlayerHit();
			owner2.game.level.activeIndex = -1;

			owner2.removeEntity(this);
			owner2.refresh();
		}

		if (other.posX != 16) {
			if (other.posX == 0) {
				Level l = owner2.game.level;
				Block b = (Block) other.target;
				if (owner2.mode == 7) {
					l.addImpact(posX, b.posY + b.halfHeight + (5 << 16), -1);
					owner2.setLanded(true);
					return;
				}
				int dir = -1;
				int ax;
				int inc;
				if (b.prev == null) {
					int s = b.segment;
					for (ax = b.offset - (b.halfWidth << 1); ax < 0 && !l.isFirstSegment(s);) {
						s = l.previousSegment(s);
						ax += l.segmentLength(s);
					}
					l.locate(ax, s);
					ax = l.locatedX;
					inc = l.locatedY;
				} else {
					ax = b.prev.posX;
					inc = b.prev.posY;
				}
				int da;
				int dc;
				if (b.next == null) {
					int s = b.segment;
					for (da = b.offset + (b.halfWidth << 1); da > l.segmentLength(s);) {
						da -= l.segmentLength(s);
						s = l.nextSegment(s);
					}
					l.locate(da, s);
					da = l.locatedX;
					dc = l.locatedY;
				} else {
					da = b.next.posX;
					dc = b.next.posY;
				}
				int a = squaredDistance(ax, inc, posX, posY);
				int c = squaredDistance(da, dc, posX, posY);
				if (!owner2.game.options.rules.isEnabled() && b.kind != 8) {
					if (b.prev != null && b.next != null) {
						if (!b.prev.open) {
							dir = 1;
						} else if (!b.next.open) {
							dir = 0;
						}
					} else if (b.prev == null && b.next != null) {
						if (b.next.open) {
							if (!owner2.game.level.openSegments[l.previousSegment(b.segment)]) {
								dir = 1;
							}
						} else {
							dir = 0;
						}
					} else if (b.prev != null && b.next == null) {
						if (!b.prev.open) {
							dir = 1;
						} else if (!owner2.game.level.openSegments[l.nextSegment(b.segment)]) {
							dir = 0;
						}
					} else if (b.prev == null && b.next == null) {
						if (!owner2.game.level.openSegments[l.previousSegment(b.segment)]) {
							dir = 1;
						} else if (!owner2.game.level.openSegments[l.nextSegment(b.segment)]) {
							dir = 0;
						}
					}
				}
				// no blocked side found: head for the nearer end
				if (dir == -1) {
					if (a <= c && b.kind != 8) {
						dir = 0;
					} else {
						dir = 1;
					}
				}
				owner2.turnAt(posX, posY, b, dir);
				return;
			}
		} else {
			Sprite projectile = (Sprite) other.target;

			if (owner2.mode == 7) {
				Level level = owner2.game.level;
				Sprite bullet = projectile.parent;
				int x = posX;

				return;
			}
			Sprite bullet = projectile.parent;
		}
	}
}
