package unnamed;

import java.util.Vector;

/**
 * The 16.16 helpers, and the board of a level: a path of straight cells between points, with
 * lengths in 16.16. Cell 0 is the boundary, where the chain waits off the screen and enters, and
 * the last cell is the floor, where a gem leaves.
 */
public final class MathUtil {
    public static final int[] PATH_X = {0, 18, 222, 222, 18, 18, 222, 222, 18, 18, 120};
    public static final int[] PATH_Y = {50, 50, 50, 120, 120, 190, 190, 260, 260, 320, 320};
    // One lane a direction for each of the two slot rows, and one lane for the chain.
    public Lane[][] slots = {{new Lane(), new Lane()}, {new Lane(), new Lane()}};
    public Lane[] columns = {new Lane()};
    // The gems on the board, each drawn and stepped every frame.
    public Vector gems = new Vector();
    // A bit for each colour (depth 0 to 5) that a gem on the board has, kept by refresh.
    public int colours;
    public int baseSpeed;
    public int pendingSpeed;
    public boolean instant;
    public int scrollCount;
    public boolean dirty;
    public int boardX;
    public int boardY;

    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Makes lead the front of the chain that follows it, through the next links.
     */
    public static void splice(Gem lead, Gem old) {
        for (Gem g = lead; g != null && g != old; g = g.next) {
            g.right = lead;
        }
    }

    public final int slotIndex(int direction) {
        return direction > 0 ? 0 : 1;
    }

    public final boolean isBoundary(int cell) {
        return cell == 0;
    }

    public final boolean isFloor(int cell) {
        return cell == PATH_X.length - 2;
    }

    // The cell behind this one, for a gem moving in this direction.
    public final int nextCell(int cell, int direction) {
        return cell - direction;
    }

    // The cell a gem enters at the end of this one. Every gem, the lead too, takes the same path.
    public final int advance(int cell, int direction, boolean lead, boolean forward) {
        return forward ? cell + direction : cell - direction;
    }

    public final int cellLength(int cell) {
        return Math.abs(PATH_X[cell + 1] - PATH_X[cell]) + Math.abs(PATH_Y[cell + 1] - PATH_Y[cell]) << 16;
    }

    /**
     * Sets boardX and boardY (16.16) to the point at this distance along the cell. A negative
     * distance on the boundary cell lies before its start, off the screen.
     */
    public final void placeGem(int position, int cell) {
        int length = this.cellLength(cell);
        this.boardX = (PATH_X[cell] << 16) + (int) (((long) (PATH_X[cell + 1] - PATH_X[cell]) << 16) * position / length);
        this.boardY = (PATH_Y[cell] << 16) + (int) (((long) (PATH_Y[cell + 1] - PATH_Y[cell]) << 16) * position / length);
    }

    // The speed a slow gem takes on this cell: the chain comes in twice as fast.
    public final int rowOffset(int cell) {
        return this.isBoundary(cell) ? this.baseSpeed << 1 : this.baseSpeed;
    }

    // The speed a joined chain rolls at: the level's own when it would stand still.
    public final int scaleFor(int speed) {
        return speed == 0 ? this.baseSpeed : speed;
    }

    public final Gem headOf(Gem gem) {
        Gem g = gem;
        while (g.below != null) {
            g = g.below;
        }
        return g;
    }

    // A gem joined to another rolls in its chain: the same lead, lane and direction.
    public final void linkPair(Gem gem, Gem to) {
        gem.right = to.right;
        gem.column = to.column;
        gem.direction = to.direction;
    }

    // The gems behind old link to gem instead.
    public final void relink(Gem gem, Gem old) {
        if (gem != null && old.above != null) {
            old.above.below = gem;
            gem.above = old.above;
        }
        if (gem != null && old.next != null) {
            old.next.tail = gem;
            gem.next = old.next;
        }
    }

    /**
     * Takes a gem out of its chain: the gems on either side no longer touch, but stay in order
     * through next and tail, and the gem behind a removed lead leads. A gem ahead that another gem
     * has taken over keeps its link.
     */
    public final void remove(Gem gem) {
        if (gem.above != null) {
            gem.above.below = null;
        }
        if (gem.below != null && gem.below.above == gem) {
            gem.below.above = null;
        }
        if (gem.next != null) {
            gem.next.tail = gem.tail;
        }
        if (gem.tail != null) {
            gem.tail.next = gem.next;
        }
        if (gem.right == gem) {
            splice(gem.next, gem);
            this.columns[gem.column].occupant = gem.next;
        }
    }

    public final void removeSprite(Gem gem) {
        this.gems.removeElement(gem);
        this.dirty = true;
    }

    public final void refresh() {
        this.colours = 0;
        for (int i = 0; i < this.gems.size(); i++) {
            int depth = ((Gem) this.gems.elementAt(i)).depth;
            if (depth < 6) {
                this.colours |= 1 << depth;
            }
        }
    }

    public final void shiftFrom(Gem gem, int speed) {
        for (Gem g = gem; g != null; g = g.next) {
            g.setSpeed(speed);
        }
    }
}
