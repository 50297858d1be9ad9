package unnamed;

import java.util.Vector;

/**
 * Keeps the bonuses in play for the level on its screen.
 */
public final class GameController {
    public GameScreen screen;
    public Vector bonuses = new Vector();

    public GameController(GameScreen screen) {
        this.screen = screen;
    }

    public final void collect(Bonus bonus) {
        bonus.active = false;
        this.bonuses.removeElement(bonus);
    }

    // Ends the running bonus effects: the flash, the effect and the lit bonus holders.
    public final void onBonusEnd() {
        this.screen.hud.until = 0L;
        this.screen.effects.until = 0L;
        for (int i = 0; i < this.screen.bonusSlots.length; ++i) {
            this.screen.bonusSlots[i].on = false;
        }
    }

    // The HUD's texts are rebuilt from the values that bonuses change.
    public final void update() {
        this.screen.hudText = ("SCORE " + this.screen.score + "  TIME " + this.screen.timer.current()).toCharArray();
    }
}
