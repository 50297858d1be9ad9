/*
 * Drives the menus of one game started once for the whole class: Driver.show opens a screen, key
 * presses and taps move through it, and each test checks the screen shown, the selection, the
 * scroll distance or drawn pixels. row turns a menu index into the y of its middle for taps. The
 * sound test sets the setting back and the paging test pops its state, so later tests see the game
 * unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = Driver.start();
    }

    // Rows of the main menu, which starts right under the top margin.
    static int row(int index) {
        // Top margin 40, plus whole rows, plus half a row: with a row height of 20, row(3) is 40 +
        // 60 + 10 = 110.
        return 40 + index * game.rowHeight + game.rowHeight / 2;
    }

    @Test
    public void titleGoesToTheMenuOnATapAndOnItsTimeout() throws Exception {
        Driver.show(GameScreen.TITLE);
        Driver.tap(120, 300);
        assertEquals(GameScreen.MENU, game.currentScreen);
        Driver.show(GameScreen.TITLE);
        // Still on the title after 2.5 s, so its timeout is longer; await then waits for the
        // switch to the menu.
        Thread.sleep(2500);
        assertEquals(GameScreen.TITLE, game.currentScreen);
        Driver.await(GameScreen.MENU);
        assertEquals(GameScreen.MENU, game.currentScreen);
    }

    @Test
    public void menuItemsWorkWithKeysAndTouch() throws Exception {
        Driver.show(GameScreen.MENU);
        // Two presses of '8' move the selection to row 2, which -5 opens as help.
        Driver.type("88");
        assertEquals(2, game.screen.getSelectedIndex());
        Driver.press(-5);
        assertEquals(GameScreen.HELP, game.currentScreen);
        Driver.press('5');
        // Fire pages forward, further than one line.
        assertTrue(game.getScrollDistance() > game.lineHeight);
        Driver.press(-7);
        assertEquals(GameScreen.MENU, game.currentScreen);
        Driver.tap(120, row(3));
        assertEquals(GameScreen.SCORES, game.currentScreen);
        // A tap at (120, 200) on the scores screen returns to the menu.
        Driver.tap(120, 200);
        assertEquals(GameScreen.MENU, game.currentScreen);
        Driver.tap(120, row(5));
        assertEquals(GameScreen.EXIT, game.currentScreen);
        // No, the right soft key, goes back.
        Driver.tap(200, 420);
        assertEquals(GameScreen.MENU, game.currentScreen);
        Driver.tap(120, row(0));
        assertEquals(GameScreen.GAME, game.currentScreen);
    }

    @Test
    public void helpScrollsBothWaysAndStopsAtItsEnds() throws Exception {
        Driver.show(GameScreen.HELP);
        assertTrue(game.isAtTop());
        Driver.press(-1);
        // Up at the top leaves the help where it is.
        assertTrue(game.isAtTop());
        // Captures part of the drawn text to show that a tap on the d-pad down area redraws it one
        // line further.
        int[] text = Driver.pixels(0, 40, 190, 300);
        Driver.tap(game.dpadLeftX + 5, game.dpadDownY + 5);
        assertEquals(game.lineHeight, game.getScrollDistance());
        assertFalse(Arrays.equals(text, Driver.pixels(0, 40, 190, 300)));
        // Scrolls down line by line, capped at 40 presses.
        for (int i = 0; i < 40 && !game.isAtBottom(); i++) {
            Driver.press('8');
        }
        assertTrue(game.isAtBottom());
        int bottom = game.getScrollDistance();
        Driver.press(-2);
        // Down at the bottom does not move; the d-pad up area then scrolls back one line, -5 pages
        // forward to the bottom again, and a second -5 there leaves for the menu.
        assertEquals(bottom, game.getScrollDistance());
        Driver.tap(game.dpadLeftX + 5, game.dpadUpY + 5);
        assertEquals(bottom - game.lineHeight, game.getScrollDistance());
        Driver.press(-5);
        assertTrue(game.isAtBottom());
        Driver.press(-5);
        assertEquals(GameScreen.MENU, game.currentScreen);
    }

    // A list that pages on the action key: 11 items of 20 in 120, so a page of 6 and a last page
    // at 5.
    @Test
    public void theActionKeyPagesNoFurtherThanTheLastPage() throws Exception {
        Driver.newLevel();
        synchronized (game) {
            game.pushState(120, 11, 20, 0, true);
            game.scrollPage();
        }
        // The first page moves 4 rows, 80; another 4 rows would reach row 8, past the last page at
        // row 5, so -5 stops at 100.
        assertEquals(4 * 20, game.getScrollDistance());
        Driver.press(-5);
        assertEquals(5 * 20, game.getScrollDistance());
        // Restores the state pushed above.
        game.popState();
    }

    @Test
    public void soundSettingIsToggledAndSurvivesARestart() throws Exception {
        Driver.show(GameScreen.MENU);
        boolean before = game.isSoundEnabled();
        Driver.tap(120, row(1));
        // Tapping row 1 toggles sound and keeps it selected; a new GameScreen reads the changed
        // value, so it is stored, and -5 on the same row toggles it back.
        assertEquals(!before, game.isSoundEnabled());
        assertEquals(1, game.screen.getSelectedIndex());
        GameScreen restarted = new GameScreen();
        assertEquals(!before, restarted.isSoundEnabled());
        Driver.press(-5);
        assertEquals(before, game.isSoundEnabled());
    }

    @Test
    public void debugCodesToggleTheStatusLines() throws Exception {
        Driver.show(GameScreen.MENU);
        // Status lines are one font height plus one pixel apart.
        int lineHeight = game.font.getFontHeight() + 1;
        assertNotEquals(0xff00ff, Driver.pixel(0, 0));
        Driver.type("#7377");
        // Magenta at (0, 0) marks the first status line and at (0, lineHeight + 1) the second;
        // each code shows one line, and typing both codes again hides both.
        assertEquals(0xff00ff, Driver.pixel(0, 0));
        Driver.type("#2006");
        assertEquals(0xff00ff, Driver.pixel(0, lineHeight + 1));
        Driver.type("#7377#2006");
        assertNotEquals(0xff00ff, Driver.pixel(0, 0));
        assertNotEquals(0xff00ff, Driver.pixel(0, lineHeight + 1));
    }
}
