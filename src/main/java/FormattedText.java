/*
 * Reads the text resource and turns it into measured text blocks. readAll reads a character block,
 * splits it into a table of strings, then reads a list of token blocks. readTokens turns each
 * block's bytes into TextBlock entries sized with the current font, and every result shares the
 * one string table. The table and every block are also added to the controller's pools, and
 * toString rebuilds plain text from the tokens.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

// Lengths are stored in one to four bytes: the top two bits of the first
// byte give the number of bytes that follow, and each longer form starts
// where the range of the shorter one ends.
public final class FormattedText {

  // Codes in a text block with the top two bits set:
  //
  //   0xC0 (font)                         - font selection
  //   0xD0 (flags)                        - set flags
  //   0xD8                                - clear flags
  //   0xE0-0xE7                           - 1 to 8 spaces
  //   0xE8                                - ignored
  //   0xF0-0xF7                           - line break, 0 to 7 lines high
  //
  // anything else is the index of a string

  public final String[] strings;
  /**
   * TextBlock entries, with a null inserted before each line break.
   */
  public final Object[] tokens;

  private FormattedText(final String[] strings, final Object[] tokens) {

    this.strings = strings;
    this.tokens  = tokens;

  }

  private static final int readLength(final InputStream in) throws IOException {

    return readCount(in, in.read());

  }

  /**
   * n is the first byte, already read. With 0x41 followed by 0x05, count is 1 and the result is
   * 0x105 + 0x40 = 0x145; the bias puts each longer form after the range of the shorter one.
   */
  private static final int readCount(final InputStream in, int n) throws IOException {

    int count;

    count =
    n & 0x3F;

    switch(n & 0xC0) {
    default:
    case 0x00: return count +
                      0;
    case 0x40: return ((count <<  8) | (in.read() & 0xFF)) +
                      0x40;
    case 0x80: return ((count << 16) | (in.read() & 0xFF) << 8 | (in.read() & 0xFF)) +
                      0x4040;
    case 0xC0: return ((count << 24) | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | (in.read() & 0xFF)) +
                      0x404040;
    }

  }

  /**
   * Unlike readCount, this adds no bias, and a 0x80 prefix falls into the 0x40 case, so it reads
   * three more bytes: 0x81 0x02 0x03 0x04 gives 0x01020304. A first byte with both top bits set
   * throws.
   */
  private static final int readCompactByte(final InputStream in, final byte b) throws IOException {

    int value;

    value =
    b & 0x3F;

    switch(b & 0xC0) {
    case 0xC0: throw new RuntimeException("First byte is not an encoded value");
    case 0x80: value = value << 8 | (in.read() & 0xFF);
               value = value << 8 | (in.read() & 0xFF);
    case 0x40: value = value << 8 | (in.read() & 0xFF);
    }

    return value;

  }

  public static FormattedText[] readAll(final InputStream in) throws IOException {

    final FormattedText[] strs;
    final String[]      s;
    final String        str;

    int n;

    n = readLength(in);

    final char[] data;

    int p;

    data =
    new char[n];

    // paint does nothing while the characters are read.
    CanvasController.loading = true;

    for(p = 0; p < n; p++)
      data[p] = TextUtils.readChar(in);

    CanvasController.loading = false;

    str = new String(data, 0, p);

    n = readLength(in);

    s = new String[n];

    CanvasController.stringPool.add(s);

    // Each length is the size of the next string, taken in order from the joined text: lengths 3
    // and 2 over abcde give abc and de.
    for(int i = 0, p0 = 0, p1; i < n; i++) {

      p1    = p0 + readLength(in);
      s[i]  = str.substring(p0, p1);
      p0    = p1;

    }

    n =
    readLength(in);

    strs = new FormattedText[n];

    for(int i = 0; i < n;) {

      strs[i] =
      new FormattedText(s, readTokens(in, readLength(in), s));

      CanvasController.tokenCache.add(strs[i]);

      i++;

    }

    return strs;

  }

  /**
   * n is the byte length of the block. p counts every byte consumed, operand bytes included, so
   * reading stops at the block's end.
   */
  private static Object[] readTokens(final InputStream in, final int n, final String[] s) throws IOException {

    ObjectList tokens;
    TextBlock  tok;
    Font       f;
    int        c, fn;
    int        a;
    int        p, n2;
    int        wide, high;
    int        flags;

    p           =
    n2          =
    fn          =
    a           =
    flags       = 0;
    f           = TextUtils.fontFor(0);
    tokens      =
    new ObjectList();

    while(p < n) {

      c =
      in.read();

      if(c == -1)
        throw new IOException("Unexpected EOS");

      p++;

      // Codes with both top bits set are controls, chosen by their top five bits; any code not
      // listed throws.
      if((c & 0xC0) == 0xC0)
        switch(c & 0xF8) {
        case 0xC0:

          c =
          in.read();

          if(c == -1)
            throw new IOException("Unexpected EOS");

          fn = c & 0xFF;
          f  = TextUtils.fontFor(fn);

          p++;

          break;
        case 0xD0:
          c      =
          in.read();
          flags  =
          readCount(in, c);

          // Counts the operand's first byte plus the zero to three extra bytes readCount consumed.
          p += 1 + ((c & 0xC0) >> 6);

          break;
        case 0xD8: flags &= 0x00; break;
        case 0xE0: wide = 1 + (c & 7);
                   tok = new TextBlock();

                   tok.kind = -1;
                   tok.advance  = f.stringWidth(" ") * wide;
                   tok.height   = f.getHeight();

                   tokens.add(tok);

                   break;
        case 0xE8: n2 = 0; break;
        case 0xF0: high = c & 7;

                   // The null is the line-break marker; the block after it carries the break
                   // height, the font height times 0 to 7.
                   tokens.add(null);

                   tok = new TextBlock();

                   tok.kind     = -3;
                   tok.height   = f.getHeight() * high;

                   tokens.add(tok);

                   break;
        default:   throw new IOException("Unknown special code in text block {" + Integer.toHexString(c & 0xF1) + "}");
        }
      else {

        // Other bytes start a string index in the readCompactByte form. The added count, 1 for
        // 0x40 and 3 for 0x80, matches the bytes it consumed. The style holds the font number in
        // its low byte and the flags from bit 8, and an index past the string table throws.
        a = readCompactByte(in, (byte)c);

        p += ((c & 0xC0) >> 6) + ((c & 0x80) >> 7);

        tok = new TextBlock();

        tok.kind     = a;
        tok.height   = f.getHeight();
        tok.ascent   = f.getBaselinePosition();
        tok.advance  = f.stringWidth(s[a]);
        tok.style    = fn;
        tok.style   |= flags << 8;

        tokens.add(tok);

      }

    }

    return tokens.toArray();

  }

  public final String toString() {

    final StringBuffer sb;

    sb =
    new StringBuffer(8 + tokens.length * 8);

    for(int i = 0, n = tokens.length, j; i < n; i++) {

      // The null before each line break stands for nothing; the break itself gives the newline.
      if(tokens[i] == null)
        continue;

      j = ((TextBlock)tokens[i]).kind;

      // A space block appends a single space whatever its width; a line break appends one newline
      // whatever its height.
      if(j >= 0)
        sb.append(strings[j]);
      else
        switch(j) {
        case -3: sb.append('\n');
                 break;
        case -2: sb.append('\t');
                 break;
        case -1: sb.append(' ');
                 break;
        }

    }

    return sb.toString();

  }

}
