/*
 * Draws a line into a ball placed on its row, then checks the lost life and that resuming returns
 * the cursor to the line's start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: a ball touching the line being drawn costs a life; play goes on from where the cut began. */
public class LoseLifeTest {

  @Test
  public void ballOnTheLineCostsALife() throws Exception {

    Phone.start(new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 0, 0 });
    Phone.play(1);
    Phone.calm();

    final int x = Phone.num("BubbleGame", "cursorX"), in = Phone.in();
    Phone.along(30);
    final int cut = Phone.num("BubbleGame", "cursorY");

    final Object ball = ((Object[])Phone.get("Ball", "pool"))[0];
    // The ball sits 30 px into the field on the cut's row, in the path of the line that the in key
    // draws.
    Phone.set(ball, "x", x + (in == Phone.RIGHT ? 30 : -30));
    Phone.set(ball, "y", cut);

    Phone.hold(in, () -> Phone.num("BubbleGame", "state") != 97);
    assertEquals(1, Phone.num("BubbleGame", "lives"));
    assertEquals(4, ((int[])Phone.get("BubbleGame", "selectionValues"))[2]);

    Phone.settle(105);
    Phone.hold(Phone.SELECT, () -> Phone.num("BubbleGame", "state") == 97);
    assertFalse((Boolean)Phone.get("BubbleGame", "pendingMove"));
    assertEquals(x, Phone.num("BubbleGame", "cursorX"));
    assertEquals(cut, Phone.num("BubbleGame", "cursorY"));
    // The ball stays in play after the restart.
    assertEquals(1, Phone.num("Ball", "activeCount"));

  }

}
