import static org.junit.Assert.*;

import org.junit.Test;

/** Key codes: the handset's joystick and number keys give directions; the key table gives select and back. */
public class KeysTest {

  private static boolean matches(final int key, final int code) {

    return CanvasController.matchesKeyCode(key, code);

  }

  @Test
  public void joystickAndNumberKeysGiveDirections() {

    final int[][] keys = { { -59, 50 }, { -60, 56 }, { -61, 52 }, { -62, 54 } };

    for(int d = 1; d <= 4; d++)
      for(final int key : keys[d - 1]) {
        for(int c = 1; c <= 4; c++) assertEquals(key + " " + c, c == d, matches(key, c));
        assertTrue(matches(key, 0));
        assertFalse(matches(key, 0x100));
      }

    assertFalse(matches(-26, 1));
    assertFalse(matches(-26, 0));
    assertFalse(matches(53, 2));

  }

  @Test
  public void keyTableGivesSelectAndBack() {

    // The table's select and soft keys, the commands' keys, and codes matched by their magnitude.
    for(final int key : new int[] { -26, -1, -268435456, 1, 26 }) {
      assertTrue(matches(key, 0x101));
      assertFalse(matches(key, 0x102));
      assertTrue(matches(key, 0x100));
    }
    for(final int key : new int[] { -4, -268435455, 4 }) {
      assertFalse(matches(key, 0x101));
      assertTrue(matches(key, 0x102));
    }

    assertTrue(matches(35, 0x300));
    assertFalse(matches(-4, 0x300));
    assertFalse(matches(35, 0x200));

  }

}
