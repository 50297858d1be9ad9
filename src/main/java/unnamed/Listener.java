package unnamed;

/**
 * What a sprite is told by setListener: the sprite it is about, and the event, 1 when a bonus is
 * missed, 2 when the shooter catches it and 8 when a shot hits it.
 */
public final class Listener {
    public Tweener source;
    public int event;

    public Listener(Tweener source, int event) {
        this.source = source;
        this.event = event;
    }
}
