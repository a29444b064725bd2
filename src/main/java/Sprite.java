/**
 * Holds a box's position and size; update writes it back through the owning RenderBox, then
 * updates each child sprite.
 */
public final class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public Sprite[] children;

    public final void update() {
        owner.restoreState(this);
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].update();
            }
        }
    }

    public RenderBox owner;
}
