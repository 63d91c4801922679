/*
 * Runs a horizontal catch line that rises from just below the view to half a player-sprite height
 * above the view bottom, holds there, then sinks back and switches off. The field phase drives
 * everything: 0 is off, 1 is rising, 2 is holding (the only phase where isActive is true), and 3
 * is sinking. release, trigger and checkStart move between phases, updateState steps barY by one
 * pixel per call, and draw shows the line whenever phase is not 0. LevelMenu timer 1 is started
 * when the line arrives and is restarted by another release while holding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChargeMeter extends MovingBody {

	private int phase;

	private int barY;

	private int minY;

	private GameScreen2 world;

	public ChargeMeter(GameScreen2 world) {
		this.world = world;
	}

	public final void updateState() {
		if (phase == 0) {
			return;
		}
		switch (phase) {
			default:
				break;
			case 1:
				// barY is in whole pixels, and rising means decreasing y, clamped at minY. The
				// timer starts only on the call that reaches minY.
				barY = Math.max(barY - 1, minY);
				if (barY == minY) {
					phase = 2;
					LevelMenu.markStart(1);
					break;
				}
				break;
			case 3:
				// The limit is re-read on every step, so the line sinks to wherever the view
				// bottom is now.
				int limit = getLimitY();
				barY = Math.min(barY + 1, limit);
				if (limit == barY) {
					phase = 0;
					break;
				}
				break;
		}
	}

	public final void release() {
		if (phase == 0) {
			phase = 1;
			return;
		}
		if (phase == 2) {
			LevelMenu.markStart(1);
			return;
		}
		if (phase == 3) {
			phase = 1;
			return;
		}
	}

	public final void trigger() {
		if (isActive() || phase == 1) {
			phase = 3;
			return;
		}
	}

	public final void checkStart() {
		int n = Tuning.catchLineTimes[world.effects.getLevel(3)];
		// The hold time comes from Tuning.catchLineTimes, indexed by effect level 3. Once the
		// elapsed time on timer 1 passes it, the line starts sinking.
		if (isActive() && LevelMenu.elapsed(1) > n) {
			phase = 3;
		}
	}

	public final void draw(Graphics g) {
		int x = world.view.scrollX;
		int w = world.view.selected;
		if (phase != 0) {
			int color = g.getColor();
			g.setColor(0x008000);
			g.drawLine(x, barY, x + w, barY);
			g.setColor(color);
		}
	}

	public final void init() {
		phase = 0;
		barY = getLimitY();
		// Positions are in pixels here and are shifted into 16.16 fixed point for setup. A width
		// of getScreenWidth() << 15 is half the screen width, and 1 << 15 is half a pixel of
		// height.
		minY = world.view.bottom() - (world.player.getSpriteHeight() >> 1);
		super.setup(world.view.centerX() << 16, barY << 16,
			world.getScreenWidth() << 15, 1 << 15, 0, 0);
	}

	private int getLimitY() {
		return world.view.bottom() + 1;
	}

	public final boolean isActive() {
		return phase == 2;
	}

}
