/*
 * Checks what bonuses do to a level: drop builds a Bonus in 16.16 and adds it to the controller's
 * list, and catchBonus fires the catch event directly, so each power's effect shows at once. Tests
 * that change state hold the game's lock so no frame runs in between; the others drop a moving
 * bonus and let Driver.frames run the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BonusTest {
    static GameScreen game;

    @Before
    public void newLevel() throws Exception {
        game = Driver.newLevel();
    }

    static Bonus drop(int kind, int power, int x, int y, int speed) {
        Bonus bonus = new Bonus(game.controller);
        // Position and size are shifted into 16.16, giving a 9 by 9 box.
        bonus.init(x << 16, y << 16, 9 << 16, 9 << 16, 0, 0, 0, speed, kind, power);
        // The pivot is the box's centre: + binds before <<, so x = 100 gives 109 << 16.
        bonus.pivotX = x + 9 << 16;
        bonus.pivotY = y + 9 << 16;
        game.controller.bonuses.addElement(bonus);
        return bonus;
    }

    static void catchBonus(int kind, int power) {
        Bonus bonus = drop(kind, power, 100, 340, 0);
        // Event 2 is a catch by the shooter, which must take the bonus out of the list.
        bonus.setListener(new Listener(bonus, 2));
        assertFalse(game.controller.bonuses.contains(bonus));
    }

    @Test
    public void eachPowerChangesTheLevel() throws Exception {
        synchronized (game) {
            int time = game.timer.current();
            catchBonus(2, 4);
            assertFalse(game.timer.on);
            game.onTickEvent(GameScreen.GAME);
            // Power 4 stops the clock, so a tick leaves it unchanged.
            assertEquals(time, game.timer.current());
            catchBonus(2, 3);
            assertTrue(game.hud.isShowing());
            catchBonus(2, 5);
            assertTrue(game.bonusSlots[0].on && game.bonusSlots[2].on);
            catchBonus(2, 0);
            assertTrue(game.effects.isShowing());
            assertEquals(6, game.effects.value);
            catchBonus(2, 2);
            assertEquals(7, game.effects.value);
            // Power 1 starts the clock again and ends the running effects.
            catchBonus(2, 1);
            assertTrue(game.timer.on);
            assertFalse(game.hud.isShowing() || game.effects.isShowing() || game.bonusSlots[1].on);
            game.onTickEvent(GameScreen.GAME);
            assertEquals(time - 1, game.timer.current());
            catchBonus(2, 9);
            // From time - 1, power 9 must add two seconds, giving time + 1.
            assertEquals(time + 1, game.timer.current());
            assertEquals("SCORE 0  TIME " + (time + 1), new String(game.hudText));
            catchBonus(2, 6);
            assertTrue(game.powerUps.on);
            catchBonus(1, 0);
            assertEquals(game.scores.current(), game.score);
        }
    }

    @Test
    public void theShooterCatchesAFallingBonus() throws Exception {
        synchronized (game) {
            // Subtracting 9 puts the centre at shooterX, so the bonus falling at speed 3 << 16
            // lands on the shooter.
            drop(2, 5, game.shooterX - 9, 250, 3 << 16);
        }
        Driver.frames(40);
        assertEquals(0, game.controller.bonuses.size());
        assertTrue(game.bonusSlots[0].on);
    }

    @Test
    public void aMissedBonusLeavesWithNoEffect() throws Exception {
        synchronized (game) {
            // The bonus falls on the side of the screen away from the shooter, so it is missed.
            drop(2, 5, game.shooterX > 120 ? 10 : 210, 300, 3 << 16);
        }
        Driver.frames(40);
        assertEquals(0, game.controller.bonuses.size());
        assertFalse(game.bonusSlots[0].on);
    }

    @Test
    public void aShotHitsABonusAndAWildShotFollowsAPowerUp() throws Exception {
        synchronized (game) {
            drop(2, 6, game.shooterX - 9, 150, 0);
        }
        Driver.press('5');
        Driver.frames(30);
        assertEquals(0, game.controller.bonuses.size());
        assertTrue(game.powerUps.on);
        Driver.press('5');
        assertFalse(game.powerUps.on);
        // The wild shot has depth 6, past the colour depths 0 to 5.
        assertEquals(6, ((Tweener) game.shots.elementAt(0)).depth);
    }
}
