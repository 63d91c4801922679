package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EntityList {

	public Sprite[] items;

	public int itemCount;

	public Sprite[] pool;

	public int poolCount;

	public Sprite[] removalQueue;

	public int removalCount;

	public Game game;

	public int capacity;

	public boolean[] flags;

	public int[] levels;

	public EntityList[] treasureSprites;

	public int pendingCount;

	public Animation sheet;

	public void advanceAll(int time) {
		for (int i = 0; i < itemCount; i++) {
			items[i].advance(time);
		}
	}

	public final void dispatchEvent(int event) {
		for (int i = 0; i < itemCount; i++) {
			items[i].onEvent(event);
		}
	}

	public final void removeItem(Sprite item) {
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
		sheet = new Animation(game, false, false);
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
			Sprite s = items[i];
			if (s.prevY - s.halfHeight > (game.view.bottom() << 16)) {
				scheduleRemoval((PowerUp) s);
			}
		}
		flushRemovals();
	}

	public void removeAll() {
		for (int i = 0; i < itemCount; i++) {
			scheduleRemoval((PowerUp) items[i]);
		}
		flushRemovals();
	}

	public void setPaused(boolean b) {
		active = b;

		if (!b) {
			for (int i = 0; i < itemCount; i++) {
				PowerUp p = (PowerUp) items[i];
				if (p.category == 2) {
					scheduleRemoval(p);
				}
			}

			flushRemovals();
		}
	}

	public void refreshAll() {
		for (int i = 0; i < itemCount; i++) {
			((PowerUp) items[i]).tick();
		}
	}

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
			int gem = 0;
			for (int i = 3, p = 250; i <= 6; i++) {
				if (a >= i) {
					gem += p;
				}
			}
			if (game.random.nextInt(1000) <= gem) {
				spawnTreasure(b, c);
			}
		}
	}

	public void spawnByType(int a, int b, int c) {
		if (!active) {
			return;
		}
		int vel = a > (game.viewCenterX() << 16) ? -1 : 1;
		int obj = -1;
		if (c == 6) {
			c = game.spawner.pickType();
		}
		switch (c) {
			case 0:
				obj = 2;
				break;
			case 1:
				obj = (game.random.nextBits() & 1) != 0 ? 3 : 4;
				break;
			case 2:
				obj = 0;
				break;
			case 3:
				obj = 1;
				break;
			case 4:
				if ((game.random.nextBits() & 1) != 0 && isAwaitingInput()) {
					obj = 6;
				} else {
					obj = game.spawner.pickBonus();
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
			PowerUp p = obtainItem();
			if (p != null) {
				initMotion(b, vel);
				p.launch(a, b, sheet.frameWidth(0) << 15, sheet.frameHeight(0) << 15,
					this.launchSpeed, -this.gravity, 0,
					this.launchSpin, 2, obj);
			}
		}
	}

	private void spawnTreasure(int x, int y) {
		int dx = (x > (game.viewCenterX() << 16)) ? -1 : 1;

		int type = game.random.nextInt(100) % 3;

		PowerUp p = obtainItem();
		if (p != null) {
			initMotion(y, dx);
			p.launch(x, y, treasureSprites[type].getWidth() << 15,
				treasureSprites[type].getHeight() << 15,
				launchSpeed, -this.gravity, 0, launchSpin, 1, type);
		}
	}

	private void initMotion(int y, int dx) {
		boolean air = (y >> 16) > 32;
		this.launchSpeed = dx * (65536 + this.game.random.nextInt(65536) + (air ? 65536 : 0));
		this.gravity = 65536 + (air ? 327680 : 65536);
		this.launchSpin = 65536 + this.game.random.nextInt(16384);
	}

	public void render(Graphics g) {
		int sx = game.viewOffsetX();
		for (int i = 0; i < itemCount; i++) {
			PowerUp p = (PowerUp) items[i];
			int x = (p.posX - p.halfWidth >> 16) + sx;
			int y = (p.posY - p.halfHeight >> 16);
			int frame = p.variant;
			int stateId = p.category;
			if (stateId != 2) {
				if (stateId == 1) {
					treasureSprites[p.variant].drawImage(g, x, y,
						Graphics.TOP | Graphics.LEFT);
				}
			} else {
				sheet.drawFrame(g, frame, x, y, false);
			}
		}
	}

	public int collectCollisions(Sprite[] dest, int index) {
		Sprite pc = game.player;

		for (int i = 0; i < itemCount; i++) {
			if (pc.active) {
				if (dest[index].checkPair(items[i], pc, 2)) {
					index++;
				}
			}
			if (game.chargeMeter.isActive() ? dest[index].checkPair(items[i], game.chargeMeter, 8)
				: dest[index].checkBounds(items[i], 3)) {
				index++;
			}
		}

		return index;
	}

	public boolean isAwaitingInput() {
		return (!game.gate.isOpen()) ? true : false;
	}

	public boolean isEmpty() {
		return itemCount <= 0;
	}

	public void releaseImage() {
		if (image != null) {
			image = null;
		}
	}

	public final Sprite takeFromPool() {
		if (poolCount > 0) {
			return pool[--poolCount];
		}
		return null;
	}

	private PowerUp obtainItem() {
		if (itemCount < 20) {
			Sprite s = takeFromPool();
			PowerUp p;
			if (s == null) {
				p = new PowerUp(this);
			} else {
				p = (PowerUp) s;
			}
			items[itemCount++] = p;
			return p;
		}

		return null;
	}

	public final void scheduleRemoval(Sprite item) {
		removalQueue[removalCount++] = item;
	}

	public void raiseLevel(int index) {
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
		final int index = game.random.nextInt(100) % DELAYS.length;
		final int delay = DELAYS[index];

		return delay;
	}

	public final void allocateArrays() {
		items = new Sprite[capacity];
		pool = new Sprite[capacity];
		removalQueue = new Sprite[capacity];
	}

	public void reset() {
		clearItems();
		active = true;
	}

	private EntityList(Image image) {
		this.image = image;
	}

	public EntityList(Game game, int capacity) {
		this.game = game;
		this.capacity = capacity;
	}

	public EntityList(Game game, int capacity, boolean flag) {
		this(game, capacity);
	}

	public EntityList(String path) {
		this(Animation.loadImage(path));
	}

	public void removeAnimated(PowerUp p) {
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
