import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the cursor runs along the outline, and a line across the field claims the smaller side. */
public class CutTest {

  @Test
  public void cutClaimsTheSmallerSideAndItsBall() throws Exception {

    Phone.start(new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 0, 0 });
    Phone.play(1);
    Phone.calm();

    final int top = Phone.num("BubbleGame", "topY"), bottom = Phone.num("BubbleGame", "bottomY");
    final int left = Phone.num("BubbleGame", "leftX"), right = Phone.num("BubbleGame", "rightX");
    final int area = (right - left) * (bottom - top);
    final int x = Phone.num("BubbleGame", "cursorX"), y = Phone.num("BubbleGame", "cursorY");

    // Stepping out of the field is refused.
    Phone.press(Phone.in() == Phone.RIGHT ? Phone.LEFT : Phone.RIGHT);
    assertEquals(x, Phone.num("BubbleGame", "cursorX"));
    assertEquals(y, Phone.num("BubbleGame", "cursorY"));

    Phone.along(24);
    final int cut = Phone.num("BubbleGame", "cursorY");
    assertEquals(x, Phone.num("BubbleGame", "cursorX"));

    // The ball waits on the smaller side, clear of the line.
    final Object ball = ((Object[])Phone.get("Ball", "pool"))[0];
    Phone.set(ball, "y", (y + cut) / 2);

    Phone.across();

    final int claimed = (right - left) * Math.abs(cut - y);
    assertEquals(area - claimed, Phone.num("BubbleGame", "remainingArea"));
    assertEquals(97, Phone.num("BubbleGame", "state"));
    assertEquals(0, Phone.num("Ball", "activeCount"));
    // The claimed share, 48 for the ball, and 16 more if the spark's edge was cut off too.
    final int extra = Phone.num("BubbleGame", "score") - ((claimed << 8) / area + 48);
    assertTrue("" + extra, extra == 0 || extra == 16);
    final long percent = claimed * 100L / area;
    assertEquals("" + percent / 10 + percent % 10 + "%", new String((char[])Phone.get("BubbleGame", "percentChars")));
    assertEquals(2, Phone.num("BubbleGame", "lives"));

  }

}
