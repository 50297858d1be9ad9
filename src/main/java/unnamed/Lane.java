package unnamed;

/**
 * A lane of the board that gems roll along: it adds up how far its gems rolled, and holds the
 * gem that leads it.
 */
public final class Lane {
    public int rolled;
    public Object occupant;

    public final void addSpeed(int amount) {
        this.rolled += amount;
    }

    public final void stop() {
        this.rolled = 0;
    }
}
