// One token of a FormattedText block, as TextBox lays it out: kind is the
// index of a string, or negative for a spacer (-1 a space, -2 a tab stop,
// -3 a line break); style holds the font in the low byte and the flags above.
public final class TextBlock {

  public int kind;
  public int height;
  public int ascent;
  public int advance;
  public int style;

}
