/*
 * Shows a full-screen MIDP canvas that passes painting and key events to Coked.controller,
 * treating key repeats as new presses. As a Resource it also drives a render box. For a root box,
 * focusGained records the screen size; for a child box, it lifts the box one screen height. tick
 * then slides the box down while counting ticks in style attribute 327681. paint draws a progress
 * bar whose fill comes from setProgress. At count 16 tick starts a thread on the midlet, and at 32
 * it switches to the main menu; either case clears pending, which stops later ticks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Resource {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        Coked.controller.paint(g);
    }

    public final void keyPressed(int code) {
        Coked.controller.keyPressed(code);
    }

    public final void keyRepeated(int code) {
        Coked.controller.keyPressed(code);
    }

    public final void keyReleased(int code) {
        Coked.controller.keyReleased(code);
    }

    public final void hide() {}

    public final void paint(RenderBox box, Graphics g, int offsetX, int offsetY) {
        if (box.content.type == 0) {
            Sprite s = box.saveState();
            int hh = Coked.controller.cachedImage(0).getHeight() >> 1;
            // The bar width is taken from the first painted sprite, two pixels narrower than it,
            // and kept after that.
            if (barWidth < 0) {
                barWidth = s.width - 2;
            }
            g.setColor(12632266);
            g.drawRect(offsetX + s.x + 1, offsetY + s.y + hh + 1,
                       barWidth + 2, 3);
            g.setColor(14680096);
            g.fillRect(offsetX + s.x + 2, offsetY + s.y + hh + 2,
                       barFill, 2);
        }
    }

    // value is a progress level in 0..127
    public final void setProgress(int value) {
        // Only the low seven bits count, scaled to the bar width: value 64 with barWidth 100 gives
        // 6400 >> 7 = 50 pixels.
        barFill = ((((value & 0x7f)) * barWidth)) >> 7;
        repaint();
        serviceRepaints();
    }

    public final void tick(RenderBox box) {
        if (box.parent == null || !pending) {
            return;
        }
        int anim = box.style.get(327681);
        if (anim == 16) {
            pending = false;
            new Thread((Coked) BubbleGame.midlet).start();
        } else if (anim == 32) {
            pending = false;
            Coked.controller.setScene(MenuHandler.mainMenu);
        }
        Sprite s = box.saveState();
        // focusGained lifted the sprite by one screen height, so sixteen steps of height/16 bring
        // it back.
        s.y += BubbleGame.screenHeight >> 4;
        s.update();
        box.style.set(327681, anim + 1);
    }

    public final int onKey(RenderBox box, int key) {
        return 0;
    }

    public final void focusGained(RenderBox box) {
        Sprite s = box.saveState();
        if (box.parent != null) {
            s.y -= BubbleGame.screenHeight;
            s.update();
        } else {
            BubbleGame.screenWidth = s.width;
            BubbleGame.screenHeight = s.height;
        }
    }

    public final void focusLost(RenderBox box) {}

    public int barWidth = -1;
    public int barFill = 0;
    public boolean pending = true;
}
