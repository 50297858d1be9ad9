/*
 * Pauses the midlet during play and checks that play stands still on the pause screen, that a HUD
 * flash started before the pause resumes for its remaining time, and that play goes on with the
 * same board only once the pause menu is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pausingTheMidletBringsThePauseMenuAndPlayGoesOn() throws Exception {
        GameScreen game = Driver.newLevel();
        MathUtil board = game.board;
        Gem lead = (Gem) board.gems.elementAt(0);
        game.hud.flash();
        BaseMidlet.getInstance().pauseApp();
        Driver.await(GameScreen.PAUSE);
        int position = lead.position;
        // The lead must not move during 2.5 s of pause.
        Thread.sleep(2500);
        assertEquals(position, lead.position);
        BaseMidlet.getInstance().startApp();
        Driver.frames(2);
        // The flash that was running when the game paused still runs for the time it had left.
        assertTrue(game.hud.isShowing());
        Thread.sleep(3800);
        // Still paused 3.8 s after startApp, so resuming the midlet alone does not leave the pause
        // menu; -5 does.
        assertEquals(GameScreen.PAUSE, game.currentScreen);
        Driver.press(-5);
        assertEquals(GameScreen.GAME, game.currentScreen);
        assertSame(board, game.board);
        assertTrue(lead.position > position || lead.cell > 0);
    }
}
