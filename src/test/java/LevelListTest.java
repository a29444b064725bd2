import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: Play opens the level list, which offers the first level and those the saved state unlocked. */
public class LevelListTest {

  private static void assertLevels(final String... layers) throws Exception {

    Phone.hold(Phone.SELECT, () -> Phone.on("levelMenu"));

    final Object[] entries = (Object[])Phone.get(((Object[])Phone.get(Phone.stage(), "children"))[1], "children");
    assertEquals(layers.length, entries.length);
    for(int i = 0; i < layers.length; i++)
      assertSame(Phone.get("MenuHandler", layers[i]),
                 Phone.get(((Object[])Phone.get(entries[i], "children"))[0], "content"));

    Phone.hold(Phone.BACK, () -> Phone.on("mainMenu"));

  }

  @Test
  public void showsOnlyUnlockedLevelsAndGoesBack() throws Exception {

    Phone.start();
    assertLevels("level0Layer");

    // Lives reached at levels 3 and 9.
    Phone.start(new byte[] { 2, 0, 1, 0, 1, 0, 0, 0, 0, 0 });
    assertLevels("level0Layer", "level1Layer", "level3Layer");

  }

}
