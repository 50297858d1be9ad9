/*
 * A tweened piece moving along MathUtil's chain of board cells: step adds speed to position, an
 * offset within cell, carries it across cells and removes the gem near the end of a floor cell.
 * Gems stack through above/below and next/tail, which attach and updateLinks maintain, while
 * left/right go to the board's splice and relink.
 */
package unnamed;

public final class Gem extends Tweener {

    private MathUtil board;
    public int speed;
    public Gem next;
    public Gem tail;
    public Gem right;
    public Gem left;
    public Gem above;
    public Gem below;

    public final void clearLinks() {
        right = left = above = below = next = tail = null;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
        setAnimSpeed(speed);
    }

    public Gem(MathUtil gameBoard) {
        board = gameBoard;
    }

    public int position;
    public int cell;
    public int column;
    public int lane;
    public int direction;
    public boolean falling;
    public boolean active2;
    public boolean matched;
    public boolean locked;
    public int target;

    /**
     * Sets speed directly, so unlike setSpeed it feeds nothing to the board's column or slot
     * counters.
     */
    public final void reset(int start, int initialSpeed, int startX, int startY, int startCell, int gemDepth) {
        position = start;
        speed = initialSpeed;
        // Both values are Palette.baseTable[1] at half scale in 16.16 fixed point, the format whose
        // integer part speed >> 16 reads.
        super.reset(startX, startY, Palette.baseTable[1] << 15, Palette.baseTable[1] << 15, 0, 0);
        cell = startCell;
        target = -1;
        active2 = true;
        lane = 0;
        falling = false;
        matched = false;
        locked = false;
        depth = gemDepth;
    }

    public final boolean matches(Gem gem) {
        if (gem != null) {
            int that = gem.depth;
            // depth 8 never matches, depth 6 matches any other non-8 depth
            if (depth != 8 && that != 8 && (depth == that || depth == 6 || that == 6)) {
                return true;
            }
        }
        return false;
    }

    public final void setAnimSpeed(int s) {
        // Speeds under one 16.16 unit either way count as 1: 0x8000 gives rate 10, 0x28000 gives
        // 20, -0x28000 floors to -3 and gives 30, and 0 gives 0.
        int units = s > 0 && s < 65536 || s < 0 && s > -65536 ? 1 : s >> 16;
        int rate = Math.abs(units * 10);
        // Depth 8 feeds both slots chosen by direction, other depths feed their column, so
        // direction or column must be set before a speed change.
        if (depth == 8) {
            for (int i = 0; i < 2; i++) {
                board.slots[i][board.slotIndex(direction)].addSpeed(rate);
            }
        } else {
            board.columns[column].addSpeed(rate);
        }
    }

    /**
     * Walks up from above to a boundary cell, placing each gem its own originX plus its lower
     * neighbour's originX below that neighbour, wrapping back through earlier cells via
     * right.direction: a neighbour at 10 with both originX 8 gives -6, which a previous cell of
     * length 20 turns into 14.
     */
    public final void updateLinks() {
        for (Gem g = above; g != null && !board.isBoundary(g.cell); g = g.above) {
            int diff = g.below.position - g.below.originX - g.originX;
            int i = g.below.cell;
            int pos = 0;
            if (!board.isBoundary(i)) {
                while (pos + diff < 0) {
                    i = board.nextCell(i, right.direction);
                    pos += board.cellLength(i);
                }
            }
            g.position = diff + pos;
            g.cell = i;
        }
    }

    /**
     * Against depth 8, this gem takes gem's place in both chains and gem leaves the board;
     * otherwise this gem stacks on top of gem.
     */
    public final void attach(Gem gem) {
        if (gem.depth != 8) {
            below = gem;
            tail = gem;
            gem.above = this;
            gem.next = this;
            if (gem.locked && gem.speed <= 0) {
                board.pendingSpeed = speed;
            }

            int s;
            if (!board.instant) {
                // Only speeds 0 to 65535 give 0 here; negative speeds shift to -1 or lower and are
                // used as they are.
                if (speed >> 16 == 0) {
                    Gem g = gem;
                    for (; g != null && g.depth != 8;) {
                        g = g.above;
                    }
                    if (g != null) {
                        s = board.rowOffset(cell);
                    } else {
                        s = 0;
                    }
                } else {
                    s = speed;
                }

                // The chain from headOf(this) upward shares one scaleFor(s) speed, whereas instant
                // mode copies gem's speed from this gem upward only.
                Gem g = board.headOf(this);
                for (int sc = board.scaleFor(s); g != null; g = g.above) {
                    g.setSpeed(sc);
                }
            } else {
                for (Gem g = this; g != null; g = g.above) {
                    g.setSpeed(gem.speed);
                }
            }

            board.linkPair(this, gem);
        } else {
            Gem n;
            if (gem.below != null) {
                gem.below.above = this;
                gem.below.next = this;
                below = gem.below;
            }

            tail = gem.tail;

            if (gem.tail != null) {
                gem.tail.next = this;

            }

            // relink and splice read gem's links before clearLinks wipes them; n.speed is read
            // unconditionally, so gem needs a below or a tail.
            n = gem.below == null ? gem.tail : gem.below;
            board.relink(left, gem);
            MathUtil.splice(gem.right, this);
            board.remove(gem);
            gem.clearLinks();
            board.removeSprite(gem);
            board.refresh();
            board.shiftFrom(n, n.speed);
        }
    }

    public final void step(int dt) {
        position += speed;
        Gem following;
        if (speed > 0) {
            // Unless locked, a floor cell is left once under four originX remain: length 100 with
            // originX 8 exits at 68, while a locked gem exits at 100.
            while (position >= board.cellLength(cell) || board.isFloor(cell) && position >= board.cellLength(cell) - (originX << 1) - (originX << 1) && !locked) {
                if (!board.isFloor(cell)) {
                    position -= board.cellLength(cell);
                    cell = board.advance(cell, direction, right == this, true);
                } else {
                    following = next;
                    clearLinks();
                    if (depth != 8) {
                        board.columns[column].stop();
                        board.columns[column].occupant = null;
                        MathUtil.splice(following, this);
                    } else {
                        board.remove(this);
                    }
                    // Returns before placeGem, so a departing gem keeps its last x and y.
                    ++board.scrollCount;
                    board.removeSprite(this);
                    board.dirty = true;
                    return;
                }
            }
        } else {
            // Zero and negative speeds wrap backward; on a boundary cell position can stay
            // negative.
            if (!board.isBoundary(cell)) {
                while (position < 0) {
                    cell = board.nextCell(cell, direction);
                    position += board.cellLength(cell);
                }
            }
        }

        board.placeGem(position, cell);
        x = board.boardX - pivotX;
        y = board.boardY - pivotY;
        super.step(dt);
    }
}
