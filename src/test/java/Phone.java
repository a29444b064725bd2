import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Coked in MicroEmulator's headless host on the handset stand-in, presses the
 * handset's keys, and reads the game's statics through the MIDlet's own class loader.
 */
final class Phone {

  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, BACK = -4;

  static MIDlet      midlet;
  static ClassLoader loader;

  interface Check { boolean holds() throws Exception; }

  /** Starts the MIDlet on a record store of its own and waits for the main menu. */
  static void start() throws Exception {

    System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    run();

  }

  /** Starts on a record store that holds the given record 1 of "GameState". */
  static void start(final byte[] record) throws Exception {

    start();
    restart(record);

  }

  /** Writes record 1 of "GameState" with the game's own code, exits, and starts again. */
  static void restart(final byte[] record) throws Exception {

    call("BubbleGame", "writeRecord", 1, record);
    exit();
    run();

  }

  private static void run() throws Exception {

    final MIDlet old = midlet;

    Headless.main(new String[] { "--quiet", "--rms", "file", "-d", "org/microemu/device/default/handset.xml",
                                 "--appclasspath", "target/classes", "Coked" });
    waitFor(() -> (midlet = MIDletBridge.getCurrentMIDlet()) != null && midlet != old);
    loader = midlet.getClass().getClassLoader();
    waitFor(() -> on("mainMenu"));

  }

  static void exit() throws Exception {

    midlet.notifyDestroyed();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);

  }

  static Field field(final Object owner, final String name) throws Exception {

    Class c = owner instanceof String ? loader.loadClass((String)owner) : owner.getClass();

    for(;; c = c.getSuperclass())
      try {
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch(final NoSuchFieldException e) {
        if(c.getSuperclass() == null) throw e;
      }

  }

  /** A static of the named class, or a field of the object. */
  static Object get(final Object owner, final String name) throws Exception {

    return field(owner, name).get(owner instanceof String ? null : owner);

  }

  static int num(final Object owner, final String name) throws Exception {

    return ((Number)get(owner, name)).intValue();

  }

  static void set(final Object owner, final String name, final Object value) throws Exception {

    field(owner, name).set(owner instanceof String ? null : owner, value);

  }

  static Object call(final String cls, final String name, final Object... args) throws Exception {

    for(final Method m : loader.loadClass(cls).getDeclaredMethods())
      if(m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }

    throw new NoSuchMethodException(name);

  }

  /** Whether the scene on screen is the named MenuHandler layer, its stage built. */
  static boolean on(final String layer) throws Exception {

    return get(get("CanvasController", "INSTANCE"), "scene") == get("MenuHandler", layer) && stage() != null;

  }

  /** The render box of the stage on screen. */
  static Object stage() throws Exception {

    return get(get("CanvasController", "INSTANCE"), "stage");

  }

  /** Opens the level list, picks its entry-th level and waits for the game to run. */
  static void play(final int entry) throws Exception {

    hold(SELECT, () -> on("levelMenu"));
    for(int i = 0; i < entry; i++) press(DOWN);
    hold(SELECT, () -> on("gameLayer"));
    settle(97);

  }

  /** Waits for the game to settle in a state, past the keys it clears on the way, so that a key counts. */
  static void settle(final int state) throws Exception {

    waitFor(() -> num("BubbleGame", "state") == state && !(Boolean)get("BubbleGame", "transitioning"));
    ticks(2);

  }

  /** Stops every ball and spark, the balls at the far end of the field from the cursor, so that only
      the test's own moves change the field. */
  static void calm() throws Exception {

    final int top = num("BubbleGame", "topY"), bottom = num("BubbleGame", "bottomY");

    for(final Object ball : (Object[])get("Ball", "pool")) {
      set(ball, "speed", 0);
      set(ball, "speedFrac", 0);
      set(ball, "x", (num("BubbleGame", "leftX") + num("BubbleGame", "rightX")) / 2);
      set(ball, "y", num("BubbleGame", "cursorY") == top ? bottom - 12 : top + 12);
    }
    for(final Object spark : (Object[])get("Agent", "pool")) {
      set(spark, "speed", 0);
      set(spark, "step", 0);
    }

  }

  /** Holds a joystick key until the cursor has moved px along that axis, then waits out the frame
      that may still have seen it held, so that the cursor stays where it is read. */
  static void move(final int key, final int px) throws Exception {

    final String pos = key == LEFT || key == RIGHT ? "cursorX" : "cursorY";
    final int    was = num("BubbleGame", pos);

    hold(key, () -> Math.abs(num("BubbleGame", pos) - was) >= px);
    ticks(1);

  }

  /** Walks the cursor from its corner along its edge until it is px away; returns the corner's y. */
  static int along(final int px) throws Exception {

    final int y = num("BubbleGame", "cursorY");

    move(y == num("BubbleGame", "topY") ? DOWN : UP, px);
    return y;

  }

  /** The key that steps from the cursor's edge into the field. */
  static int in() throws Exception {

    return num("BubbleGame", "cursorX") == num("BubbleGame", "leftX") ? RIGHT : LEFT;

  }

  /** Cuts straight across the field from the cursor and waits for the cut to close. pendingMove
      falls in the middle of the closing frame, before the outline, the score and the cursor are
      stored, so the wait runs on until that frame has finished. */
  static void across() throws Exception {

    final int in = in();

    hold(in, () -> (Boolean)get("BubbleGame", "pendingMove"));
    hold(in, () -> !(Boolean)get("BubbleGame", "pendingMove"));
    ticks(1);

  }

  static void waitFor(final Check c) throws Exception {

    for(final long end = System.currentTimeMillis() + 30000; !c.holds(); Thread.sleep(2))
      if(System.currentTimeMillis() > end) fail("timed out waiting for the game");

  }

  /** Waits until the frame loop has run n more ticks of the menus or the game. */
  static void ticks(final int n) throws Exception {

    for(int i = 0; i < n; i++) {
      final int[] was = { count() };
      waitFor(() -> count() != was[0]);
    }

  }

  private static int count() throws Exception {

    return num("MenuHandler", "frameCount") + num("BubbleGame", "frameCounter");

  }

  private static void key(final String what, final int code) throws Exception {

    final Object screen = get("Coked", "screen");

    screen.getClass().getMethod(what, int.class).invoke(screen, code);

  }

  /** Holds a key down until the game shows the change, then lets it go. */
  static void hold(final int code, final Check until) throws Exception {

    key("keyPressed", code);
    waitFor(until);
    key("keyReleased", code);

  }

  /** A press that the game takes as a single one: down for two ticks. */
  static void press(final int code) throws Exception {

    key("keyPressed", code);
    ticks(2);
    key("keyReleased", code);
    ticks(1);

  }

}
