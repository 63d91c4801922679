package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas under GameScreen: the frame loop, keys, the menu engine, texts, records, sound and the play world.
 */
public abstract class GameScreen2 extends Canvas implements Runnable, GameListener {
   // logical keys: a bit each in the key masks
   public static final int ACTION_SPECIAL = 0;
   public static final int ACTION_DOWN = 1;
   public static final int ACTION_LEFT = 2;
   public static final int ACTION_RIGHT = 3;
   public static final int ACTION_FIRE = 4;
   public static final int ACTION_SOFT_LEFT = 5;
   public static final int ACTION_SOFT_RIGHT = 6;
   /**
    * As a mask every bit is set, so isKeyPressed(anyKey) is true for any key that got a bit. That
    * includes star (bit 10), pound (bit 11) and the other digits (bit 12).
    */
   public static final int anyKey = -1;
   private static boolean pointerDown;
   private static boolean pointerPending;
   private int keysHeld;
   private int keysPending;
   private int keysPressed;
   private final Vector typedKeys = new Vector();
   private boolean running = true;

   // the play world
   public BubbleGame bubbles;
   public Level level;
   public PlayerController player;
   public ChargeMeter chargeMeter;
   public PyramidBlocker blocker;
   public Scorpion[] scorpions;
   public EntityList effects;
   public EntityList progress;
   public LevelMenu view;
   public LevelMenu gates;
   public LevelMenu rules;
   public LevelMenu random = new LevelMenu(System.currentTimeMillis());
   public MovingBody[] targets;
   public int[] offsetX;
   public int[] offsetY;
   public static int[] dirX;
   public static int[] dirY;
   public int state;
   public int ballsToSpawn;
   public int overlayState;
   public int playMode;
   public int layoutMode;
   public boolean returnToGame;
   public boolean replaying;
   public int comboCount;
   public int timeLeft;

   // menus
   public LevelMenu currentMenu;
   public int menuId = -1;
   public int pendingMenuId = -1;
   public char[] leftSoftkeyText;
   public char[] rightSoftkeyText;
   private char[] shownLeft;
   private char[] shownRight;
   public int rowHeight;
   public int hintWidth;
   public int hintHeight;
   public char[][] footerLines = new char[0][];
   public char[][] infoLines = new char[0][];
   public LevelMenu defaultFont;
   public char[] nameBuffer = new char[0];
   public boolean cursorShown;
   public int maxNameLength;
   private LevelMenu building;
   private Vector buildItems;
   private int menuTime;
   private int tickTime;
   private int blinkTime;
   private int lastTypedKey;
   private long lastTypedAt;
   private int scrollFirst;
   private int scrollRows;
   private int scrollTotal;

   // records
   public int score;
   public int levelStartScore;
   public int recordScore;
   public int recordLevel;
   public int maxLevel;
   public int currentLevel;
   public char[] savedName;
   public boolean storedFlag;
   public int ballsDestroyed;
   private final boolean[][] awards = new boolean[3][12];
   private final int[] records = new int[8];
   private byte[] gameData;
   private byte[] optionData;

   // sound
   private Player[] players;
   private boolean soundOn;

   // cheats
   private Vector cheats = new Vector();
   private String typedCode = "";

   // online
   public boolean onlineDisabled;
   public GameScreen2 nameDialog = this;
   public int nameDialogTarget = 37;
   private final boolean online = this.initOnline();
   private final LevelMenu onlineQueue = new LevelMenu();
   private final LevelMenu[] onlineTables = new LevelMenu[2];
   private final int[] onlineTableText = new int[]{-1, -1};
   private int onlineText = -1;
   private String onlineReply = "";
   private String pendingName;
   private int onlineReturn = 3;

   public GameScreen2() {
      this.setFullScreenMode(true);
      this.currentMenu = new LevelMenu(false, false, false, false, false, false);
      this.currentMenu.setBase(-1);
   }

   // ---- hooks that GameScreen implements ----
   public abstract void processEvents(int elapsed);

   public abstract void paintState(Graphics g);

   public abstract void paintMenu(Graphics g, LevelMenu menu);

   public abstract LevelMenu buildStateMenu(int menuId, int previousMenu);

   public abstract void onMenuCommand(LevelMenu menu, int menuId);

   public abstract void onMenuItemEvent(LevelMenu menu, int menuId, Object source);

   public abstract void onMenuKey(LevelMenu menu, int target);

   public abstract void onInterrupt();

   public abstract void onKeyLeft();

   public abstract void onKeyRight();

   public abstract void onMenuBlink(int menuId);

   public abstract void handleKeyEvent(int command);

   public abstract void handleCheatCode(String code);

   public abstract void loadGame(DataInputStream in);

   public abstract boolean saveGame(DataOutputStream out);

   public abstract void loadSettings(DataInputStream in);

   public abstract boolean saveSettings(DataOutputStream out);

   public abstract char[][] wrapText(char[] text, char[][] args);

   public abstract void setTiming(long pausedAt, long shift);

   public abstract void layoutMetrics();

   public abstract int drawSoftkeyGlyph(Graphics g, char glyph, int x, int y);

   public abstract int getFrameDelay();

   public abstract int getScreenHeight();

   public abstract void replaceState(int state);

   public abstract void pushState(int state);

   public abstract int popState(boolean apply);

   // ---- frame loop ----
   public void run() {
      // Each frame sleeps the frame delay minus the time the frame took, but at least 1 ms.
      // Example: with delay 50 and a 35 ms frame, it sleeps 15. A frame over 50 still sleeps 1, so
      // the loop always yields.
      long last = System.currentTimeMillis();
      while(this.running) {
         long now = System.currentTimeMillis();
         int elapsed = (int)(now - last);
         last = now;
         synchronized(this) {
            // Presses since the last frame become this frame's keysPressed in one step under the
            // lock. A key event arriving mid-frame lands in the next frame and is not lost.
            this.keysPressed = this.keysPending;
            this.keysPending = 0;
            pointerDown = pointerPending;
            pointerPending = false;
         }

         try {
            // A RuntimeException in a frame is printed, and the loop goes on with the next frame.
            this.processEvents(elapsed);
         } catch (RuntimeException e) {
            e.printStackTrace();
         }

         this.repaint();
         this.serviceRepaints();
         long spent = System.currentTimeMillis() - now;
         try {
            Thread.sleep(Math.max(1L, (long)this.getFrameDelay() - spent));
         } catch (InterruptedException ignored) {
         }
      }
   }

   public void stop() {
      this.running = false;
      // Only sound slot 0 is stopped here.
      this.stopSound(0);
   }

   protected void paint(Graphics g) {
      this.paintState(g);
   }

   public void tick() {
      this.onlineQueue.replay(this);
      this.tickTime += this.getFrameDelay();
      while(!this.typedKeys.isEmpty()) {
         int code = ((Integer)this.typedKeys.elementAt(0)).intValue();
         this.typedKeys.removeElementAt(0);
         this.typeKey(code);
      }
   }

   public void paintScreen(Graphics g) {
      this.paintMenu(g, this.currentMenu);
   }

   // ---- keys and pointer ----
   private int keyBit(int keyCode) {
      // Soft keys -6 and -7 and the digit keys are matched before getGameAction, so 2, 4, 5, 6 and
      // 8 always move and fire. A code with no action gets no bit, except the remaining digits,
      // which get bit 12.
      switch(keyCode) {
      case -6:
         return 1 << ACTION_SOFT_LEFT;
      case -7:
         return 1 << ACTION_SOFT_RIGHT;
      case KEY_STAR:
         return 1 << 10;
      case KEY_POUND:
         return 1 << 11;
      case KEY_NUM2:
         return 1 << ACTION_SPECIAL;
      case KEY_NUM8:
         return 1 << ACTION_DOWN;
      case KEY_NUM4:
         return 1 << ACTION_LEFT;
      case KEY_NUM6:
         return 1 << ACTION_RIGHT;
      case KEY_NUM5:
         return 1 << ACTION_FIRE;
      default:
         int action = 0;
         try {
            // getGameAction throws IllegalArgumentException for a code that is not a key code. The
            // action then stays 0.
            action = this.getGameAction(keyCode);
         } catch (IllegalArgumentException ignored) {
         }

         switch(action) {
         case UP:
            return 1 << ACTION_SPECIAL;
         case DOWN:
            return 1 << ACTION_DOWN;
         case LEFT:
            return 1 << ACTION_LEFT;
         case RIGHT:
            return 1 << ACTION_RIGHT;
         case FIRE:
            return 1 << ACTION_FIRE;
         default:
            return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 1 << 12 : 0;
         }
      }
   }

   protected synchronized void keyPressed(int keyCode) {
      // while a name is typed, the digits are letters, not moves
      int bit = this.isEditing() && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 0 : this.keyBit(keyCode);
      this.keysHeld |= bit;
      this.keysPending |= bit;
      // Every press is queued for typeKey in tick(), including digits that got no bit, so names
      // and codes still see them.
      this.typedKeys.addElement(new Integer(keyCode));
   }

   protected synchronized void keyReleased(int keyCode) {
      this.keysHeld &= ~this.keyBit(keyCode);
   }

   protected synchronized void keyRepeated(int keyCode) {
      this.keysHeld |= this.keyBit(keyCode);
   }

   protected void pointerPressed(int x, int y) {
      pointerPending = true;
   }

   public static boolean isPointerPressed() {
      return pointerDown;
   }

   public boolean isKeyPressed(int mask) {
      return (this.keysPressed & mask) != 0;
   }

   public boolean isKeyDown(int key) {
      // A press counts for the frame it landed in even if the key was released before that frame
      // ran. keysHeld alone would already have lost it.
      return ((this.keysHeld | this.keysPressed) & 1 << key) != 0;
   }

   // digits and '#' typed as text: cheat codes and names
   private void typeKey(int code) {
      // A code starts with '#', and digits are only appended after it, so every registered cheat
      // must begin with "#". Each new '#' starts over.
      if(code == KEY_POUND) {
         this.typedCode = "#";
      } else if(code >= KEY_NUM0 && code <= KEY_NUM9 && this.typedCode.length() > 0) {
         this.typedCode = this.typedCode + (char)code;
         boolean prefix = false;
         for(int i = 0; i < this.cheats.size(); ++i) {
            prefix |= ((String)this.cheats.elementAt(i)).startsWith(this.typedCode);
         }

         // The digit that breaks every prefix resets the code and then falls through below. On the
         // name screen it is typed as a letter.
         if(!prefix) {
            this.typedCode = "";
         } else {
            // a digit of a code is text: it does not also move, fire or confirm (5 would quit menu 21)
            synchronized(this) {
               this.keysPressed &= ~this.keyBit(code);
               this.keysPending &= ~this.keyBit(code);
            }

            // A complete code is cleared before handleCheatCode runs, so the handler starts from
            // an empty code.
            if(this.cheats.contains(this.typedCode)) {
               String typed = this.typedCode;
               this.typedCode = "";
               this.handleCheatCode(typed);
               return;
            }
         }
      }

      if(this.isEditing() && code >= KEY_NUM0 && code <= KEY_NUM9 && this.typedCode.length() == 0) {
         this.typeNameChar(code);
      }
   }

   private void typeNameChar(int code) {
      // Multi-tap: the same digit again within 1000 ms cycles the last character through its key's
      // letters and wraps round. Another digit, or a pause, appends a new character. Example: 2,
      // 2, 2 quickly gives "C", while 2, pause, 2 gives "AA". At maxNameLength a new key is not
      // appended.
      String[] letters = new String[]{" 0", ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
      String keys = letters[code - KEY_NUM0];
      long now = System.currentTimeMillis();
      int length = this.nameBuffer.length;
      if(code == this.lastTypedKey && now - this.lastTypedAt < 1000L && length > 0) {
         // indexOf is -1 when the last character is not on this key, for example in a loaded name,
         // so it becomes the key's first letter.
         int next = (keys.indexOf(this.nameBuffer[length - 1]) + 1) % keys.length();
         this.nameBuffer[length - 1] = keys.charAt(next);
      } else if(length < this.maxNameLength) {
         char[] longer = new char[length + 1];
         System.arraycopy(this.nameBuffer, 0, longer, 0, length);
         longer[length] = keys.charAt(0);
         this.nameBuffer = longer;
      }

      this.lastTypedKey = code;
      this.lastTypedAt = now;
      this.showMenu(this.menuId);
   }

   public boolean isEditing() {
      // Menus 25 and 38 are name entry, where digits type letters.
      return this.menuId == 25 || this.menuId == 38;
   }

   public void deleteChar() {
      if(this.nameBuffer.length > 0) {
         char[] shorter = new char[this.nameBuffer.length - 1];
         System.arraycopy(this.nameBuffer, 0, shorter, 0, shorter.length);
         this.nameBuffer = shorter;
      }

      this.showMenu(this.menuId);
   }

   // ---- lifecycle ----
   public void hideNotify() {
      AppContext context = AppContext.getInstance();
      // frozenTime -1 means running. Only the first hide records the time, so repeated hides don't
      // move the freeze point, and showNotify shifts the timers by the whole time away.
      if(context.frozenTime == -1L) {
         context.frozenTime = System.currentTimeMillis();
         this.onInterrupt();
         this.stopSound(0);
      }
   }

   public void showNotify() {
      AppContext context = AppContext.getInstance();
      if(context != null && context.frozenTime != -1L) {
         long now = System.currentTimeMillis();
         this.setTiming(context.frozenTime, now - context.frozenTime);
         context.frozenTime = -1L;
      }
   }

   public void exitApp() {
      this.stop();
      AppContext.getMidlet().notifyDestroyed();
   }

   public void openUrl(String url) {
      try {
         if(AppContext.getMidlet().platformRequest(url)) {
            this.exitApp();
         }
      } catch (Exception ignored) {
      }
   }

   public int getScreenWidth() {
      return this.getWidth();
   }

   public void drawRegion(Graphics g, EntityList image, int sx, int sy, int w, int h, int x, int y) {
      image.drawRegion(g, sx, sy, w, h, x, y);
   }

   // ---- menus ----
   public void beginMenu(int menuId, int flags, char[] title, char[] leftLabel, int leftAction, char[] rightLabel, int rightAction) {
      this.building = new LevelMenu(false, false, false, false, false, false);
      this.building.setBase(menuId);
      this.building.setKind(flags);
      this.building.sendLines(title == null ? null : this.wrapText(title, (char[][])null));
      this.building.setLabelAlt(leftLabel, leftAction);
      this.building.setLabel(rightLabel, rightAction);
      this.buildItems = new Vector();
   }

   public void addMenuItem(int menuId, int itemId, char[] text, char[][] args, int action) {
      this.buildItems.addElement(new Object[]{this.wrapText(text, args), new Integer(itemId), new Integer(action)});
   }

   public LevelMenu finishMenu() {
      LevelMenu menu = this.building;
      int count = this.buildItems.size();
      menu.initArrays(count);
      for(int i = 0; i < count; ++i) {
         Object[] item = (Object[])this.buildItems.elementAt(i);
         menu.setLevelLines(i, (char[][])item[0], ((Integer)item[1]).intValue());
         menu.setLevelValue(i, ((Integer)item[2]).intValue());
      }

      menu.resetRows();
      this.building = null;
      return menu;
   }

   public void showMenu(int menuId) {
      // Layout metrics are computed when the first menu is shown, because builders need rowHeight.
      if(this.rowHeight == 0) {
         this.layoutMetrics();
      }

      LevelMenu shown = this.currentMenu;
      int selected = shown.getCurrentRow();
      LevelMenu menu = this.buildStateMenu(menuId, this.menuId);
      if(menu == null) {
         return;
      }

      // Rebuilding the same list (type 1) keeps the highlighted row if the new list still has it.
      if(menu != shown && menuId == shown.getRow() && menu.getMaskedRow() == 1 && selected < menu.getGlyphTable().length && selected != menu.getCurrentRow()) {
         menu.setCurrentRow(selected);
      }

      // A different menu restarts its timeout and its blink.
      if(menu != shown) {
         this.menuTime = 0;
         this.blinkTime = 0;
      }

      this.currentMenu = menu;
      this.menuId = menu.getRow();
      if(menu != shown && (menu.getMaskedRow() == 128 || menu.getMaskedRow() == 256) && this.isAtEnd()) {
         this.currentMenu = menu = this.buildStateMenu(this.menuId, this.menuId); // a page that fits: its builder drops the "more" key
      }

      // Soft-key labels are compared by reference, so a builder returning the same array keeps the
      // current text.
      if(menu != shown || menu.getLeftLabel() != this.shownLeft) {
         this.leftSoftkeyText = this.shownLeft = menu.getLeftLabel();
      }

      if(menu != shown || menu.getRightLabel() != this.shownRight) {
         this.rightSoftkeyText = this.shownRight = menu.getRightLabel();
      }
   }

   public void openSubmenu(int menuId) {
      this.pendingMenuId = this.menuId;
      this.showMenu(menuId);
   }

   public void prepareMenu(int menuId) {
      this.pendingMenuId = menuId;
   }

   public void updateMenu(int elapsed) {
      LevelMenu menu = this.currentMenu;
      int id = this.menuId;
      int type = menu.getMaskedRow();
      this.menuTime += elapsed;
      this.blinkTime += elapsed;
      // The blink period is the menu's own delay, else 500 ms while a name is edited and 1000 ms
      // otherwise. On the name screen each blink rebuilds the menu, which draws or hides the
      // cursor.
      int period = menu.hasDelay() ? menu.delay : (this.isEditing() ? 500 : 1000);
      if(this.blinkTime >= period) {
         this.blinkTime = 0;
         this.cursorShown = !this.cursorShown;
         this.onMenuBlink(id);
         if(this.isEditing()) {
            this.showMenu(this.menuId);
         }
      }

      // state[8] is a timeout in ms. When it expires, the menu goes on through handleKeyEvent
      // before any key is read this frame.
      int timeout = menu.getState()[8];
      if(timeout > 0 && this.menuTime >= timeout) {
         this.menuTime = 0;
         this.handleKeyEvent(id);
         return;
      }

      // Types 16, 32 and 64 take any key or a pointer tap, and nothing else.
      if(type == 32 || type == 64 || type == 16) {
         if(this.isKeyPressed(anyKey) || isPointerPressed()) {
            this.handleKeyEvent(id);
         }
         return;
      }

      if(type == 2 && this.leftSoftkeyText == null && this.rightSoftkeyText == null && this.isKeyPressed(anyKey)) {
         this.selectItem(menu); // a message without soft keys ("press any key") goes on with any key
         return;
      }

      if(this.isKeyPressed(1 << ACTION_SOFT_LEFT)) {
         this.pressSoftkey(menu, this.leftSoftkeyText);
      } else if(this.isKeyPressed(1 << ACTION_SOFT_RIGHT)) {
         this.pressSoftkey(menu, this.rightSoftkeyText);
      } else if(this.isKeyPressed(1 << ACTION_FIRE)) {
         // On lists (types 1 and 8), or when there is no left soft key, fire picks the highlighted
         // item. Elsewhere it stands for the left soft key.
         if(type == 1 || type == 8 || this.leftSoftkeyText == null) {
            this.selectItem(menu);
         } else {
            this.pressSoftkey(menu, this.leftSoftkeyText);
         }
      } else if(this.isKeyPressed(1 << ACTION_SPECIAL | 1 << ACTION_DOWN)) {
         boolean up = this.isKeyPressed(1 << ACTION_SPECIAL);
         if(type == 1 || type == 8) {
            if(up) {
               menu.nextRow();
            } else {
               menu.prevRow();
            }
         } else {
            // Text pages scroll one row at a time, kept between 0 and total minus visible rows.
            // When everything fits, both bounds are 0.
            this.scrollFirst = Math.max(0, Math.min(this.scrollFirst + (up ? -1 : 1), this.scrollTotal - this.scrollRows));
         }

         this.showMenu(id);
      } else if(this.isKeyPressed(1 << ACTION_LEFT)) {
         this.onKeyLeft();
      } else if(this.isKeyPressed(1 << ACTION_RIGHT)) {
         this.onKeyRight();
      }
   }

   private void pressSoftkey(LevelMenu menu, char[] label) {
      if(label != null) {
         int action = menu.labelValue(label);
         // A soft key with action -2 picks the highlighted item, as fire would.
         if(action == -2) {
            this.selectItem(menu);
         } else {
            this.act(menu, action, label);
         }
      }
   }

   private void selectItem(LevelMenu menu) {
      int[] actions = menu.getLevelCounts();
      int index = menu.getCurrentRow();
      // An item action of -1, or a row past the actions, goes to onMenuCommand. For a soft key, by
      // contrast, -1 is an item event carrying the label.
      int action = actions != null && index < actions.length ? actions[index] : -1;
      if(action == -1) {
         this.onMenuCommand(menu, this.menuId);
      } else {
         this.act(menu, action, (Object)null);
      }
   }

   private void act(LevelMenu menu, int action, Object label) {
      // An action of 0 or above names a menu for onMenuKey. -1 sends the label as source to
      // onMenuItemEvent, -2 is a command, and -3 or any other value does nothing.
      if(action >= 0) {
         this.onMenuKey(menu, action);
      } else if(action == -1) {
         this.onMenuItemEvent(menu, this.menuId, label);
      } else if(action == -2) {
         this.onMenuCommand(menu, this.menuId);
      }
   }

   // the text scroller of pages and tables
   public void startScroll(int areaHeight, int lineCount, int rowHeight, int startOffset, boolean loop) {
      this.scrollFirst = startOffset;
      // rowHeight must be above zero. At least one row is visible even when the area is shorter
      // than a row.
      this.scrollRows = Math.max(1, areaHeight / rowHeight);
      this.scrollTotal = lineCount;
   }

   public void resetScroll() {
      this.scrollFirst = 0;
   }

   public void setScrollRange(int visibleRows, int totalRows) {
      this.scrollRows = Math.max(1, visibleRows);
      this.scrollTotal = totalRows;
   }

   public void nextPage() {
      // Pages forward and stops with the last page full. Example: with 12 rows and 5 visible, the
      // first row goes 0, then 5, then 7 (showing rows 7 to 11), and stays at 7.
      this.scrollFirst = Math.max(0, Math.min(this.scrollFirst + this.scrollRows, this.scrollTotal - this.scrollRows));
   }

   public int firstVisibleRow() {
      return this.scrollFirst;
   }

   public int visibleRowCount() {
      return this.scrollRows;
   }

   public int scrollOffset() {
      return this.scrollFirst * this.rowHeight;
   }

   public boolean isAtStart() {
      return this.scrollFirst <= 0;
   }

   public boolean isAtEnd() {
      // This is true from the start when all rows fit.
      return this.scrollFirst + this.scrollRows >= this.scrollTotal;
   }

   // ---- texts and languages ----
   public static char[] text(int id) {
      return LevelMenu.lookupText(id);
   }

   public static void loadTexts(int table) {
      LevelMenu.loadCharTable(table, "/texts.dat");
   }

   public static void selectTextSet(int table) {
      LevelMenu.clearGlyphs(table);
   }

   public static char[][] wrapLines(LevelMenu font, char[] text, int width, char[][] args) {
      return LevelMenu.splitLines(font, LevelMenu.fillPlaceholders(text, args), width);
   }

   public static String formatNumber(long value, char[] prefix, String suffix, char[] plus, char[] minus, char groupSeparator, char decimalSeparator) {
      // Digits are grouped in threes from the right, and the prefix comes before the sign.
      // Example: -1234567 with prefix "", minus "-", group ',' and suffix "" gives "-1,234,567".
      String digits = Long.toString(Math.abs(value));
      StringBuffer out = new StringBuffer();
      out.append(prefix);
      if(value < 0L) {
         out.append(minus);
      }

      for(int i = 0; i < digits.length(); ++i) {
         if(i > 0 && (digits.length() - i) % 3 == 0) {
            out.append(groupSeparator);
         }

         out.append(digits.charAt(i));
      }

      return out.append(suffix).toString();
   }

   public static boolean hasLanguages() {
      return LevelMenu.glyphCount() > 1;
   }

   public static int languageCount() {
      return LevelMenu.glyphCount();
   }

   public static char[] languageName(int index) {
      return LevelMenu.glyphOf(index);
   }

   public static int getLanguage() {
      return LevelMenu.getFontOverride();
   }

   public static void setLanguage(int index) {
      LevelMenu.setFontOverride(index);
   }

   public boolean allowLanguageChange() {
      return hasLanguages();
   }

   public static void initResources() {
      LevelMenu.loadLangs();
      LevelMenu.initTimers(10);
   }

   // ---- records ----
   private static boolean store(String name, byte[] data) {
      // Each store holds one record, id 1. The first save adds it and later saves overwrite it.
      // The store is closed even when writing fails, and any failure returns false.
      try {
         RecordStore records = RecordStore.openRecordStore(name, true);
         try {
            if(records.getNumRecords() == 0) {
               records.addRecord(data, 0, data.length);
            } else {
               records.setRecord(1, data, 0, data.length);
            }
         } finally {
            records.closeRecordStore();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static byte[] fetch(String name) {
      try {
         // Opening with create true makes an empty store on first run. An empty or unreadable
         // store gives null, which loadSaved and loadOptions skip.
         RecordStore records = RecordStore.openRecordStore(name, true);
         try {
            return records.getNumRecords() == 0 ? null : records.getRecord(1);
         } finally {
            records.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }

   public boolean saveRecords(int recordId) {
      // Award 10 (kind 1) is set when every progress level from index 1 up is at least 2; index 0
      // is not checked. Once set, it stays set.
      boolean worlds = this.progress != null;
      for(int i = 1; worlds && i < this.progress.levels.length; ++i) {
         worlds = this.progress.getLevel(i) >= 2;
      }

      this.setAward(10, 1, this.hasAward(10, 1) || worlds);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         this.saveGame(new DataOutputStream(bytes));
      } catch (RuntimeException e) {
         return false;
      }

      return store("game", bytes.toByteArray());
   }

   public boolean saveOptions(int recordId) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         this.saveSettings(new DataOutputStream(bytes));
      } catch (RuntimeException e) {
         return false;
      }

      return store("options", bytes.toByteArray());
   }

   public void loadRecords() {
      this.gameData = fetch("game");
      this.optionData = fetch("options");
   }

   public void loadSaved() {
      if(this.gameData != null) {
         try {
            this.loadGame(new DataInputStream(new ByteArrayInputStream(this.gameData)));
            // The cast holds only for GameScreen. A failing load is printed, and whatever it had
            // read before failing stays.
            this.nameBuffer = ((GameScreen)this).playerName; // name entry offers the saved name
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void loadOptions() {
      if(this.optionData != null) {
         try {
            this.loadSettings(new DataInputStream(new ByteArrayInputStream(this.optionData)));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void resetOptions() {
      this.storedFlag = false;
      this.ballsDestroyed = 0;
   }

   public void resetProgress() {
      this.maxLevel = 0;
      this.currentLevel = 0;
      this.score = 0;
      this.levelStartScore = 0;
      this.setHighlightedRank(-1); // the new career has no row in the high-score table yet
      this.setPlayerBestScore(0);
      if(this.progress != null) {
         this.progress.resetLevels();
         this.progress.resetFlags();
      }
   }

   public void setRecord(int id, int value) {
      // A negative id clears all records. Otherwise a record only rises, keeping the highest value
      // given.
      if(id < 0) {
         for(int i = 0; i < this.records.length; ++i) {
            this.records[i] = 0;
         }
      } else if(value > this.records[id]) {
         this.records[id] = value;
      }
   }

   public void setScores(int score, int levelStartScore) {
      this.score = score;
      this.levelStartScore = levelStartScore;
   }

   public int getScore(boolean total) {
      // Example: score 1500 with levelStartScore 1000 gives 1500 as the total and 500 for this
      // level.
      return total ? this.score : this.score - this.levelStartScore;
   }

   public void setAward(int award, int kind, boolean value) {
      // kind runs 0 to 2 and award 0 to 11, by the array's size.
      this.awards[kind][award] = value;
   }

   public boolean hasAward(int award, int kind) {
      return this.awards[kind][award];
   }

   public char[] getPlayerName(boolean online) {
      return this.savedName == null ? new char[0] : this.savedName;
   }

   public boolean skipsNameEntry() {
      return false;
   }

   // ---- sound ----
   public boolean isSoundOn() {
      return this.soundOn;
   }

   public void setSoundOn(boolean on) {
      this.soundOn = on;
      if(!on && this.players != null) {
         for(int slot = 0; slot < this.players.length; ++slot) {
            this.stopSound(slot);
         }
      }
   }

   public void initSounds(int slots) {
      this.players = new Player[slots];
   }

   public boolean isSoundLoaded(int slot) {
      // initSounds must run first.
      return this.players[slot] != null;
   }

   public void loadSound(String resource, String type, int slot) {
      try {
         // Realized and prefetched at load, so start() during play does not wait. A failed load
         // leaves the slot null, and playMusic and stopSound then skip it.
         Player player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), type);
         player.realize();
         player.prefetch();
         this.players[slot] = player;
      } catch (Throwable e) {
         // the device cannot play it: the game goes on silently
      }
   }

   public void playMusic(int slot, int loops) {
      if(this.soundOn && this.players != null && this.players[slot] != null) {
         try {
            Player player = this.players[slot];
            // The player is stopped and rewound first, so a playing sound restarts from the
            // beginning. loops of 0 or less becomes -1, which MMAPI plays until stopped.
            player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(loops <= 0 ? -1 : loops);
            player.start();
         } catch (Throwable ignored) {
         }
      }
   }

   public void stopSound(int slot) {
      if(this.players != null && this.players[slot] != null) {
         try {
            this.players[slot].stop();
         } catch (Throwable ignored) {
         }
      }
   }

   // ---- cheats ----
   public void registerCheat(String code) {
      this.cheats.addElement(code);
   }

   public void finishCheatSetup() {
      this.typedCode = "";
   }

   // in-game codes are on once #749761 has set progress flag 0, the one flag no bonus level uses; saved with the game
   public boolean cheatsEnabled() {
      return this.progress != null && this.progress.isFlagSet(0);
   }

   // ---- online ----
   // The score service at the JAD's UNITYENTRYPOINT. Menus: 37 logs in (after the name dialog, menu 38),
   // 49 is the online menu, 39 and 40 the tables, 57 sends the score after a level, 58 and 59 rate the game.
   // Each request runs on its own thread, which posts the answer on onlineQueue; tick() replays it here.
   private boolean initOnline() {
      // Runs as a field initializer, before the constructor body. Without UNITYENTRYPOINT there
      // are no online features. With it, a missing user id or a non-numeric UNITYDEVICEID keeps
      // the menus but sets onlineDisabled. Trimming a missing property throws, so that case lands
      // there too. Those screens then show text 134 and send nothing.
      javax.microedition.midlet.MIDlet midlet = BubbleGame.midlet;
      if(midlet == null || midlet.getAppProperty("UNITYENTRYPOINT") == null) {
         return false;
      }

      this.layoutMode = 2;
      try {
         String tag = midlet.getAppProperty("UNITYUSERTAG");
         midlet.getAppProperty(tag == null ? "UNITYUSERID" : tag.trim()).trim();
         Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim());
      } catch (RuntimeException e) {
         this.onlineDisabled = true;
      }

      return true;
   }

   public boolean hasOnlineFeatures() {
      return this.online;
   }

   // leaves an online screen: reached by its OK, no or cancel, and by GameScreen.handleCommand on a timeout
   public void onlineCommand(int command) {
      // Text 116 means the server refused the name with a reply, so OK goes back to the name
      // dialog instead of leaving.
      if(command == 37 && this.onlineText == 116) {
         this.nameDialog.open(this.nameDialogTarget);
      } else if(command == 37) {
         this.showMenu(this.onlineReturn);
      } else if(command == 57) {
         this.replaceState(11);
      } else if(command == 59) {
         this.showMenu(49);
      }
   }

   public void onlineSelect(int menuId, int choice) {
      if(menuId == 49 && choice == 2) {
         this.onlineReturn = 49;
         this.nameDialog.open(this.nameDialogTarget);
      } else if(menuId == 39 || menuId == 40) {
         this.nextPage();
         this.showMenu(menuId);
      } else if(menuId == 58) {
         this.request(59, choice, (String)null);
         this.showMenu(59);
      }
   }

   public void onlineMenuEvent(LevelMenu menu, int menuId, Object source) {
      GameScreen screen = (GameScreen)this;
      if(menuId == 38 && source == screen.getClearLabel()) {
         this.deleteChar();
      } else if(menuId == 38 && source == screen.getOkLabel()) {
         this.pendingName = new String(this.nameBuffer).trim();
         this.showMenu(this.nameDialogTarget);
      } else if(menuId == 38) {
         this.showMenu(this.onlineReturn);
      } else if(menuId == 57 && source == screen.getYesLabel()) {
         this.request(57, screen.getSubmittedScore(), new String(this.getPlayerName(true)));
         this.showMenu(57);
      } else if(menuId == 37 || menuId == 57 || menuId == 59) {
         this.onlineCommand(menuId);
      }
   }

   public LevelMenu buildOnlineMenu(int menuId, int previousMenu) {
      GameScreen screen = (GameScreen)this;
      LevelMenu menu;
      switch(menuId) {
      case 37:
      case 57:
      case 59: {
         // Menu 59 is left out because onlineSelect starts its request before showing it, and a
         // reset here would replace the waiting text 72 with the question. Menu 57 entered afresh
         // asks first (-1). After Yes, its request sets 132, and the rebuild comes with
         // previousMenu 57, so nothing is reset.
         if(menuId != previousMenu && menuId != 59) {
            this.onlineText = this.onlineDisabled ? 134 : -1;
            this.onlineReply = "";
            if(menuId == 37 && !this.onlineDisabled) {
               boolean typed = this.pendingName != null;
               this.request(37, typed ? 0 : 1, typed ? this.pendingName : new String(this.getPlayerName(true)));
               this.pendingName = null;
            }
         }

         int id = this.onlineText;
         boolean ask = id == -1;
         // Yes and No while asking. While waiting (72) or sending (132) there is no left key, so
         // the soft keys cannot leave before the answer; otherwise OK. The right key is No only
         // while asking.
         char[] left = ask ? screen.getYesLabel() : (id == 72 || id == 132 ? null : screen.getOkLabel());
         // The body is question 133 while asking, or the text id when above 0, followed by the
         // server's reply. Id 0 shows the reply alone, such as the name after a login. The score
         // fills the text's placeholder.
         String body = (ask || id > 0 ? new String(text(ask ? 133 : id)) + "\n" : "") + this.onlineReply;
         this.beginMenu(menuId, 2, text(menuId == 37 ? 40 : (menuId == 57 ? 71 : 75)), left, -1, ask ? screen.getNoLabel() : null, -1);
         this.addMenuItem(menuId, 0, body.trim().toCharArray(), new char[][]{Integer.toString(screen.getSubmittedScore()).toCharArray()}, -3);
         menu = this.finishMenu();
         // A finished login closes itself after 3000 ms.
         if(menuId == 37 && id == 0) {
            menu.setTimeout(3000);
         }

         return menu;
      }
      case 38: {
         // With an empty name there is no OK and the right key cancels. Otherwise OK sends and the
         // right key deletes a character. The '*' after the name is the blinking cursor.
         boolean empty = this.nameBuffer.length == 0;
         String name = new String(this.nameBuffer) + (this.cursorShown ? "*" : " ");
         this.beginMenu(38, 4, text(70), empty ? null : screen.getOkLabel(), empty ? -3 : -1, empty ? screen.getCancelLabel() : screen.getClearLabel(), -1);
         this.addMenuItem(38, 0, text(117), (char[][])null, -3);
         this.addMenuItem(38, 1, name.toCharArray(), (char[][])null, -3);
         menu = this.finishMenu();
         menu.setCurrentRow(1);
         return menu;
      }
      case 39:
      case 40: {
         int tab = menuId - 39;
         // A table is fetched on entering from another menu, or when it has none yet (-1).
         // Switching between 39 and 40 reuses a table already asked for.
         if(previousMenu != 39 && previousMenu != 40 || this.onlineTableText[tab] < 0) {
            this.request(menuId, 0, (String)null);
         }

         // On the last page the confirm key that turns the page is dropped.
         boolean end = previousMenu == menuId && this.isAtEnd();
         this.beginMenu(menuId, 128, text(tab == 0 ? 119 : 128), end ? null : screen.getConfirmLabel(), end ? -3 : -2, screen.getCancelLabel(), 49);
         LevelMenu table = this.onlineTables[tab];
         // Table text 0 means data: the rows, plus one line for extraCount. Any other value is a
         // message, such as 72 while waiting or 129 for an empty table.
         if(this.onlineTableText[tab] != 0) {
            this.addMenuItem(menuId, 0, text(this.onlineTableText[tab]), (char[][])null, -3);
         } else {
            for(int i = 0; i < table.count; ++i) {
               this.addMenuItem(menuId, i, screen.formatScoreLine(table.counters[i], table.names[i].toCharArray(), table.ids[i]), (char[][])null, -3);
            }

            if(table.extraCount > 0) {
               this.addMenuItem(menuId, table.count, text(78), new char[][]{Integer.toString(table.extraCount).toCharArray()}, -3);
            }
         }

         return this.finishMenu();
      }
      case 49:
         this.beginMenu(49, 1, text(69), screen.getOkLabel(), -2, screen.getCancelLabel(), 6);
         this.addMenuItem(49, 0, text(119), (char[][])null, 39);
         this.addMenuItem(49, 1, text(128), (char[][])null, 40);
         this.addMenuItem(49, 2, text(70), (char[][])null, -1);
         this.addMenuItem(49, 3, text(75), (char[][])null, 58);
         menu = this.finishMenu();
         // Coming back from a table, the name dialog or rating highlights that row. Coming from
         // menu 6, the first row stays.
         if(previousMenu != 6) {
            menu.setCurrentRow(previousMenu == 40 ? 1 : (previousMenu >= 58 ? 3 : (previousMenu == 37 || previousMenu == 38 ? 2 : 0)));
         }

         return menu;
      case 58:
         this.beginMenu(58, 131073, text(75), screen.getOkLabel(), -2, screen.getCancelLabel(), 49);
         for(int rating = 1; rating <= 5; ++rating) {
            this.addMenuItem(58, rating, Integer.toString(rating).toCharArray(), (char[][])null, -1);
         }

         menu = this.finishMenu();
         menu.sendSummaries(wrapLines(screen.getFont(), text(118), 80, (char[][])null));
         return menu;
      default:
         return this.currentMenu;
      }
   }

   // the name dialog: menu 38 edits the online name, then shows target (menu 37) to register it
   public void open(int target) {
      if(this.onlineDisabled) {
         this.showMenu(target);
         return;
      }

      this.nameBuffer = new String(this.getPlayerName(true)).toCharArray();
      this.showMenu(38);
   }

   // starts a request for an online screen (37, 39, 40, 57 or 59) on its own thread
   private void request(final int job, final int value, final String name) {
      if(job == 39 || job == 40) {
         // The waiting text 72 is set before the thread starts, so the screen shows it at once.
         // The answer comes back through onlineQueue, and tick() applies it on the game thread.
         this.onlineTableText[job - 39] = 72;
      } else {
         this.onlineText = job == 57 ? 132 : 72;
         this.onlineReply = "";
      }

      new Thread() {
         public void run() {
            // Any Throwable on the network thread ends as text 73 with no reply. -1 means network
            // posted the answer itself.
            int textId = 73;
            StringBuffer reply = new StringBuffer();
            try {
               textId = GameScreen2.this.network(job, value, name, reply);
            } catch (Throwable e) {
               reply.setLength(0);
            }

            if(textId >= 0) {
               GameScreen2.this.onlineQueue.sendNumbered(job, reply.toString(), textId);
            }
         }
      }.start();
   }

   // on the network thread: returns the text id of the answer, or -1 when it posted the answer itself
   private int network(int job, int value, String name, StringBuffer reply) {
      switch(job) {
      case 37:
         // value 1 uses the name the server already has, if there is one. Otherwise the given name
         // is registered. A refusal with reply text gives 116 (back to the name dialog); one
         // without gives 73.
         if(value == 1 && BubbleGame.lookupUserProp("name", reply) > 0 && reply.length() > 0) {
            name = reply.toString();
         } else {
            reply.setLength(0);
            int result = BubbleGame.registerUser(name, (String)null, reply);
            if(result <= 0) {
               result = reply.length();
               reply.setLength(0);
               return result > 0 ? 116 : 73;
            }
         }

         reply.setLength(0);
         reply.append(name);
         // The accepted name is posted to be saved, and returned as the reply with text 0.
         this.onlineQueue.sendCaption(name);
         return 0;
      case 57:
         return BubbleGame.submitHighScore(value, name, (String)null, reply) > 0 ? 74 : 73;
      case 59:
         return BubbleGame.rateGame(value, (String)null) > 0 ? 76 : 73;
      default:
         LevelMenu table = new LevelMenu();
         // Menu 39 asks for list 1 and menu 40 for list 0, ten entries each.
         DataInputStream in = BubbleGame.fetchHighScores(job == 39 ? 1 : 0, 10, (String)null);
         int total = in == null ? -1 : table.readRecords(in);
         if(total < 0) {
            return 73;
         }

         this.onlineQueue.sendEntry(job, table, table.title, total);
         return -1;
      }
   }

   // a table read for menu 39 or 40
   public void sendEntry(int id, LevelMenu level, String text, int b) {
      this.onlineTables[id - 39] = level;
      // A table with no entries shows text 129.
      this.onlineTableText[id - 39] = b > 0 ? 0 : 129;
      this.sendSetFocus(id);
   }

   // a request for menu id ended: value is the text id to show (0: the reply alone), text the server's reply
   public void sendNumbered(int id, String text, int value) {
      if(id == 39 || id == 40) {
         this.onlineTableText[id - 39] = value;
      } else {
         this.onlineText = value;
         this.onlineReply = text;
      }

      this.sendSetFocus(id);
   }

   // the online name the server knows: kept with the saved game
   public void sendCaption(String name) {
      this.savedName = name.toCharArray();
      this.saveRecords(-1);
   }

   // shows menu id again with what came in, if it is on screen
   public void sendSetFocus(int n) {
      // An answer for a menu no longer shown is kept, and appears when that menu is shown again.
      if(this.menuId == n) {
         this.showMenu(n);
      }
   }

   // the network thread posts only sendEntry, sendNumbered and sendCaption: the others have nothing to act on here
   public void sendItem(int id, int b, String text) {
   }

   public void sendRecord(int id, int b, String text) {
   }

   public void sendRemove(int n) {
   }

   public void sendClear(int n) {
   }

   public void sendText(int id, String text) {
   }

   public void sendOffset(int x, int y) {
   }

   public void sendSpan(int r, int v4) {
   }

   public void sendChoices(int id, String[] choices) {
   }

   public void sendSetTitle(int n) {
   }

   public void sendTitled(int id, String name, String text) {
   }

   // ---- play ----
   private static final int STEP = 65536;
   private static final int[] MODE_TEXTS = new int[]{53, 46, 52, 7, 47, 49, 50, 48};
   private MovingBody[] hits;
   private final int[] counters = new int[4];
   private final int[] stats = new int[8];
   private final boolean[] flags = new boolean[4];
   private final int[][] popups = new int[6][4];
   private boolean active = true;
   private int modeShown = -1;
   private int modeTime;
   private int modesUsed;
   private int hintX = -1;
   private int hintY;
   private int hintDirection;
   private Node lastScarab;
   private boolean gameDone;

   public abstract LevelMenu getFont();

   public abstract char[] getCancelLabel();

   public abstract char[] getOkLabel();

   public abstract char[] getRetryLabel();

   public abstract char[] getStartLabel();

   public abstract void drawLabels(Graphics g, char[] left, char[] right);

   public abstract void setHighlightedRank(int rank);

   public abstract void setPlayerBestScore(int score);

   public void loadGraphics() {
      this.view = new LevelMenu(this);
      this.view.layout(this);
      this.view.extraCount = this.getScreenHeight() - 8;
      this.gates = new LevelMenu(this, false, false);
      this.gates.createBranches();
      this.bubbles = new BubbleGame(this, 120);
      this.bubbles.initialize();
      this.level = new Level(this, 2);
      this.level.initialize();
      this.player = new PlayerController(this);
      this.player.init();
      this.chargeMeter = new ChargeMeter(this);
      this.blocker = new PyramidBlocker(this);
      this.blocker.init();
      this.scorpions = new Scorpion[2];
      for(int i = 0; i < this.scorpions.length; ++i) {
         this.scorpions[i] = new Scorpion(this);
         this.scorpions[i].init();
      }

      this.effects = new EntityList(this, 20);
      this.effects.initialize();
      this.progress = new EntityList(this, 0);
      this.progress.levels = new int[7];
      this.progress.flags = new boolean[7];
      this.hits = new MovingBody[64];
      for(int i = 0; i < this.hits.length; ++i) {
         this.hits[i] = new MovingBody(this);
      }

      // the walls: left, right, top and the bottom that falling items leave by
      int width = 128 << 16;
      // The field is 128 pixels wide. Each wall's dirX/dirY points into the field: left +x, right
      // -x, top +y, bottom -y.
      this.offsetX = new int[]{0, width, 0, 0};
      this.offsetY = new int[]{0, 0, this.getOffsetY() << 16, this.getScreenHeight() << 16};
      dirX = new int[]{1, -1, 0, 0};
      dirY = new int[]{0, 0, 1, -1};
   }

   public void loadLevels() {
      this.rules = this.gates.loadLevel(this.currentLevel);
   }

   // event 8, queued after prepareLevel has read the level's rules
   public boolean loadEvent(int event) {
      // Returns false when the rules or the level's paths were not loaded; state is then left as
      // it was.
      if(this.rules == null) {
         return false;
      }

      this.bubbles.clearBalls();
      this.bubbles.resetFlags();
      this.bubbles.loadPaths(this.rules.selected);
      if(this.bubbles.freeSlots == null) {
         return false;
      }

      this.level.clearAgents();
      this.level.resetFlags();
      this.effects.reset();
      this.effects.resetFlags();
      this.chargeMeter.init();
      this.blocker.reset();
      this.blocker.attachTo(0);
      for(int i = 0; i < this.scorpions.length; ++i) {
         this.scorpions[i].spawn();
      }

      this.state = 2;
      this.lastScarab = null;
      this.spawnChains();
      this.level.clearItems();
      this.player.begin();
      this.player.respawn();
      return true;
   }

   public void prepareLevel() {
      this.rules = this.gates.loadLevel(this.currentLevel);
      // A retried level starts over from the score it was entered with.
      this.score = this.levelStartScore;
      if(this.levelStartScore == 0) {
         // a new run: it has no row in the high-score table yet
         this.setHighlightedRank(-1);
         this.setPlayerBestScore(0);
      }

      // The level number is shown counting from 1, out of 20, since currentLevel stops at 19.
      char[][] args = new char[][]{Integer.toString(this.currentLevel + 1).toCharArray(), "20".toCharArray()};
      this.infoLines = this.wrapText(text(57), args);
   }

   public void startLevel() {
      // Only timed levels (isFixed) have a clock, read from the rules in ms.
      this.timeLeft = this.rules != null && this.rules.isFixed() ? this.rules.cursor : 0;
      this.modeShown = -1;
      this.hintX = -1;
   }

   public void resetRound() {
      this.comboCount = 0;
      for(int i = 0; i < this.counters.length; ++i) {
         this.counters[i] = 0;
      }

      for(int i = 0; i < this.stats.length; ++i) {
         this.stats[i] = 0;
      }

      for(int i = 0; i < this.flags.length; ++i) {
         this.flags[i] = false;
      }

      for(int i = 0; i < this.popups.length; ++i) {
         this.popups[i][3] = 0;
      }

      this.active = true;
   }

   // feeds the entry paths with new groups while the level has balls left to give
   private void spawnChains() {
      // No new group is spawned while the last one is still in play on the entry path and short of
      // its length.
      int entry = this.bubbles.freeSlots[0];
      for(int i = 0; i < this.bubbles.ballCount; ++i) {
         if(this.bubbles.balls[i] == this.lastScarab && this.lastScarab.path == entry && this.lastScarab.distance < this.bubbles.getPathLength(entry)) {
            return;
         }
      }

      if(this.ballsToSpawn > 0 && this.bubbles.ballCount < this.bubbles.balls.length) {
         // Room is counted at 8 px per ball, minus one, and is at least 1. Example: a 200 px path
         // gives room for 24, so with 30 waiting balls, 24 spawn now.
         int room = Math.max(1, (this.bubbles.getPathLength(entry) >> 16) / 8 - 1);
         int count = Math.min(this.ballsToSpawn, room);
         this.bubbles.spawnBall(count, count * 8, 1);
         this.lastScarab = this.bubbles.balls[this.bubbles.ballCount - 1];
         // Timed levels never use up ballsToSpawn, so groups keep coming until the clock ends.
         if(!this.rules.isFixed()) {
            this.ballsToSpawn -= count;
         }
      }
   }

   public void updateGame(int elapsed) {
      if(this.state == 8) {
         this.finishRound(8);
         return;
      }

      // Either soft key pauses, before the clock moves.
      if(this.isKeyPressed(1 << ACTION_SOFT_LEFT | 1 << ACTION_SOFT_RIGHT)) {
         this.pauseGame();
         return;
      }

      this.modeTime -= elapsed;
      // When the clock runs out, a timed level ends as survived (result 2), not lost.
      if(this.rules.isFixed()) {
         this.timeLeft -= elapsed;
         if(this.timeLeft <= 0) {
            this.timeLeft = 0;
            this.finishRound(2);
            return;
         }
      }

      // Everything moves one step first. Then hits are resolved, then the balls are collected for
      // blocker and scorpion hits, and only after that are matches resolved.
      this.player.steer();
      this.player.advance(STEP);
      this.level.updateAll(STEP);
      this.effects.updateAll(STEP);
      this.effects.refreshAll();
      this.effects.removeOffscreen();
      this.bubbles.updateAll(STEP);
      this.bubbles.releaseImage();
      this.blocker.advance(STEP);
      this.blocker.deactivate();
      for(int i = 0; i < this.scorpions.length; ++i) {
         this.scorpions[i].advance(STEP);
         this.scorpions[i].update();
      }

      this.chargeMeter.updateState();
      this.chargeMeter.checkStart();
      this.collide();
      Node[] origins = this.bubbles.collectBalls();
      this.blocker.checkHits(origins, origins.length);
      for(int i = 0; i < this.scorpions.length; ++i) {
         this.scorpions[i].checkHits(origins, origins.length);
      }

      this.bubbles.resolveMatches();
      if(this.level.itemCount > 0) {
         this.player.scanPlatforms();
      } else {
         this.player.hitMode = -1;
      }

      this.level.spawnIfReady();
      if(this.state == 2) {
         this.spawnChains();
         // The level is cleared when nothing is left to spawn and no ball remains, checked only in
         // state 2.
         if(this.ballsToSpawn <= 0 && this.bubbles.ballCount == 0) {
            this.finishRound(5);
         }
      }
   }

   // collects this frame's hits, earliest first, and hands each body its first one
   private void collide() {
      // a shot already on its way into a chain (pathActive) hits nothing more
      int count = this.level.pathActive ? 0 : this.level.collectCollisions(this.hits, 0);
      count = this.effects.collectCollisions(this.hits, count);
      for(int i = 1; i < count; ++i) {
         // Insertion sort on velocityY, ascending. It is stable, so hits with equal velocityY keep
         // the order they were collected in: level hits before effect hits.
         for(int j = i; j > 0 && this.hits[j].velocityY < this.hits[j - 1].velocityY; --j) {
            MovingBody swap = this.hits[j];
            this.hits[j] = this.hits[j - 1];
            this.hits[j - 1] = swap;
         }
      }

      // Only a body's first hit in this order reaches onCollide, and later hits with the same
      // parent are dropped this frame. While active is false, hits are still collected but none is
      // delivered.
      for(int i = 0; i < count; ++i) {
         MovingBody hit = this.hits[i];
         boolean first = true;
         for(int j = 0; j < i; ++j) {
            first &= this.hits[j].parent != hit.parent;
         }

         if(first && this.active) {
            hit.parent.onCollide(hit);
         }
      }
   }

   public void paintPlay(Graphics g) {
      int width = this.getWidth();
      g.setClip(0, 0, width, this.getHeight());
      g.setColor(0xE8D090);
      g.fillRect(0, 0, width, this.getHeight());
      // Balls and scorpions are drawn layer by layer over 16 layers, so each depth interleaves
      // both.
      for(int layer = 0; layer < 16; ++layer) {
         this.bubbles.paintBalls(g, layer);
         for(int i = 0; i < this.scorpions.length; ++i) {
            this.scorpions[i].draw(g, layer);
         }
      }

      this.gates.drawBranches(g);
      this.blocker.render(g);
      this.player.draw(g);
      if(this.level.itemCount > 0 && this.level.currentType >= 0 && this.level.nextType >= 0) {
         this.level.render(g);
      }

      this.effects.render(g);
      this.chargeMeter.draw(g);
      LevelMenu font = this.getFont();
      for(int i = 0; i < this.popups.length; ++i) {
         int[] popup = this.popups[i];
         if(popup[3] > 0) {
            // Popups age in paint: each paint moves one up 1 px and takes one of its 10 frames.
            --popup[3];
            popup[2] -= 65536;
            char[] points = ("+" + popup[0]).toCharArray();
            font.drawChars(g, points, 0, points.length, this.viewOffsetX() + (popup[1] >> 16), popup[2] >> 16, 17);
         }
      }

      char[] line = this.wrapText(text(27), new char[][]{Integer.toString(this.score).toCharArray()})[0];
      font.drawChars(g, line, 0, line.length, 2, 1, 20);
      if(this.rules.isFixed()) {
         // Seconds round up, so the clock reads 0:01 until the time is over. Example: 61000 ms
         // shows "1:01" and 59001 ms shows "1:00".
         int seconds = (this.timeLeft + 999) / 1000;
         String clock = seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
         line = this.wrapText(text(28), new char[][]{clock.toCharArray()})[0];
         font.drawChars(g, line, 0, line.length, width - 2, 1, 24);
      }

      if(this.modeTime > 0 && this.modeShown >= 0) {
         // Types above 7 show the text for type 7.
         line = text(MODE_TEXTS[Math.min(this.modeShown, 7)]);
         font.drawChars(g, line, 0, line.length, width >> 1, 60, 17);
      }

      if(this.hintX >= 0) {
         char[] arrow = this.hintDirection == 2 ? new char[]{'<'} : new char[]{'>'};
         font.drawChars(g, arrow, 0, 1, this.hintX, this.hintY, 20);
         // The hint is drawn for one frame only, so it must be given again each frame to stay.
         this.hintX = -1;
      }

      this.drawLabels(g, (char[])null, this.getCancelLabel());
   }

   public void pauseGame() {
      this.pushState(9);
   }

   public void resumeGame() {
      this.state = 2;
      this.resumeTimers();
   }

   public void resumeFromPause() {
      this.resumeTimers();
   }

   private void resumeTimers() {
      for(int i = 0; i < 10; ++i) {
         LevelMenu.resumeTimer(i);
      }
   }

   public void stopGame() {
      for(int i = 0; i < 10; ++i) {
         LevelMenu.pauseTimer(i);
      }

      this.stopSound(0);
   }

   public void releaseGame() {
      this.level.clearAgents();
      this.effects.clearItems();
      this.blocker.reset();
   }

   public void clearGame() {
      this.bubbles.clearBalls();
      this.bubbles.resetFlags();
      this.state = 0;
      this.ballsToSpawn = 0;
   }

   // the level's result: 5 cleared, 2 time over (a timed level is survived), 8 lost
   public void finishRound(int result) {
      this.state = 8;
      this.stopGame();
      // A loss goes to state 12 without saving or advancing.
      if(result == 8) {
         this.replaceState(12);
         return;
      }

      // The next level starts from this score. Awards, once set, stay set.
      this.levelStartScore = this.score;
      this.setAward(0, 1, true);
      this.setAward(6, 1, this.hasAward(6, 1) || this.stats[3] == 0);
      this.setAward(7, 1, this.hasAward(7, 1) || this.rules.isFixed());
      this.setAward(8, 1, this.hasAward(8, 1) || this.flags[2]);
      if(this.score > this.recordScore) {
         this.recordScore = this.score;
      }

      this.recordLevel = Math.max(this.recordLevel, this.currentLevel + 1);
      // Level 19 is the last. Finishing it sets award 11 and gameDone, and currentLevel stays at
      // 19.
      boolean last = this.currentLevel >= 19;
      this.setAward(11, 1, this.hasAward(11, 1) || last);
      this.maxLevel = Math.max(this.maxLevel, Math.min(this.currentLevel + 1, 19));
      this.currentLevel = Math.min(this.currentLevel + 1, 19);
      this.gameDone = last;
      this.saveRecords(-1);
      this.replaceState(17);
   }

   public void skipLevel() {
      this.finishRound(5);
   }

   public boolean tryWin() {
      if(this.state != 2) {
         return false;
      }

      this.finishRound(5);
      return true;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   // menus 27 (level complete) and 28 (level failed)
   public LevelMenu buildResultMenu(int menuId) {
      boolean won = menuId == 27;
      this.beginMenu(menuId, 1, text(won ? 21 : 22), this.getOkLabel(), -2, (char[])null, -3);
      this.addMenuItem(menuId, 0, text(won ? 30 : 29), (char[][])null, -1);
      this.addMenuItem(menuId, 1, text(26), (char[][])null, -1);
      this.addMenuItem(menuId, 2, text(27), new char[][]{Integer.toString(this.score).toCharArray()}, -3);
      return this.finishMenu();
   }

   public void resultMenuSelect(int menuId) {
      if(this.currentMenu.currentCount() == 0) {
         // Row 0 goes to state 4 after the last level is won, else to 13. The other rows go to 3
         // after a win and 2 after a loss.
         this.replaceState(this.gameDone && menuId == 27 ? 4 : 13);
      } else {
         this.replaceState(menuId == 27 ? 3 : 2);
      }
   }

   public void resultMenuEvent(int menuId, Object source) {
      this.resultMenuSelect(menuId);
   }

   // menu 53: the pause menu
   public LevelMenu buildPauseMenu(int menuId, int previousMenu) {
      this.beginMenu(53, 1, text(24), this.getOkLabel(), -2, (char[])null, -3);
      this.addMenuItem(53, 0, text(25), (char[][])null, -1);
      this.addMenuItem(53, 1, text(this.isSoundOn() ? 16 : 17), (char[][])null, -1);
      this.addMenuItem(53, 2, text(36), (char[][])null, -1);
      this.addMenuItem(53, 3, text(26), (char[][])null, -1);
      return this.finishMenu();
   }

   public void pauseMenuSelect(LevelMenu menu, int menuId) {
      // Row 0 resumes. Row 1 toggles sound, saves it and rebuilds the menu to show the new label.
      // Row 2 drops the pause and goes to state 13. The rest go to state 2.
      switch(menu.currentCount()) {
      case 0:
         this.popState(true);
         break;
      case 1:
         this.setSoundOn(!this.isSoundOn());
         this.saveOptions(-1);
         this.showMenu(53);
         break;
      case 2:
         this.popState(false);
         this.replaceState(13);
         break;
      default:
         this.replaceState(2);
      }
   }

   public void pauseMenuEvent(int menuId) {
      this.popState(true);
   }

   public void pauseMenuKey(int target) {
      this.showMenu(target);
   }

   public void setState(int state) {
      this.state = state;
   }

   public boolean isPlaying() {
      return this.state == 2;
   }

   public boolean canSpawn() {
      return this.state == 2;
   }

   public void spawnEffect(int points, int multiplier, int bonus, int extra, int x, int y, boolean world, int style) {
      // Example: 100 points times 3, plus 50, gives 350, all of it added to the score.
      int gained = points * multiplier + bonus;
      this.score += gained;
      int[] popup = this.popups[0];
      // Takes the popup with the fewest frames left: an unused one (0) if there is one, else the
      // oldest.
      for(int i = 1; i < this.popups.length; ++i) {
         if(this.popups[i][3] < popup[3]) {
            popup = this.popups[i];
         }
      }

      popup[0] = gained;
      // Without world coordinates, the popup is centered on the view, 64 px down.
      popup[1] = world ? x : this.view.centerX() << 16;
      popup[2] = world ? y : 64 << 16;
      popup[3] = 10;
      if(style == 4) {
         this.setRecord(7, this.records[7] + 1);
         this.setAward(5, 1, this.hasAward(5, 1) || this.records[7] >= 10);
      }
   }

   public void addStat(int stat, int amount) {
      this.stats[stat] += amount;
      if(stat == 0) {
         this.ballsDestroyed += amount;
         this.setAward(1, 1, this.hasAward(1, 1) || this.ballsDestroyed >= 100);
         this.setAward(2, 1, this.hasAward(2, 1) || this.ballsDestroyed >= 1000);
         this.setAward(3, 1, this.hasAward(3, 1) || this.ballsDestroyed >= 2000);
      }
   }

   public int getCounter(int counter) {
      return this.counters[counter];
   }

   public void incrementCounter(int counter) {
      ++this.counters[counter];
      this.comboCount = this.counters[2];
      // Set when counter 2 reaches 4, since 4 + 1 >= 5.
      this.setAward(4, 1, this.hasAward(4, 1) || this.counters[2] + 1 >= 5);
   }

   public void resetCounter(int counter) {
      this.counters[counter] = 0;
   }

   public void resetCombo() {
      this.counters[1] = 0;
      this.comboCount = 0;
   }

   // option 0: whether a match drops a power-up, one time in value
   public boolean checkOption(int option, int value) {
      return this.random.nextInt(value) == 0;
   }

   public void setBallsToSpawn(int count) {
      this.ballsToSpawn = count;
   }

   public void addExplosion(int count, int source) {
      this.addStat(0, count);
      if(count > 0) {
         this.spawnEffect(count * 100, 1, 0, 0, 0, 0, false, 1);
      }
   }

   public void triggerEnd(boolean won) {
      this.finishRound(won ? 5 : 8);
   }

   public void showArrow(int direction) {
      this.hintDirection = direction;
   }

   public void showHint(int direction, int x, int y) {
      this.hintDirection = direction;
      this.hintX = x;
      this.hintY = y;
   }

   public void setFlag(int flag, boolean value) {
      this.flags[flag] = value;
   }

   public void setMode(int type) {
      this.modeShown = type;
      this.modeTime = 1500;
      // One bit per mode, with types from 7 up sharing bit 7. Award 9 is set once all eight (255)
      // have been shown.
      this.modesUsed |= 1 << Math.min(type, 7);
      this.setAward(9, 1, this.hasAward(9, 1) || this.modesUsed == 255);
   }

   public int viewOffsetX() {
      return this.view.cursor;
   }

   public int getOffsetY() {
      return 0;
   }

   public static int findSegment(int[] table, int value, int from, int to) {
      // Binary search in ascending table[from..to-1]. It returns the last index whose entry is <=
      // value. That is at most to - 2, because high starts at to - 1, and it is from - 1 when
      // value is below table[from]. Example: for {0, 10, 25, 40}, from 0, to 4, value 12 gives 1,
      // 50 gives 2 and -5 gives -1.
      int low = from;
      int high = to - 1;
      while(low < high) {
         int middle = low + high >> 1;
         if(table[middle] <= value) {
            low = middle + 1;
         } else {
            high = middle;
         }
      }

      return low - 1;
   }
}
