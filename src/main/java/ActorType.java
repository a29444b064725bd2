/**
 * Six fixed kinds describe how a 32-bit int is split into fields, and each one registers itself by
 * number in a static array as the class initializes. forCode picks a kind from the high 16 bits of
 * a code. getField and setField on that kind treat the low 16 bits as a field index: getField
 * reads that field out of a packed int, and setField returns a new int with that field replaced.
 * Any index a kind does not define ends in a RuntimeException.
 */
public final class ActorType {

  /**
   * Declared before the constants, so it already holds an empty array when their constructors call
   * register; placed after them it would still be null at that point.
   */
  private static ActorType[] registry = new ActorType[0];

  public final static ActorType PACKED2 = new ActorType(0); // index 0-3: 2 bits each, index 4: 3 bits
  public final static ActorType WORD    = new ActorType(1); // index 0: word, index 1: bottom 24 bits
  public final static ActorType FLAG    = new ActorType(2); // index 0-3 and 8: single bits
  public final static ActorType RAW_A   = new ActorType(3); //  (all bits)
  public final static ActorType RAW_B   = new ActorType(4); //  ditto
  public final static ActorType TOP_BYTE= new ActorType(5); // index 0: top byte, index 1: bottom 24 bits


  private final int code;

  private ActorType(final int code) {

    ActorType.register(code, this);

    this.code = code;

  }

  public final int getCode() {

    return code;

  }

  /**
   * Grows the registry to exactly code + 1 slots when needed, copies the old entries, then stores
   * n there. A negative code throws. A null kind or an already used slot only prints a warning,
   * and the new entry still replaces the old one. For example, registering 5 into a five-slot
   * array makes a six-slot one.
   */
  private static void register(final int code, final ActorType n) {

    if(code < 0)
      throw new IllegalArgumentException("Cannot have a -ve actor number");

    if(n == null)
      System.err.println( "Warning: null actor tried to be registered");

    final int i;

    i = code;

    int l = registry.length;

    if(l <= i) {

      final ActorType[] new_list = new ActorType[i + 1];

      System.arraycopy(
                        registry,
                        0,
                        new_list,
                        0,
                        l
                      );

      while(l <= i)
        new_list[l++] = null;

      registry = new_list;

    }

    if(registry[i] != null)
      System.err.println("Warning: actor number already in use - replacing !");

    registry[i] = n;

  }

  /**
   * Uses the high 16 bits of a code as the registry index, so 0x00020005 selects slot 2, FLAG. The
   * shift keeps the sign, so a code with its top bit set gives a negative index; that, or any
   * index past the registry length, throws ArrayIndexOutOfBoundsException.
   */
  public final static ActorType forCode(final int code) {

    return registry[(code & 0xFFFF0000) >> 16];

  }

  /**
   * The low 16 bits of code name the field. For PACKED2, indices 0 to 3 are 2-bit fields at bit
   * 2a, and index 4 is the 3-bit field at bits 8 to 10; with bits 0x1E4, index 2 gives (0x1E4 >>
   * 4) & 3 = 2 and index 4 gives 1.
   */
  public final int getField(final int code, final int bits) {

    final int a;

    a = code & 0xFFFF;

    if(this == ActorType.PACKED2) {

           if(
               a   >= 0x00 &&
               a   <  0x04
             )
             return (bits >> (2 * (a - 0x00))) & 0x03;
        else if(
               a   >= 0x04 &&
               a   <  0x05
             )
             return (bits >> (2 * a)) & 0x07;

    }
    else
      if(this == ActorType.WORD) {

           if( // can get the whole thing
               a   >= 0x00 &&
               a   <  0x01
             )
             return bits;
        else if(
               a   >= 0x01 &&
               a   <  0x02
             )
             return bits & 0xFFFFFF;

      }
      else
        if(this == ActorType.FLAG) {

             if(
                 (a   >= 0x00 &&
                  a   <  0x04)
                 ||
                 (a   >= 0x08 &&
                  a   <  0x09)
               )
               return (bits >> a)    & 0x01;

        }
        else
          if(this == ActorType.RAW_A ||
             this == ActorType.RAW_B
            )
            return bits;
        else
           if(this == ActorType.TOP_BYTE) {

             if(
                 a   >= 0x00 && // top byte, then bottom 24 bits:
                 a   <  0x01
               )
               return (bits >> 24) & 0xFF;
          else if(
                 a   >= 0x01 &&
                 a   <  0x02
               )
               return bits & 0xFFFFFF;

           }

    throw new RuntimeException("Unknown major/minor combination " +
                               "(major_hashcode=" + this.hashCode() +
                               " minor=" + a + ")"
                              );

  }

  /**
   * Returns the updated int and leaves storing it to the caller. For PACKED2 index 1 with value 2
   * and bits 0xFF, the field mask 0x0C is cleared to give 0xF3, and 2 << 2 is ORed in to give
   * 0xFB.
   */
  public final int setField(final int code, final int bits, final int value) {

    final int a;

    a = code & 0xFFFF;

    if(this == ActorType.PACKED2) {

      if(a >= 0x00 &&
         a <  0x04
        )
         return (value & 0x03) << ((a - 0x00) * 2) | (bits & ~(0x03 << ((a - 0x00) * 2)));
       else
         if(
             a     >= 0x04 &&
             a     <  0x05
           )
           if((value & 0x07) <= 4)
             return (value & 0x07) << (a * 2) | (bits & ~(0x07 << (a * 2)));

    }
    else
      if(this == ActorType.WORD) {

        if( // can set whole thing
             a   >= 0x00 &&
             a   <  0x01
           )
           return value;
      else if(
               a   >= 0x01 &&
               a   <  0x02
             )
             return (value & 0xFFFFFF) | (0xFF000000);

    }
    else
        if(this == ActorType.FLAG) {

             if(
                 (a   >= 0x00 &&
                  a   <  0x04)
                 ||
                 (a   >= 0x08 &&
                  a   <  0x09)
               ) {

               final int b = 1 << a;

               // Only a value of exactly zero clears the bit; any other value sets it.
               if(value == 0)
                 return bits & ~b;
               return bits | b;

             }

        }
        else
          if(this == ActorType.RAW_A ||
             this == ActorType.RAW_B
            )
            return value;
        else
           if(this == ActorType.TOP_BYTE) {

             if(
                 a   >= 0x00 && // top byte, then bottom 24 bits:
                 a   <  0x01
               ) {
              return ((value & 0xFF) << 24) | (bits & 0xFFFFFF);
             }
          else if(
                 a   >= 0x01 &&
                 a   <  0x02
               )
               return (value & 0xFFFFFF) | (bits & 0xFF000000);

           }

    // Besides undefined indices, this is also reached by a PACKED2 index 4 write whose value is
    // out of range.
    throw new RuntimeException("Unknown major/minor combination " +
                               "(major_hashcode=" + Integer.toHexString(this.hashCode()) +
                               " minor=" + a + ")"
                              );

  }

}
