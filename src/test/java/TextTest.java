/*
 * Feeds hand-built byte streams to the text readers and checks the results: FormattedText.readAll
 * for the string table and text blocks, TextUtils.readChar for single UTF-8 characters, and
 * TextBox for wrapping and painting lines. Phone.start runs once before all tests. Each wrapping
 * test reads CanvasController.tokenCache.size before calling read, then builds its TextBox with
 * Rule.withIndex on that index, so the box is expected to use the block that read just added.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text resource: lengths, UTF-8 characters, string table and text blocks; and lines wrapped to fit. */
public class TextTest {

  @BeforeClass
  public static void fonts() throws Exception {

    Phone.start();

  }

  private static ByteArrayInputStream in(final int... bytes) {

    final byte[] b = new byte[bytes.length];
    // The cast keeps only the low eight bits, so values such as 0xE0 can be written as plain ints.
    for(int i = 0; i < b.length; i++) b[i] = (byte)bytes[i];
    return new ByteArrayInputStream(b);

  }

  /** "onetwothree" as three strings, then one text block of the given bytes. */
  private static FormattedText[] read(final int... block) throws IOException {

    // Eleven character bytes, then a count of 3 with lengths 3, 3 and 5 that cut them into one,
    // two and three, then a block count of 1 and the block's byte length.
    final int[] head = { 11, 'o', 'n', 'e', 't', 'w', 'o', 't', 'h', 'r', 'e', 'e', 3, 3, 3, 5, 1, block.length };
    final int[] b    = java.util.Arrays.copyOf(head, head.length + block.length);
    System.arraycopy(block, 0, b, head.length, block.length);
    return FormattedText.readAll(in(b));

  }

  private static char readChar(final int... bytes) throws IOException {

    return TextUtils.readChar(in(bytes));

  }

  @Test
  public void blocksHoldStringsSpacesBreaksFontsAndFlags() throws Exception {

    // one, a space, two (long index form), a break, then bold three with flags 325 and 0x4142.
    final FormattedText t = read(0x00, 0xE0, 0x40, 0x01, 0xF1, 0xC0, 0x01, 0xD0, 0x41, 0x05, 0x02,
                                 0xD0, 0x80, 0x01, 0x02, 0x02)[0];

    assertArrayEquals(new String[] { "one", "two", "three" }, t.strings);
    // Entry 3 holds no TextBlock, so the loop skips it and checks it only as null.
    final int[] kinds = { 0, -1, 1, 0, -3, 2, 2 };
    assertEquals(kinds.length, t.tokens.length);
    assertNull(t.tokens[3]);
    for(int i = 0; i < kinds.length; i++)
      if(i != 3) assertEquals(kinds[i], ((TextBlock)t.tokens[i]).kind);

    final Font plain = TextUtils.fontFor(0), bold = TextUtils.fontFor(1);
    assertEquals(plain.stringWidth("two"), ((TextBlock)t.tokens[2]).advance);
    assertEquals(plain.getHeight(), ((TextBlock)t.tokens[4]).height);
    assertEquals(bold.stringWidth("three"), ((TextBlock)t.tokens[5]).advance);
    // The font number sits in the low byte and the flag above it: 1 | 325 << 8 is 83201.
    assertEquals(1 | 325 << 8, ((TextBlock)t.tokens[5]).style);
    assertEquals(1 | 0x4142 << 8, ((TextBlock)t.tokens[6]).style);
    // three is printed twice because tokens 5 and 6 both refer to it.
    assertEquals("one two\nthreethree", t.toString());

  }

  @Test
  public void badTextIsRefused() throws Exception {

    // An unknown code, and a font code at the end of the stream.
    for(final int[] block : new int[][] { { 0x00, 0xC8 }, { 0x00, 0xC0 } })
      try {
        read(block);
        // Reached only if read returns normally; an IOException is the expected outcome.
        fail();
      }
      catch(final IOException e) {
      }

  }

  @Test
  public void charactersAreReadAsUtf8() throws Exception {

    assertEquals('A', readChar(0x41));
    assertEquals('\u00E9', readChar(0xC3, 0xA9));
    assertEquals('\u20AC', readChar(0xE2, 0x82, 0xAC));

    // An empty stream, a lone continuation byte, a bad continuation, a cut-off sequence and an
    // invalid lead byte must each fail.
    for(final int[] bad : new int[][] { {}, { 0x80 }, { 0xC3, 0x41 }, { 0xE2, 0x82 }, { 0xF8 } })
      try {
        readChar(bad);
        fail();
      }
      catch(final IOException e) {
      }

    // A well-formed four-byte sequence encodes a code point above the char range and must fail
    // with a RuntimeException rather than an IOException.
    try {
      readChar(0xF0, 0x9F, 0x98, 0x80);
      fail();
    }
    catch(final RuntimeException e) {
    }

  }

  @Test
  public void linesWrapBetweenWords() throws Exception {

    final int index = CanvasController.tokenCache.size;
    read(0x00, 0xE0, 0x01, 0xE0, 0x02, 0xF0, 0x00);
    final TextBox box = new TextBox(Rule.withIndex(index, null), null);
    final Font f = TextUtils.fontFor(0);
    final int one = f.stringWidth("one"), space = f.stringWidth(" "), two = f.stringWidth("two");

    assertEquals(3, box.lines.length);
    assertEquals(one + space + two + space + f.stringWidth("three"), box.fixedWidth);

    // The width is one pixel more than "one two", so "three" cannot stay on the first line and the
    // text goes from three lines to four.
    box.measure(one + space + two + 1);
    assertEquals(4, box.lines.length);
    assertArrayEquals(new int[] { one + space + two + 1, f.getHeight(), 0, 0, 0, one + space, 0, 2 }, box.lines[0]);
    assertEquals(4, box.lines[1][4]);
    assertEquals(0, box.lines[2][1]);
    assertEquals(one, box.lines[3][0]);

  }

  @Test
  public void linesBelowSkippedOnesKeepTheirPlace() throws Exception {

    // one, two and three on lines of their own, bottom-aligned in a box one line high.
    final int index = CanvasController.tokenCache.size;
    read(0x00, 0xF0, 0x01, 0xF0, 0x02);
    final TextBox box = new TextBox(Rule.withIndex(index, null), null);
    final int line = TextUtils.fontFor(0).getHeight();
    box.width  = 100;
    box.height = line;
    box.style.set(1, 2);

    final java.util.Map<String, Integer> drawnAt = new java.util.HashMap<>();
    // Records only the y of each string; a later draw of the same text would overwrite the earlier
    // one.
    box.paintContent(new Graphics() {
      @Override public void drawString(final String s, final int x, final int y, final int anchor) { drawnAt.put(s, y); }
    }, 0, 0);
    assertEquals(Integer.valueOf(0), drawnAt.get("three"));
    // With a box one line high and bottom alignment, three sits at y 0 and two keeps its place one
    // line above, outside the box.
    assertEquals(Integer.valueOf(-line), drawnAt.get("two"));

  }

  /**
   * The timeout fails the test instead of hanging if wrapping never ends.
   */
  @Test(timeout = 10000)
  public void wordTooWideForTheLineBreaksBeforeTheBlockThatOverflows() throws Exception {

    // one and two with no space between, then a space and three.
    final int index = CanvasController.tokenCache.size;
    read(0x00, 0x01, 0xE0, 0x02);
    final TextBox box = new TextBox(Rule.withIndex(index, null), null);
    final Font f = TextUtils.fontFor(0);

    box.measure(f.stringWidth("one") + 1);
    assertEquals(3, box.lines.length);
    // The fifth entry of each row gives its first token, 0, 1 and 3 here: two has no space before
    // it and does not fit after one, so it starts its own line.
    assertEquals(0, box.lines[0][4]);
    assertEquals(1, box.lines[1][4]);
    assertEquals(3, box.lines[2][4]);

  }

}
