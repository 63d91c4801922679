/*
 * Keeps a compacting array of live MovingBody items backed by a pool of released ones and a queue
 * of pending removals. Callers loop over items and call scheduleRemoval, then flushRemovals, so
 * the array is never shifted while a loop is reading it. The list also spawns pickups as
 * AnimatedEntity items: treasures (mode 1, drawn from treasureSprites) and sheet icons (mode 2),
 * each given a random launch from initMotion. It also collects collisions against the player and
 * the charge meter. A second kind of instance, built from an image path, only wraps one Image for
 * drawing and size queries. treasureSprites uses this kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EntityList {

	public MovingBody[] items;

	public int itemCount;

	public MovingBody[] pool;

	public int poolCount;

	public MovingBody[] removalQueue;

	public int removalCount;

	public GameScreen2 game;

	public int capacity;

	public boolean[] flags;

	public int[] levels;

	public EntityList[] treasureSprites;

	public int pendingCount;

	public LevelMenu sheet;

	public void updateAll(int time) {
		for (int i = 0; i < itemCount; i++) {
			items[i].advance(time);
		}
	}

	public final void dispatchEvent(int event) {
		for (int i = 0; i < itemCount; i++) {
			items[i].interpolate(event);
		}
	}

	/**
	 * Only the first match is removed, and it goes to the pool. The tail shifts left by one so the
	 * remaining items keep their order, and the freed last slot is nulled.
	 */
	public final void removeItem(MovingBody item) {
		for (int i = 0; i < itemCount; i++) {
			if (!items[i].equals(item)) {
				continue;
			}
			pool[poolCount++] = items[i];
			int cnt = itemCount - i - 1;
			if (cnt > 0) {
				System.arraycopy(items, i + 1, items, i, cnt);
			}
			itemCount--;
			items[itemCount] = null;
			break;
		}
	}

	public void initialize() {
		allocateArrays();
		sheet = new LevelMenu(game, false, false);
		sheet.load("/puicons.png", "/puicons.dat");
		treasureSprites = new EntityList[3];
		for (int i = 0; i < 3; i++) {
			treasureSprites[i] = new EntityList("/treasure" + (i + 1) + ".png");
		}
		levels = new int[7];
		flags = new boolean[7];
		// fill the pool up front, then release every item back into it
		int count = capacity;
		for (int i = 0; i < count; i++) {
			obtainItem();
		}
		for (int i = 0; i < itemCount; i++) {
			scheduleRemoval(items[i]);
		}
		flushRemovals();
	}

	public void removeOffscreen() {
		for (int i = 0; i < itemCount; i++) {
			MovingBody s = items[i];
			// Both sides are 16.16. An item goes once its top edge, prevY - halfHeight, is below
			// the view bottom.
			if (s.prevY - s.halfHeight > (game.view.bottom() << 16)) {
				scheduleRemoval((AnimatedEntity) s);
			}
		}
		flushRemovals();
	}

	public void removeAll() {
		for (int i = 0; i < itemCount; i++) {
			scheduleRemoval((AnimatedEntity) items[i]);
		}
		flushRemovals();
	}

	public void setPaused(boolean b) {
		active = b;

		// Turning the list off also drops any mode 2 (icon) items in flight. Treasures stay.
		if (!b) {
			for (int i = 0; i < itemCount; i++) {
				AnimatedEntity p = (AnimatedEntity) items[i];
				if (p.mode == 2) {
					scheduleRemoval(p);
				}
			}

			flushRemovals();
		}
	}

	public void refreshAll() {
		for (int i = 0; i < itemCount; i++) {
			((AnimatedEntity) items[i]).accelerate();
		}
	}

	/**
	 * Every live item goes back to the pool. Queued removals are discarded without a search, which
	 * is correct because their items have already been pooled.
	 */
	public void clearItems() {
		for (int i = 0; i < itemCount; i++) {
			pool[poolCount++] = items[i];
			items[i] = null;
		}
		itemCount = 0;
		removalCount = 0;
	}

	public final void flushRemovals() {
		for (int i = 0; i < removalCount; i++) {
			removeItem(removalQueue[i]);
			removalQueue[i] = null;
		}
		removalCount = 0;
	}

	public void resetFlags() {
		for (int i = 0; i < flags.length; i++) {
			setFlag(i, false);
		}
	}

	public void resetLevels() {
		for (int i = 0; i < levels.length; i++) {
			setLevel(i, 0);
		}
	}

	/**
	 * nextInt(3) gives 0 to 2, so the count is 3 to 5 when c is true and 2 to 4 otherwise.
	 */
	public void spawnRepeated(int a, int b, boolean c) {
		int n = game.random.nextInt(3);
		if (c) {
			n += 3;
		} else {
			n += 2;
		}
		for (int i = 0; i < n; i++) {
			spawnTreasure(a, b);
		}
	}

	public void spawnRandom(int a, int b, int c) {
		if (a > 3) {
			int chance = 0;
			// p stays 250, so each threshold from 3 to 6 that a reaches adds 250 out of 1000. For
			// example, a = 5 passes 3, 4 and 5, giving 750, and nextInt(1000) <= 750 is true for
			// 751 of the 1000 values. From a = 6 up, chance is 1000 and the spawn is certain.
			for (int i = 3, p = 250; i <= 6; i++) {
				if (a >= i) {
					chance += p;
				}
			}
			if (game.random.nextInt(1000) <= chance) {
				spawnTreasure(b, c);
			}
		}
	}

	public void spawnByType(int a, int b, int c) {
		if (!active) {
			return;
		}
		// Pickups are launched toward the horizontal centre of the view: leftward when a is right
		// of centre, rightward otherwise.
		int vel = a > (game.view.centerX() << 16) ? -1 : 1;
		int obj = -1;
		if (c == 6) {
			c = game.level.pickEnabledType();
		}
		switch (c) {
			case 0:
				obj = 2;
				break;
			case 1:
				obj = (game.random.nextRandom() & 1) != 0 ? 3 : 4;
				break;
			case 2:
				obj = 0;
				break;
			case 3:
				obj = 1;
				break;
			case 4:
				// Case 4 gives icon 6 only on a random bit while no PyramidBlocker is active.
				// Otherwise it gives a level-picked type offset by 7, or nothing if the level
				// returns -1.
				if ((game.random.nextRandom() & 1) != 0 && isAwaitingInput()) {
					obj = 6;
				} else {
					obj = game.level.pickActiveType();
					if (obj != -1) {
						obj += 7;
					}
				}
				break;
			case 5:
				obj = 5;
				break;
		}
		if (obj != -1) {
			AnimatedEntity p = obtainItem();
			if (p != null) {
				// initMotion must run first because it sets the launch fields that setupAnimated
				// reads. The final 2 marks the item as a sheet icon.
				initMotion(b, vel);
				p.setupAnimated(a, b, sheet.widthOf(0) << 15, sheet.heightOf(0) << 15,
					this.launchSpeed, -this.gravity, 0,
					this.launchSpin, 2, obj);
			}
		}
	}

	private void spawnTreasure(int x, int y) {
		int dx = (x > (game.view.centerX() << 16)) ? -1 : 1;

		// The result 0 to 2 picks the treasure image and becomes the item's type, which render
		// uses to choose the image.
		int type = game.random.nextInt(100) % 3;

		AnimatedEntity p = obtainItem();
		if (p != null) {
			initMotion(y, dx);
			p.setupAnimated(x, y, treasureSprites[type].getWidth() << 15,
				treasureSprites[type].getHeight() << 15,
				launchSpeed, -this.gravity, 0, launchSpin, 1, type);
		}
	}

	private void initMotion(int y, int dx) {
		// y is 16.16, so air means more than 32 pixels down. Such items get an extra 1.0 of
		// horizontal speed, and gravity becomes 6.0 (393216) instead of 2.0 (131072). launchSpeed
		// is dx times 1.0 to just under 2.0, plus 1.0 when air is true, and launchSpin is 1.0 to
		// just under 1.25.
		boolean air = (y >> 16) > 32;
		this.launchSpeed = dx * (65536 + this.game.random.nextInt(65536) + (air ? 65536 : 0));
		this.gravity = 65536 + (air ? 327680 : 65536);
		this.launchSpin = 65536 + this.game.random.nextInt(16384);
	}

	public void render(Graphics g) {
		int sx = game.viewOffsetX();
		for (int i = 0; i < itemCount; i++) {
			AnimatedEntity p = (AnimatedEntity) items[i];
			int x = (p.posX - p.halfWidth >> 16) + sx;
			int y = (p.posY - p.halfHeight >> 16);
			int frame = p.type;
			int stateId = p.mode;
			// Mode 1 draws the treasure image, and mode 2 draws the icon row given by type. Other
			// modes are not drawn.
			if (stateId != 2) {
				if (stateId == 1) {
					treasureSprites[p.type].drawImage(g, x, y,
						Graphics.TOP | Graphics.LEFT);
				}
			} else {
				sheet.drawRow(g, frame, x, y, false);
			}
		}
	}

	/**
	 * Each hit found is written into dest[index] and index then advances, so one item can add up
	 * to two entries. The player test uses tag 2. The second test uses the charge meter with tag 8
	 * while the meter is holding, and otherwise an intercept test with tag 3. The return value is
	 * the new fill count of dest.
	 */
	public int collectCollisions(MovingBody[] dest, int index) {
		MovingBody pc = game.player;

		for (int i = 0; i < itemCount; i++) {
			if (pc.active) {
				if (dest[index].checkCollision(items[i], pc, 2)) {
					index++;
				}
			}
			if (game.chargeMeter.isActive() ? dest[index].checkCollision(items[i], game.chargeMeter, 8)
				: dest[index].canIntercept(items[i], 3)) {
				index++;
			}
		}

		return index;
	}

	public boolean isAwaitingInput() {
		return PyramidBlocker.activeCount <= 0;
	}

	public boolean isEmpty() {
		return itemCount <= 0;
	}

	public void releaseImage() {
		if (image != null) {
			image = null;
		}
	}

	public final MovingBody takeFromPool() {
		if (poolCount > 0) {
			// The pool is taken in LIFO order, returning the most recently released body.
			return pool[--poolCount];
		}
		return null;
	}

	private AnimatedEntity obtainItem() {
		// A hard cap of 20 live items applies. Callers get null beyond it and skip the spawn.
		if (itemCount < 20) {
			MovingBody s = takeFromPool();
			AnimatedEntity p;
			if (s == null) {
				p = new AnimatedEntity(this);
			} else {
				p = (AnimatedEntity) s;
			}
			items[itemCount++] = p;
			return p;
		}

		return null;
	}

	public final void scheduleRemoval(MovingBody item) {
		removalQueue[removalCount++] = item;
	}

	public void raiseLevel(int index) {
		// Levels saturate at 2.
		levels[index] = Math.min(levels[index] + 1, 2);
	}

	public int getLevel(int index) {
		return levels[index];
	}

	public boolean isFlagSet(int index) {
		return flags[index];
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int randomDelay() {
		// Any of the six DELAYS entries can be picked. Because 100 is not a multiple of 6, the
		// first four are slightly more likely.
		final int index = game.random.nextInt(100) % DELAYS.length;
		final int delay = DELAYS[index];

		return delay;
	}

	public final void allocateArrays() {
		items = new MovingBody[capacity];
		pool = new MovingBody[capacity];
		removalQueue = new MovingBody[capacity];
	}

	public void reset() {
		clearItems();
		active = true;
	}

	/**
	 * In an image-only instance, game and the arrays stay null, so only the image methods apply to
	 * it.
	 */
	private EntityList(Image image) {
		this.image = image;
	}

	public EntityList(GameScreen2 game, int capacity) {
		this.game = game;
		this.capacity = capacity;
	}

	public EntityList(GameScreen2 game, int capacity, boolean flag) {
		this(game, capacity);
	}

	public EntityList(String path) {
		this(LevelMenu.loadImage(path));
	}

	public void removeAnimated(AnimatedEntity p) {
		scheduleRemoval(p);
	}

	public void setLevel(int index, int level) {
		levels[index] = level;
	}

	public void setFlag(int index, boolean value) {
		flags[index] = value;
	}

	public void drawImage(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	public void drawRegion(Graphics g, int sx, int sy, int sw, int sh,
		int x, int y) {
		try {
			g.drawRegion(image, sx, sy, sw, sh, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {}
	}

	public static int[] DELAYS = { 250, 1000, 2000, 2500, 3000, 4000 };

	private Image image;

	private boolean active;

	private int launchSpeed;

	private int gravity;

	private int launchSpin;

}
