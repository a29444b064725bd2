import static org.junit.Assert.*;

import org.junit.Test;

/** Attribute codes: the type in the high half picks how a field of the stored int is read and written. */
public class AttributeMapTest {

  private final Rule         rule = Rule.withIndex(0, null);
  private final AttributeMap map  = new AttributeMap(rule);

  @Test
  public void fieldsReadAndWriteTheirOwnBits() {

    map.set(0x00002, 3).set(0x00000, 1).set(0x00004, 4);
    assertEquals(3, map.get(0x00002));
    assertEquals(1, map.get(0x00000));
    assertEquals(4, map.get(0x00004));
    assertEquals(1 | 3 << 4 | 4 << 8, map.get(0x0FFFF));

    map.set(0x20003, 1).set(0x20008, 7).set(0x20003, 0);
    assertEquals(0, map.get(0x20003));
    assertEquals(1, map.get(0x20008));

    map.set(0x10001, 0x123456);
    assertEquals(0xFF123456, map.get(0x10000));
    map.set(0x50001, 0xABCDEF).set(0x50000, 0x12);
    assertEquals(0x12ABCDEF, map.get(0x5FFFF));
    assertEquals(0xABCDEF, map.get(0x50001));

  }

  @Test
  public void unsetKeysFallBackToTheContext() {

    // An index rule gives WORD 0xFF000000 and FLAG 4 (bit 2).
    assertEquals(0xFF000000, map.get(0x10000));
    assertEquals(1, map.get(0x20002));
    assertFalse(map.has(0x20002));
    map.set(0x20000, 1);
    assertEquals(5, map.get(0x2FFFF));

    // A render box's style falls back to its rule's attributes.
    rule.attributes.set(0x30000, 42);
    final RenderBox box = new RenderBox(Rule.withValue(0, null), null);
    assertEquals(0, box.style.get(0x30000));
    assertEquals(42, new RenderBox(rule, null).style.get(0x30000));

  }

  @Test
  public void badListsAndFieldsAreRefused() {

    try {
      map.setAll(new int[] { 0x30000, 1, 0x40000 });
      fail();
    }
    catch(final RuntimeException e) {
      assertFalse(map.has(0x30000));
    }

    for(final int code : new int[] { 0x20005, 0x00005, 0x10002, 0x60000 })
      try {
        map.get(code);
        fail(Integer.toHexString(code));
      }
      catch(final RuntimeException e) {
      }

    try {
      map.set(0x00004, 5);
      fail();
    }
    catch(final RuntimeException e) {
    }

  }

}
