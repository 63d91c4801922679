/*
 * Declares fourteen callbacks an implementation must supply; they carry only ints and strings,
 * except that sendEntry also passes a LevelMenu and sendChoices a String array.
 */
package unnamed;

/**
 * Receives the results the network thread posts; LevelMenu.replay hands them on.
 */
public interface GameListener {
   void sendItem(int id, int b, String text);

   void sendRecord(int id, int b, String text);

   void sendRemove(int n);

   /**
    * The only callback that is also handed a LevelMenu object along with the id, text and int.
    */
   void sendEntry(int id, LevelMenu level, String text, int b);

   void sendClear(int n);

   void sendText(int id, String text);

   void sendOffset(int x, int y);

   void sendSpan(int r, int v4);

   void sendSetFocus(int n);

   /**
    * Receives all choice strings in one array rather than one string per call.
    */
   void sendChoices(int id, String[] choices);

   void sendSetTitle(int n);

   void sendTitled(int id, String name, String text);

   void sendNumbered(int id, String text, int value);

   void sendCaption(String name);
}
