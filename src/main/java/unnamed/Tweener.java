package unnamed;

public class Tweener {
    public Tweener() {
    }

    public final void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void setListener(Listener listener) {
    }

    public void reset(int startX, int startY, int originX, int originY, int velX, int velY) {
        this.originX = originX;
        this.originY = originY;
        this.velX = velX;
        this.velY = velY;
        this.x = this.prevX = startX;
        this.y = this.prevY = startY;
        this.active = true;
    }

    public void step(int time) {
        this.prevX = this.x;
        this.prevY = this.y;
        this.x += MathUtil.fixedMul(this.velX, time);
        this.y += MathUtil.fixedMul(this.velY, time);
    }

    public final void interpolate(int fraction) {
        this.x = this.prevX + MathUtil.fixedMul(fraction, this.x - this.prevX);
        this.y = this.prevY + MathUtil.fixedMul(fraction, this.y - this.prevY);
    }

    public int velX;
    public int originX;
    public int x;
    public int prevX;
    public int originY;
    public int velY;
    public boolean active;
    public int y;
    public int prevY;
    public int depth;
    // The point the sprite is placed by: for a gem, its centre as an offset from x and y; for a
    // bonus, its centre on the screen.
    public int pivotX;
    public int pivotY;
}
