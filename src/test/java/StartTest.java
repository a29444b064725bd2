import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the splash fills its bar while the images and the text load, then the main menu opens. */
public class StartTest {

  @Test
  public void splashLoadsAndOpensTheMainMenu() throws Exception {

    Phone.start();

    assertTrue((Boolean)Phone.get("Coked", "loaded"));
    final Object screen = Phone.get("Coked", "screen");
    assertEquals(Phone.num(screen, "barWidth") * 120 >> 7, Phone.num(screen, "barFill"));

    final Object[] sprites = (Object[])Phone.get("BubbleGame", "sprites");
    assertEquals(44, sprites.length);
    assertNotNull(sprites[43]);
    assertSame(sprites[18], sprites[21]);
    assertSame(((Object[])Phone.get(Phone.get("CanvasController", "imageCache"), "elements"))[0], sprites[29]);
    assertEquals(14, Phone.num(Phone.get("CanvasController", "tokenCache"), "size"));

  }

}
