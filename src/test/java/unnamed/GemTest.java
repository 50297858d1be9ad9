/*
 * Unit tests drive single gems and short chains on a fresh MathUtil board directly, without a
 * running game. chain builds a linked row on one cell and adds each gem to board.gems, then each
 * test calls one Gem method (matches, step, updateLinks, attach, setSpeed) and checks positions,
 * links, speeds and board counters. Positions, speeds and step fractions are 16.16 fixed point, so
 * 1 << 16 is one unit and step(65536) advances a gem by its full speed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GemTest {
    /**
     * One gem size, 18 units in 16.16 fixed point; chain spaces its gems by this.
     */
    static final int SIZE = 18 << 16;
    /**
     * JUnit makes a new instance for each test, so every test gets its own board and gems added by
     * chain do not carry over.
     */
    final MathUtil board = new MathUtil();

    // A chain on one cell, one gem size apart, led by the first gem.
    Gem[] chain(int count, int cell, int leadPosition, int speed) {
        Gem[] gems = new Gem[count];
        for (int i = 0; i < count; i++) {
            gems[i] = new Gem(this.board);
            // Gem i sits i gem sizes behind the lead and gets depth i, so neighbours differ in
            // depth; with leadPosition 4 << 16, gem 2 starts at -32 << 16, before the start of its
            // cell.
            gems[i].reset(leadPosition - i * SIZE, speed, 0, 0, cell, i);
            gems[i].pivotX = gems[i].originX;
            gems[i].direction = 1;
            if (i == 0) {
                // The lead's right link names itself; the assertions below show attached gems
                // ending up with right naming the chain's lead.
                gems[0].right = gems[0];
            } else {
                // Instant mode makes attach link the gem at once and copy the speed of the gem
                // attached to, so the whole chain shares the lead's speed.
                this.board.instant = true;
                gems[i].attach(gems[i - 1]);
            }
            this.board.gems.addElement(gems[i]);
        }
        // Cleared so the test body sees attach in its normal mode.
        this.board.instant = false;
        return gems;
    }

    @Test
    public void depthSixMatchesAnyColourAndDepthEightNone() {
        Gem[] gems = this.chain(3, 1, 0, 0);
        // The last argument of reset is the depth, so gems 0 and 1 start at depths 0 and 1 and do
        // not match.
        assertFalse(gems[0].matches(gems[1]));
        gems[1].depth = 0;
        assertTrue(gems[0].matches(gems[1]));
        gems[1].depth = 6;
        assertTrue(gems[0].matches(gems[1]) && gems[2].matches(gems[1]));
        // Depth 8 rejects even a depth 6 partner, whichever side matches is called on.
        gems[0].depth = 8;
        assertFalse(gems[0].matches(gems[1]) || gems[1].matches(gems[0]));
        assertFalse(gems[2].matches(null));
    }

    @Test
    public void aGemRollsIntoTheNextCellAndIsPlacedOnThePath() {
        // The lead starts one unit short of the end of cell 1 with speed 2, so one full step
        // overruns by one unit: it carries into cell 2 at position 1 << 16, and its drawn point, x
        // plus pivotX, lands at (222, 51).
        Gem gem = this.chain(1, 1, this.board.cellLength(1) - (1 << 16), 2 << 16)[0];
        gem.step(65536);
        assertEquals(2, gem.cell);
        assertEquals(1 << 16, gem.position);
        assertEquals(222 << 16, gem.x + gem.pivotX);
        assertEquals(51 << 16, gem.y + gem.pivotY);
    }

    @Test
    public void onTheFloorAGemLeavesTwoGemsBeforeTheEndUnlessLocked() {
        int floor = MathUtil.PATH_X.length - 2;
        // A one-unit step brings the lead to exactly 36 units, two gem sizes, short of the end of
        // the floor cell.
        Gem[] gems = this.chain(2, floor, this.board.cellLength(floor) - 4 * (9 << 16) - (1 << 16), 1 << 16);
        // Column 0 is marked as held by the lead so its release can be checked.
        this.board.columns[0].occupant = gems[0];
        gems[0].locked = true;
        // While locked, the lead is not removed and stays first in board.gems.
        gems[0].step(65536);
        assertSame(gems[0], this.board.gems.elementAt(0));
        gems[0].locked = false;
        gems[0].position -= 1 << 16;
        gems[0].step(65536);
        // Once unlocked, the lead leaves the board: the scroll count rises, the board is marked
        // dirty, gem 1 becomes its own lead and column 0 is freed.
        assertEquals(1, this.board.scrollCount);
        assertTrue(this.board.dirty);
        assertEquals(1, this.board.gems.size());
        assertSame(gems[1], gems[1].right);
        assertNull(this.board.columns[0].occupant);
    }

    @Test
    public void gemsBehindFollowTheOneAheadIntoEarlierCells() {
        Gem[] gems = this.chain(3, 2, 4 << 16, 0);
        // With the lead at 4 units into cell 2, gems 1 and 2 sit at -14 and -32 units, so
        // updateLinks moves them back into cell 1 at its length minus 14 and minus 32.
        gems[0].updateLinks();
        assertEquals(1, gems[1].cell);
        assertEquals(this.board.cellLength(1) - (14 << 16), gems[1].position);
        assertEquals(this.board.cellLength(1) - (32 << 16), gems[2].position);
    }

    @Test
    public void joiningAStoppedPartSetsTheSpeedOfTheWholeChain() {
        Gem[] front = this.chain(2, 3, 40 << 16, 0);
        // The front pair has speed 0 and its rear gem locked, so rear joins a stopped part.
        front[1].locked = true;
        Gem rear = new Gem(this.board);
        rear.reset(0, 0x8000, 0, 0, 3, 5);
        this.board.baseSpeed = 0x9000;
        rear.attach(front[1]);
        // attach keeps rear's own speed of 0x8000 as pendingSpeed, sets the front lead and rear to
        // baseSpeed, 0x9000, and gives rear the front lead as right.
        assertEquals(0x8000, this.board.pendingSpeed);
        assertEquals(0x9000, front[0].speed);
        assertEquals(0x9000, rear.speed);
        assertSame(front[0], rear.right);
        // Instant mode copies the speed of the gem attached to.
        this.board.instant = true;
        Gem shot = new Gem(this.board);
        shot.attach(rear);
        assertEquals(0x9000, shot.speed);
    }

    // A gem that joins a depth 8 gem takes its place: ahead of it, touching or not.
    @Test
    public void aGemTakesOverTheLinksOfADepthEightGemItJoins() {
        for (int touching = 0; touching < 2; touching++) {
            Gem[] gems = this.chain(2, 3, 40 << 16, 0);
            // gems[1] becomes a depth 8 gem; on the first pass its touching links to gems[0] are
            // cut.
            gems[1].depth = 8;
            if (touching == 0) {
                gems[0].above = gems[1].below = null;
            }
            Gem rear = new Gem(this.board);
            rear.reset(0, 0, 0, 0, 3, 2);
            // Rear starts as the gap partner of gems[1] through the tail and next links.
            rear.tail = gems[1];
            gems[1].next = rear;
            rear.attach(gems[1]);
            // After attach, rear's tail and next links lead to gems[0] instead, rear touches
            // gems[0] only when gems[1] did, and gems[1] leaves the board.
            assertSame(gems[0], rear.tail);
            assertSame(rear, gems[0].next);
            assertSame(touching == 0 ? null : gems[0], rear.below);
            assertSame(touching == 0 ? null : rear, gems[0].above);
            assertFalse(this.board.gems.contains(gems[1]));
        }
    }

    @Test
    public void speedFeedsTheLaneOrTheSlots() {
        Gem gem = this.chain(1, 1, 0, 0)[0];
        // A half-unit speed on a depth 0 gem adds to the rolled count of column 0; a speed of -3
        // units then raises it to 40, so moving backwards still adds.
        gem.setSpeed(0x8000);
        assertEquals(10, this.board.columns[0].rolled);
        gem.setSpeed(-0x30000);
        assertEquals(40, this.board.columns[0].rolled);
        // At depth 8 the speed feeds index 0 of slot rows 0 and 1 instead of the column.
        gem.depth = 8;
        gem.setSpeed(0x20000);
        assertEquals(20, this.board.slots[0][0].rolled);
        assertEquals(20, this.board.slots[1][0].rolled);
    }

    @Test
    public void aTweenerStepsByItsVelocityAndInterpolates() {
        Tweener tweener = new Tweener();
        tweener.reset(10 << 16, 0, 0, 0, 4 << 16, -2 << 16);
        // A half step, 1 << 15, adds half the velocity: x is 10 + 2 = 12 and y is 0 - 1 = -1.
        tweener.step(1 << 15);
        assertEquals(12 << 16, tweener.x);
        assertEquals(-1 << 16, tweener.y);
        // Interpolating by a half gives the midpoint of the last step, 11, between 10 and 12.
        tweener.interpolate(1 << 15);
        assertEquals(11 << 16, tweener.x);
    }
}
