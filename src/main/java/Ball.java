/**
 * Pool of bouncing balls. Only the first activeCount entries move. Entries past that range are
 * parked there.
 */
public final class Ball {
    public Ball() {}

    public static int margin = 4;
    public static Ball[] pool = new Ball[1];
    static {
        int i = 0;
        for (; i < pool.length; i++) {
            pool[i] = new Ball();
        }
    }

    public int x = 0;
    public int y = 0;
    // speed is split into whole steps and a remainder in 1/128 steps
    public int speed = 1;
    public int speedFrac = 0;
    public boolean dirX = false;
    public boolean dirY = false;
    public int accX = 0;
    public int accY = 0;

    public static int activeCount = 4;
    public static int speedRange = 32;

    /**
     * Grows the pool to activeCount + 4, keeping existing balls. Places active balls inside the
     * bounds inset by margin, with two random direction bits.
     */
    public static final void reset() {
        if (activeCount > pool.length) {
            Ball[] tmp = pool;
            pool = new Ball[activeCount + 4];
            for (int i = 0; i < pool.length; i++) {
                pool[i] = i < tmp.length && tmp[i] != null ? tmp[i] : new Ball();
            }
        }
        int right = BubbleGame.rightX - margin;
        int bottom = BubbleGame.bottomY - margin;
        int left = BubbleGame.leftX + margin;
        int top = BubbleGame.topY + margin;
        for (int i = 0; i < pool.length; i++) {
            Ball ball = pool[i];
            if (i < activeCount) {
                ball.x = BubbleGame.randomRange(left, right);
                ball.y = BubbleGame.randomRange(top, bottom);
                int dir = BubbleGame.randomRange(0, 3);
                ball.dirY = (dir & 1) == 0;
                ball.dirX = (dir & 2) == 0;
                // Speed is drawn in 1/128 steps and then split. For example, 200 gives speed 1 and
                // speedFrac 72.
                ball.speed = BubbleGame.randomRange(speedRange >> 1, speedRange);
                ball.speedFrac = ball.speed % 128;
                ball.speed /= 128;
            } else {
                ball.dirY = false;
            }
        }
    }

    /**
     * Moves each active ball, then tests for hits. The first hit triggers a result and returns
     * true, so the remaining balls are not tested that frame.
     */
    public static final boolean moveAndCollide() {
        if (activeCount < 1) {
            return false;
        }
        for (int i = 0; i < activeCount; i++) {
            Ball ball = pool[i];
            int move = ball.speed;
            // The remainder builds up. Once it passes 128, that frame moves by accX / 128 instead
            // of speed, and only the leftover is kept.
            ball.accX += ball.speedFrac;
            if (ball.accX > 128) {
                move = ball.accX / 128;
                ball.accX %= 128;
            }
            ball.x = computeBounce(ball.y, ball.x, move, ball.dirX, BubbleGame.verticalEdges);
            // A negative result means a bounce: the position is restored and the direction
            // reversed.
            if (ball.x < 0) {
                ball.x = -ball.x;
                ball.dirX = !ball.dirX;
            }
            move = ball.speed;
            ball.accY += ball.speedFrac;
            if (ball.accY > 128) {
                move = ball.accY / 128;
                ball.accY %= 128;
            }
            ball.y = computeBounce(ball.x, ball.y, move, ball.dirY, BubbleGame.horizontalEdges);
            if (ball.y < 0) {
                ball.y = -ball.y;
                ball.dirY = !ball.dirY;
            }
        }
        // Collision detection loop
        for (int i = 0; i < activeCount; i++) {
            Ball ball = pool[i];
            int x1 = ball.x - margin;
            int x2 = ball.x + margin;
            int y1 = ball.y - margin;
            int y2 = ball.y + margin;
            Segment seg = BubbleGame.cutVerticals;
            // The list is sorted by x, so the walk stops past the ball's right edge. A hit is a
            // segment lying strictly inside the box in x and crossing its top or bottom edge.
            while (seg != null && seg.x < x2) {
                if (seg.x > x1) {
                    if ((seg.high > y1 && seg.low < y1)
                            || (seg.high > y2 && seg.low < y2)) {
                        BubbleGame.showResult
                            (ball.x, ball.y, 4);
                        return true;
                    }
                }
                seg = seg.next;
            }
            seg = BubbleGame.cutHorizontals;
            // Same test with the axes swapped: this list is keyed by y.
            while (seg != null && seg.x < y2) {
                if (seg.x > y1) {
                    if ((seg.high > x1 && seg.low < x1)
                            || (seg.high > x2 && seg.low < x2)) {
                        BubbleGame.showResult
                            (ball.x, ball.y, 4);
                        return true;
                    }
                }
                seg = seg.next;
            }
        }
        return false;
    }

    /**
     * Looks for a wall between the ball's edge and where the step would take it. The wall must
     * cross either edge of the ball on the other axis. Going forward the first match is the
     * nearest; going back, the last is. With no wall the result is cur plus or minus step. With a
     * wall it is negated: where the step ends after bouncing off the wall, or cur where that would
     * leave the span searched.
     */
    private static int computeBounce(int other1, int cur, int step,
                                     boolean forward, Segment list) {
        int next = forward ? cur + (step + margin) : cur - margin;
        int g = forward ? cur + margin : cur - (step + margin);
        int h = other1 + margin;
        int i = other1 - margin;
        int j = -1;
        for (Segment zone = list; zone != null; zone = zone.next) {
            if (zone.x > next) {
                break;
            }
            if (zone.x >= g) {
                if ((zone.high > i && zone.low < i) || (zone.high > h && zone.low < h)) {
                    j = zone.x;
                    if (forward) {
                        break;
                    }
                }
            }
        }
        if (j < 0) {
            return forward ? cur + step : cur - step;
        }
        if (forward) {
            int k;
            if ((k = j - (step - (j - g))) > g) {
                cur = k - margin;
            }
        } else {
            int k;
            if ((k = j + (step - (next - j))) < next) {
                cur = k + margin;
            }
        }
        return -cur;
    }

    /**
     * A ball whose centre is no longer covered by horizontalEdges moves to the end of the active
     * range, and the others keep their order. activeCount drops by one and 48 points are added. i--
     * re-checks the slot that was shifted down.
     */
    public static final void removeInactive() {
        for (int i = 0; i < activeCount; i++) {
            if (BubbleGame.isCovered(pool[i].x, pool[i].y, BubbleGame.horizontalEdges)) {
                continue;
            }
            Ball ball = pool[i];
            for (int j = i + 1; j < activeCount; j++) {
                pool[j - 1] = pool[j];
            }
            activeCount--;
            pool[activeCount] = ball;
            BubbleGame.addPoints(48);
            ball.dirY = true;
            i--;
        }
    }
}
