/*
 * Pauses the game three times: select and back each resume it with the cursor and outline
 * unchanged, and the second entry ends it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the right soft key pauses the game; Continue or the back key resume it; Menu ends it. */
public class PauseTest {

  private static void pause() throws Exception {

    Phone.hold(Phone.BACK, () -> Phone.on("pauseMenu"));
    assertEquals(101, Phone.num("BubbleGame", "state"));

  }

  @Test
  public void pauseResumesOrEndsTheGame() throws Exception {

    Phone.start();
    Phone.play(0);
    Phone.along(10);
    // Kept so that assertSame can check that resuming reuses this outline object.
    final Object field = Phone.get("BubbleGame", "horizontalEdges");
    final int y = Phone.num("BubbleGame", "cursorY");

    pause();
    Phone.hold(Phone.SELECT, () -> Phone.on("gameLayer"));
    Phone.settle(97);
    pause();
    Phone.hold(Phone.BACK, () -> Phone.on("gameLayer"));
    Phone.settle(97);
    assertEquals(y, Phone.num("BubbleGame", "cursorY"));
    assertSame(field, Phone.get("BubbleGame", "horizontalEdges"));

    pause();
    // Down moves from the resuming entry to the one that returns to the main menu.
    Phone.press(Phone.DOWN);
    Phone.hold(Phone.SELECT, () -> Phone.on("mainMenu"));
    assertNull(Phone.get("BubbleGame", "horizontalEdges"));

  }

}
