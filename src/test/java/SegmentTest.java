/*
 * Tests a singly linked segment list printed as x:low>high. list flattens a chain to text, and of
 * builds one by merging triples into a list that starts as null, so every case goes through merge.
 * The checks cover merge order, coalesce joining spans that meet on one x, and copy giving a
 * sorted, separate chain.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Segment lists: ordered merge, empty spans dropped, touching spans joined, copies. */
public class SegmentTest {

  /**
   * Follows next links to the end and trims the trailing space, so an empty list gives an empty
   * string.
   */
  static String list(Segment s) {

    final StringBuilder sb = new StringBuilder();
    for(; s != null; s = s.next) sb.append(s).append(' ');
    return sb.toString().trim();

  }

  static Segment of(final int... xLowHigh) {

    Segment l = null;
    // merge returns the new head, which is why l is reassigned on each triple.
    for(int i = 0; i < xLowHigh.length; i += 3) l = Segment.merge(l, Segment.create(xLowHigh[i], xLowHigh[i + 1], xLowHigh[i + 2]));
    return l;

  }

  @Test
  public void mergeOrdersByXThenLowAndDropsEmptySpans() {

    // 5:9>2 comes out as 5:2>9; of two equal keys the later goes after; 3:6>6 is empty.
    assertEquals("1:0>4 5:1>3 5:1>7 5:2>9", list(of(5, 9, 2, 1, 0, 4, 5, 1, 3, 3, 6, 6, 5, 1, 7)));

  }

  @Test
  public void coalesceJoinsTouchingSpansOnOneLine() {

    final Segment l = of(5, 2, 4, 5, 4, 9, 5, 9, 12, 5, 20, 30, 6, 12, 14);
    // 2>4, 4>9 and 9>12 meet end to start at x 5 and become 2>12; 6:12>14 touches 12 but lies on
    // another x, so it stays apart.
    l.coalesce();
    assertEquals("5:2>12 5:20>30 6:12>14", list(l));

  }

  @Test
  public void copyIsOrderedAndApart() {

    final Segment l = Segment.create(7, 0, 1);
    l.next = Segment.create(2, 3, 1);
    final Segment c = Segment.copy(l);
    // Changing the copy's head leaves l untouched, as the next assert shows.
    c.low = 0;
    assertEquals("2:0>3 7:0>1", list(c));
    assertEquals("7:0>1 2:1>3", list(l));
    assertNull(Segment.copy(null));

  }

}
