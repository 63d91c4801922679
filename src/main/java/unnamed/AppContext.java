package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game screen and its thread, and keeps the time frozen while the game is hidden.
 */
public final class AppContext extends MIDlet {
   private static AppContext instance;
   public long frozenTime = -1L;
   private GameScreen screen;

   public AppContext() {
      instance = this;
   }

   public static AppContext getInstance() {
      return instance;
   }

   public static MIDlet getMidlet() {
      return instance;
   }

   protected void startApp() {
      if(this.screen == null) {
         BubbleGame.initLanguage(this);
         this.screen = new GameScreen();
         Display.getDisplay(this).setCurrent(this.screen);
         new Thread(this.screen).start();
      } else {
         Display.getDisplay(this).setCurrent(this.screen);
      }
   }

   protected void pauseApp() {
      this.screen.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      this.screen.stop();
   }
}
