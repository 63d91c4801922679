/*
 * Boots the game from its descriptor, checks which classes start and show, and after a second
 * saves a screenshot and requires an empty error log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnGameScreen() throws Exception {
        assertEquals("unnamed.AppContext", Emulator.start("unnamed.AppContext", "target/bubblegame.jad").getClass().getName());
        assertEquals("unnamed.GameScreen", Emulator.current().getClass().getName());
        // Gives the running game time to draw before the screenshot is taken.
        Thread.sleep(1000);
        Emulator.screenshot(new File("target/start.png"));
        assertEquals("", Emulator.errors());
    }
}
