package unnamed;

/**
 * A part of the level's HUD that a bonus changes: the clock, the score a bonus is worth, the
 * bonus and power-up holders, the flashing bar and the short effects.
 */
public final class HudItem {
    private final GameEngine engine;
    public int value;
    public boolean on;
    // Until when, in System.currentTimeMillis() time, a flash, an effect or a stop lasts.
    public long until;

    public HudItem(GameEngine engine, int value, boolean on) {
        this.engine = engine;
        this.value = value;
        this.on = on;
    }

    public final boolean isShowing() {
        return System.currentTimeMillis() < this.until;
    }

    // A holder turns on.
    public final void activate() {
        this.on = true;
    }

    public final void flash() {
        this.until = System.currentTimeMillis() + 2000L;
    }

    // An effect plays its sound and shows for half a second.
    public final void play(int sound) {
        this.value = sound;
        this.until = System.currentTimeMillis() + 500L;
        this.engine.playSound(sound, 2);
    }

    // The clock stops for five seconds, or until resume.
    public final void pause() {
        this.on = false;
        this.until = System.currentTimeMillis() + 5000L;
    }

    public final void resume() {
        this.on = true;
        this.until = 0L;
    }

    public final void addTime(int seconds) {
        this.value += seconds;
    }

    public final int current() {
        return this.value;
    }

    /**
     * One second of the level's clock: it counts down while it runs, and a stop that has run out
     * lets it run again.
     */
    public final void tick() {
        if (!this.on && !this.isShowing()) {
            this.on = true;
        }
        if (this.on && this.value > 0) {
            this.value--;
        }
    }
}
