/*
 * Controls the player body at the view bottom and the camera. steer is the per-frame input step:
 * it handles the throttled special action, scrolls the view with left and right (or moves the
 * level selection when flipped), recentres the view once those keys are released, fires agents,
 * and converts the steer direction into a velocityX clamped to the screen and view margins.
 * scanPlatforms records the lowest reachable block under the player each frame, and draw and
 * awardPoints use that result to place the aim marker and score popups. begin sets edgeMargin and
 * startX, which respawn and the left and right clamps depend on. Positions are 16.16 fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerController extends MovingBody {

	public int hitMode;

	private int moveDir;

	private int steerDir;

	private int speedIndex;

	private int anchorX;

	private int laneTop;

	private int lastX;

	private int ceilingY;

	private EntityList sprite;

	private boolean flipped;

	private int animFrame;

	private int edgeMargin;

	private int startX;

	private boolean usedBoost;

	public GameScreen2 world;

	public PlayerController(GameScreen2 world) {
		this.world = world;
	}

	public final void init() {
		sprite = new EntityList("/player.png");
		animFrame = -1;
	}

	public final void steer() {
		if (world.isKeyDown(GameScreen2.ACTION_SPECIAL) && world.isPlaying()
			&& !world.level.placed) {
			// After the first use, the special action repeats only when more than 500 passes on
			// LevelMenu timer 8, and each use restarts that timer.
			if (!usedBoost || LevelMenu.elapsed(8) > 500) {
				LevelMenu.markStart(8);
				usedBoost = true;
				world.level.refreshAll();
			}
		}

		if (world.isKeyDown(GameScreen2.ACTION_LEFT)) {
			moveDir = -1;
			world.view.scroll(-Tuning.steerSpeeds[speedIndex]);
			// setSteer resets speedIndex only on a change of direction. Holding the key keeps the
			// speed that advanceSpeedIndex has built up.
			setSteer(moveDir);
		} else if (world.isKeyDown(GameScreen2.ACTION_RIGHT)) {
			moveDir = 1;
			world.view.scroll(Tuning.steerSpeeds[speedIndex]);
			setSteer(moveDir);
		} else if (flipped
			&& world.isKeyDown(11)) {
			world.level.moveSelection(1);
		} else if (flipped
			&& world.isKeyDown(10)) {
			world.level.moveSelection(-1);
		} else {
			steerDir = 0;
			speedIndex = 0;
			// With no key held, the view is scrolled back toward the player by at most the
			// second-to-last steer speed per frame. For example, with center at 120 px, prevX at
			// 100 px and moveDir -1, n is 20; if that cap is 8, the view scrolls by -8. moveDir
			// clears once prevX equals center.
			if (moveDir != 0) {
				final int center = world.view.centerX() << 16;
				if (prevX == center) {
					moveDir = 0;
				}

				int n;
				if ((moveDir < 0 && prevX < center) || (0 < moveDir && center < prevX)) {
					if (moveDir < 0) {
						n = center - prevX;
					} else {
						n = prevX - center;
					}
					n >>= 16;
					final int max = Tuning.steerSpeeds[Tuning.steerSpeeds.length - 2];
					if (max <= n) {
						n = max;
					}
					if (moveDir < 0) {
						world.view.scroll(-n);
					} else {
						world.view.scroll(n);
					}
				}
			}
		}

		if (world.isKeyPressed(1 << GameScreen2.ACTION_FIRE)
			&& world.isPlaying()
			&& !world.level.placed) {
			world.level.updateAgents();
			world.addStat(2, 1);
		}

		final int screenW = world.getScreenWidth();
		final int viewWidth = world.view.selected;
		final int viewOffset = world.view.cursor;
		final int maxOffset = world.view.count;
		int halfW;
		// The clamps use the half width of the first level item, or 5.0 (327680) for type 7, or
		// Tuning.halfScaled when the level has no items.
		if (world.level.itemCount > 0) {
			if (world.level.currentType != 7) {
				halfW = world.level.items[0].halfWidth;
			} else {
				halfW = 327680;
			}
		} else {
			halfW = Tuning.halfScaled;
		}
		final int leftLimit = (viewOffset + edgeMargin) << 16;
		// The step is 4 px plus the current steer speed, all in 16.16. A steer speed of 2 gives
		// 6.0, which is 393216.
		final int step = 262144 + (Tuning.steerSpeeds[speedIndex] << 16);
		final int minX = halfW - 1;
		if (steerDir < 0) {
			if (posX >= step + minX) {
				int velocityX = 0;
				// While the view can still scroll left past the margin and the player is within
				// one step of the left margin, the move is cut to land exactly on that margin.
				// Otherwise it is a full step left.
				if (viewOffset > edgeMargin && posX < step + leftLimit) {
					velocityX = leftLimit - posX;
				} else {
					velocityX = -step;
				}
				this.velocityX = velocityX;
			} else {
				// When less than a full step remains, the player snaps onto minX and steering
				// stops, so it never passes the left edge.
				this.velocityX = minX - posX;
				steerDir = 0;
			}
		} else if (steerDir > 0) {
			final int x = posX;
			final int maxX = (screenW << 16) - (halfW + 1);
			final int rightLimit = (viewOffset + viewWidth - edgeMargin) << 16;
			if (x <= maxX - step) {
				int velocityX = step;
				// This mirrors the left case using the right margin. At the far right it snaps to
				// maxX, which is one pixel plus a half width inside the screen width.
				if (viewOffset < maxOffset - edgeMargin && x > rightLimit - step) {
					velocityX = rightLimit - posX;
				}
				this.velocityX = velocityX;
			} else {
				this.velocityX = maxX - posX;
				steerDir = 0;
			}
		} else {
			velocityX = 0;
		}
	}

	public final void begin() {
		edgeMargin = world.getScreenWidth() / 6;
		startX = world.view.centerX() << 16;
		flipped = false;
		usedBoost = false;
	}

	public final void advance(int time) {
		super.advance(time);
	}

	public final int getScreenY() {
		return (world.view.bottom() - world.level.getMenuWidth()) - 0;
	}

	public final int getSpriteHeight() {
		return sprite.getHeight();
	}

	public final void toggleFlip() {
		flipped = !flipped;
	}

	/**
	 * x is in pixels. At 64 or less the view offset is 0, and at count + 64 or more it is count.
	 * Between those, the view scrolls so x becomes its centre.
	 */
	public final void setCameraX(int x) {
		startX = x << 16;
		if (x > 64) {
			final int g = world.view.count;
			if (g + 64 > x) {
				world.view.scroll(x - world.view.centerX());
			} else {
				world.view.cursor = g;
			}
		} else {
			world.view.cursor = 0;
		}
	}

	public final void scanPlatforms() {
		if (world.isPlaying()) {
			anchorX = world.player.prevX;
			lastX = anchorX;
			// laneTop starts at -1.0 and hitMode at -1, meaning nothing was found. Any reachable
			// block whose horizontal span contains either side of the player span sets hitMode 0
			// and raises laneTop to the largest bottom edge, which is the lowest block.
			laneTop = -65536;
			hitMode = -1;
			int left = anchorX - world.level.items[0].halfWidth;
			int right = anchorX + world.level.items[0].halfWidth;
			for (int j = 0; j < world.bubbles.itemCount; ++j) {
				final Node block = (Node) world.bubbles.items[j];
				if (world.level.canReach(block)) {
					int blockLeft = block.prevX - block.halfWidth;
					int blockRight = block.prevX + block.halfWidth;
					if ((blockLeft <= left && left <= blockRight) || (blockLeft <= right && right <= blockRight)) {
						hitMode = 0;
						int top = block.prevY + block.halfHeight;
						if (laneTop < top) {
							laneTop = top;
						}
					}
				}
			}

			// ceilingY sits one item half width below that bottom edge. When there is no block it
			// stays near the top of the screen.
			ceilingY = laneTop + world.level.items[0].halfWidth;
		}
	}

	public final int getScreenX() {
		return (prevX >> 16) - (getSpriteWidth() >> 1) - 0
			+ world.viewOffsetX();
	}

	public final void awardPoints(int points, int targetIndex) {
		int sx, sy;

		// A negative targetIndex places the popup at the last scanned lane point. Zero or negative
		// points add nothing and show nothing.
		if (targetIndex >= 0) {
			sx = world.targets[targetIndex].posX;
			sy = world.targets[targetIndex].posY;
		} else {
			sx = lastX;
			sy = ceilingY;
		}

		if (points > 0) {
			world.addStat(0, points);
			world.spawnEffect(points * 100, 1, 0, 0, sx, sy, true, 1);
		}
	}

	public final void advanceSpeedIndex() {
		if (steerDir != 0 && speedIndex < Tuning.steerSpeeds.length - 1) {
			speedIndex++;
		}
	}

	public final void updateSlot() {
		int slot = world.effects.getLevel(2);
		if (animFrame != slot) {
			animFrame = slot;
		}
	}

	public final void draw(Graphics g) {
		int x = getScreenX();
		int y = getScreenY();
		sprite.drawImage(g, x, y, Graphics.TOP | Graphics.LEFT);

		int mode = hitMode;
		if (mode == -1 || !world.isPlaying()) {
			return;
		}

		int offsetX = world.viewOffsetX();

		int platformColorIndex = -1;
		int paletteIndex;

		if (!world.level.placed) {
			paletteIndex = world.level.currentType;
			platformColorIndex = world.level.nextType;
			if (platformColorIndex == 7) {
				platformColorIndex = 0;
			}
		} else {
			paletteIndex = world.level.nextType;
		}

		// Type 7 has no palette colour of its own, so index 0 is used in its place.
		if (paletteIndex == 7) {
			paletteIndex = 0;
		}

		final int[] palette = BubbleGame.colorRgb;

		g.setColor(palette[paletteIndex]);

		if (mode == 0) {
			// This shifts the base 8 pixels left (524288 is 8.0), so the 16-pixel chevron drawn
			// below has its tip on the player's centre line.
			anchorX -= 524288;
		}
		boolean showReticle = (world.level.currentType == 7)
			&& !world.level.placed;

		if (showReticle) {
			int centerX = world.viewOffsetX() + (lastX >> 16);
			int centerY = ceilingY >> 16;

			int radius = Tuning.steps[world.effects.getLevel(2)] >> 16;

			g.setColor(0xff0000);

			// The reticle is built from a side of two thirds of the radius taken from Tuning.steps
			// at effect level 2. Eight segments outline it, and two more lines form a cross one
			// level item in size.
			int side = ((radius << 1) / 3);
			int twoSides = (side << 1);

			int tx1 = centerX - radius;
			int tx2 = tx1 + twoSides;
			int tx3 = tx2 + side;
			int tx4 = tx3 - twoSides;

			int ty1 = centerY - radius + side;
			int ty2 = ty1 + side;
			int ty3 = ty2 + side;
			int ty4 = ty3 - twoSides;
			int ty5 = ty1 + twoSides;
			int ty6 = ty5 - side;
			int ty7 = ty4 - side;
			int ty8 = ty6 - twoSides;

			int bottomLeftX = tx1 + side;

			g.drawLine(tx1, ty1, tx1, ty2);
			g.drawLine(bottomLeftX, ty5, tx1, ty2);
			g.drawLine(bottomLeftX, ty5, tx2, ty3);
			g.drawLine(bottomLeftX + twoSides, ty6, tx2, ty3);
			g.drawLine(bottomLeftX + twoSides, ty6, tx3, ty4);
			g.drawLine(bottomLeftX + twoSides - side, ty8, tx3, ty4);
			g.drawLine(bottomLeftX + twoSides - side, ty8, tx4, ty7);
			g.drawLine(bottomLeftX + twoSides - side - twoSides, ty8 + side,
				tx4, ty7);

			g.drawLine(centerX
				- (world.level.items[0].halfWidth >> 16),
				centerY, centerX
					+ (world.level.items[0].halfWidth >> 16),
				centerY);

			g.drawLine(centerX, centerY
				- (world.level.items[0].halfHeight >> 16), centerX, centerY
				+ (world.level.items[0].halfHeight >> 16));
		} else {
			int bottomY = 0;
			int baseX = (anchorX >> 16) + offsetX;
			int baseY = laneTop >> 16;
			g.setColor(palette[paletteIndex]);
			int markX = 0;
			if (mode == 0) {
				bottomY = baseY + 12;
				int tipX = baseX + 8;
				int rightX = tipX + 8;
				// Each side of the chevron is drawn twice, one pixel apart, to make it 2 pixels
				// thick. A 3x3 square at the tip then shows the colour of the next type.
				for (int j = 0; j < 2; ++j) {
					g.drawLine(tipX - j, baseY, baseX - j, bottomY);
					g.drawLine(tipX + j, baseY, rightX + j, bottomY);
				}
				markX = tipX - 1;
			}
			int markY = bottomY - 1;
			if (platformColorIndex != -1) {
				g.setColor(palette[platformColorIndex]);
				g.fillRect(markX, markY, 3, 3);
			}
		}
	}

	public final void respawn() {
		int height = getSpriteHeight();
		// The spawn y is the sprite's top plus half its height, which is the body centre that
		// setup expects. startX comes from begin or setCameraX.
		super.setup(startX, (getScreenY() << 16)
			+ (height << 15), getSpriteWidth() << 15, height << 15, 0, 0);
		steerDir = 0;
		speedIndex = 0;

		world.level.spawnIfReady();

		hitMode = -1;
	}

	private void setSteer(int dir) {
		if (steerDir != dir) {
			speedIndex = 0;
			steerDir = dir;
		}
	}

	private int getSpriteWidth() {
		return sprite.getWidth();
	}

}
