/*
 * A tweened bonus that drifts by a fixed velocity per move call and applies an effect, chosen by
 * power, on listener events. init resets the Tweener base and stores velocity, kind and power.
 * setListener reads kind and power from the event's source object but passes this object to
 * GameController.collect, and ends every event with controller.update.
 */
package unnamed;

public final class Bonus extends Tweener {
    private int velocityX;
    private int velocityY;
    private GameController controller;
    
    public int kind;
    public int power;
    public int count;

    public Bonus(GameController controller) {
        this.controller = controller;
    }

    /**
     * Adds the stored velocity once per call to the inherited x and y.
     */
    public final void move() {
        this.x += this.velocityX;
        this.y += this.velocityY;
    }

    public final void init(int startX, int startY, int originX, int originY,
                           int velX, int velY, int velocityX, int velocityY,
                           int kind, int power) {
        super.reset(startX, startY, originX, originY, velX, velY);
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.kind = kind;
        this.power = power;
    }

    public final void setListener(Listener listener) {
        Bonus bonus = (Bonus) listener.source;
        GameScreen screen = this.controller.screen;
        // Event 1 stops sound 0 and collects the bonus with no effect.
        if (listener.event == 1) {
            screen.stopSound(0);
            this.controller.collect(this);
        }
        // Events 2 and 8 share this path; power selects the effect, and showMessage(power) follows
        // any of them unless kind is 1.
        if (listener.event == 2 || listener.event == 8) {
            if (bonus.kind != 1) {
                if (bonus.power == 2) {
                    screen.effects.play(7);
                }
                if (bonus.power == 0) {
                    screen.effects.play(6);
                }
                if (bonus.power == 6) {
                    screen.powerUps.activate();
                }
                if (bonus.power == 3) {
                    screen.hud.flash();
                }
                if (bonus.power == 5) {
                    for (int i = 0; i < screen.bonusSlots.length; ++i) {
                        screen.bonusSlots[i].activate();
                    }
                }
                if (bonus.power == 4) {
                    screen.timer.pause();
                }
                if (bonus.power == 1) {
                    screen.timer.resume();
                    this.controller.onBonusEnd();
                }
                if (bonus.power >= 7) {
                    // Powers from 7 up add power minus 7 to the timer: power 10 adds 3.
                    screen.timer.addTime(bonus.power - 7);
                }
                screen.showMessage(bonus.power);
            } else {
                // Kind 1 scores instead, drawn at the pivot raised by twice originY: pivotY 100
                // with originY 8 gives 84.
                screen.addScore(screen.scores.current(), 1, 0, 0, bonus.pivotX, bonus.pivotY - (bonus.originY << 1), true, 4);
            }
            this.controller.collect(this);
        }
        this.controller.update();
    }
}
