import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The field's outline: which points lie inside it, and the area it encloses. */
public class FieldTest {

  // An L: the square 0..100 less its quarter 50..100 x 50..100. Horizontal edges are keyed by y.
  private static final Segment across = SegmentTest.of(0, 0, 100, 50, 50, 100, 100, 0, 50);
  private static final Segment down   = SegmentTest.of(0, 0, 100, 50, 50, 100, 100, 0, 50);

  private static int area(final Segment a, final Segment b) throws Exception {

    final Method m = BubbleGame.class.getDeclaredMethod("computeArea", Segment.class, Segment.class,
                                                        javax.microedition.lcdui.Graphics.class);
    m.setAccessible(true);
    return (Integer)m.invoke(null, a, b, null);

  }

  @Test
  public void isCoveredCountsEdgesCrossedOnTheRow() {

    final Segment frame = SegmentTest.of(0, 0, 100, 100, 0, 100);
    assertTrue(BubbleGame.isCovered(50, 50, frame));
    assertFalse(BubbleGame.isCovered(50, -2, frame));
    assertFalse(BubbleGame.isCovered(50, 102, frame));

    assertTrue(BubbleGame.isCovered(25, 75, down));
    assertFalse(BubbleGame.isCovered(75, 75, down));
    // Row 50 meets one edge at its low end and the next at its high end: one crossing.
    assertTrue(BubbleGame.isCovered(50, 75, down));

  }

  @Test
  public void areaAddsTheStripsBetweenEdges() throws Exception {

    assertEquals(5000, area(SegmentTest.of(0, 0, 100, 50, 0, 100), SegmentTest.of(0, 0, 50, 100, 0, 50)));
    assertEquals(7500, area(across, down));

  }

}
