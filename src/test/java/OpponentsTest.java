import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Balls bounce off the outline and hit the line being drawn; sparks walk the outline to the cursor. */
public class OpponentsTest {

  @Before
  public void frame() {

    BubbleGame.horizontalEdges      = SegmentTest.of(0, 0, 100, 100, 0, 100);
    BubbleGame.verticalEdges      = SegmentTest.of(0, 0, 100, 100, 0, 100);
    BubbleGame.cutHorizontals   = null;
    BubbleGame.cutVerticals   = null;
    BubbleGame.currentSegment = BubbleGame.verticalEdges;
    BubbleGame.transitioning  = false;
    BubbleGame.state          = 97;
    BubbleGame.lives          = 3;
    BubbleGame.score          = 0;
    Ball.margin               = 4;
    Ball.pool                 = new Ball[] { ball(50, 50, 2), ball(94, 5, 3) };
    Ball.activeCount          = 2;

  }

  private static Ball ball(final int x, final int y, final int speed) {

    final Ball b = new Ball();
    b.x     = x;
    b.y     = y;
    b.speed = speed;
    b.dirX  = true;
    return b;

  }

  @Test
  public void ballsMoveAndTurnAtWalls() {

    assertFalse(Ball.moveAndCollide());
    assertEquals(52, Ball.pool[0].x);
    assertEquals(48, Ball.pool[0].y);
    // The wall at 100 and the one at 0 are within a step of the second ball: it turns on both axes,
    // bouncing 2 px on to the wall and 1 px back on x.
    assertEquals(95, Ball.pool[1].x);
    assertFalse(Ball.pool[1].dirX);
    assertEquals(5, Ball.pool[1].y);
    assertTrue(Ball.pool[1].dirY);

  }

  @Test
  public void ballOnTheLineIsAHit() {

    Ball.pool[0].speed = 0;
    BubbleGame.cutVerticals = Segment.create(51, 40, 60);

    assertTrue(Ball.moveAndCollide());
    assertArrayEquals(new int[] { 50, 50, 4 }, java.util.Arrays.copyOf(BubbleGame.selectionValues, 3));
    assertEquals(2, BubbleGame.lives);
    assertTrue(BubbleGame.transitioning);

  }

  @Test
  public void ballsLeftOutsideArePopped() {

    Ball.pool[0].x = 150;
    final Ball kept = Ball.pool[1];
    Ball.removeInactive();
    assertEquals(1, Ball.activeCount);
    assertSame(kept, Ball.pool[0]);
    assertEquals(48, BubbleGame.score);

  }

  @Test
  public void sparkTurnsAtCornersAndReachesTheCursor() {

    final Agent spark = new Agent();
    Agent.pool          = new Agent[] { new Agent(), spark };
    Agent.activeCount   = 1;
    Agent.turnTolerance = 4;
    spark.state       = 2;
    spark.horizontal  = true;
    spark.currentNode = BubbleGame.horizontalEdges;
    spark.position    = 10;
    spark.forward     = false;
    spark.speed       = 20;
    BubbleGame.horizontal  = false;
    BubbleGame.cursorY   = 80;

    // Ten units to the corner, then ten down the cursor's edge.
    assertFalse(Agent.tryDispatch());
    assertFalse(spark.horizontal);
    assertSame(BubbleGame.verticalEdges, spark.currentNode);
    assertEquals(10, spark.position);
    assertTrue(spark.forward);

    BubbleGame.cursorY = 14;
    assertTrue(Agent.tryDispatch());
    assertArrayEquals(new int[] { 0, 12, 3 }, java.util.Arrays.copyOf(BubbleGame.selectionValues, 3));
    assertEquals(-1, spark.state);
    assertEquals(2, BubbleGame.lives);

  }

}
