import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: with no lives left a new best score shows its own screen and is saved; then the main menu. */
public class GameOverTest {

  @Test
  public void lastLifeLostShowsAndSavesTheBestScore() throws Exception {

    // One life reached at level 6.
    Phone.start(new byte[] { 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 });
    Phone.play(1);
    assertEquals(6, Phone.num("BubbleGame", "level"));
    Phone.calm();

    final int y = Phone.along(24);
    final int down = Phone.num("BubbleGame", "cursorY") > y ? Phone.DOWN : Phone.UP, up = down == Phone.DOWN ? Phone.UP : Phone.DOWN;
    Phone.across();
    final int in = Phone.in(), out = in == Phone.RIGHT ? Phone.LEFT : Phone.RIGHT;
    final int score = Phone.num("BubbleGame", "score");
    assertTrue(score > 0);

    // From level 6 on, crossing the own line costs a life. The line goes 20 in and 4 back, so that
    // steps taken before a key is let go cannot carry it back to the edge, which would close it.
    Phone.move(down, 10);
    Phone.move(in, 20);
    Phone.move(down, 10);
    Phone.move(out, 4);
    Phone.hold(up, () -> Phone.num("BubbleGame", "state") != 97);
    assertEquals(1, ((int[])Phone.get("BubbleGame", "selectionValues"))[2]);
    assertEquals(0, Phone.num("BubbleGame", "lives"));

    Phone.settle(105);
    Phone.hold(Phone.SELECT, () -> Phone.num("BubbleGame", "state") == 34);
    assertEquals(score, Phone.num("BubbleGame", "bestScore"));
    assertEquals(score, Phone.call("BubbleGame", "unpackInt", 5, Phone.call("BubbleGame", "readRecord", 1)));

    Phone.settle(34);
    Phone.hold(Phone.SELECT, () -> Phone.on("mainMenu"));
    assertEquals(102, Phone.num("BubbleGame", "state"));

  }

}
