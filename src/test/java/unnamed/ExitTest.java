/*
 * Opens the exit dialog from the menu with key -7 and checks that key -6 there clears the game's
 * running flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void yesInTheExitDialogEndsTheMidlet() throws Exception {
        GameScreen game = Driver.start();
        Driver.show(GameScreen.MENU);
        Driver.press(-7);
        assertEquals(GameScreen.EXIT, game.currentScreen);
        Driver.press(-6);
        assertFalse(game.running);
    }
}
