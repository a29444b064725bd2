/*
 * Starts the level the record unlocked and checks the opening field: the frame outline and its
 * area, the cursor on its segment, one ball inside and one spark.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: a level from the list opens the game with the outline, the cursor and the level's balls and sparks. */
public class NewGameTest {

  @Test
  public void levelFourStartsWithItsBallAndSpark() throws Exception {

    // Two lives reached at level 3.
    Phone.start(new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 0, 0 });
    // Entry 1 is the unlocked level, stored as 3, with the record's two lives and no score yet.
    Phone.play(1);

    assertEquals(3, Phone.num("BubbleGame", "level"));
    assertEquals(2, Phone.num("BubbleGame", "lives"));
    assertEquals(0, Phone.num("BubbleGame", "score"));

    final int top = Phone.num("BubbleGame", "topY"), bottom = Phone.num("BubbleGame", "bottomY");
    final int left = Phone.num("BubbleGame", "leftX"), right = Phone.num("BubbleGame", "rightX");
    // Each edge prints as position:from>to, so the frame is two horizontals at top and bottom and
    // two verticals at left and right.
    assertEquals("[" + top + ":" + left + ">" + right + ", " + bottom + ":" + left + ">" + right + "]", list("horizontalEdges"));
    assertEquals("[" + left + ":" + top + ">" + bottom + ", " + right + ":" + top + ">" + bottom + "]", list("verticalEdges"));
    assertEquals((right - left) * (bottom - top), Phone.num("BubbleGame", "remainingArea"));

    final Object cursor = Phone.get("BubbleGame", "currentSegment");
    assertEquals(Phone.num(cursor, "x"), Phone.num("BubbleGame", "cursorX"));

    assertEquals(1, Phone.num("Ball", "activeCount"));
    final Object ball = ((Object[])Phone.get("Ball", "pool"))[0];
    assertTrue(Phone.num(ball, "x") > left && Phone.num(ball, "x") < right);
    assertEquals(1, Phone.num("Agent", "activeCount"));
    assertEquals(2, Phone.num(((Object[])Phone.get("Agent", "pool"))[1], "state"));

  }

  /**
   * Walks the next links from the named static and prints each segment; two segments give "[a,
   * b]", none gives "[]".
   */
  static String list(final String name) throws Exception {

    final StringBuilder sb = new StringBuilder("[");
    for(Object s = Phone.get("BubbleGame", name); s != null; s = Phone.get(s, "next"))
      sb.append(sb.length() > 1 ? ", " : "").append(s);
    return sb.append(']').toString();

  }

}
