/*
 * Plays a level to a loss with a score of 700, enters a name through keys and taps, and checks
 * that the score table shows it both in the running game and in a new GameScreen. body joins a
 * screen's body text lines, ending each with a newline, for that check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameEntryTest {
    static String body(GameImage screen) {
        StringBuffer text = new StringBuffer();
        char[][] lines = screen.getBodyText();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    @Test
    public void aLostGamesNameAndScoreEnterTheTableAndSurviveARestart() throws Exception {
        GameScreen game = Driver.newLevel();
        synchronized (game) {
            // Sets the score and puts the lead at the floor under the lock, so the level ends lost
            // with 700 points.
            game.score = 700;
            Gem lead = (Gem) game.board.gems.elementAt(0);
            lead.cell = 9;
            lead.position = game.board.cellLength(9) - 4 * lead.originX;
        }
        Driver.await(GameScreen.RESULT);
        // -5 on the result screen leads to name entry.
        Driver.press(-5);
        assertEquals(GameScreen.NAME, game.currentScreen);
        Driver.frames(2);
        // Left deletes, and does nothing on an empty name; up changes the letter.
        Driver.press('4');
        assertEquals(0, game.inputText.length);
        Driver.press(-1);
        assertEquals("B", new String(game.inputText));
        // The alt down area steps the letter back from B to A; soft right then appends a letter
        // and soft left deletes one.
        Driver.tap(game.altLeftX + 5, game.altDownY + 5);
        assertEquals("A", new String(game.inputText));
        Driver.tap(game.softRightX + 5, game.softY + 5);
        assertEquals("AA", new String(game.inputText));
        Driver.tap(game.softLeftX + 5, game.softY + 5);
        assertEquals("A", new String(game.inputText));
        // Twenty presses of '6' stop at 15 characters.
        for (int i = 0; i < 20; i++) {
            Driver.press('6');
        }
        assertEquals(15, game.inputText.length);
        // -6 saves the name and shows the scores screen.
        Driver.press(-6);
        assertEquals(GameScreen.SCORES, game.currentScreen);
        // The first row holds rank, the 15-letter name, two spaces and the score.
        String table = "1. AAAAAAAAAAAAAAA  700";
        assertTrue(body(game.screen).startsWith(table));
        // A new GameScreen shows the same row, so the table is stored.
        GameScreen restarted = new GameScreen();
        restarted.switchScreen(GameScreen.SCORES);
        assertTrue(body(restarted.screen).startsWith(table));
    }
}
