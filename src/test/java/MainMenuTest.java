import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: up and down move the highlight round Play, Help, About and Exit; the spinners run. */
public class MainMenuTest {

  private static int highlighted() throws Exception {

    return Phone.num(((Object[])Phone.get(Phone.stage(), "children"))[1], "focusIndex");

  }

  @Test
  public void highlightMovesAndWrapsWhileTheSpinnersRun() throws Exception {

    Phone.start();

    final int phase = Phone.num("MenuHandler", "phaseA");
    assertEquals(0, highlighted());

    Phone.press(Phone.DOWN);
    assertEquals(1, highlighted());
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    assertEquals(3, highlighted());
    Phone.press(Phone.DOWN);
    assertEquals(0, highlighted());

    assertNotEquals(phase, Phone.num("MenuHandler", "phaseA"));

    // A tick every 40 ms gives 50 in two seconds; counting the sleep as work gave about twice that.
    final int ticks = Phone.num("MenuHandler", "frameCount");
    Thread.sleep(2000);
    assertTrue(Phone.num("MenuHandler", "frameCount") - ticks < 80);

  }

}
