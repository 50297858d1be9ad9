/*
 * Integration tests run a full level through Driver: each test starts a new level, changes the
 * board under the game's lock where needed, then feeds keys, taps or frames and checks the gems,
 * score and screen shown. layTopRow stops the chain and lays out a known row of colours so that a
 * shot fired from shooterX meets gems 4 and 5. Gems are read by index from board.gems, so indices
 * shift once gems are removed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
    /**
     * Shared by the static helpers and replaced by a new level before every test.
     */
    static GameScreen game;

    @Before
    public void newLevel() throws Exception {
        game = Driver.newLevel();
    }

    static Gem gem(int index) {
        // board.gems holds plain objects, so each element is cast back to Gem.
        return (Gem) game.board.gems.elementAt(index);
    }

    /**
     * Lays the first ten gems still on the top row, one gem size apart from x = 200 leftwards, in
     * colours 1 and 2 but for gems 4 and 5, which are colour 0.
     */
    static void layTopRow() {
        for (int i = 0; i < game.board.gems.size(); i++) {
            Gem gem = gem(i);
            gem.speed = 0;
            if (i < 10) {
                gem.cell = 1;
                // Shift binds looser than minus, so gem i sits at (182 - 18 i) << 16; gem 4, for
                // example, at 110 << 16.
                gem.position = 182 - 18 * i << 16;
                gem.depth = i == 4 || i == 5 ? 0 : 1 + i % 2;
            }
        }
        // The next shot gets depth 0, the colour of gems 4 and 5.
        game.currentGem = 0;
        // Four gem sizes left of 200, over gem 4 by the layout above.
        game.shooterX = 200 - 18 * 4;
    }

    @Test
    public void theChainRollsAlongThePath() throws Exception {
        Gem lead = gem(0);
        int cell = lead.cell;
        int position = lead.position;
        int x = lead.x;
        Driver.frames(10);
        // Reads the lead and its neighbour while holding the game's lock, so both come from the
        // same state.
        synchronized (game) {
            assertTrue(lead.cell > cell || lead.position > position);
            assertTrue(lead.x > x);
            assertSame(lead, lead.above.below);
            // The gem behind keeps a distance of twice originX from the lead.
            assertEquals(lead.position - 2 * lead.originX, lead.above.position);
        }
    }

    @Test
    public void aShotJoinsTheChainAndThreeMatchingVanishThenTheChainCloses() throws Exception {
        int count;
        synchronized (game) {
            layTopRow();
            count = game.board.gems.size();
        }
        // The key '5' fires; after 40 frames the shot has joined and the three colour 0 gems are
        // gone, so the count changes by +1 - 3.
        Driver.press('5');
        Driver.frames(40);
        Gem ahead = gem(3);
        Gem behind = gem(4);
        assertEquals(count - 2, game.board.gems.size());
        assertEquals(30, game.score);
        // Index 4 is now the first gem behind the gap, at depth 1; the gap shows as a null below
        // link, while next still ties it to the locked gem 3.
        assertEquals(1, behind.depth);
        assertEquals(null, behind.below);
        assertSame(behind, ahead.next);
        assertTrue(ahead.locked);
        synchronized (game) {
            // Speeding up the rear part lets it roll forward and close the gap.
            for (Gem g = behind; g != null; g = g.above) {
                g.speed = 4 << 16;
            }
        }
        Driver.frames(30);
        synchronized (game) {
            // Touching again, gem 3 is unlocked and gem 4 sits twice originX behind it.
            assertSame(ahead, behind.below);
            assertFalse(ahead.locked);
            assertEquals(ahead.position - 2 * ahead.originX, behind.position);
        }
    }

    @Test
    public void aShotThatMatchesTwoOnlyStaysInTheChain() throws Exception {
        int count;
        synchronized (game) {
            layTopRow();
            // With gem 5 at colour 2 only gem 4 matches the shot, so the shot is inserted behind
            // gem 4 and the count grows by one with no score.
            gem(5).depth = 2;
            count = game.board.gems.size();
        }
        Driver.press(-5);
        Driver.frames(40);
        assertEquals(count + 1, game.board.gems.size());
        assertEquals(0, game.score);
        assertEquals(0, gem(4).above.depth);
        assertSame(gem(5), gem(4).above.above);
    }

    @Test
    public void theShooterMovesWithKeysAndTouch() throws Exception {
        int x = game.shooterX;
        // Key code -3 held for six frames moves the shooter left; a press at x 200 on the fire
        // line then moves it right.
        game.keyPressed(-3);
        Driver.frames(6);
        game.keyReleased(-3);
        assertTrue(game.shooterX < x);
        x = game.shooterX;
        game.pointerPressed(200, game.fireY);
        Driver.frames(6);
        game.pointerReleased(200, game.fireY);
        assertTrue(game.shooterX > x);
    }

    @Test
    public void aGemThatReachesTheFloorLosesTheLevel() throws Exception {
        synchronized (game) {
            Gem lead = gem(0);
            // Puts the lead four times originX short of the end of cell 9, which ends the level as
            // lost.
            lead.cell = 9;
            lead.position = game.board.cellLength(9) - 4 * lead.originX;
        }
        Driver.await(GameScreen.RESULT);
        assertEquals(GameScreen.RESULT, game.currentScreen);
        assertFalse(game.levelWon);
    }

    @Test
    public void anEmptyChainWinsAndLeadsToTheNextLevel() throws Exception {
        synchronized (game) {
            // With no gems left the level is won; a tap on the result screen then starts level 2.
            game.board.gems.removeAllElements();
        }
        Driver.await(GameScreen.RESULT);
        assertTrue(game.levelWon);
        Driver.tap(120, 300);
        assertEquals(GameScreen.GAME, game.currentScreen);
        assertEquals(2, game.level);
    }

    @Test
    public void codeWinsTheRunningLevel() throws Exception {
        // Typing this code during play ends the level as a win.
        Driver.type("#3767");
        Driver.await(GameScreen.RESULT);
        assertTrue(game.levelWon);
    }
}
