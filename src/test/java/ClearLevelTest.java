import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: claiming enough clears a level and a key starts the next; every third brings a picture and saves. */
public class ClearLevelTest {

  @Test
  public void threeClearedLevelsUnlockTheFourth() throws Exception {

    Phone.start();
    Phone.play(0);

    for(int next = 1; next <= 3; next++) {

      Phone.calm();
      final int top = Phone.num("BubbleGame", "topY"), bottom = Phone.num("BubbleGame", "bottomY");
      final int width = Phone.num("BubbleGame", "rightX") - Phone.num("BubbleGame", "leftX");
      final int area = width * (bottom - top), score = Phone.num("BubbleGame", "score");

      final int y = Phone.along((bottom - top) * 2 / 5);
      final int claimed = width * Math.abs(Phone.num("BubbleGame", "cursorY") - y);
      Phone.across();

      Phone.settle(105);
      assertTrue((Boolean)Phone.get("BubbleGame", "levelCleared"));
      final int threshold = Phone.num("BubbleGame", "threshold");
      assertEquals(area - claimed, Phone.num("BubbleGame", "remainingArea"));
      // The claimed share and the bonus for the overshoot, and 16 for each spark whose edge was cut off.
      final int extra = Phone.num("BubbleGame", "score") - score
                      - (claimed << 8) / area - (threshold - area + claimed << 8) / area;
      assertTrue("" + extra, extra >= 0 && extra % 16 == 0);

      final int level = next;
      Phone.hold(Phone.SELECT, () -> Phone.num("BubbleGame", "level") == level);
      Phone.settle(97);
      assertEquals(3, Phone.num("BubbleGame", "lives"));
    }

    assertEquals(1, Phone.num("BubbleGame", "loadedImageIndex"));
    assertEquals(3, ((byte[])Phone.get("BubbleGame", "saveData"))[1]);
    assertEquals(3, ((byte[])Phone.call("BubbleGame", "readRecord", 1))[0]);

  }

}
