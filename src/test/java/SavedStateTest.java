import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: record 1 of "GameState" is read at start; a missing one or one of another length gets defaults. */
public class SavedStateTest {

  private static final byte[] DEFAULTS = { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 };

  private static byte[] record() throws Exception {

    return (byte[])Phone.call("BubbleGame", "readRecord", 1);

  }

  @Test
  public void recordIsReadAtStartOrReplacedByDefaults() throws Exception {

    Phone.start();
    assertArrayEquals(DEFAULTS, record());

    Phone.restart(new byte[] { 1, 2, 3, 4, 2, 0, 0 });
    assertArrayEquals(DEFAULTS, record());
    assertEquals(0, ((byte[])Phone.get("BubbleGame", "saveData"))[1]);

    final byte[] saved = { 1, 2, 3, 4, 2, 0, 1, (byte)0xFF, (byte)0x80, 4 };
    Phone.restart(saved);
    assertArrayEquals(new byte[] { 3, 1, 2, 3, 4 }, (byte[])Phone.get("BubbleGame", "saveData"));
    assertFalse((Boolean)Phone.get("BubbleGame", "soundOn"));
    assertTrue((Boolean)Phone.get("BubbleGame", "vibrateOn"));
    assertEquals(0x1FF80, Phone.num("BubbleGame", "bestScore"));
    assertEquals(4, Phone.num("BubbleGame", "bonusRate"));

    // Written back as it was read.
    assertEquals(true, Phone.call("BubbleGame", "saveProgress"));
    assertArrayEquals(saved, record());

  }

}
