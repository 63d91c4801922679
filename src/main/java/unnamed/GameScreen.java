/*
 * Runs the front end of a game on a 128 by 128 pixel screen on top of GameScreen2. An integer
 * state stack names the active screen, and every change goes through changeState, which queues
 * loading events, runs entry actions and picks a menu id to show. processEvents is called each
 * frame: it drains queued events for about 100 ms, then advances loading and waiting states once
 * the queue is idle, so state 0 leads to the boot load in state 1 and from there to the menus in
 * state 6. buildStateMenu creates the LevelMenu for a menu id and sizes its item area, and
 * paintMenu and paintState draw it with the shared font, row height and hint metrics from
 * layoutMetrics. Selections and softkeys come back through onMenuCommand and onMenuItemEvent, and
 * scores, progress and awards are written and read in one fixed order by saveGame and loadGame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameScreen2 implements Runnable, GameListener {
   /**
    * Set by paintMenu to the number of item lines that fit in the list window. It is static, so it
    * holds the value from the most recent list paint.
    */
   public static int visibleLines;
   /**
    * Guards registration of font 73 from "/story". Event 14 registers it and sets this flag, so a
    * later event 6 skips it; being static, the flag stays set for the life of the class.
    */
   public static boolean storyLoaded = false;
   /**
    * Set by submitScore to the last score handed in, online or offline. setScoreValues resets it
    * to 0, and it becomes -1 when the post-game score pages end.
    */
   private int submittedScore;
   /**
    * Countdown shown in menu 1. Event 3 sets it to 10, and each blink of menu 1 lowers it by one.
    */
   private int secondsLeft;
   /**
    * True when the MIDlet has a "UNITYGAMECATALOGURL" property; only then does the main menu get
    * its item 4.
    */
   private boolean hasCatalogUrl;
   /**
    * While true, processEvents leaves the event queue alone. In states 1 to 4 and 14, a key press
    * restores savedTitleLines to the current menu and clears the flag; onInterrupt sets and clears
    * it in states 2 to 4.
    */
   private boolean awaitingReply;
   /**
    * Circular buffer of pending event ids. eventHead indexes the oldest entry, eventCount counts
    * the pending ones, and the array is null whenever the queue has been drained.
    */
   private int[] eventQueue;
   private int eventHead;
   private int eventCount;
   /**
    * Number of events queued since the queue last became empty; it is the denominator of
    * getProgressFraction. It is cleared when a new batch starts and by an idle call of
    * processEvents, not when the last event runs, so a finished batch reads as full progress until
    * the next call.
    */
   private int progressTotal;
   /**
    * State history, with stateStack[stateStackTop] as the current state. The array has 10 slots,
    * so nesting more than nine pushes throws ArrayIndexOutOfBoundsException.
    */
   private int[] stateStack;
   private int stateStackTop;
   /**
    * The 18 codes "#1177" followed by world 1 to 6 and stage 1 to 3. They are built in event 1 and
    * accepted only on menu 21.
    */
   private String[] levelCodes;
   /**
    * Six codes, one per bonus slot, accepted on the main menu; the code at index i unlocks
    * progress slot i + 1.
    */
   private String[] bonusCodes;
   /**
    * Event 14 points this field and the next two at the same LevelMenu as font.
    */
   private LevelMenu primaryMenu;
   private LevelMenu secondaryMenu;
   private LevelMenu tertiaryMenu;
   /**
    * Second LevelMenu, made from font id 73; paintMenu draws locked rows of the level list with
    * it.
    */
   private LevelMenu storyMenu;
   /**
    * Image centred on the boot screen. It is created in state 0 and dropped on entering states 2
    * to 6.
    */
   private EntityList playIcon;
   /**
    * Loaded by event 15 and drawn by type-64 menus; command 5 drops it.
    */
   private EntityList splashImage;
   /**
    * Menu id (1, 3 or 5) that was on screen when onInterrupt pushed state 16. changeState shows it
    * again on the way from state 16 back to 6.
    */
   private int returnMenuId;
   /**
    * Height and top of the list area below the title and subtitle. buildStateMenu works them out
    * and paintMenu uses them for the menu built last.
    */
   public int itemAreaHeight;
   /**
    * Space the top and bottom scroll hints need, set by layoutMetrics. When less than this is left
    * under the visible rows, paintMenu gives up one or two rows for hints.
    */
   public int scrollThreshold;
   /**
    * Parallel to highScoreNames and kept in descending score order; a new entry goes above any
    * existing entry it beats strictly.
    */
   public int[] highScores;
   public char[][] highScoreNames;
   /**
    * 1-based rank of the last insertion by submitScore. It is -1 when the score made no rank and 0
    * after setScoreValues.
    */
   public int insertRank;
   public int playerBestScore;
   /**
    * 1-based rank of the player's own row, highlighted in type-128 menus; -1 means the player has
    * no row. It is saved as a single byte.
    */
   public int highlightedRank;
   /**
    * Set when a name was just entered in menu 25 before going to level select. While set, backing
    * out of level select returns to name entry once instead of to the main menu.
    */
   public boolean nameEntryPending;
   public EntityList licensorImage;
   /**
    * Flipped on each blink of menus 3 and 5, so their overlay text flashes.
    */
   public boolean showOverlay = true;
   public LevelMenu font;
   /**
    * Softkey labels filled by event 13. onMenuItemEvent tells softkeys apart by comparing the
    * event source with these arrays using ==, so the array objects matter, not just their text.
    */
   public char[] backLabel;
   public char[] cancelLabel;
   public char[] okLabel;
   public char[] yesLabel;
   public char[] noLabel;
   public char[] nextLabel;
   public char[] infoLabel;
   public char[] clearLabel;
   public char[] startLabel;
   public char[] retryLabel;
   public char[] confirmLabel;
   public char[] topHintText;
   public char[] bottomHintText;
   public char[] playerName;
   /**
    * Title lines of the current menu, saved by onInterrupt before it replaces them and handed back
    * when the wait ends.
    */
   public char[][] savedTitleLines;
   public char[] choiceTitle;
   /**
    * Screen height above the softkey row (128 minus one line); paintState places loading text at
    * 85 percent of it.
    */
   public int headerHeight;
   public int lineHeight;
   public int itemAreaTop;

   /**
    * Draws lines[from] up to but not including lines[to], one font height plus spacing apart, and
    * returns the block height without the gap after the last line. A vertical anchor of BOTTOM
    * (32) lifts y by the whole height, VCENTER (2) by half, and any other value keeps y as the
    * top. Example: three lines, font height 10, spacing 3 give a step of 13 and a height of 36;
    * centred on y 64, the first line starts at 46. to is clamped to the array length; callers keep
    * from in range.
    */
   public static int drawLines(Graphics g, char[][] lines, int from, int to, LevelMenu textFont, int x, int y, int spacing, int anchor) {
      if(to > lines.length) {
         to = lines.length;
      }

      int step = textFont.getFontHeight() + spacing;
      // 13 keeps the horizontal anchor bits, 50 the vertical ones
      int horizontal = anchor & 13;
      int vertical = anchor & 50;
      // Subtracting spacing drops the gap after the last line, the same rule rowToY uses.
      int height = (to - from) * step - spacing;
      if(vertical != 32) {
         if(vertical == 2) {
            y -= height >> 1;
         }
      } else {
         y -= height;
      }

      while(from < to) {
         // Each line is drawn top-anchored with the caller's horizontal bits, because the vertical
         // placement is already folded into y.
         textFont.drawChars(g, lines[from], 0, lines[from].length, x, y, horizontal | 16);
         ++from;
         y += step;
      }

      return height;
   }

   public final void onStopGame() {
      ((GameScreen2)this).stopGame();
   }

   /**
    * Left and right do the same thing: both call toggleSiblingMenu, which acts only in layout mode
    * 2 on menus 39 and 40.
    */
   public final void onKeyLeft() {
      this.toggleSiblingMenu();
   }

   public final void onKeyRight() {
      this.toggleSiblingMenu();
   }

   /**
    * These getters hand out the label arrays themselves, the same objects that onMenuItemEvent
    * compares event sources against.
    */
   public final char[] getRetryLabel() {
      return this.retryLabel;
   }

   public final char[] getBackLabel() {
      return this.backLabel;
   }

   public final char[] getClearLabel() {
      return this.clearLabel;
   }

   public final char[] getNoLabel() {
      return this.noLabel;
   }

   public final char[] getOkLabel() {
      return this.okLabel;
   }

   public final char[] getCancelLabel() {
      return this.cancelLabel;
   }

   public final char[] getStartLabel() {
      return this.startLabel;
   }

   public final char[] getConfirmLabel() {
      return this.confirmLabel;
   }

   public final char[] getYesLabel() {
      return this.yesLabel;
   }

   public final char[] getInfoLabel() {
      return this.infoLabel;
   }

   /**
    * After event 14, primaryMenu, secondaryMenu, tertiaryMenu and font all refer to one LevelMenu;
    * storyMenu is separate.
    */
   public final LevelMenu getPrimaryMenu() {
      return this.primaryMenu;
   }

   public final LevelMenu getStoryMenu() {
      return this.storyMenu;
   }

   public final LevelMenu getSecondaryMenu() {
      return this.secondaryMenu;
   }

   public final LevelMenu getFont() {
      return this.font;
   }

   public final LevelMenu getTertiaryMenu() {
      return this.tertiaryMenu;
   }

   public final int getSubmittedScore() {
      return this.submittedScore;
   }

   /**
    * Matches the 128 used for both width and height in every drawing and layout calculation in
    * this class.
    */
   public final int getScreenHeight() {
      return 128;
   }

   public final int getFrameDelay() {
      return 100;
   }

   /**
    * Reads the old top before advancing, so changeState receives both the state being left and the
    * state entered. The entered state's entry actions run at once, inside this call.
    */
   public final void pushState(int state) {
      int previous = this.stateStack[this.stateStackTop];
      ++this.stateStackTop;
      this.stateStack[this.stateStackTop] = state;
      this.changeState(previous, state);
   }

   /**
    * Overwrites the current entry without growing the stack; it is used for one-way steps such as
    * loading to menus. changeState still runs, so entry actions happen just as for a push.
    */
   public final void replaceState(int state) {
      int previous = this.stateStack[this.stateStackTop];
      this.stateStack[this.stateStackTop] = state;
      this.changeState(previous, state);
   }

   /**
    * Bottom-aligns the menu's first glyph column to the screen edge and draws only the rows in the
    * shared scroller's window, centred on x 64. Anchor 17 is top plus horizontal centre.
    */
   private final void drawOverlayText(Graphics g, LevelMenu menu) {
      g.setColor(16777215);
      int y = 128 - this.rowHeight * menu.getGlyphTable()[0].length;
      int first = ((GameScreen2)this).firstVisibleRow();
      int last = first + ((GameScreen2)this).visibleRowCount();
      drawLines(g, menu.getGlyphTable()[0], first, last, this.font, 64, y, 3, 17);
   }

   /**
    * Wraps text to the full 128-pixel width with the shared font, filling args into it.
    */
   public final char[][] wrapText(char[] text, char[][] args) {
      return GameScreen2.wrapLines(this.font, text, 128, args);
   }

   public final void setTiming(long first, long second) {
      LevelMenu.shiftTimers(first, second);
   }

   public GameScreen(boolean first, boolean second, boolean third) {
   }

   public GameScreen(boolean first, boolean second) {
      this(false, false, false);
   }

   public GameScreen(boolean first) {
      this(false, false);
   }

   /**
    * Only this constructor allocates the state stack. Its slots start at zero, so the screen
    * begins in state 0, which processEvents moves to state 1.
    */
   public GameScreen() {
      this(false);
      this.awaitingReply = false;
      this.stateStack = new int[10];
      this.stateStackTop = 0;
   }

   /**
    * Rebuilds the menu for the current menuId through the superclass's showMenu.
    */
   public final void reopenMenu() {
      ((GameScreen2)this).showMenu(this.menuId);
   }

   /**
    * Pixel height of a number of rows: each row is rowHeight (font height plus 3), and the gap
    * after the last row is left out. Example: font height 10 and 4 rows give 4 * 13 - 3 = 49.
    */
   public final int rowToY(int row) {
      return row * this.rowHeight - 3;
   }

   /**
    * Writes the sound flag, then the language; loadSettings must read in this order. Any failure,
    * including a checked IOException, propagates unchecked through rethrow, so true is returned
    * only on success.
    */
   public final boolean saveSettings(DataOutputStream out) {
      try {
         out.writeBoolean(((GameScreen2)this).isSoundOn());
         out.writeInt(GameScreen2.getLanguage());
         return true;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Reads the two values in the order saveSettings writes them.
    */
   public final void loadSettings(DataInputStream in) {
      try {
         ((GameScreen2)this).setSoundOn(in.readBoolean());
         GameScreen2.setLanguage(in.readInt());
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Swaps in the score array and zeroes submittedScore and insertRank. highScoreNames is not
    * touched, so callers allocate it with the same length first, as initDefaultScores and loadGame
    * do.
    */
   public final void setScoreValues(int[] scores) {
      this.highScores = scores;
      this.submittedScore = 0;
      this.insertRank = 0;
   }

   public final void setHighlightedRank(int rank) {
      this.highlightedRank = rank;
   }

   public final void setPlayerBestScore(int score) {
      this.playerBestScore = score;
   }

   /**
    * Pops the stack and runs changeState from the popped state to the one below, then returns the
    * new current state.
    */
   public final int popStateAndApply() {
      return this.popState(true);
   }

   private int currentState() {
      return this.stateStack[this.stateStackTop];
   }

   /**
    * Share of queued events already done, in 16.16 fixed point: (total - pending) / total.
    * Example: 15 queued with 5 left gives 10/15, about 43690. When nothing has been queued since
    * the last idle call it returns -65536 (minus one), the marker callers test to see that loading
    * is over.
    */
   private int getProgressFraction() {
      if(this.progressTotal != 0) {
         int fraction = MovingBody.fixedDivide(this.progressTotal - this.eventCount << 16, this.progressTotal << 16);
         if(0 != 0) {
            if(0 == 0) {
               return 0 + MovingBody.fixedMultiply(65536 - 0, fraction);
            }

            return 0;
         } else {
            return fraction;
         }
      } else {
         return -65536;
      }
   }

   /**
    * Lowers the top first; with apply set, it reports a change from the popped state to the one
    * now current. At top 0 the index goes to -1 and the array access throws.
    */
   public final int popState(boolean apply) {
      --this.stateStackTop;
      if(apply) {
         this.changeState(this.stateStack[this.stateStackTop + 1], this.stateStack[this.stateStackTop]);
      }

      return this.stateStack[this.stateStackTop];
   }

   /**
    * Puts the current secondsLeft into the one argument slot and picks one of two texts by the
    * sound setting, so menu 1's summary can be rebuilt on each countdown tick.
    */
   private final char[][] buildCountdownText() {
      char[][] args = new char[1][];
      args[0] = Integer.toString(this.secondsLeft).toCharArray();
      int textId;
      if(!((GameScreen2)this).isSoundOn()) {
         textId = 65674;
      } else {
         textId = 65675;
      }

      return ((GameScreen2)this).wrapText(GameScreen2.text(textId), args);
   }

   /**
    * Forwarded only in menu states 6, 8 and 17; key events in loading or play states are dropped
    * here.
    */
   public final void handleKeyEvent(int command) {
      int state = this.currentState();
      if(state == 6 || state == 8 || state == 17) {
         this.handleCommand(command);
      }

   }

   /**
    * Menus 39 and 40 swap with each other. Any other menu, or a layout mode other than 2, leaves
    * the screen as it is.
    */
   private final void toggleSiblingMenu() {
      if(this.layoutMode == 2) {
         int target;
         if(this.menuId != 39) {
            if(this.menuId != 40) {
               return;
            }

            target = 39;
         } else {
            target = 40;
         }

         ((GameScreen2)this).showMenu(target);
      }

   }

   /**
    * Needs font (set by event 14) and topHintText (set by event 13). Example with font height 10:
    * lineHeight 10, rowHeight 13, headerHeight 118, hintHeight 10, and scrollThreshold (10 + 3) *
    * 2 = 26, since + binds tighter than <<.
    */
   public final void layoutMetrics() {
      this.lineHeight = this.font.getFontHeight();
      this.rowHeight = this.lineHeight + 3;
      this.headerHeight = 128 - this.lineHeight;
      this.hintWidth = this.font.measureChars(this.topHintText, 0, this.topHintText.length);
      this.hintHeight = this.lineHeight;
      this.scrollThreshold = this.hintHeight + 3 << 1;
   }

   /**
    * Draws the softkey labels on the bottom line, at y = 128 minus the font height. The left label
    * starts at x 1, the right label sits flush against a 1-pixel right margin, and a null label is
    * skipped. Anchor 20 is top-left.
    */
   public final void drawLabels(Graphics g, char[] left, char[] right) {
      int y = 128 - this.font.getFontHeight();
      g.setColor(0);
      if(left != null) {
         this.font.drawChars(g, left, 0, left.length, 1, y, 20);
      }

      if(right != null) {
         this.font.drawChars(g, right, 0, right.length, 128 - this.font.measureChars(right, 0, right.length) - 1, y, 20);
      }

   }

   /**
    * Places the top hint so its bottom sits 3 pixels above y, and the bottom hint 3 pixels below y
    * + height. x is the left edge, which callers centre using hintWidth.
    */
   public final void drawHints(Graphics g, int x, int y, int height, boolean showTop, boolean showBottom) {
      if(showTop) {
         this.font.drawChars(g, this.topHintText, 0, this.topHintText.length, x, y - 3 - this.hintHeight, 20);
      }

      if(showBottom) {
         this.font.drawChars(g, this.bottomHintText, 0, this.bottomHintText.length, x, y + height + 3, 20);
      }

   }

   /**
    * Builds a list of at most 10 rows, one per filled slot up to the first null name. Each row
    * gets id rank + 1 and its text from formatScoreLine.
    */
   public final LevelMenu buildScoreMenu(int menuId, char[] leftLabel, int leftAction, char[] rightLabel, int rightAction) {
      int count = 0;
      ((GameScreen2)this).beginMenu(menuId, 128, GameScreen2.text(51), leftLabel, leftAction, rightLabel, rightAction);

      for(; count < 10 && this.highScoreNames[count] != null; ++count) {
         ;
      }

      for(int rank = 0; rank < count; ++rank) {
         ((GameScreen2)this).addMenuItem(menuId, rank + 1, this.formatScoreLine(rank + 1, this.highScoreNames[rank], this.highScores[rank]), (char[][])null, -1);
      }

      return ((GameScreen2)this).finishMenu();
   }

   /**
    * The first showing builds a one-item page with confirm and cancel softkeys, cancel returning
    * to previousMenu. When the same menu is shown again (previousMenu equals menuId, as after
    * nextPage), only the left softkey changes: it is removed with action -3 on the last page and
    * shows the confirm label otherwise.
    */
   public final LevelMenu buildConfirmMenu(int menuId, int flags, int titleId, int bodyId, char[][] args, int previousMenu) {
      if(previousMenu != menuId) {
         ((GameScreen2)this).beginMenu(menuId, flags, GameScreen2.text(titleId), this.confirmLabel, -2, this.cancelLabel, previousMenu);
         ((GameScreen2)this).addMenuItem(menuId, 0, GameScreen2.text(bodyId), args, -1);
         return ((GameScreen2)this).finishMenu();
      } else {
         LevelMenu menu = this.currentMenu;
         if(((GameScreen2)this).isAtEnd()) {
            menu.setLabelAlt((char[])null, -3);
            return menu;
         }

         menu.setLabelAlt(this.confirmLabel, -2);
         return menu;
      }
   }

   /**
    * Joins rank, separator text, name, label text and score with spaces. Names over three
    * characters are cut to three plus text 65, and an empty name adds nothing. Example: rank 2,
    * "CHARLIE", 500000 gives "2", text 65691, " CHA", text 65, " ", text 65690, " 500000".
    */
   public final char[] formatScoreLine(int rank, char[] name, int score) {
      StringBuffer line = new StringBuffer();
      line.append(rank);
      line.append(GameScreen2.text(65691));
      line.append(" ");
      StringBuffer shortName = new StringBuffer();
      if(name.length > 3) {
         shortName.append(name, 0, 3);
         shortName.append(GameScreen2.text(65));
      } else if(name.length != 0) {
         shortName.append(name, 0, name.length);
      }

      line.append(shortName.toString().toCharArray());
      line.append(" ");
      line.append(GameScreen2.text(65690));
      line.append(" ");
      line.append(score);
      return line.toString().toCharArray();
   }

   /**
    * Resets everything the reset-scores command covers: ten fixed entries, an empty player name,
    * progress, options and the saved record. Entries go in descending order into an all-zero
    * table, so each lands at the next index; for example, 600000 beats the 0 at index 1 but not
    * the 700000 at index 0.
    */
   public final void initDefaultScores() {
      this.highScoreNames = new char[10][];
      this.setScoreValues(new int[10]);
      this.submitScoreSlot("ALPHA".toCharArray(), 700000);
      this.submitScoreSlot("BRAVO".toCharArray(), 600000);
      this.submitScoreSlot("CHARLIE".toCharArray(), 500000);
      this.submitScoreSlot("DELTA".toCharArray(), 400000);
      this.submitScoreSlot("ECHO".toCharArray(), 300000);
      this.submitScoreSlot("FOXTROT".toCharArray(), 200000);
      this.submitScoreSlot("GOLF".toCharArray(), 100000);
      this.submitScoreSlot("HOTEL".toCharArray(), 90000);
      this.submitScoreSlot("INDIA".toCharArray(), 75000);
      this.submitScoreSlot("JULIET".toCharArray(), 50000);
      this.playerName = new char[0];
      this.progress.reset();
      ((GameScreen2)this).resetOptions();
      ((GameScreen2)this).resetProgress();
      ((GameScreen2)this).setRecord(-1, -1);
      this.pendingMenuId = -1;
   }

   /**
    * Appends to the circular queue. When the queue was empty it starts a new 10-slot array and a
    * fresh progress count, so each batch's bar starts at zero.
    */
   private void enqueueEvent(int event) {
      if(this.eventCount == 0) {
         this.eventQueue = new int[10];
         this.eventHead = 0;
         this.progressTotal = 0;
      }

      int capacity = this.eventQueue.length;
      // When full, the queue is unrolled into a buffer 10 slots larger with the oldest entry
      // first. Example: capacity 10 and head 4 move entries 4..9 to 0..5 and entries 0..3 to 6..9;
      // head becomes 0 and the new event lands in slot 10.
      if(this.eventCount == capacity) {
         int[] grown = new int[capacity + 10];
         int tail = capacity - this.eventHead;
         System.arraycopy(this.eventQueue, this.eventHead, grown, 0, tail);
         System.arraycopy(this.eventQueue, 0, grown, tail, this.eventHead);
         this.eventQueue = grown;
         this.eventHead = 0;
         capacity += 10;
      }

      // The slot wraps past the array end: with capacity 10, head 7 and 5 pending, the next event
      // goes to slot 2.
      int slot = (this.eventHead + this.eventCount) % capacity;
      this.eventQueue[slot] = event;
      ++this.eventCount;
      ++this.progressTotal;
   }

   /**
    * Commands 3 and 5 end the licensor and splash screens and release their images; 4 and 22 do
    * nothing here. Other commands go to the online handler when online features exist.
    */
   public final void handleCommand(int command) {
      switch(command) {
      case 3:
         this.licensorImage = null;
         ((GameScreen2)this).showMenu(5);
         break;
      case 4:
      case 22:
         break;
      // After the splash, players that skip name entry go straight to state 13 to start a level;
      // the rest hear music and see the main menu.
      case 5:
         this.splashImage = null;
         if(((GameScreen2)this).skipsNameEntry()) {
            this.replaceState(13);
            return;
         }

         ((GameScreen2)this).playMusic(0, 0);
         ((GameScreen2)this).showMenu(6);
         return;
      default:
         if(((GameScreen2)this).hasOnlineFeatures()) {
            ((GameScreen2)this).onlineCommand(command);
            return;
         }
         break;
      }

   }

   /**
    * State and menu id are read first so each code can check where it was typed. The first three
    * codes work anywhere; level codes need menu 21, unlock codes the main menu, and play codes
    * state 10.
    */
   public final void handleCheatCode(String code) {
      int state = this.currentState();
      int menu = this.menuId;
      if(code.equals("#3000")) {
         this.savedName = null;
         ((GameScreen2)this).saveRecords(-1);
         return;
      }

      // Opens all 20 levels: maxLevel becomes 20, currentLevel 19, and every progress slot from 1
      // is set to level 2. It then saves and rebuilds the main menu if that menu is on screen.
      if(code.equals("#6736")) {
         this.maxLevel = 20;
         this.currentLevel = 19;
         this.nameEntryPending = false;

         for(int level = 1; level < this.progress.levels.length; ++level) {
            this.progress.setLevel(level, 2);
         }

         ((GameScreen2)this).saveRecords(-1);
         if(state == 6 && menu == 6) {
            ((GameScreen2)this).showMenu(6);
         }
         return;
      }

      // Grants both tiers of all 12 awards, saves, and rebuilds the award list if it is showing.
      if(code.equals("#3939")) {
         for(int award = 0; award < 12; ++award) {
            ((GameScreen2)this).setAward(award, 1, true);
            ((GameScreen2)this).setAward(award, 2, true);
         }

         ((GameScreen2)this).saveRecords(-1);
         if(state == 6 && menu == 8) {
            ((GameScreen2)this).showMenu(8);
         }
         return;
      }

      if(state == 6) {
         if(menu == 21) {
            for(int index = 0; index < this.levelCodes.length; ++index) {
               if(code.equals(this.levelCodes[index])) {
                  // The two digits after the five-character prefix are world and stage. Example:
                  // "#117723" gives 23, so world 2 gets progress level 2 (stage minus one).
                  int value = Integer.parseInt(code.substring("#1177".length()));
                  this.progress.setLevel(value / 10, value % 10 - 1);
                  return;
               }
            }
         } else if(menu == 6) {
            // Unlocks every bonus slot to level 3 with its flag set, unless slot 1 is already at 3
            // or more. It shows menu 33 after unlocking, or 32 when there was nothing to do.
            if(code.equals("#749761")) {
               int target;
               if(this.progress.getLevel(1) < 3) {
                  this.progress.setFlag(0, true);

                  for(int index = 0; index < this.bonusCodes.length; ++index) {
                     this.progress.setLevel(index + 1, 3);
                     this.progress.setFlag(index + 1, true);
                  }

                  ((GameScreen2)this).saveRecords(-1);
                  target = 33;
               } else {
                  target = 32;
               }

               ((GameScreen2)this).showMenu(target);
               return;
            }

            // Code i raises slot i + 1 to level 2 if it is below that, records the slot in
            // pendingCount for menu 31's text, saves and shows menu 31; otherwise it shows menu
            // 32.
            for(int index = 0; index < this.bonusCodes.length; ++index) {
               if(code.equals(this.bonusCodes[index])) {
                  int level = index + 1;
                  int target;
                  if(this.progress.getLevel(level) < 2) {
                     target = 31;
                     this.progress.setLevel(level, 2);
                     this.progress.setFlag(level, true);
                     this.progress.pendingCount = level;
                     ((GameScreen2)this).saveRecords(-1);
                  } else {
                     target = 32;
                  }

                  ((GameScreen2)this).showMenu(target);
                  return;
               }
            }
         }
      } else if(state == 10) {
         // Play codes work only with cheats enabled or in mode 1, and in mode 1 only "#3993" does
         // anything.
         int mode = this.playMode;
         if(((GameScreen2)this).cheatsEnabled() || mode == 1) {
            if(code.equals("#3993")) {
               // Without fixed rules, it clears every ball and finishes the round with 5. With
               // fixed rules, it cuts timeLeft to 10000 if it is above that, and in mode 1 also
               // finishes with 2.
               if(!this.rules.isFixed()) {
                  this.comboCount = 0;
                  this.bubbles.clearBalls();
                  ((GameScreen2)this).finishRound(5);
                  return;
               }

               if(this.timeLeft > 10000) {
                  this.timeLeft = 10000;
                  ((GameScreen2)this).playMusic(3, 0);
               }

               if(mode == 1) {
                  ((GameScreen2)this).finishRound(2);
               }
            } else if(mode != 1) {
               // Each remaining code checks the rule flag it needs before triggering its effect
               // and the matching setMode.
               if(code.equals("#3737")) {
                  this.level.spawnIfReady();
               } else if(code.equals("#1771")) {
                  if(!this.bubbles.anyColorMatched()) {
                     this.bubbles.requestRefresh();
                  }
               } else if(code.equals("#7777")) {
                  if(this.rules.hasFlag(4)) {
                     int color = this.level.pickActiveType();
                     if(color != -1) {
                        this.bubbles.removeGroups(color);
                        ((GameScreen2)this).setMode(7);
                     }
                  }
               } else if(code.equals("#3333")) {
                  if(this.rules.hasFlag(3)) {
                     this.bubbles.slowDown();
                     ((GameScreen2)this).setMode(1);
                  }
               } else if(code.equals("#2222")) {
                  if(this.rules.hasFlag(1)) {
                     this.bubbles.startReverse();
                     ((GameScreen2)this).setMode(4);
                  }
               } else if(code.equals("#1111")) {
                  if(this.rules.hasFlag(1)) {
                     this.chargeMeter.release();
                     ((GameScreen2)this).setMode(3);
                  }
               } else if(code.equals("#1991")) {
                  if(this.rules.hasFlag(5)) {
                     for(int chain = 0; chain < this.scorpions.length; ++chain) {
                        this.scorpions[chain].start();
                     }

                     ((GameScreen2)this).setMode(5);
                  }
               } else if(code.equals("#2992")) {
                  if(this.rules.hasFlag(4) && this.effects.isAwaitingInput()) {
                     this.blocker.activate();
                     ((GameScreen2)this).setMode(6);
                  }
               } else if(code.equals("#9133")) {
                  ((GameScreen2)this).skipLevel();
               } else if(code.equals("#7133")) {
                  if(!((GameScreen2)this).tryWin()) {
                     return;
                  }
               } else if(code.equals("#7172")) {
                  if(this.rules.isFixed()) {
                     this.timeLeft += 60000;
                  }
               } else if(code.equals("#9111")) {
                  ((GameScreen2)this).spawnEffect(1000, 1, 0, 0, 0, 0, false, 9);
               } else if(code.equals("#9119")) {
                  ((GameScreen2)this).setActive(false);
               }
            }
         }
      }

   }

   /**
    * Reads fields in exactly the order saveGame writes them. Level and flag counts come from the
    * current progress array lengths, not from the stream, so saves written with other lengths do
    * not read back correctly. Failures propagate unchecked through rethrow.
    */
   public final void loadGame(DataInputStream in) {
      try {
         this.playerName = in.readUTF().toCharArray();
         int count = in.readInt();
         this.highScoreNames = new char[count][];
         this.setScoreValues(new int[count]);

         for(int rank = 0; rank < count; ++rank) {
            this.highScoreNames[rank] = in.readUTF().toCharArray();
            this.highScores[rank] = in.readInt();
         }

         this.playerBestScore = in.readInt();
         // Read as a signed byte, so -1 (no row) survives the round trip.
         this.highlightedRank = in.readByte();
         this.savedName = in.readUTF().toCharArray();
         this.recordScore = in.readInt();
         this.recordLevel = in.readInt();
         ((GameScreen2)this).setScores(in.readInt(), in.readInt());
         this.maxLevel = in.readInt();
         // Index 19 is the last of the 20 levels, so the resume point never passes it.
         this.currentLevel = Math.min(this.maxLevel, 19);

         for(int level = 0; level < this.progress.levels.length; ++level) {
            this.progress.setLevel(level, in.readInt());
         }

         for(int level = 0; level < ((EntityList)this.progress).flags.length; ++level) {
            this.progress.setFlag(level, in.readBoolean());
         }

         this.storedFlag = in.readBoolean();
         this.ballsDestroyed = in.readInt();

         for(int award = 0; award < 12; ++award) {
            ((GameScreen2)this).setAward(award, 1, in.readBoolean());
         }

         for(int award = 0; award < 12; ++award) {
            ((GameScreen2)this).setAward(award, 2, in.readBoolean());
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Mirrors loadGame field for field; a null score table is written as count 0 with no entries.
    * Returns true only if every write succeeds; failures propagate unchecked.
    */
   public final boolean saveGame(DataOutputStream out) {
      try {
         out.writeUTF(new String(this.playerName));
         int count;
         if(this.highScores != null) {
            count = this.highScores.length;
         } else {
            count = 0;
         }

         out.writeInt(count);

         for(int rank = 0; rank < (this.highScores != null?this.highScores.length:0); ++rank) {
            out.writeUTF(new String(this.highScoreNames[rank]));
            out.writeInt(this.highScores[rank]);
         }

         out.writeInt(this.playerBestScore);
         // writeByte keeps the low 8 bits, so the rank must fit in a byte; 1 to 10 and -1 do.
         out.writeByte(this.highlightedRank);
         // Written into the slot that loadGame reads back as savedName.
         out.writeUTF(new String(((GameScreen2)this).getPlayerName(false)));
         out.writeInt(this.recordScore);
         out.writeInt(this.recordLevel);
         out.writeInt(((GameScreen2)this).getScore(true));
         out.writeInt(this.levelStartScore);
         out.writeInt(this.maxLevel);

         for(int level = 0; level < this.progress.levels.length; ++level) {
            out.writeInt(this.progress.getLevel(level));
         }

         for(int level = 0; level < ((EntityList)this.progress).flags.length; ++level) {
            out.writeBoolean(this.progress.isFlagSet(level));
         }

         out.writeBoolean(this.storedFlag);
         out.writeInt(this.ballsDestroyed);

         for(int award = 0; award < 12; ++award) {
            out.writeBoolean(((GameScreen2)this).hasAward(award, 1));
         }

         for(int award = 0; award < 12; ++award) {
            out.writeBoolean(((GameScreen2)this).hasAward(award, 2));
         }

         return true;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Takes the first slot whose score is strictly lower, shifts that slot and every slot below it
    * down one (the last entry drops off), and returns the 1-based rank. It returns -1 when no slot
    * is beaten, so a tie goes below the existing entry. Example: [700000, 600000, ...] with 650000
    * gives index 1, rank 2.
    */
   public final int submitScoreSlot(char[] name, int score) {
      for(int rank = 0; rank < this.highScores.length; ++rank) {
         if(score > this.highScores[rank]) {
            System.arraycopy(this.highScoreNames, rank, this.highScoreNames, rank + 1, this.highScoreNames.length - rank - 1);
            System.arraycopy(this.highScores, rank, this.highScores, rank + 1, this.highScores.length - rank - 1);
            this.highScoreNames[rank] = name;
            this.highScores[rank] = score;
            return rank + 1;
         }
      }

      return -1;
   }

   /**
    * Online, it only remembers the score. Offline, a null or empty name becomes "DEFAULT", and
    * nothing changes unless score is at least playerBestScore; an equal score keeps the old rank.
    * A better score moves the player's existing row instead of adding a second one.
    */
   public final void submitScore(char[] name, int score) {
      if(((GameScreen2)this).hasOnlineFeatures()) {
         this.submittedScore = score;
      } else {
         if(name == null || name.length == 0) {
            name = "DEFAULT".toCharArray();
         }

         int best = this.playerBestScore;
         if(best <= score) {
            int rank = this.highlightedRank;
            if(best != score) {
               if(rank != -1) {
                  int newRank = -1;

                  // The first row the new score beats gives the new 1-based rank.
                  for(int index = 0; index < this.highScores.length; ++index) {
                     if(score > this.highScores[index]) {
                        newRank = index + 1;
                        break;
                     }
                  }

                  if(rank != newRank) {
                     if(rank > newRank) {
                        // Shifts rows newRank-1 through rank-2 down by one, overwriting the
                        // player's old row, and writes the new score at newRank. Example: rank 5
                        // and newRank 3 move the rows at indexes 2 and 3 to 3 and 4, and index 2
                        // gets the player.
                        int from = newRank - 1;
                        int to = rank - 1;
                        System.arraycopy(this.highScoreNames, from, this.highScoreNames, from + 1, to - from);
                        System.arraycopy(this.highScores, from, this.highScores, from + 1, to - from);
                        this.highScoreNames[from] = name;
                        this.highScores[from] = score;
                        rank = newRank;
                        this.insertRank = rank;
                     }
                  } else {
                     // Same position, so only the score changes.
                     this.insertRank = rank;
                     this.highScores[rank - 1] = score;
                  }
               } else {
                  rank = this.submitScoreSlot(name, score);
                  this.insertRank = rank;
               }
            } else {
               this.insertRank = rank;
            }

            this.submittedScore = score;
            // Only a ranked score becomes the new best, moves the highlight and is saved.
            if(this.insertRank != -1) {
               this.playerBestScore = score;
               this.highlightedRank = this.insertRank;
               ((GameScreen2)this).saveRecords(-1);
            }
         }
      }
   }

   /**
    * Works only when Tuning.baseValue is not -1, the same condition under which event 14 loads the
    * strip. The strip holds one equal-width cell per character of the glyph string. The image is
    * shifted left by the glyph's index times the cell width and clipped to one cell, then the
    * caller's clip is restored. A null Graphics only measures. Returns the cell width, or 0
    * without a strip.
    */
   public final int drawSoftkeyGlyph(Graphics g, char glyph, int x, int y) {
      if(Tuning.baseValue != -1) {
         int width = BubbleGame.softkeyImage.getWidth() / "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".length();
         if(g != null) {
            int imageX = x - "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".indexOf(glyph) * width;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(x, y, width, BubbleGame.softkeyImage.getHeight());
            BubbleGame.softkeyImage.drawImage(g, imageX, y, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         return width;
      } else {
         return 0;
      }
   }

   private final void drawProgressBar(Graphics g, int y, int scale) {
      int fraction = this.getProgressFraction();
      if(this.currentState() != 1) {
      }

      // 70 percent of 128 in integer steps: 128000 / 100 = 1280, times 70 = 89600, divided by 1000
      // = 89 pixels; x is then (128 - 89) >> 1 = 19.
      int width = 128 * 1000 / 100 * 70 / 1000;
      int x = 128 - width >> 1;
      int top = y + 1;
      // Height follows scale: 1280 gives 5 pixels. The fill starts 2 pixels inside the outline and
      // spans (width - 3) times the fraction: 86 pixels when done, 43 at half.
      int height = scale * 4 / 1000 + 0;
      g.setColor(0);
      g.drawRect(x, top, width, height);
      g.setColor(11206665);
      g.fillRect(x + 2, top + 2, MovingBody.fixedMultiply(width - 3 << 16, fraction) >> 16, height - 3);
   }

   /**
    * In menu and loading states, items 13, 14 and 16 to 20 are shown directly as menus and every
    * other item opens as a submenu. State 9 goes to the pause handler, and other states ignore the
    * key.
    */
   public final void onMenuKey(LevelMenu menu, int item) {
      int state = this.currentState();
      if(state != 1 && state != 15 && state != 14 && state != 2 && state != 3 && state != 4 && state != 5 && state != 6 && state != 8
            && state != 17 && state != 13 && state != 18) {
         if(state == 9) {
            ((GameScreen2)this).pauseMenuKey(item);
            return;
         }
      } else {
         if(item != 17 && item != 16 && item != 18 && item != 19 && item != 20 && item != 13 && item != 14) {
            ((GameScreen2)this).openSubmenu(item);
            return;
         }

         ((GameScreen2)this).showMenu(item);
      }
   }

   /**
    * Play states 10 to 13 and 18 pause the game. In states 2 to 4, each call alternates: the first
    * swaps the current menu's title for text 4 and sets awaitingReply, which holds event
    * processing; the next call, or a key press seen by processEvents, puts the saved title back.
    * In state 6 on menus 1, 3 or 5 it pushes state 16 and remembers the menu; anything else is
    * ignored.
    */
   public final void onInterrupt() {
      int state = this.currentState();
      if(state != 13 && state != 10 && state != 11 && state != 12 && state != 18) {
         if(state != 2 && state != 3 && state != 4) {
            if(state == 6) {
               int menu = this.menuId;
               if(menu == 3 || menu == 5 || menu == 1) {
                  this.returnMenuId = this.menuId;
                  this.pushState(16);
               }
            }

            return;
         }

         LevelMenu menu = this.currentMenu;
         if(!this.awaitingReply) {
            this.awaitingReply = true;
            this.savedTitleLines = menu.getLines();
            this.choiceTitle = GameScreen2.text(4);
            char[][] lines;
            if(this.choiceTitle == null) {
               lines = (char[][])null;
            } else {
               lines = this.wrapText(this.choiceTitle, (char[][])null);
            }

            menu.sendLines(lines);
            return;
         }

         char[][] lines;
         if(this.savedTitleLines != null) {
            lines = this.savedTitleLines;
         } else {
            lines = (char[][])null;
         }

         menu.sendLines(lines);
         this.awaitingReply = false;
         return;
      }

      ((GameScreen2)this).pauseGame();
   }

   /**
    * Menus 15 and 56 list help pages 16 to 19, and menu 15 also lists page 20. Pages 16, 18 and 19
    * are confirm-style text pages, and page 17 fills infoLabel into its text. Unknown ids return
    * null.
    */
   public final LevelMenu buildHelpMenu(int menuId, int previousMenu) {
      int titleId;
      int bodyId;
      switch(menuId) {
      case 15:
      case 56: {
         ((GameScreen2)this).beginMenu(menuId, 1, GameScreen2.text(14), this.okLabel, -2, this.cancelLabel, previousMenu);
         char[][] args = (char[][])null;
         ((GameScreen2)this).addMenuItem(menuId, 0, GameScreen2.text(61), args, 16);
         ((GameScreen2)this).addMenuItem(menuId, 1, GameScreen2.text(60), args, 17);
         ((GameScreen2)this).addMenuItem(menuId, 2, GameScreen2.text(62), args, 18);
         ((GameScreen2)this).addMenuItem(menuId, 3, GameScreen2.text(63), args, 19);
         if(menuId == 15) {
            ((GameScreen2)this).addMenuItem(menuId, 4, GameScreen2.text(65684), args, 20);
         }

         return ((GameScreen2)this).finishMenu();
      }
      case 16:
         titleId = 61;
         bodyId = 64;
         break;
      case 17:
         return this.buildConfirmMenu(menuId, 256, 60, 66, new char[][]{this.infoLabel}, previousMenu);
      case 18:
         titleId = 62;
         bodyId = 67;
         break;
      case 19:
         bodyId = 68;
         titleId = 63;
         break;
      default:
         return null;
      }

      return this.buildConfirmMenu(menuId, 256, titleId, bodyId, (char[][])null, previousMenu);
   }

   /**
    * Chooses a builder by the current state: menu, loading and waiting states build by menu id,
    * state 9 builds the pause menu, 11 and 12 build results, and 16 builds the interrupt notice.
    * Other states leave menu null, which the sizing code below dereferences, so this method must
    * only run in those states.
    */
   public final LevelMenu buildStateMenu(int menuId, int previousMenu) {
      int state = this.currentState();
      LevelMenu current = this.currentMenu;
      LevelMenu menu = null;
      if(state != 6 && state != 13 && state != 18 && state != 1 && state != 15 && state != 14 && state != 2 && state != 3 && state != 4
            && state != 5 && state != 7 && state != 8 && state != 17) {
         if(state != 9) {
            if(state != 11 && state != 12) {
               if(state == 16) {
                  ((GameScreen2)this).beginMenu(2, 2, GameScreen2.text(4), (char[])null, -3, (char[])null, -3);
                  ((GameScreen2)this).addMenuItem(2, 0, GameScreen2.text(1), (char[][])null, -1);
                  menu = ((GameScreen2)this).finishMenu();
               }
            } else {
               menu = ((GameScreen2)this).buildResultMenu(menuId);
            }
         } else {
            menu = ((GameScreen2)this).buildPauseMenu(menuId, previousMenu);
         }
      } else {
         LevelMenu shown = this.currentMenu;
         switch(menuId) {
         // Language picker at boot; without languages, the menu already on screen is kept.
         case 0:
            if(GameScreen2.hasLanguages()) {
               ((GameScreen2)this).beginMenu(0, 1, GameScreen2.text(65682), this.okLabel, -2, (char[])null, -3);

               for(int language = 0; language < GameScreen2.languageCount(); ++language) {
                  ((GameScreen2)this).addMenuItem(0, language, GameScreen2.languageName(language), (char[][])null, -1);
               }

               menu = ((GameScreen2)this).finishMenu();
               break;
            }

            menu = shown;
            break;
         // Sound prompt with the countdown as its summary. It opens on row 0 when sound is on and
         // row 1 when it is off.
         case 1: {
            ((GameScreen2)this).beginMenu(1, 133121, GameScreen2.text(65676), this.okLabel, -2, (char[])null, -3);
            ((GameScreen2)this).addMenuItem(1, 0, GameScreen2.text(5), (char[][])null, -1);
            ((GameScreen2)this).addMenuItem(1, 1, GameScreen2.text(6), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            menu.sendSummaries(this.buildCountdownText());
            int selection;
            if(!((GameScreen2)this).isSoundOn()) {
               selection = 1;
            } else {
               selection = 0;
            }

            menu.setCurrentRow(selection);
            break;
         }
         // Timed screens 3 and 5 have no softkeys. Both use setDelay(600); menu 3 times out at
         // 2000 and menu 5 at 10000.
         case 3:
            ((GameScreen2)this).beginMenu(3, 73760, (char[])null, (char[])null, -3, (char[])null, -3);
            ((GameScreen2)this).addMenuItem(3, 0, GameScreen2.text(1), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            menu.setDelay(600);
            menu.setTimeout(2000);
            break;
         case 4:
         case 10:
         case 22:
            menu = shown;
            break;
         case 5:
            ((GameScreen2)this).beginMenu(5, 12352, (char[])null, (char[])null, -3, (char[])null, -3);
            ((GameScreen2)this).addMenuItem(5, 0, GameScreen2.text(1), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            menu.setDelay(600);
            menu.setTimeout(10000);
            break;
         // Main menu. When maxLevel is above 0 it starts with item 0, and its new-game item then
         // leads to the confirm menu 24 (action 24) instead of acting directly (-1).
         case 6: {
            ((GameScreen2)this).beginMenu(6, 1, GameScreen2.text(65679), this.okLabel, -2, this.nextLabel, 21);
            int hasContinue;
            if(this.maxLevel > 0) {
               hasContinue = 1;
            } else {
               hasContinue = 0;
            }

            if(hasContinue != 0) {
               ((GameScreen2)this).addMenuItem(6, 0, GameScreen2.text(65686), (char[][])null, -1);
            }

            char[][] args = (char[][])null;
            char[] newGameText = GameScreen2.text(65688);
            int newGameAction;
            if(hasContinue != 0) {
               newGameAction = 24;
            } else {
               newGameAction = -1;
            }

            ((GameScreen2)this).addMenuItem(6, 1, newGameText, args, newGameAction);
            // The online item's text depends on the layout mode.
            if(((GameScreen2)this).hasOnlineFeatures() && !this.onlineDisabled) {
               int onlineTextId;
               if(this.layoutMode == 2) {
                  onlineTextId = 20;
               } else {
                  onlineTextId = 40;
               }

               ((GameScreen2)this).addMenuItem(6, 49, GameScreen2.text(onlineTextId), args, 49);
            }

            ((GameScreen2)this).addMenuItem(8, 3, GameScreen2.text(79), args, 8);
            ((GameScreen2)this).addMenuItem(6, 2, GameScreen2.text(65685), args, 7);
            // Optional items: the catalog only with a catalog URL, and the score table (menu 13)
            // only offline.
            if(this.hasCatalogUrl) {
               ((GameScreen2)this).addMenuItem(6, 4, GameScreen2.text(65687), args, 12);
            }

            if(!((GameScreen2)this).hasOnlineFeatures()) {
               ((GameScreen2)this).addMenuItem(6, 7, GameScreen2.text(51), args, 13);
            }

            ((GameScreen2)this).addMenuItem(6, 6, GameScreen2.text(14), args, 15);
            ((GameScreen2)this).addMenuItem(6, 8, GameScreen2.text(15), args, 21);
            menu = ((GameScreen2)this).finishMenu();
            break;
         }
         // Options menu. The language row appears only if changes are allowed, the sound row's
         // text shows the current setting, and the row leading to menu 11 appears only when name
         // entry is in use. Rebuilding from menu 7 itself keeps the cursor on the same row.
         case 7: {
            ((GameScreen2)this).beginMenu(7, 1, GameScreen2.text(65685), this.okLabel, -2, this.cancelLabel, 6);
            if(((GameScreen2)this).allowLanguageChange()) {
               ((GameScreen2)this).addMenuItem(7, 0, GameScreen2.text(65682), (char[][])null, -1);
            }

            int soundTextId;
            if(!((GameScreen2)this).isSoundOn()) {
               soundTextId = 17;
            } else {
               soundTextId = 16;
            }

            ((GameScreen2)this).addMenuItem(7, 1, GameScreen2.text(soundTextId), (char[][])null, -1);
            if(!((GameScreen2)this).skipsNameEntry()) {
               ((GameScreen2)this).addMenuItem(7, 2, GameScreen2.text(65693), (char[][])null, 11);
            }

            menu = ((GameScreen2)this).finishMenu();
            if(previousMenu == 7) {
               menu.setCurrentRow(shown.getCurrentRow());
            }
            break;
         }
         // Award list of 12 rows for awards 0 to 11, each with text 80 + award. A row is prefixed
         // by symbol 0 when tier 1 is earned and symbol 1 when it is not.
         case 8: {
            ((GameScreen2)this).beginMenu(8, 1, GameScreen2.text(79), this.okLabel, -2, this.cancelLabel, 6);
            int award = 0;

            for(int textId = 80; textId <= 91; ++textId) {
               boolean earned = ((GameScreen2)this).hasAward(award, 1);
               StringBuffer line = new StringBuffer();
               int mark;
               if(!earned) {
                  mark = 1;
               } else {
                  mark = 0;
               }

               line.append(BubbleGame.getSymbol(mark));
               line.append(" ");
               line.append(GameScreen2.text(80 + award));
               ((GameScreen2)this).addMenuItem(8, award, line.toString().toCharArray(), (char[][])null, -1);
               ++award;
            }

            menu = ((GameScreen2)this).finishMenu();
            break;
         }
         // Detail page for the award on the row chosen in menu 8.
         case 9: {
            int award = shown.getCurrentRow();
            ((GameScreen2)this).beginMenu(9, 1024, GameScreen2.text(80 + award), (char[])null, -3, this.cancelLabel, 8);
            char[] secret = GameScreen2.text(104 + award);
            // Award numbers skip 6: indexes 0 to 4 give 1 to 5, and index 5 and above give 7
            // onward.
            int number = award + 1;
            if(5 <= award) {
               ++number;
            }

            StringBuffer placeholder = new StringBuffer().append("TEXT_AWARD_").append(number)
                  .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
            String padding;
            // One padding character is added for one-digit numbers, so both placeholder variants
            // have the same length.
            if(number < 10) {
               padding = "_";
            } else {
               padding = "";
            }

            // the secret text is shown only once it differs from its unfilled placeholder
            int showSecret = 0;
            char[] placeholderChars = placeholder.append(padding).toString().toCharArray();
            if(((GameScreen2)this).hasAward(award, 2)) {
               if(secret.length == placeholderChars.length) {
                  for(int index = 0; index < placeholderChars.length; ++index) {
                     if(secret[index] != placeholderChars[index]) {
                        showSecret = 1;
                        break;
                     }
                  }
               } else {
                  showSecret = 1;
               }
            }

            // Awards 1 to 3 put a formatted amount (100, 1000 or 2000), built with pattern text
            // 120, into the description.
            char[][] args = (char[][])null;
            long amount;
            switch(award) {
            case 1:
               amount = 100L;
               args = new char[1][];
               args[0] = GameScreen2.formatNumber(amount, GameScreen2.text(120), "", LevelMenu.plusSign, LevelMenu.minusSign, ',', '.').toCharArray();
               break;
            case 2:
               amount = 1000L;
               args = new char[1][];
               args[0] = GameScreen2.formatNumber(amount, GameScreen2.text(120), "", LevelMenu.plusSign, LevelMenu.minusSign, ',', '.').toCharArray();
               break;
            case 3:
               args = new char[1][];
               amount = 2000L;
               args[0] = GameScreen2.formatNumber(amount, GameScreen2.text(120), "", LevelMenu.plusSign, LevelMenu.minusSign, ',', '.').toCharArray();
               break;
            default:
               break;
            }

            StringBuffer body = new StringBuffer();
            // Wraps the description to screen width and joins the lines with newlines, so the page
            // is a single item.
            char[][] lines = GameScreen2.wrapLines(this.font, GameScreen2.text(92 + award), 128, args);

            for(int index = 0; index < lines.length; ++index) {
               body.append(lines[index]);
               if(index < lines.length - 1) {
                  body.append("\n");
               }
            }

            if(showSecret != 0) {
               body.append("\n\n");
               body.append(secret);
            }

            ((GameScreen2)this).addMenuItem(9, 0, body.toString().toCharArray(), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            break;
         }
         // Confirm page for menu 11: onMenuCommand's case 11 then restores the default scores, and
         // no returns to options (menu 7).
         case 11:
            ((GameScreen2)this).beginMenu(11, 2, GameScreen2.text(65693), this.yesLabel, -2, this.noLabel, 7);
            ((GameScreen2)this).addMenuItem(11, 0, GameScreen2.text(65694), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            break;
         case 12:
            ((GameScreen2)this).beginMenu(12, 2, GameScreen2.text(65687), this.yesLabel, -1, this.noLabel, 6);
            ((GameScreen2)this).addMenuItem(12, 0, GameScreen2.text(65677), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            break;
         // Score table opened from the main menu. Later showings with the same id only swap the
         // left softkey, removing it on the last page.
         case 13:
            if(previousMenu == menuId) {
               menu = this.currentMenu;
               if(!((GameScreen2)this).isAtEnd()) {
                  menu.setLabelAlt(this.confirmLabel, -2);
                  break;
               }

               menu.setLabelAlt((char[])null, -3);
               break;
            }

            menu = this.buildScoreMenu(13, this.confirmLabel, -2, this.cancelLabel, 6);
            break;
         // Score table after a game. It has only a confirm softkey, which becomes the back label
         // on the last page; onMenuCommand's case 14 then returns to the main menu.
         case 14:
            if(previousMenu == menuId) {
               menu = this.currentMenu;
               if(((GameScreen2)this).isAtEnd()) {
                  menu.setLabelAlt(this.backLabel, -2);
                  break;
               }

               menu.setLabelAlt(this.confirmLabel, -2);
               break;
            }

            menu = this.buildScoreMenu(14, this.confirmLabel, -2, (char[])null, -3);
            break;
         case 15:
            menu = this.buildHelpMenu(menuId, 6);
            break;
         case 16:
         case 17:
         case 18:
         case 19:
            menu = this.buildHelpMenu(menuId, previousMenu);
            break;
         // About page filled from the three MIDlet application properties read below, each with a
         // fixed fallback when absent.
         case 20: {
            char[][] args = new char[3][];
            String name = ((MIDlet)AppContext.getMidlet()).getAppProperty("MIDlet-Name");
            if(name == null) {
               name = "??";
            }

            args[0] = name.toCharArray();
            String version = ((MIDlet)AppContext.getMidlet()).getAppProperty("MIDlet-Version");
            if(version == null) {
               version = "?.?.?";
            }

            args[1] = version.toCharArray();
            String vendor = ((MIDlet)AppContext.getMidlet()).getAppProperty("MIDlet-Vendor");
            if(vendor == null) {
               vendor = "??";
            }

            args[2] = vendor.toCharArray();
            menu = this.buildConfirmMenu(20, 256, 65684, 65683, args, previousMenu);
            break;
         }
         case 21:
            ((GameScreen2)this).beginMenu(21, 2, GameScreen2.text(15), this.yesLabel, -1, this.noLabel, 6);
            ((GameScreen2)this).addMenuItem(21, 0, GameScreen2.text(65681), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            break;
         case 23:
            ((GameScreen2)this).beginMenu(23, 1, GameScreen2.text(65682), this.okLabel, -2, this.cancelLabel, 7);

            for(int language = 0; language < GameScreen2.languageCount(); ++language) {
               ((GameScreen2)this).addMenuItem(23, language, GameScreen2.languageName(language), (char[][])null, -1);
            }

            menu = ((GameScreen2)this).finishMenu();
            break;
         case 24:
            ((GameScreen2)this).beginMenu(24, 2, GameScreen2.text(65688), this.yesLabel, -1, this.noLabel, 6);
            ((GameScreen2)this).addMenuItem(24, 0, GameScreen2.text(65692), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            break;
         // Name entry. While editing, one cursor character is appended, '*' or a space depending
         // on cursorShown, so the cursor blinks without the text changing length.
         case 25: {
            char[] name = this.nameBuffer;
            if(((GameScreen2)this).isEditing()) {
               char[] withCursor = new char[name.length + 1];
               System.arraycopy(name, 0, withCursor, 0, name.length);
               int end = name.length;
               int cursorChar;
               if(!this.cursorShown) {
                  cursorChar = 32;
               } else {
                  cursorChar = 42;
               }

               withCursor[end] = (char)cursorChar;
               name = withCursor;
            }

            char[] title = GameScreen2.text(65688);
            char[] left;
            // The left softkey appears only once the buffer holds a character. The right softkey
            // deletes a character, or cancels when the buffer is empty.
            if(this.nameBuffer.length == 0) {
               left = null;
            } else {
               left = this.okLabel;
            }

            int leftAction;
            if(this.nameBuffer.length == 0) {
               leftAction = -3;
            } else {
               leftAction = -1;
            }

            char[] right;
            if(this.nameBuffer.length == 0) {
               right = this.cancelLabel;
            } else {
               right = this.clearLabel;
            }

            ((GameScreen2)this).beginMenu(25, 4, title, left, leftAction, right, -1);
            ((GameScreen2)this).addMenuItem(25, 0, GameScreen2.text(65678), (char[][])null, -3);
            ((GameScreen2)this).addMenuItem(25, 1, name, (char[][])null, -3);
            menu = ((GameScreen2)this).finishMenu();
            menu.setCurrentRow(1);
            break;
         }
         case 26:
            ((GameScreen2)this).beginMenu(26, 2, GameScreen2.text(65695), this.backLabel, -2, (char[])null, -3);
            ((GameScreen2)this).addMenuItem(26, 0, GameScreen2.text(65680), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            break;
         // Level list of 20 rows. On first showing, the cursor starts on currentLevel and the left
         // softkey selects only if that level is open. Later showings recompute the softkey for
         // the highlighted row, removing it for locked rows.
         case 29:
            if(previousMenu != 29) {
               int level = 0;
               ((GameScreen2)this).beginMenu(29, 1, GameScreen2.text(65698), (char[])null, -3, this.cancelLabel, -1);
               char[][] args = new char[1][];

               for(; level < 20; ++level) {
                  args[0] = new StringBuffer().append("").append(level + 1).toString().toCharArray();
                  ((GameScreen2)this).addMenuItem(29, level, GameScreen2.wrapLines(this.font, GameScreen2.text(136), 128, args)[0], (char[][])null, -1);
               }

               menu = ((GameScreen2)this).finishMenu();
               int selected = this.currentLevel;
               menu.setCurrentRow(selected);
               if(selected <= this.maxLevel) {
                  menu.setLabelAlt(this.backLabel, -1);
               }
               break;
            }

            if(shown.getCurrentRow() > this.maxLevel) {
               this.leftSoftkeyText = null;
               menu = shown;
               break;
            }

            menu = shown;
            this.leftSoftkeyText = this.backLabel;
            break;
         case 30:
            ((GameScreen2)this).beginMenu(30, 2, GameScreen2.text(65700), this.backLabel, -2, this.cancelLabel, 6);
            ((GameScreen2)this).addMenuItem(30, 0, GameScreen2.text(65701), (char[][])null, -1);
            menu = ((GameScreen2)this).finishMenu();
            break;
         // Bonus unlock result: pendingCount picks the slot's name, text 121 + pendingCount.
         case 31: {
            ((GameScreen2)this).beginMenu(31, 2, GameScreen2.text(131), this.backLabel, 6, (char[])null, -3);
            char[][] args = new char[][]{"".toCharArray(), GameScreen2.text(121 + this.progress.pendingCount), "3".toCharArray()};
            ((GameScreen2)this).addMenuItem(31, 0, GameScreen2.text(130), args, 6);
            menu = ((GameScreen2)this).finishMenu();
            break;
         }
         case 32:
            ((GameScreen2)this).beginMenu(32, 2, GameScreen2.text(131), this.backLabel, 6, (char[])null, -3);
            ((GameScreen2)this).addMenuItem(32, 0, GameScreen2.text(65696), (char[][])null, 6);
            menu = ((GameScreen2)this).finishMenu();
            break;
         case 33:
            ((GameScreen2)this).beginMenu(33, 2, GameScreen2.text(131), this.backLabel, 6, (char[])null, -3);
            ((GameScreen2)this).addMenuItem(33, 0, GameScreen2.text(65697), (char[][])null, 6);
            menu = ((GameScreen2)this).finishMenu();
            break;
         // Text-only loading screens (type 512) shown by changeState for loading states: 34 for
         // general loads and 35 when a level starts.
         case 34:
            ((GameScreen2)this).beginMenu(34, 512, GameScreen2.text(135), (char[])null, -3, (char[])null, -3);
            menu = ((GameScreen2)this).finishMenu();
            break;
         case 35:
            ((GameScreen2)this).beginMenu(35, 512, GameScreen2.text(135), (char[])null, -3, (char[])null, -3);
            menu = ((GameScreen2)this).finishMenu();
            break;
         default:
            if(!((GameScreen2)this).hasOnlineFeatures()) {
               menu = shown;
               break;
            }

            menu = ((GameScreen2)this).buildOnlineMenu(menuId, previousMenu);
            break;
         }
      }

      // work out how much room the item area gets below the title and subtitle
      int flags = menu.getFirstRow();
      int subtitleHeight = 0;
      // Flag 131072 reserves rows for the summaries, and flag 16384 reserves rows for the footer
      // lines.
      if(BubbleGame.containsFlags(131072, flags)) {
         subtitleHeight = menu.getSummaries().length * this.rowHeight;
      }

      int footerHeight = 0;
      if(BubbleGame.containsFlags(16384, flags)) {
         footerHeight = this.footerLines.length * this.rowHeight;
      }

      char[][] title = menu.getLines();
      int titleHeight = 0;
      if(title != null) {
         titleHeight = 3 + this.rowHeight * title.length;
      }

      // The area is the screen minus title, softkey row, subtitle, footer and a 2-pixel margin.
      // Example: rowHeight 13, one title line and no subtitle or footer give 128 - 16 - 13 - 2 =
      // 97, with the area starting at 16.
      int available = 128 - titleHeight - this.rowHeight - subtitleHeight - footerHeight - 2 - 0;
      this.itemAreaTop = titleHeight + 0 + subtitleHeight;
      this.itemAreaHeight = available;
      // This runs only when the menu changes. The scroller is reset when leaving, and started when
      // entering, a menu whose type is not 0, 1, 4, 8 or 512.
      if(menu.getRow() != current.getRow()) {
         int oldType = current.getMaskedRow();
         if(oldType != 0 && oldType != 1 && oldType != 4 && oldType != 8 && oldType != 512) {
            ((GameScreen2)this).resetScroll();
         }

         int newType = menu.getMaskedRow();
         if(newType != 0 && newType != 1 && newType != 4 && newType != 8 && newType != 512) {
            ((GameScreen2)this).startScroll(this.itemAreaHeight + 3, menu.getTotalWidth(), this.rowHeight, 0, false);
         }
      }

      // Showing the main menu from any other state makes state 6 current, running its entry
      // actions through replaceState.
      if(menuId == 6 && state != 6) {
         this.replaceState(6);
      }

      return menu;
   }

   /**
    * Draws the menu's title lines centred on x 64, each after a 3-pixel gap, and returns the y
    * below the last one.
    */
   private int drawItems(Graphics g, LevelMenu menu, int y) {
      char[][] lines = menu.getLines();
      if(lines != null) {
         for(int index = 0; index < lines.length; ++index) {
            y += 3;
            this.font.drawChars(g, lines[index], 0, lines[index].length, 64, y, 17);
            y += this.rowHeight;
         }
      }

      return y;
   }

   /**
    * Clears to the menu background unless flag 65536 is set, draws by menu type, and always
    * finishes with the softkey labels on top.
    */
   public final void paintMenu(Graphics g, LevelMenu menu) {
      g.setClip(0, 0, 128, 128);
      int type = menu.getMaskedRow();
      int flags = menu.getFirstRow();
      if(!BubbleGame.containsFlags(65536, flags)) {
         g.setColor(16173933);
         g.fillRect(0, 0, 128, 128);
      }

      // List types: 1, 4 and 8 have a selectable cursor, 128 is the score table with the player's
      // rank highlighted, and 1024 has no highlight.
      switch(type) {
      case 1:
      case 4:
      case 8:
      case 128:
      case 1024: {
         g.setColor(0);
         int y = this.drawItems(g, menu, 1);
         if(BubbleGame.containsFlags(131072, flags)) {
            char[][] subtitle = menu.getSummaries();
            if(subtitle != null) {
               int line = 0;
               while(line < subtitle.length) {
                  y += 3;
                  this.font.drawChars(g, subtitle[line], 0, subtitle[line].length, 64, y, 17);
                  ++line;
                  y += this.rowHeight;
               }
            }
         }

         int top = this.itemAreaTop;
         if(menu.getGlyphTable() != null) {
            int available = this.itemAreaHeight;
            int lineCount = menu.getTotalWidth();
            // Adding 3 undoes the trailing gap that rowToY leaves out, so this counts whole rows
            // that fit. Example: 97 pixels with rowHeight 13 give 100 / 13 = 7 rows, 88 pixels
            // tall.
            visibleLines = (available + 3) / this.rowHeight;
            int visibleHeight = 0 + this.rowToY(visibleLines);
            // Drops one row when the counted rows still overflow.
            if(lineCount >= visibleLines && visibleHeight > available) {
               --visibleLines;
               visibleHeight -= this.rowHeight;
               ((GameScreen2)this).setScrollRange(visibleLines, lineCount);
            }

            int hintRows = 0;
            menu.setWidthValue(visibleLines);
            int height = 0 + this.rowToY(lineCount);
            // A list that fits is shown whole. Otherwise, if less than scrollThreshold is left
            // below the rows, one or two rows are given up for hints, two when scrollThreshold
            // exceeds one row. Example: 97 available and 7 rows using 88 leave 9, which is less
            // than 26, so 2 hint rows leave 5 visible rows in 62 pixels.
            if(lineCount <= visibleLines && (lineCount != visibleLines || height <= available)) {
               visibleLines = lineCount;
            } else if(available - visibleHeight < this.scrollThreshold) {
               if(this.scrollThreshold > this.rowHeight) {
                  if(this.scrollThreshold > this.rowHeight) {
                     hintRows = 2;
                  }
               } else {
                  hintRows = 1;
               }

               lineCount += hintRows;
               ((GameScreen2)this).setScrollRange(visibleLines, lineCount);
               visibleLines -= hintRows;
               height = visibleHeight - this.rowHeight * hintRows;
            } else {
               height = visibleHeight;
            }

            // Centres the visible block in the item area and clips drawing to it.
            int clipTop = top + (available - height >> 1);
            boolean showBottomHint = false;
            int menuType = menu.getMaskedRow();
            int lineY = clipTop + 0;
            boolean showTopHint = false;
            char[][][] items = menu.getGlyphTable();
            g.setClip(0, clipTop, 0 + 128, height);
            if(menuType != 128 && menuType != 1024) {
               if(lineCount > visibleLines) {
                  showTopHint = true;
                  int selectedLine = menu.getMaxRow();
                  showBottomHint = true;
                  if(0 + this.rowHeight * selectedLine > height >> 1) {
                     int scrollRows = selectedLine - (visibleLines >> 1);
                     Math.min(scrollRows, lineCount - visibleLines);
                     int scroll = scrollRows * this.rowHeight;
                     int maxScroll = (lineCount - visibleLines - hintRows) * this.rowHeight;
                     if(scroll < maxScroll) {
                        maxScroll = scroll;
                     }

                     lineY -= maxScroll;
                  }
               }
            } else {
               ((GameScreen2)this).firstVisibleRow();
               ((GameScreen2)this).visibleRowCount();
               lineY -= ((GameScreen2)this).scrollOffset();
               if(((GameScreen2)this).isAtStart()) {
                  showTopHint = false;
               } else {
                  showTopHint = true;
               }

               if(((GameScreen2)this).isAtEnd()) {
                  showBottomHint = false;
               } else {
                  showBottomHint = true;
               }
            }

            int count = items.length;
            int index = 0;
            int maxWidth = 0;
            int centerX = 0 + (128 >> 1);

            // Items can span several lines; drawing stops at the first item whose top line would
            // pass the clip bottom.
            for(; index < count && (0 != 0 || lineY + this.lineHeight <= clipTop + height); lineY += items[index].length * this.rowHeight, ++index) {
               int highlighted;
               if(menu.getCurrentRow() == index && (menuType == 1 || menuType == 4 || menuType == 8)) {
                  highlighted = 1;
               } else {
                  highlighted = 0;
               }

               // Ranks are 1-based, so the row at index rank - 1 is the player's.
               if(menuType == 128) {
                  if(index == this.highlightedRank - 1) {
                     highlighted = 1;
                  } else {
                     highlighted = 0;
                  }
               }

               // The bar is the widest line plus 30 pixels wide, centred, with one line height per
               // line of the item.
               if(menuType != 1024 && highlighted != 0) {
                  for(int part = 0; part < items[index].length; ++part) {
                     maxWidth = Math.max(maxWidth, this.font.measureChars(items[index][part], 0, items[index][part].length));
                  }

                  int barHeight = this.lineHeight;
                  g.setColor(16777113);
                  int barWidth = maxWidth + 30;
                  int barY = lineY;

                  for(int part = 0; part < items[index].length; ++part) {
                     g.fillRect(centerX - (barWidth >> 1), barY, barWidth, barHeight);
                     barY += this.lineHeight;
                  }
               }

               int part = 0;
               g.setColor(0);
               int textY = lineY;

               for(; part < items[index].length; ++part) {
                  LevelMenu textFont = this.font;
                  // In the level list, rows past maxLevel are drawn with the second font in
                  // another colour, marking them locked.
                  if(menu.getRow() == 29 && index > this.maxLevel) {
                     textFont = this.storyMenu;
                     g.setColor(16711680);
                  }

                  textFont.drawChars(g, items[index][part], 0, items[index][part].length, centerX, textY, 17);
                  textY += this.rowHeight;
               }
            }

            // The clip is reset before the hints are drawn, because they sit outside the list
            // window.
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            this.drawHints(g, centerX - (this.hintWidth >> 1), clipTop, height, showTopHint, showBottomHint);
         }

         // The footer starts 3 pixels below the item area. Anchor 273 reduces to top plus
         // horizontal centre under drawLines' masks.
         if(BubbleGame.containsFlags(16384, flags)) {
            g.setColor(0);
            int footerY = top + (this.itemAreaHeight + 3);
            drawLines(g, this.footerLines, 0, this.footerLines.length, this.font, 64, footerY, 3, 273);
         }
         break;
      }
      // Text pages: the first glyph column is one block of lines paged by the shared scroller,
      // with hints taken from its start and end.
      case 2:
      case 256: {
         g.setColor(0);
         this.drawItems(g, menu, 1);
         int top = this.itemAreaTop;
         int available = this.itemAreaHeight;
         boolean showTopHint;
         if(!((GameScreen2)this).isAtStart()) {
            showTopHint = true;
         } else {
            showTopHint = false;
         }

         boolean showBottomHint;
         if(((GameScreen2)this).isAtEnd()) {
            showBottomHint = false;
         } else {
            showBottomHint = true;
         }

         int rows = ((GameScreen2)this).visibleRowCount();
         int lineCount = menu.getGlyphTable()[0].length;
         int rowsHeight = this.rowToY(rows);
         // Reserves hint rows the same way lists do when the lines overflow and the leftover space
         // is smaller than scrollThreshold.
         if(lineCount > rows && available - rowsHeight < this.scrollThreshold) {
            int hintRows = 0;
            if(this.scrollThreshold > this.rowHeight) {
               if(this.scrollThreshold > this.rowHeight) {
                  hintRows = 2;
               }
            } else {
               hintRows = 1;
            }

            lineCount += hintRows;
            ((GameScreen2)this).setScrollRange(rows, lineCount);
            rows -= hintRows;
         }

         int shown = Math.min(lineCount, rows);
         int shownHeight = this.rowToY(shown);
         int first = ((GameScreen2)this).firstVisibleRow();
         int clipTop = top + (available - shownHeight >> 1);
         g.setClip(0, clipTop, 128, shownHeight);
         int textY = clipTop;
         int centerX = 0 + (128 >> 1);
         drawLines(g, menu.getGlyphTable()[0], first, first + shown, this.font, centerX, textY, 3, 17);
         g.setClip(0, 0, 128, 128);
         this.drawHints(g, centerX - (this.hintWidth >> 1), textY, shownHeight, showTopHint, showBottomHint);
         break;
      }
      // Full-screen fill; type 32 adds the licensor image centred on the screen. The overlay text
      // flashes with showOverlay.
      case 16:
      case 32: {
         EntityList image;
         int color;
         if(type != 32) {
            image = null;
            color = 16374651;
         } else {
            image = this.licensorImage;
            color = 0;
         }

         g.setColor(color);
         g.fillRect(0, 0, 128, 128);
         if(image != null) {
            image.drawImage(g, 64, 64, 3);
         }

         if(this.showOverlay) {
            this.drawOverlayText(g, menu);
         }
         break;
      }
      case 64:
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         this.splashImage.drawImage(g, 64, 64, 3);
         if(this.showOverlay) {
            this.drawOverlayText(g, menu);
         }
         break;
      case 512:
         g.setColor(0);
         this.drawItems(g, menu, 1);
         break;
      default:
         break;
      }

      this.drawLabels(g, this.leftSoftkeyText, this.rightSoftkeyText);
   }

   /**
    * Draws the screens that are not menus: the boot screen in state 1, loading text over the
    * screen in loading states, the play field in state 10, and otherwise the superclass screen.
    */
   public final void paintState(Graphics g) {
      int state = this.currentState();
      switch(state) {
      // Boot screen: a fill, the icon centred once it is loaded, and the progress bar only while a
      // batch is pending.
      case 1:
         g.setColor(16777215);
         g.fillRect(0, 0, 128, 128);
         if(this.playIcon != null) {
            this.playIcon.drawImage(g, 64, 64, 3);
         }

         if(this.getProgressFraction() != -65536) {
            this.drawProgressBar(g, 108, 1280);
            return;
         }
         return;
      case 2:
      case 3:
      case 4:
      case 5:
      case 13:
      case 14:
      case 15:
      case 18: {
         ((GameScreen2)this).paintScreen(g);
         int waitingForKey;
         if(state == 18) {
            waitingForKey = 1;
         } else {
            waitingForKey = 0;
         }

         // Loading text shows while a batch runs, in state 18, or while awaiting a reply: text 0
         // with the bar while loading, text 1 otherwise.
         if(this.getProgressFraction() != -65536 || waitingForKey != 0 || this.awaitingReply) {
            // scale is headerHeight times 10, and the text ends at 85 percent of the header.
            // Example: a header of 118 gives scale 1180 and textBottom 1180 * 85 / 1000 = 100;
            // states 13 and 18 add one row.
            int scale = this.headerHeight * 1000 / 100;
            int textBottom = scale * 85 / 1000;
            if(state == 18 || state == 13) {
               textBottom += this.rowHeight;
            }

            int textId;
            if(waitingForKey == 0 && !this.awaitingReply) {
               textId = 0;
            } else {
               textId = 1;
            }

            int line = 0;
            char[][] lines = this.wrapText(GameScreen2.text(textId), (char[][])null);
            g.setColor(0);
            // Lifts the block so its last line ends at textBottom.
            int y = textBottom - this.rowToY(lines.length);

            for(; line < lines.length; ++line) {
               this.font.drawChars(g, lines[line], 0, lines[line].length, 64, y, 17);
               y += this.font.getFontHeight();
            }

            if(waitingForKey == 0 && !this.awaitingReply) {
               this.drawProgressBar(g, textBottom, scale);
            }

            g.setColor(0);
         }

         // Only states 13 and 18 add the info lines below the top row.
         if(state != 13 && waitingForKey == 0) {
            return;
         }

         int step = this.font.getFontHeight() + 3;
         int y = 3 + this.rowHeight;

         for(int line = 0; line < this.infoLines.length; ++line) {
            this.font.drawChars(g, this.infoLines[line], 0, this.infoLines[line].length, 64, y, 17);
            y += step;
         }

         return;
      }
      // Menu, pause and result states, and state 17 when online, let the superclass draw the
      // screen; offline 17 and unlisted states draw nothing here.
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 12:
      case 16:
         break;
      case 10:
         ((GameScreen2)this).paintPlay(g);
         return;
      case 17:
         if(((GameScreen2)this).hasOnlineFeatures() && !this.onlineDisabled) {
            break;
         }
         return;
      default:
         return;
      }

      ((GameScreen2)this).paintScreen(g);
   }

   /**
    * Runs queued events for up to about 100 ms per call, at least one per call, yielding after
    * each. It then ticks the superclass and advances loading and waiting states.
    */
   public final void processEvents(int elapsed) {
      if(!this.awaitingReply && this.eventCount > 0) {
         long start = System.currentTimeMillis();

         do {
            int event = this.eventQueue[this.eventHead];
            boolean loaded = true;
            switch(event) {
            case 0:
               GameScreen2.loadTexts(0);
               break;
            // Boot setup: registers the typed codes, builds the level codes, marks the language
            // unset, limits names to 8 characters and loads the default scores. In the boot order
            // it runs before events 12 and 11.
            case 1: {
               new Random();
               ((GameScreen2)this).setSoundOn(false);
               ((GameScreen2)this).registerCheat("#3000");
               ((GameScreen2)this).registerCheat("#6736");
               ((GameScreen2)this).registerCheat("#3737");
               ((GameScreen2)this).registerCheat("#1771");
               ((GameScreen2)this).registerCheat("#3993");
               ((GameScreen2)this).registerCheat("#7172");
               ((GameScreen2)this).registerCheat("#9111");
               ((GameScreen2)this).registerCheat("#3939");
               ((GameScreen2)this).registerCheat("#9119");
               ((GameScreen2)this).registerCheat("#7777");
               ((GameScreen2)this).registerCheat("#3333");
               ((GameScreen2)this).registerCheat("#2222");
               ((GameScreen2)this).registerCheat("#1111");
               ((GameScreen2)this).registerCheat("#1991");
               ((GameScreen2)this).registerCheat("#2992");
               ((GameScreen2)this).registerCheat("#9133");
               ((GameScreen2)this).registerCheat("#7133");
               // A code's index is (world - 1) * 3 + stage - 1; for example, world 2 stage 3 is at
               // index 5.
               this.levelCodes = new String[18];
               int index = 0;

               for(int world = 1; world <= 6; ++world) {
                  int stage = 1;
                  while(stage <= 3) {
                     this.levelCodes[index] = new StringBuffer().append("#1177").append(world).append(stage).toString();
                     ++stage;
                     ((GameScreen2)this).registerCheat(this.levelCodes[index]);
                     ++index;
                  }
               }

               this.bonusCodes = new String[6];
               this.bonusCodes[0] = "#993479";
               this.bonusCodes[1] = "#679134";
               this.bonusCodes[2] = "#497463";
               this.bonusCodes[3] = "#143167";
               this.bonusCodes[4] = "#173646";
               this.bonusCodes[5] = "#797136";

               for(int code = 0; code < this.bonusCodes.length; ++code) {
                  ((GameScreen2)this).registerCheat(this.bonusCodes[code]);
               }

               ((GameScreen2)this).registerCheat("#749761");
               // -1 marks the language as unset, which changeState checks when leaving state 1.
               GameScreen2.setLanguage(-1);
               ((GameScreen2)this).finishCheatSetup();
               this.maxNameLength = 8;
               this.initDefaultScores();
               break;
            }
            case 2: {
               ((GameScreen2)this).initSounds(6);
               // pairs of resource path and content type, one pair per sound slot
               String[] soundFiles = new String[12];
               soundFiles[0] = "/menu.ott";
               soundFiles[1] = "audio/midi";
               soundFiles[2] = "";
               soundFiles[3] = "audio/midi";
               soundFiles[4] = "/ding.ott";
               soundFiles[5] = "audio/midi";
               soundFiles[6] = "";
               soundFiles[7] = "audio/x-wav";
               soundFiles[8] = "";
               soundFiles[9] = "audio/x-wav";
               soundFiles[10] = "";
               soundFiles[11] = "audio/x-wav";

               // Entries with an empty path are skipped. Each pair maps to slot index / 2, so the
               // 12 entries fill the 6 slots set up by initSounds(6), and a slot already loaded is
               // not loaded again.
               for(int index = 0; index < soundFiles.length; index += 2) {
                  if(soundFiles[index] != "" && !((GameScreen2)this).isSoundLoaded(index >> 1)) {
                     ((GameScreen2)this).loadSound(soundFiles[index], soundFiles[index + 1], index >> 1);
                  }
               }
               break;
            }
            // Reads the catalog property and restarts the sound-prompt countdown at 10.
            case 3: {
               boolean catalog;
               if(((MIDlet)AppContext.getMidlet()).getAppProperty("UNITYGAMECATALOGURL") != null) {
                  catalog = true;
               } else {
                  catalog = false;
               }

               this.hasCatalogUrl = catalog;
               this.secondsLeft = 10;
               this.nameEntryPending = false;
               break;
            }
            case 5:
               ((GameScreen2)this).loadRecords();
               break;
            // Loads text set 1, plus the story font if event 14 has not registered it yet.
            case 6:
               loaded = true;
               GameScreen2.loadTexts(1);
               if(!storyLoaded) {
                  LevelMenu.registerFont(new int[]{73}, "/story");
                  this.storyMenu = new LevelMenu(73, false);
                  storyLoaded = true;
               }
               break;
            case 7:
               ((GameScreen2)this).loadLevels();
               break;
            // The only event that can report failure; a false result throws below.
            case 8:
               loaded = ((GameScreen2)this).loadEvent(event);
               break;
            case 9:
               ((GameScreen2)this).saveRecords(-1);
               break;
            case 10:
               ((GameScreen2)this).loadGraphics();
               break;
            // Loads the saved game. Players who skip name entry get their progress reset and saved
            // right away.
            case 11:
               ((GameScreen2)this).loadSaved();
               if(((GameScreen2)this).skipsNameEntry()) {
                  ((GameScreen2)this).resetProgress();
                  ((GameScreen2)this).saveRecords(-1);
               }
               break;
            case 12:
               ((GameScreen2)this).loadOptions();
               break;
            // Softkey labels and hint texts, used by the layout and by the identity checks in
            // onMenuItemEvent.
            case 13:
               this.backLabel = BubbleGame.getSymbol(0);
               this.cancelLabel = BubbleGame.getSymbol(3);
               this.okLabel = BubbleGame.getSymbol(0);
               this.yesLabel = BubbleGame.getSymbol(0);
               this.noLabel = BubbleGame.getSymbol(1);
               this.nextLabel = BubbleGame.getSymbol(1);
               this.infoLabel = BubbleGame.getSymbol(4);
               this.clearLabel = BubbleGame.getSymbol(2);
               this.startLabel = BubbleGame.getSymbol(0);
               this.retryLabel = BubbleGame.getSymbol(1);
               this.confirmLabel = BubbleGame.getSymbol(7);
               this.topHintText = BubbleGame.getSymbol(6);
               this.bottomHintText = BubbleGame.getSymbol(7);
               break;
            // Resources and fonts: font 72 for all text and font 73 for storyMenu. The softkey
            // strip is loaded only when Tuning.baseValue is not -1.
            case 14:
               GameScreen2.initResources();
               LevelMenu.setScreen(this);
               LevelMenu.registerFont(new int[]{72}, "/shared");
               LevelMenu.registerFont(new int[]{73}, "/story");
               storyLoaded = true;
               this.defaultFont = new LevelMenu(72, false);
               this.font = new LevelMenu(72, false);
               this.primaryMenu = this.font;
               this.secondaryMenu = this.font;
               this.tertiaryMenu = this.font;
               this.storyMenu = new LevelMenu(73, false);
               if(Tuning.baseValue != -1) {
                  BubbleGame.softkeyImage = new EntityList("/softkeys.png");
               }
               break;
            case 15:
               this.splashImage = new EntityList("/splash.png");
               this.licensorImage = new EntityList("/licensor.png");
               break;
            // Blocks the calling thread for one second; every batch queued by changeState ends
            // with this event.
            case 17:
               try {
                  Thread.sleep(1000L);
               } catch (InterruptedException ignored) {
               }
               break;
            default:
               break;
            }

            // Ids with no case, such as 4, only yield.
            Thread.yield();
            // A failed event stays at the head, because the exception is thrown before the head
            // moves.
            if(!loaded) {
               throw new IllegalArgumentException("Unable to load event id = " + this.eventQueue[this.eventHead]);
            }

            this.eventHead = (this.eventHead + 1) % this.eventQueue.length;
            // After the last event the array is released but progressTotal stays, so the bar reads
            // full until the next call, which finds the queue empty, zeroes the count and lets the
            // state advance.
            if(--this.eventCount <= 0) {
               this.eventCount = 0;
               this.eventQueue = null;
               break;
            }
         } while(System.currentTimeMillis() - start < 100L);
      } else if(!this.awaitingReply) {
         // Zeroes the count only when the queue is idle and no reply is awaited, which turns
         // getProgressFraction into the -65536 marker.
         this.progressTotal = 0;
      }

      ((GameScreen2)this).tick();
      int next;
      switch(this.currentState()) {
      // State 0 loads the boot icon and moves to state 1 at once, since nothing is queued yet;
      // entering state 1 queues the boot events.
      case 0:
         if(this.playIcon == null) {
            this.playIcon = new EntityList("/iplay.png");
         }

         if(this.getProgressFraction() == -65536) {
            next = 1;
            break;
         }

         return;
      // Loading states 1, 2 and 14, like 3 and 4 below, go to the main menu once idle. While a
      // reply is awaited, any key restores the saved title first.
      case 1:
      case 2:
      case 14:
         if(!this.awaitingReply) {
            if(this.getProgressFraction() == -65536) {
               this.awaitingReply = false;
               next = 6;
               break;
            }

            return;
         }

         if(((GameScreen2)this).isKeyPressed(GameScreen2.anyKey)) {
            this.currentMenu.sendLines(this.savedTitleLines);
            this.awaitingReply = false;
            return;
         }

         return;
      case 3:
      case 4:
         if(!this.awaitingReply) {
            if(this.getProgressFraction() == -65536) {
               next = 6;
               this.awaitingReply = false;
               break;
            }

            return;
         }

         if(((GameScreen2)this).isKeyPressed(GameScreen2.anyKey)) {
            this.currentMenu.sendLines(this.savedTitleLines);
            this.awaitingReply = false;
            return;
         }

         return;
      // State 5 goes to the score table (state 8) once loading ends, 13 waits in 18, and 15 goes
      // to the menus. State 18 starts play (state 10) on a key or pointer press.
      case 5:
         if(this.getProgressFraction() == -65536) {
            next = 8;
            break;
         }

         return;
      case 6:
      case 8:
      case 9:
      case 11:
      case 12:
      case 16:
         ((GameScreen2)this).updateMenu(elapsed);
         return;
      case 7:
         ((GameScreen2)this).updateMenu(elapsed);
         return;
      case 10:
         ((GameScreen2)this).updateGame(elapsed);
         return;
      case 13:
         if(this.getProgressFraction() == -65536) {
            next = 18;
            break;
         }

         return;
      case 15:
         if(this.getProgressFraction() == -65536) {
            next = 6;
            break;
         }

         return;
      // Offline, state 17 goes straight to result state 11.
      case 17:
         if(((GameScreen2)this).hasOnlineFeatures() && !this.onlineDisabled) {
            ((GameScreen2)this).updateMenu(elapsed);
            return;
         }

         next = 11;
         break;
      case 18:
         if(!((GameScreen2)this).isKeyPressed(GameScreen2.anyKey) && !GameScreen2.isPointerPressed()) {
            return;
         }

         next = 10;
         break;
      default:
         return;
      }

      this.replaceState(next);
   }

   /**
    * Entry actions for the state entered, chosen by the target and sometimes by the state left.
    * Most branches end by showing a menu; some return early without one.
    */
   private void changeState(int from, int to) {
      int menu;
      switch(to) {
      // Boot order: fonts and resources, graphics, records, catalog and countdown, setup with
      // defaults, options, then the saved game after those defaults. After that come texts,
      // labels, levels, sounds, id 4, text set 1, images and the one-second wait.
      case 1:
         this.enqueueEvent(14);
         this.enqueueEvent(10);
         this.enqueueEvent(5);
         this.enqueueEvent(3);
         this.enqueueEvent(1);
         this.enqueueEvent(12);
         this.enqueueEvent(11);
         this.enqueueEvent(0);
         this.enqueueEvent(13);
         this.enqueueEvent(7);
         this.enqueueEvent(2);
         this.enqueueEvent(4);
         this.enqueueEvent(6);
         this.enqueueEvent(15);
         this.enqueueEvent(17);
         return;
      // Stops sound 0 and falls through to the shared loading entry below.
      case 5:
         ((GameScreen2)this).stopSound(0);
      case 2:
      case 3:
      case 4:
         // Coming from play, pause, result or level-start states, the game is released and cleared
         // first.
         if(from == 9 || from == 10 || from == 11 || from == 12 || from == 13 || from == 18) {
            ((GameScreen2)this).releaseGame();
            ((GameScreen2)this).clearGame();
         }

         menu = 34;
         this.leftSoftkeyText = null;
         this.rightSoftkeyText = null;
         this.enqueueEvent(6);
         this.enqueueEvent(17);
         this.playIcon = null;
         break;
      // Which menu opens on return to state 6 depends on the state left; from a state not listed
      // here, no menu is shown.
      case 6:
         if(this.playIcon != null) {
            this.playIcon = null;
         }

         if(from == 7) {
            if(this.nameEntryPending) {
               this.nameEntryPending = false;
               menu = 25;
               break;
            }

            menu = 6;
            break;
         }

         if(from == 3) {
            menu = 29;
            ((GameScreen2)this).playMusic(0, 0);
            break;
         }

         if(from == 4) {
            ((GameScreen2)this).playMusic(0, 0);
            menu = 30;
            break;
         }

         if(from == 8) {
            menu = 6;
            break;
         }

         if(from == 2) {
            ((GameScreen2)this).playMusic(0, 0);
            menu = 6;
            break;
         }

         if(from == 1) {
            // && binds tighter than ||, so language 0 is forced when there are no languages, or
            // when none is set and changing it is not allowed.
            if(GameScreen2.hasLanguages() && GameScreen2.getLanguage() == -1 && !((GameScreen2)this).allowLanguageChange() || !GameScreen2.hasLanguages()) {
               GameScreen2.setLanguage(0);
            }

            // With languages present and still unset, the picker (menu 0) opens; otherwise the
            // sound prompt (menu 1) opens.
            if(GameScreen2.hasLanguages() && GameScreen2.getLanguage() == -1) {
               menu = 0;
               break;
            }

            menu = 1;
            break;
         }

         if(from == 14) {
            ((GameScreen2)this).playMusic(0, 0);
            menu = 7;
            break;
         }

         if(from == 15) {
            menu = 1;
            break;
         }

         if(from == 16) {
            menu = this.returnMenuId;
            break;
         }

         return;
      // Level select; coming from loading states 3 and 4, the music is restarted.
      case 7:
         if(from == 3 || from == 4) {
            ((GameScreen2)this).playMusic(0, 0);
         }

         menu = 29;
         ((GameScreen2)this).resetRound();
         break;
      case 8:
         menu = 14;
         ((GameScreen2)this).playMusic(0, 0);
         break;
      // Pause is entered only from play, result or level-start states. The game is stopped unless
      // coming from 13 or 18, and returnToGame is false when pausing from results 11 or 12.
      case 9: {
         if(from != 10 && from != 11 && from != 12 && from != 13 && from != 18) {
            return;
         }

         if(from != 13 && from != 18) {
            ((GameScreen2)this).stopGame();
         }

         boolean backToGame;
         if(from != 11 && from != 12) {
            backToGame = true;
         } else {
            backToGame = false;
         }

         this.returnToGame = backToGame;
         menu = 53;
         break;
      }
      // Entering play shows no menu: from 18 the game starts, from 9 it resumes from pause, and
      // from any other state nothing happens.
      case 10:
         if(from != 18) {
            if(from == 9) {
               ((GameScreen2)this).resumeFromPause();
               return;
            }

            return;
         }

         ((GameScreen2)this).resumeGame();
         return;
      case 11:
         menu = 27;
         break;
      case 12:
         menu = 28;
         break;
      // Starting a level outside pause resets the round and scroll and queues event 8 plus the
      // one-second wait; coming from menus 6 or 7 it also selects text set 1. It then falls
      // through to state 18's loading screen.
      case 13:
         ((GameScreen2)this).prepareLevel();
         ((GameScreen2)this).startLevel();
         if(from != 9) {
            ((GameScreen2)this).resetRound();
            ((GameScreen2)this).resetScroll();
            if(from == 6 || from == 7) {
               GameScreen2.selectTextSet(1);
               ((GameScreen2)this).resetRound();
            }

            this.enqueueEvent(8);
            this.enqueueEvent(17);
         }

         ((GameScreen2)this).stopSound(0);
      case 18:
         this.leftSoftkeyText = null;
         this.rightSoftkeyText = null;
         menu = 35;
         break;
      // After a language change, texts and labels are reloaded, and the state then continues like
      // any other load.
      case 14:
      case 15:
         this.enqueueEvent(0);
         this.enqueueEvent(13);
         this.enqueueEvent(6);
         this.enqueueEvent(17);
         ((GameScreen2)this).stopSound(0);
         menu = 34;
         break;
      case 16:
         menu = 2;
         break;
      // Submits the player's score; online, it then shows menu 57 directly.
      case 17:
         if(((GameScreen2)this).hasOnlineFeatures() && !this.onlineDisabled) {
            this.submitScore(this.playerName, ((GameScreen2)this).getScore(true));
            ((GameScreen2)this).showMenu(57);
            return;
         }

         this.submitScore(this.playerName, ((GameScreen2)this).getScore(true));
         return;
      default:
         return;
      }

      ((GameScreen2)this).showMenu(menu);
   }

   /**
    * Acts only in menu states 6, 8 and 17. Menus 3 and 5 flash their overlay. Menu 1 counts down
    * and, once below zero, takes the current setting: a failed options save shows menu 26,
    * otherwise offline goes to menu 3 and online to menu 37, asking for a name first when none is
    * stored. Starting from 10, the 11th blink ends the countdown.
    */
   public final void onMenuBlink(int menuId) {
      int state = this.currentState();
      if(state == 6 || state == 8 || state == 17) {
         if(menuId == 3 || menuId == 5) {
            boolean overlay;
            if(!this.showOverlay) {
               overlay = true;
            } else {
               overlay = false;
            }

            this.showOverlay = overlay;
            return;
         }

         if(menuId == 1) {
            --this.secondsLeft;
            if(this.secondsLeft >= 0) {
               this.currentMenu.sendSummaries(this.buildCountdownText());
               return;
            }

            if(!((GameScreen2)this).saveOptions(-1)) {
               ((GameScreen2)this).showMenu(26);
               return;
            }

            if(!((GameScreen2)this).hasOnlineFeatures()) {
               ((GameScreen2)this).showMenu(3);
               return;
            }

            if(((GameScreen2)this).getPlayerName(false).length != 0) {
               ((GameScreen2)this).showMenu(37);
               return;
            }

            ((GameScreen2)this).prepareMenu(37);
            this.nameDialog.open(this.nameDialogTarget);
         }
      }

   }

   /**
    * The cases mirror the menu ids built in buildStateMenu; choice is the value currentCount
    * reports for the selection.
    */
   public final void onMenuCommand(LevelMenu menu, int item) {
      int state = this.currentState();
      // Outside menu states, results and pause go to their own handlers, and state 16 pops back to
      // the state it interrupted.
      if(state != 6 && state != 7 && state != 8 && state != 17) {
         if(state == 11 || state == 12) {
            ((GameScreen2)this).resultMenuSelect(item);
            return;
         }

         if(state == 9) {
            ((GameScreen2)this).pauseMenuSelect(menu, item);
            return;
         }

         if(state == 16) {
            this.popState(true);
            return;
         }
      } else {
         int choice = menu.currentCount();
         switch(item) {
         // Language chosen at boot: it is saved, then state 15 reloads texts and opens the sound
         // prompt.
         case 0:
            if(GameScreen2.hasLanguages()) {
               GameScreen2.setLanguage(choice);
               ((GameScreen2)this).saveOptions(-1);
               this.replaceState(15);
               return;
            }
            break;
         // Choice 0 turns sound on and any other value turns it off; records and options must both
         // save, or menu 26 opens.
         case 1: {
            boolean soundOn;
            if(choice != 0) {
               soundOn = false;
            } else {
               soundOn = true;
            }

            ((GameScreen2)this).setSoundOn(soundOn);
            if(((GameScreen2)this).saveRecords(-1) && ((GameScreen2)this).saveOptions(-1)) {
               if(((GameScreen2)this).hasOnlineFeatures()) {
                  if(((GameScreen2)this).getPlayerName(false) != null && ((GameScreen2)this).getPlayerName(false).length != 0) {
                     ((GameScreen2)this).showMenu(37);
                     return;
                  }

                  ((GameScreen2)this).prepareMenu(37);
                  this.nameDialog.open(this.nameDialogTarget);
                  return;
               }

               ((GameScreen2)this).showMenu(3);
               break;
            }

            ((GameScreen2)this).showMenu(26);
            return;
         }
         case 3:
         case 4:
         case 5:
            this.handleCommand(item);
            return;
         // Main menu: choice 0 opens level select (state 7). Choice 1 starts a new game: online
         // players go to level select, players that skip name entry start at once, and the rest
         // enter a name first.
         case 6:
            if(choice != 0) {
               if(choice == 1) {
                  if(((GameScreen2)this).hasOnlineFeatures() && !this.onlineDisabled) {
                     this.playerName = ((GameScreen2)this).getPlayerName(false);
                     this.replaceState(7);
                     return;
                  }

                  if(((GameScreen2)this).skipsNameEntry()) {
                     this.replaceState(13);
                     return;
                  }

                  ((GameScreen2)this).showMenu(25);
                  return;
               }
               break;
            }

            this.replaceState(7);
            return;
         // Options: choice 0 opens the language list when languages exist. Choice 1 flips sound,
         // saves it and rebuilds the menu, playing music when sound is turned on.
         case 7:
            if(GameScreen2.hasLanguages() && choice == 0) {
               ((GameScreen2)this).showMenu(23);
               return;
            }

            if(choice == 1) {
               boolean soundOn;
               if(!((GameScreen2)this).isSoundOn()) {
                  soundOn = true;
               } else {
                  soundOn = false;
               }

               ((GameScreen2)this).setSoundOn(soundOn);
               ((GameScreen2)this).saveOptions(-1);
               if(((GameScreen2)this).isSoundOn()) {
                  ((GameScreen2)this).playMusic(0, 0);
               }

               ((GameScreen2)this).showMenu(7);
               return;
            }
            break;
         case 8:
            ((GameScreen2)this).showMenu(9);
            return;
         case 11:
            this.initDefaultScores();
            ((GameScreen2)this).saveRecords(-1);
            ((GameScreen2)this).showMenu(6);
            return;
         // Paged menus advance a page and reshow the same id, which takes the same-id branches of
         // the builders.
         case 13:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
            ((GameScreen2)this).nextPage();
            ((GameScreen2)this).showMenu(item);
            return;
         // At the end of the post-game table, submittedScore becomes -1 and the main menu opens.
         case 14:
            if(((GameScreen2)this).isAtEnd()) {
               this.submittedScore = -1;
               ((GameScreen2)this).showMenu(6);
               return;
            }

            ((GameScreen2)this).nextPage();
            ((GameScreen2)this).showMenu(item);
            return;
         // Language changed from options: state 14 reloads texts and then returns to options.
         case 23:
            if(GameScreen2.hasLanguages()) {
               GameScreen2.setLanguage(choice);
               this.replaceState(14);
               ((GameScreen2)this).saveOptions(-1);
               return;
            }
            break;
         case 26:
            if(!((GameScreen2)this).hasOnlineFeatures()) {
               ((GameScreen2)this).showMenu(3);
               return;
            }

            if(((GameScreen2)this).getPlayerName(false).length != 0) {
               ((GameScreen2)this).showMenu(37);
               return;
            }

            ((GameScreen2)this).prepareMenu(37);
            this.nameDialog.open(this.nameDialogTarget);
            return;
         // Only an open level (row up to maxLevel) starts; a row below maxLevel marks a replay.
         case 29: {
            int level = menu.getCurrentRow();
            int max = this.maxLevel;
            if(level <= max) {
               this.nameEntryPending = false;
               boolean replay;
               if(level >= max) {
                  replay = false;
               } else {
                  replay = true;
               }

               this.replaying = replay;
               this.currentLevel = level;
               this.replaceState(13);
               return;
            }
            break;
         }
         // Offline players that use name entry go through state 5, which loads and then shows the
         // score table.
         case 30:
            if(!((GameScreen2)this).hasOnlineFeatures()) {
               if(((GameScreen2)this).skipsNameEntry()) {
                  ((GameScreen2)this).showMenu(6);
                  return;
               }

               this.replaceState(5);
               return;
            }

            ((GameScreen2)this).showMenu(6);
            return;
         default:
            if(((GameScreen2)this).hasOnlineFeatures()) {
               ((GameScreen2)this).onlineSelect(item, choice);
               return;
            }
            break;
         }
      }

   }

   /**
    * Softkey events compare the source by identity with the label arrays. Cases that return skip
    * the online forwarding at the end; case 29 and unlisted items reach it.
    */
   public final void onMenuItemEvent(LevelMenu menu, int item, Object source) {
      int state = this.currentState();
      if(state != 6 && state != 7 && state != 8 && state != 17) {
         if(state == 11 || state == 12) {
            ((GameScreen2)this).resultMenuEvent(item, source);
            return;
         }

         if(state == 9) {
            ((GameScreen2)this).pauseMenuEvent(item);
            return;
         }
      } else {
         switch(item) {
         case 10:
            ((GameScreen2)this).showMenu(7);
            return;
         case 12:
            if(source == this.yesLabel) {
               ((GameScreen2)this).saveOptions(-1);
               ((GameScreen2)this).saveRecords(-1);
               ((GameScreen2)this).openUrl(((MIDlet)AppContext.getMidlet()).getAppProperty("UNITYGAMECATALOGURL"));
               return;
            }
            return;
         case 21:
            if(source == this.yesLabel) {
               ((GameScreen2)this).exitApp();
               return;
            }
            return;
         // New game confirmed: progress is reset and saved, then routing follows the main menu's
         // new-game path.
         case 24:
            if(source == this.yesLabel) {
               ((GameScreen2)this).resetProgress();
               ((GameScreen2)this).saveRecords(-1);
               if(((GameScreen2)this).hasOnlineFeatures() && !this.onlineDisabled) {
                  this.playerName = ((GameScreen2)this).getPlayerName(false);
                  this.replaceState(7);
                  return;
               }

               if(((GameScreen2)this).skipsNameEntry()) {
                  this.replaceState(13);
                  return;
               }

               ((GameScreen2)this).showMenu(25);
               return;
            }

            if(source == this.noLabel) {
               ((GameScreen2)this).showMenu(6);
               return;
            }
            return;
         // OK with a non-empty name stores it, saves, and goes to level select flagged so that
         // backing out returns here. Clear deletes one character, and cancel returns to the main
         // menu.
         case 25:
            if(source == this.okLabel) {
               if(this.nameBuffer.length > 0) {
                  this.playerName = this.nameBuffer;
                  ((GameScreen2)this).saveRecords(-1);
                  this.nameEntryPending = true;
                  this.replaceState(7);
                  return;
               }
               return;
            }

            if(source == this.clearLabel) {
               ((GameScreen2)this).deleteChar();
               return;
            }

            if(source == this.cancelLabel) {
               ((GameScreen2)this).showMenu(6);
               return;
            }
            return;
         // Any softkey other than backLabel, which menu 29 uses as its select softkey, leaves the
         // level list, returning to name entry once if a name was just entered. backLabel is
         // handled like a menu selection.
         case 29:
            if(source != this.backLabel) {
               int target;
               if(!this.nameEntryPending) {
                  target = 6;
               } else {
                  this.nameEntryPending = false;
                  target = 25;
               }

               ((GameScreen2)this).showMenu(target);
               break;
            }

            this.onMenuCommand(menu, item);
            break;
         default:
            break;
         }

         if(((GameScreen2)this).hasOnlineFeatures()) {
            ((GameScreen2)this).onlineMenuEvent(menu, item, source);
         }
      }
   }

   /**
    * The cast to T is erased at run time, so the throwable passes out unchanged, checked or not.
    * The declared return type lets callers write throw rethrow(...) to end their method.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
