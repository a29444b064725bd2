/*
 * Lays out render boxes from rules with explicit child sizes, checking offsets, stretch and packed
 * size, and how vertical keys move focus.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The render tree: sizes and placement of children, and focus moving between them. */
public class RenderBoxTest {

  private static Rule leaf(final boolean focusable) {

    final Rule r = Rule.empty();
    r.attributes.set(0x20003, focusable ? 1 : 0).set(0x20000, 1);
    return r;

  }

  /** Lays the rule out in a box of the given size, its children at the given explicit sizes. */
  private static RenderBox box(final Rule rule, final int width, final int height, final int... sizes) {

    final RenderBox b = RenderBox.createRender(rule, null);
    // Child i takes width sizes[2i] into 0x30000 and height sizes[2i+1] into 0x40000 before
    // layoutChildren runs.
    for(int i = 0; i < sizes.length; i += 2) b.children[i / 2].style.set(0x30000, sizes[i]).set(0x40000, sizes[i + 1]);
    b.width  = width;
    b.height = height;
    b.layoutChildren();
    return b;

  }

  @Test
  public void columnStacksCentredChildren() {

    final Rule column = Rule.group(new Rule[] { leaf(true), leaf(false), leaf(true) }, null);
    column.attributes.set(0, 1).set(1, 1);
    final RenderBox b = box(column, 100, 60, 40, 10, 60, 20, 20, 10);

    assertEquals(RenderBox.packSize(60, 40), b.getPackedSize());
    // The children's 60x40 sits in the 100x60 box starting at (60-40)/2 = 10 and stacks down: 10,
    // 10+10 = 20, 20+20 = 40; each x is centred, e.g. (100-40)/2 = 30.
    final int[][] at = { { 30, 10 }, { 20, 20 }, { 40, 40 } };
    for(int i = 0; i < 3; i++) {
      assertEquals(at[i][0], b.children[i].offsetX);
      assertEquals(at[i][1], b.children[i].offsetY);
    }

  }

  @Test
  public void stackPlacesEachChildByItsOwnAlignment() {

    final Rule centred = leaf(false), stretched = leaf(false);
    // Field 2 places on x and field 3 on y: 1 centres, (100-40)/2 = 30; 2 goes to the end, 60-10 =
    // 50; 3 stretches to the full 100; 0 stays at 0.
    centred.attributes.set(2, 1).set(3, 2);
    stretched.attributes.set(2, 3).set(3, 0);
    final RenderBox b = box(Rule.sequence(new Rule[] { centred, stretched }, null), 100, 60, 40, 10, 40, 10);

    assertEquals(30, b.children[0].offsetX);
    assertEquals(50, b.children[0].offsetY);
    assertEquals(0, b.children[1].offsetX);
    assertEquals(100, b.children[1].width);
    assertEquals(0, b.children[1].offsetY);

  }

  @Test
  public void focusSkipsUnfocusableChildrenAndWraps() {

    final Rule column = Rule.group(new Rule[] { leaf(true), leaf(false), leaf(true) }, null);
    column.attributes.set(0x20000, 1);
    final RenderBox b = box(column, 10, 10);

    assertEquals(0, b.focusIndex);
    // Down from 0 skips the unfocusable middle leaf to reach 2, then wraps to 0; up wraps back to
    // 2; right changes nothing.
    b.handleKey(-60);
    assertEquals(2, b.focusIndex);
    b.handleKey(-60);
    assertEquals(0, b.focusIndex);
    b.handleKey(-59);
    assertEquals(2, b.focusIndex);
    b.handleKey(-62);
    assertEquals(2, b.focusIndex);

  }

  @Test
  public void onlyTheInnermostColumnMovesItsFocus() {

    final Rule inner = Rule.group(new Rule[] { leaf(true), leaf(true) }, null);
    inner.attributes.set(0x20003, 1).set(0x20000, 1);
    final Rule outer = Rule.group(new Rule[] { inner, leaf(true) }, null);
    outer.attributes.set(0x20000, 1);
    final RenderBox b = box(outer, 10, 10);

    // The inner column takes the key and moves its focus to 1; the outer stays on 0.
    b.handleKey(-60);
    assertEquals(1, b.children[0].focusIndex);
    assertEquals(0, b.focusIndex);

  }

}
