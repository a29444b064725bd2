/*
 * Opens Help, scrolls its text down twice and up once by holding the keys, and returns with
 * select; then opens About and leaves it with back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: Help and About open framed text; up and down scroll a long text; select or back return. */
public class HelpAboutTest {

  /**
   * The y offset of the first child inside the stage's first child, which moves by 20 for each
   * scroll step.
   */
  private static int textTop() throws Exception {

    final Object center = ((Object[])Phone.get(Phone.stage(), "children"))[0];
    return Phone.num(((Object[])Phone.get(center, "children"))[0], "offsetY");

  }

  @Test
  public void helpScrollsAndAboutOpens() throws Exception {

    Phone.start();

    Phone.press(Phone.DOWN);
    Phone.hold(Phone.SELECT, () -> Phone.on("helpWrapper"));
    assertEquals(0, textTop());
    Phone.hold(Phone.DOWN, () -> textTop() == -20);
    Phone.hold(Phone.DOWN, () -> textTop() == -40);
    Phone.hold(Phone.UP, () -> textTop() == -20);
    Phone.hold(Phone.SELECT, () -> Phone.on("mainMenu"));

    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.hold(Phone.SELECT, () -> Phone.on("aboutWrapper"));
    Phone.hold(Phone.BACK, () -> Phone.on("mainMenu"));

  }

}
